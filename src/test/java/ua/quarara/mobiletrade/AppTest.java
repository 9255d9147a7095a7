package ua.quarara.mobiletrade;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.provider.Settings;

import java.util.Calendar;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.quarara.common.IBSApplication;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@After
	public void tearDown()
	{
		App.finalizeGlobals();
	}

	@Test
	public void orderExecDateIsMidnightPlusTheStoredDelay()
	{
		IBSApplication.getDefaultSharedPreferences().edit().putString("OrderExecuteDelay", "3").commit();
		Calendar expected = Calendar.getInstance();
		expected.set(expected.get(Calendar.YEAR), expected.get(Calendar.MONTH), expected.get(Calendar.DATE) + 3, 0, 0, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(expected.getTimeInMillis(), App.getOrderExecDate());
	}

	@Test
	public void loginSurvivesTheBundleAndReachesTheCrashReport()
	{
		App.EmpInfo emp = new App.EmpInfo(true, 5, 12, "Ivanov", true, "4321", false, true, false);
		Bundle bundle = new Bundle();
		emp.saveToBundle(bundle, "e_");
		App.EmpInfo restored = App.EmpInfo.restoreFromBundle(bundle, "e_");
		assertTrue(restored.found && restored.CanLogIn && !restored.CanViewAllWares && restored.CanViewAllClients && !restored.CanChangeDocConds);
		assertEquals(5, restored.EmpID);
		assertEquals(12, restored.EmpCode);
		assertEquals("4321", restored.PINCode);

		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", App.getDeviceID());
		App.setLoggedInUser(restored);
		assertTrue(App.isLoggedIn());
		HashMap<String, String> extra = new HashMap<String, String>();
		App.bugReportExtraInfoHandler.onGetBugReportExtraInfo(extra);
		assertEquals("a1b2c3", extra.get("DeviceID"));
		assertEquals("5", extra.get("EmpID"));
		assertEquals("Ivanov", extra.get("EmpName"));
		App.finalizeGlobals();
		assertFalse(App.isLoggedIn());
	}
}
