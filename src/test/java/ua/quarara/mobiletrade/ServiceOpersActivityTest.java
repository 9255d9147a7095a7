/*
 * Exercises ServiceOpersActivity's service buttons under Robolectric: clearing the whole database,
 * clearing the logged-in employee's orders, and opening the test screen. confirm() presses a
 * button and then one button of the AlertDialog it opens. It idles the main looper after each
 * press, so the dialog exists before it is read and its action has run before the asserts. rows()
 * totals the row counts of every table that DB lists.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.bugsense.trace.BugSenseHandler;

import ua.quarara.common.DB;
import ua.quarara.mobiletrade.db.AppDB;

@RunWith(RobolectricTestRunner.class)
public class ServiceOpersActivityTest
{
	@After
	public void tearDown()
	{
		App.finalizeGlobals();
	}

	/** Presses the operation's button, then the confirmation's button. */
	static void confirm(ServiceOpersActivity a, int buttonId, int which)
	{
		a.findViewById(buttonId).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long rows()
	{
		long n = 0;
		// Counting over every table in DB.getIBSTableInfos shows the clear empties them all, not
		// just the three seeded ones.
		for (DB.IBSTableInfo ti : DB.getIBSTableInfos())
			n += AppDB.getInstance().getTableRecCount(ti.tableName);
		return n;
	}

	@Test
	public void clearDatabaseEmptiesTheTablesOnlyAfterYes()
	{
		AppDB db = AppDB.getInstance();
		db.execSQL("insert into refEmps (_id, EmpCode, EmpName, CanLogIn) values (1, 10, 'Ivanov', 1)");
		db.execSQL("insert into docOrder (OrderNo, ManagerID) values ('1', 1)");
		db.execSQL("insert into docCashRec (ManagerID) values (1)");
		ServiceOpersActivity a = Robolectric.setupActivity(ServiceOpersActivity.class);

		// A negative answer leaves the three seeded rows, one each in refEmps, docOrder and
		// docCashRec.
		confirm(a, R.id.btnClearDB, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, rows());
		confirm(a, R.id.btnClearDB, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows());
	}

	@Test
	public void clearEmpOrdersKeepsOtherManagersOrders()
	{
		AppDB db = AppDB.getInstance();
		db.execSQL("insert into docOrder (OrderNo, ManagerID) values ('1', 1)");
		db.execSQL("insert into docOrder (OrderNo, ManagerID) values ('2', 2)");
		// The logged-in employee's id is 1, so only manager 1's order '1' is removed and
		// group_concat yields just '2'.
		App.setLoggedInUser(new App.EmpInfo(true, 1, 10, "Ivanov", true, null, true, true, true));
		ServiceOpersActivity a = Robolectric.setupActivity(ServiceOpersActivity.class);

		confirm(a, R.id.btnClearEmpOrders, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2", db.getDBStrValue("select group_concat(OrderNo) from docOrder", null));
	}

	@Test
	public void testScreenReportsAHandledErrorAndSelectsById()
	{
		// Id 4 sits at spinner position 1, so selecting by id is told apart from selecting by
		// position.
		AppDB.getInstance().execSQL("insert into refReckTypes (_id, ReckTypeName) values (1, 'cash'), (4, 'bank')");
		ServiceOpersActivity s = Robolectric.setupActivity(ServiceOpersActivity.class);
		s.findViewById(R.id.btnTestActivity).performClick();
		TestActivity t = Robolectric.buildActivity(TestActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
		// Cleared just before the click, so index 0 is the exception that this click sends.
		BugSenseHandler.sentExceptions.clear();
		t.findViewById(R.id.btnError1).performClick();
		assertEquals("This is manageable exception. Do no warry.", BugSenseHandler.sentExceptions.get(0).getMessage());
		t.findViewById(R.id.btnSelectItemWithNoEvent).performClick();
		assertEquals(4, ((Spinner) t.findViewById(R.id.spinner1)).getSelectedItemId());
		t.findViewById(R.id.btnShowTestActivity2).performClick();
		// The button only starts TestActivity2; the test checks the started intent without
		// building that activity.
		assertEquals(TestActivity2.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}
}
