/*
 * Checks the two PIN simplicity tests of IBS on edge cases: a lone character, empty and null
 * input, and near-miss digit runs.
 */
package ua.quarara.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The PIN-code rules of the login, in the cases the login screen's test leaves out. */
public class IBSTest {
	@Test
	public void pinCodeOfOneRepeatedCharIsDetected() {
		assertTrue(IBS.isStringOfSingleChar("7"));
		assertFalse(IBS.isStringOfSingleChar("7778"));
		assertFalse(IBS.isStringOfSingleChar(""));
		assertFalse(IBS.isStringOfSingleChar(null));
	}

	@Test
	public void pinCodeOfConsecutiveDigitsIsDetectedBothWays() {
		assertTrue(IBS.isStringOfConsecutiveDigits("6543"));
		// 1235 and 1232 break the run in one place only, and 12a4 holds a non-digit; each is
		// enough to fail the check.
		assertFalse(IBS.isStringOfConsecutiveDigits("1235"));
		assertFalse(IBS.isStringOfConsecutiveDigits("1232"));
		// 9012 shows that the run does not wrap from 9 to 0, while 6543 above shows that
		// descending runs count.
		assertFalse(IBS.isStringOfConsecutiveDigits("9012"));
		assertFalse(IBS.isStringOfConsecutiveDigits("12a4"));
		assertFalse(IBS.isStringOfConsecutiveDigits(""));
	}
}
