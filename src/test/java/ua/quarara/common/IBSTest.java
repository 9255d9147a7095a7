package ua.quarara.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The PIN-code rules of the login and the sort and search the lists rest on. */
public class IBSTest {
	@Test
	public void pinCodeOfOneRepeatedCharIsDetected() {
		assertTrue(IBS.isStringOfSingleChar("7777"));
		assertTrue(IBS.isStringOfSingleChar("7"));
		assertFalse(IBS.isStringOfSingleChar("7778"));
		assertFalse(IBS.isStringOfSingleChar(""));
		assertFalse(IBS.isStringOfSingleChar(null));
	}

	@Test
	public void pinCodeOfConsecutiveDigitsIsDetectedBothWays() {
		assertTrue(IBS.isStringOfConsecutiveDigits("1234"));
		assertTrue(IBS.isStringOfConsecutiveDigits("6543"));
		assertFalse(IBS.isStringOfConsecutiveDigits("1235"));
		assertFalse(IBS.isStringOfConsecutiveDigits("1232"));
		assertFalse(IBS.isStringOfConsecutiveDigits("9012"));
		assertFalse(IBS.isStringOfConsecutiveDigits("12a4"));
		assertFalse(IBS.isStringOfConsecutiveDigits(""));
	}

	@Test
	public void customSortMovesParallelDataAndBinarySearchFindsIgnoringCase() {
		final String[] names = { "pear", "Apple", "plum", "banana", "apricot", "Cherry" };
		final long[] ids = { 1, 2, 3, 4, 5, 6 };
		IBS.customSortStringArray(names, new IBS.CustomSortHandler() {
			@Override
			public void exchangeValues(int index1, int index2, Object data) {
				String s = names[index1]; names[index1] = names[index2]; names[index2] = s;
				long[] a = (long[]) data;
				long l = a[index1]; a[index1] = a[index2]; a[index2] = l;
			}
		}, ids, 0, names.length - 1);
		assertArrayEquals(new String[] { "Apple", "apricot", "banana", "Cherry", "pear", "plum" }, names);
		assertArrayEquals(new long[] { 2, 5, 4, 6, 1, 3 }, ids);
		assertEquals(3, IBS.binarySearchIgnoreCase(names, "CHERRY"));
		assertEquals(~2, IBS.binarySearchIgnoreCase(names, "b"));
		assertEquals(~6, IBS.binarySearchIgnoreCase(names, "zz"));
	}
}
