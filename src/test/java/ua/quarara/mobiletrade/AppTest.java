package ua.quarara.mobiletrade;

import static org.junit.Assert.*;


import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
