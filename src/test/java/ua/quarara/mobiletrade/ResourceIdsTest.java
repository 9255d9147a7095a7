/*
 * Reads public.xml from the module's source tree and checks every pinned entry both ways. The R
 * class field of that type and name must hold the pinned id, and the resources must resolve that
 * id back to the same package, type and name.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.res.Resources;

/** Each id pinned in public.xml resolves to the resource of R.java's type and name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
	@Test
	public void pinnedIdsResolveToTheirRJavaNames() throws Exception {
		String xml = new String(java.nio.file.Files.readAllBytes(new File("src/main/res/values/public.xml").toPath()), "UTF-8");
		// Matches only attributes in the order type, name, id, with a lowercase hex id; entries
		// written any other way are skipped.
		Matcher m = Pattern.compile("<public type=\"(\\w+)\" name=\"(\\w+)\" id=\"0x([0-9a-f]+)\"").matcher(xml);
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int count = 0;
		while (m.find()) {
			String type = m.group(1), name = m.group(2);
			// Parsed as a long and then narrowed, so an eight-digit id with the top bit set still
			// yields its int bits.
			int id = (int) Long.parseLong(m.group(3), 16);
			assertEquals(type + "/" + name, id, Class.forName("ua.quarara.mobiletrade.R$" + type).getField(name).getInt(null));
			assertEquals("ua.quarara.mobiletrade:" + type + "/" + name, res.getResourceName(id));
			count++;
		}
		// Fails if the pattern matched nothing, which would otherwise let the loop pass without
		// checking anything.
		assertTrue(count > 0);
	}
}
