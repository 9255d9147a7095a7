/*
 * Robolectric tests of the start screen. They cover the default preferences written on first
 * launch, the menu grid and its grayed items, the login dialogs for employee code and PIN, the PIN
 * creation rules, the order-date picker and the activities the menu opens. Tests that need
 * employees seed refEmps through AppDB, drive views by clicking and typing, then drain the main
 * looper with idle so posted dialogs and toasts exist before the asserts read them. tearDown calls
 * App.finalizeGlobals after each test so state kept in App, such as the logged-in user, does not
 * carry into the next test.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.quarara.common.IBSApplication;
import ua.quarara.mobiletrade.db.AppDB;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@After
	public void tearDown()
	{
		App.finalizeGlobals();
	}

	static void idle()
	{
		// Runs every task queued on the main looper; the dialogs, toasts and started activities a
		// click produces only appear after this.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String str(int resId, Object... args)
	{
		return RuntimeEnvironment.getApplication().getString(resId, args);
	}

	static String message()
	{
		// Casts the latest dialog, so it throws ClassCastException when the latest shown dialog is
		// not an AlertDialog.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static String toast()
	{
		// Toasts here use a custom view, and their text sits in its lblToastText label.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText)).getText().toString();
	}

	/** Types the text into the dialog's field and presses the button. */
	static void enter(Dialog dlg, int editId, String text, int buttonId)
	{
		((EditText) dlg.findViewById(editId)).setText(text);
		// idle afterwards lets the dialog's reaction, a toast or the next dialog, be posted and
		// shown before the caller checks it.
		dlg.findViewById(buttonId).performClick();
		idle();
	}

	static void clickMenu(MainActivity a, int position)
	{
		GridView grid = (GridView) a.findViewById(R.id.gridMenu);
		// The position also serves as the row id, and the grid's child at that position is passed
		// as the clicked view.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	/**
	 * Three employees cover the login cases: code 11 may log in with PIN 2580, code 12 is refused
	 * through CanLogIn 0, and code 13 may log in but has no PIN yet.
	 */
	static void addEmps()
	{
		AppDB db = AppDB.getInstance();
		db.execSQL("insert into refEmps (_id, EmpCode, EmpName, CanLogIn, PINCode) values (1, 11, 'Ivanov', 1, '2580')");
		db.execSQL("insert into refEmps (_id, EmpCode, EmpName, CanLogIn, PINCode) values (2, 12, 'Petrov', 0, '1357')");
		db.execSQL("insert into refEmps (_id, EmpCode, EmpName, CanLogIn, PINCode) values (3, 13, 'Sidorov', 1, null)");
	}

	@Test
	public void firstStartWritesTheDefaultsSilentlyAndALaterOneRefillsThemWithAWarning()
	{
		// On a first start with no preferences stored, the defaults appear without any dialog.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		SharedPreferences p = IBSApplication.getDefaultSharedPreferences();
		assertEquals("MTCData", p.getString("SyncDatabase", null));
		assertEquals("MTCUser", p.getString("SyncServerLogin", null));
		assertFalse(p.getString("SyncServerPassword", "").isEmpty());
		assertEquals("1", p.getString("OrderExecuteDelay", null));
		assertFalse(p.getString("ErrorReportsEmailAddress", "").isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
		// nobody to log in as yet: the items stay grayed and ask for a sync first
		assertTrue(a.MENU_ITEM_Wares.isGrayedOut() && !a.MENU_ITEM_Sync.isGrayedOut());
		assertEquals(str(R.string.s_no_logged_user), ((Button) a.findViewById(R.id.btnEmpName)).getText().toString());
		// With nobody logged in and refEmps empty, the first item only explains that login is
		// needed, and the name button asks for a sync.
		clickMenu(a, 0);
		assertTrue(message().startsWith("Для работы с приложением необходимо выполнить вход"));
		a.findViewById(R.id.btnEmpName).performClick();
		idle();
		assertTrue(message().startsWith("Сначала необходимо произвести синхронизацию"));

		// a custom login gets no default password
		p.edit().remove("OrderExecuteDelay").putString("SyncServerLogin", "agent").remove("SyncServerPassword").commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		assertEquals("1", p.getString("OrderExecuteDelay", null));
		assertNull(p.getString("SyncServerPassword", null));
		assertTrue(message().startsWith("Некоторые параметры приложения были не заданы"));
	}

	@Test
	public void orderDatePickerKeepsThePickedDateAcrossAClockChange()
	{
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is shared by the whole process, so it is restored in finally
		// whatever the assert does.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Kiev"));
		try
		{
			MainActivity a = Robolectric.setupActivity(MainActivity.class);
			a.findViewById(R.id.btnOrderDate).performClick();
			idle();
			MainActivity.ExecDatePickerFragment f = (MainActivity.ExecDatePickerFragment) a.getSupportFragmentManager().findFragmentByTag("execDatePicker");
			// a date on the other side of the spring change only: 1 March in summer time, else the next 15 April
			Calendar c = Calendar.getInstance();
			// Picks a date on the other side of a daylight-saving change from today. In summer
			// time it is 1 March of this year. Otherwise it is 15 April, of next year when today
			// is July or later, because a winter date past July lies at the end of the year.
			if (TimeZone.getDefault().inDaylightTime(c.getTime()))
				c.set(c.get(Calendar.YEAR), Calendar.MARCH, 1);
			else
				c.set(c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) >= Calendar.JULY ? 1 : 0), Calendar.APRIL, 15);
			f.onDateSet(null, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
			// The button text must equal the resource formatted with the picked calendar, so the
			// test fails if the stored date slips to a neighbouring day across the hour change.
			assertEquals(str(R.string.s_order_date, c), ((Button) a.findViewById(R.id.btnOrderDate)).getText().toString());
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void loginByCodeChecksTheCodeAndThePin()
	{
		addEmps();
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		idle();
		// When employees exist, setupActivity shows the code dialog by itself.
		Dialog login = ShadowDialog.getLatestDialog();
		enter(login, R.id.editEmpCode, "", R.id.btnOk);
		assertEquals(str(R.string.e_empty_emp_code), toast());
		enter(login, R.id.editEmpCode, "99", R.id.btnOk);
		assertEquals(str(R.string.e_emp_code_not_found, "99"), toast());
		// Code 12 exists but has CanLogIn 0. The refusal names the employee and leaves the same
		// code dialog open.
		enter(login, R.id.editEmpCode, "12", R.id.btnOk);
		assertEquals(str(R.string.e_emp_code_not_authorized, 12, "Petrov"), toast());
		assertSame(login, ShadowDialog.getLatestDialog());

		// A valid code replaces the code dialog with a separate PIN dialog.
		enter(login, R.id.editEmpCode, "11", R.id.btnOk);
		Dialog pin = ShadowDialog.getLatestDialog();
		assertNotSame(login, pin);
		// A wrong PIN only shows a toast, and the user stays logged out.
		enter(pin, R.id.ctlPinCode, "2581", R.id.btnNext);
		assertEquals(str(R.string.e_pin_code_invalid), toast());
		assertFalse(App.isLoggedIn());
		enter(pin, R.id.ctlPinCode, "2580", R.id.btnNext);
		assertEquals(1, App.getLoggedInUser().EmpID);
		// After the correct PIN, none of the dialogs shown in this test is still open.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertFalse(d.isShowing());
		assertEquals("Ivanov", ((Button) a.findViewById(R.id.btnEmpName)).getText().toString());
		assertFalse(a.MENU_ITEM_Wares.isGrayedOut());
	}

	@Test
	public void anEmployeeWithoutPinCreatesOneThatIsNotTooSimple()
	{
		addEmps();
		Robolectric.setupActivity(MainActivity.class);
		idle();
		// Code 13 has a null PINCode, so the next dialog asks for a new PIN to be created.
		enter(ShadowDialog.getLatestDialog(), R.id.editEmpCode, "13", R.id.btnOk);
		Dialog create = ShadowDialog.getLatestDialog();
		// Each row holds the PIN, its repetition and the expected message resource id as text. The
		// cases are a three-digit PIN, one repeated digit, a run of consecutive digits and a
		// repetition that differs; each is refused with its own toast.
		String[][] refused = { { "258", "", "" + R.string.e_pin_code_too_short }, { "7777", "", "" + R.string.e_pin_code_too_simple_1 },
			{ "3456", "", "" + R.string.e_pin_code_too_simple_2 }, { "2580", "2581", "" + R.string.e_pin_codes_not_equal } };
		for (String[] r : refused) {
			((EditText) create.findViewById(R.id.ctlPinCode)).setText(r[0]);
			enter(create, R.id.ctlPinCode2, r[1], R.id.btnNext);
			assertEquals(str(Integer.parseInt(r[2])), toast());
			assertFalse(App.isLoggedIn());
		}
		((EditText) create.findViewById(R.id.ctlPinCode)).setText("2580");
		enter(create, R.id.ctlPinCode2, "2580", R.id.btnNext);
		assertEquals(3, App.getLoggedInUser().EmpID);
		// The accepted PIN is stored in refEmps for employee 3.
		assertEquals("2580", AppDB.getInstance().findEmpInfo("_id", "3").PINCode);
	}

	@Test
	public void loginScreenStartsTheMainScreenOnceForACodeWithoutPin()
	{
		addEmps();
		_deprecated.LoginActivity a = Robolectric.setupActivity(_deprecated.LoginActivity.class);
		((EditText) a.findViewById(R.id.editEmpCode)).setText("13");
		a.findViewById(R.id.btnOk).performClick();
		// Advances the main looper by one second so that posts delayed after the click run too.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Only one start is queued, so a second getNextStartedActivity returns null.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void settingsOpenFromTheMenuAndFromTheSyncWarning()
	{
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		// Item 6 starts the settings screen; building it from the same intent shows the stored
		// login as the preference summary.
		clickMenu(a, 6);
		Intent intent = shadowOf(a).getNextStartedActivity();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("MTCUser", s.findPreference("SyncServerLogin").getSummary());
		assertNotNull(s.findPreference("ErrorReportsEmailAddress"));

		// Item 5 shows the sync-preferences warning, and its positive button opens settings
		// directly at the sync server fragment through EXTRA_SHOW_FRAGMENT.
		clickMenu(a, 5);
		assertEquals(str(R.string.sync_prefs_required_warning), message());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		intent = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingsActivity.SyncServerPreferenceFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
		s = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// That fragment is expected first in the activity's fragment list, hence get(0).
		SettingsActivity.SyncServerPreferenceFragment f = (SettingsActivity.SyncServerPreferenceFragment) s.getFragmentManager().getFragments().get(0);
		assertEquals("MTCData", f.findPreference("SyncDatabase").getSummary());
	}

	@Test
	public void visitsOpenFromTheMenu()
	{
		// Sets the logged-in user directly through App, skipping the login dialogs.
		App.setLoggedInUser(new App.EmpInfo(true, 1, 11, "Ivanov", true, "2580", true, true, false));
		MainActivity a = Robolectric.setupActivity(MainActivity.class);
		clickMenu(a, 4);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(ClientVisitsActivity.class.getName(), intent.getComponent().getClassName());
		// setup only has to complete without an exception.
		Robolectric.buildActivity(ClientVisitsActivity.class, intent).setup();
	}
}
