/*
 * Runs SyncDataTask against a SyncServer opened on a free port. The office side is seeded and
 * inspected through its JDBC connection, the phone side through AppDB. setUp registers the device
 * id, writes the sync settings to shared preferences and opens the office connection. The sync
 * helpers start a task or a SyncDialogFragment and idle the main looper until the result arrives.
 * Tests go from the bare modes to errors, to cancelling while the office holds a row lock, and to
 * the dialog as the main menu and a list's empty-state link start it.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.support.v4.app.FragmentActivity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import syncserver.SyncServer;
import ua.quarara.common.DB;
import ua.quarara.common.IBSApplication;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.mobiletrade.db.AppDB;
import ua.quarara.mobiletrade.db.SyncDataTask;

/** The sync against the sync server stand-in on a free loopback port: each mode run directly, then as the main menu and a list's link start it. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Registered with the server in setUp and written as ANDROID_ID. The sync presents it as the
	 * device's identity, and any other id is refused as unregistered.
	 */
	static final String DEVICE = "test-device";

	SyncServer server;
	Connection office;
	AppDB db;

	@Before
	public void setUp() throws Exception {
		// The database name, login and password here must match what settings() writes; the
		// wrong-password case relies on a mismatch.
		server = new SyncServer("MobileTrade", "mtsync", "secret");
		server.registerDevice(DEVICE);
		office = server.openDatabase();
		device(DEVICE);
		settings("127.0.0.1:" + server.getPort(), "secret");
		db = AppDB.getInstance();
	}

	@After
	public void tearDown() throws Exception {
		// The office connection is closed before the server it belongs to.
		office.close();
		server.close();
		App.finalizeGlobals();
	}

	static void device(String id) {
		// Changing ANDROID_ID lets a test pose as another device without touching the server's
		// registration.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
	}

	static void settings(String serverName, String password) {
		// commit() writes synchronously, so a sync started right after sees the new values.
		IBSApplication.getDefaultSharedPreferences().edit().putString("SyncServerName", serverName).putString("SyncDatabase", "MobileTrade")
				.putString("SyncServerLogin", "mtsync").putString("SyncServerPassword", password).commit();
	}

	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 60 s, idling the main looper every 10 ms. The sync runs off the main
		// thread, and its results reach the listeners only as the looper is idled, so a plain wait
		// would never see them.
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs a sync of the given mode to its end and returns its results, failing on its error. */
	static SyncDataTask.SyncDataTaskResults sync(App.SyncMode mode) throws Exception {
		// The one-element array lets the lambda store the results; null means the task has not
		// finished yet.
		final SyncDataTask.SyncDataTaskResults[] r = { null };
		final SyncDataTask task = new SyncDataTask();
		task.setOnPostExecuteSyncDataTaskListener((t, results, cancelled, seconds, progress) -> r[0] = results);
		task.execute(new SyncDataTask.SyncParams(mode));
		idleUntil(() -> r[0] != null);
		// An error in the results fails the test with that error attached, so callers only ever
		// get successful results.
		if (r[0].error != null)
			throw new AssertionError(r[0].error);
		return r[0];
	}

	int count(String sql, Object... args) {
		// Each argument becomes a string because getDBIntValue takes string selection arguments;
		// sql is everything after "from", e.g. "refEmps where PasswordChanged <> 0".
		final String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		return db.getDBIntValue("select count(*) from " + sql, a);
	}

	Object office(String sql, Object... args) throws Exception {
		try (PreparedStatement st = office.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			// execute() is false for an update, so the helper returns null. For a query it returns
			// the first column of the first row, or null when there are no rows.
			if (!st.execute())
				return null;
			try (ResultSet rs = st.getResultSet()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}

	void login(int empId) {
		// Looks up the employee by _id among those the employee sync stored; the reference and
		// document syncs then work for that manager.
		App.setLoggedInUser(db.findEmpInfo("_id", String.valueOf(empId)));
	}

	@Test
	public void empsSyncFillsTheEmployeesForTheLoginAndSendsAChangedPinCode() throws Exception {
		// The first employee sync fills refEmps with the office's three employees; employee 1's
		// PIN arrives as 1111.
		sync(App.SyncMode.SYNC_EMPS);
		assertEquals(3, count("refEmps"));
		assertEquals("1111", db.findEmpInfo("_id", "1").PINCode);

		// Changing a PIN through the app's own statement queues it for sending. The next sync
		// writes 9087 to the office and clears every PasswordChanged flag.
		db.execSQL(IBSApplication.getResString(R.string.sql_update_emp_pincode), new Object[] { "9087", 2 });
		sync(App.SyncMode.SYNC_EMPS);
		assertEquals("9087", office("select PINCode from Emps where EmpID = 2"));
		assertEquals("9087", db.findEmpInfo("_id", "2").PINCode);
		assertEquals(0, count("refEmps where PasswordChanged <> 0"));
	}

	@Test
	public void refsAndFullSyncFillEveryReferenceTableAndTheManagersDocuments() throws Exception {
		sync(App.SyncMode.SYNC_EMPS);
		login(1);
		// Runs with manager 1 logged in, and the expected counts are those for manager 1.
		sync(App.SyncMode.SYNC_REFS);
		// the sample data's rows for manager 1 (visits: two of three in the window around today)
		final String expected = "refEmps=3 refWareCats=2 refWareGrs=3 refWares=4 refEmpWares=3 refPriceLists=2 refWarePrices=8 movWareRems=4 refPartners=2 "
				+ "refPartnerUnits=3 refPartnerUnitManagers=2 refSchedules=1 refEmpClientVisits=2 refLegalEntities=2 refReckTypes=2 refGlobalParams=1 refPartnerConds=2";
		final StringBuilder actual = new StringBuilder();
		// Built in the order that DB.getIBSRefTableInfos gives, so the expected string also pins
		// that order.
		for (DB.IBSTableInfo t : DB.getIBSRefTableInfos())
			actual.append(actual.length() > 0 ? " " : "").append(t.tableName).append('=').append(count(t.tableName));
		assertEquals(expected, actual.toString());
		assertEquals(0, count("docOrder"));

		// SYNC_ALL downloads manager 1's two orders, one cash receipt and one withdrawal; office
		// order 901 arrives SYNCED with its external number, and 902 arrives UPLOADED.
		final SyncDataTask.SyncDataTaskResults r = sync(App.SyncMode.SYNC_ALL);
		assertEquals(2, r.totalDownloadOrderCount);
		assertEquals(1, r.totalDownloadCashRecCount);
		assertEquals(1, r.totalDownloadCashExpCount);
		assertEquals(1, count("docOrder where ExternalDocRecID = 901 and ExternalDocNo = 'EXP-000901' and DocStatus = ?", App.DocStatus.SYNCED.ordinal()));
		assertEquals(1, count("docOrder where ExternalDocRecID = 902 and DocStatus = ?", App.DocStatus.UPLOADED.ordinal()));
		// Counting through the join means only lines that belong to a stored order are counted.
		assertEquals(3, count("docOrderWares w join docOrder o on o._id = w.MasterID"));
		assertEquals(1, count("docCashExp where ExternalDocRecID = 901 and ManagerID = 1"));
	}

	@Test
	public void newDocsUploadAnOrderAndAPaymentAndBringBackTheServersDocuments() throws Exception {
		sync(App.SyncMode.SYNC_EMPS);
		login(1);
		sync(App.SyncMode.SYNC_ALL);
		final ContentValues order = new ContentValues();
		// The order is built by hand: a fresh number, the manager, partner and price list. One
		// ware line of 3 × 41 = 123 follows; updateOrderTotals then sets TSum_wt to 123, and
		// markOrderAsReady queues the order for upload.
		order.put("OrderNo", db.genNewOrderNo());
		order.put("OrgID", 1);
		order.put("LegalEntityID", 1);
		order.put("ManagerID", 1);
		order.put("SupervisorID", 3);
		order.put("PartnerID", 1);
		order.put("PartnerUnitID", 1);
		order.put("OrderDate", System.currentTimeMillis());
		order.put("ReckTypeID", 1);
		order.put("PriceListID", 1);
		order.put("PLAccNodeID", 1);
		order.put("PayDelay", 7);
		final long id = db.getDatabase().insert("docOrder", null, order);
		db.execSQL("insert into docOrderWares (MasterID, PosID, WareID, Qty, Price_wt, Sum_wt) values (?, 1, 2, 3, 41, 123)", new Object[] { id });
		db.updateOrderTotals(id);
		db.markOrderAsReady(id);

		// Uploads the new order, and the same sync downloads it back as one order. The local row
		// takes the office's IntDocID and FullDocNo with status UPLOADED instead of being
		// duplicated, so docOrder holds 2 downloaded + 1 new = 3.
		SyncDataTask.SyncDataTaskResults r = sync(App.SyncMode.SYNC_NEW_DOCS);
		assertEquals(1, r.uploadOrderCount);
		assertEquals(1, r.totalDownloadOrderCount);
		// The newest office document is taken to be the one just uploaded.
		final int docId = ((Number) office("select max(IntDocID) from DocExp")).intValue();
		assertEquals(1, count("docOrder where _id = ? and ExternalDocRecID = ? and ExternalDocNo = ? and DocStatus = ? and TSum_wt = 123", id, docId,
				office("select FullDocNo from DocExp where IntDocID = ?", docId), App.DocStatus.UPLOADED.ordinal()));
		assertEquals(3, count("docOrder"));
		assertEquals(1, count("docOrderWares where MasterID = ?", id));

		// A payment of 100, linked to the new order both by its local _id (OrderID) and by the
		// office's document id (OrderDocRecID).
		db.execSQL("insert into docCashRec (DocNo, DocDate, ManagerID, PartnerID, PartnerUnitID, ReckTypeID, LegalEntityID, OrderDocRecID, OrderDocAccNodeID, OrderID, Sum_wt) "
				+ "values ('P1', ?, 1, 1, 1, 1, 1, ?, 1, ?, 100)", new Object[] { System.currentTimeMillis(), docId, id });
		// the office completes the new order and deletes order 902 and the cash withdrawal
		office("update DocExp set IsCompleted = true, SyncStatus = 1, StateChangeDate = localtimestamp where IntDocID = ?", docId);
		office.createStatement().execute("update DocExp set IsDeleted = true, SyncStatus = 3, StateChangeDate = localtimestamp where IntDocID = 902");
		office.createStatement().execute("update DocCashExp set IsDeleted = true, SyncStatus = 3, StateChangeDate = localtimestamp where IntDocID = 901");
		// This sync sends the payment, which then shows IsExported 1, and applies the office's
		// changes. The new order becomes SYNCED with 100 paid, and order 902 and withdrawal 901
		// are removed on the phone.
		r = sync(App.SyncMode.SYNC_NEW_DOCS);
		assertEquals(1, r.uploadPaymentCount);
		assertEquals(1, r.deletedOrderCount);
		assertEquals(1, r.deletedCashExpCount);
		assertEquals(1, count("docOrder where _id = ? and DocStatus = ? and TPaySum_wt = 100", id, App.DocStatus.SYNCED.ordinal()));
		assertEquals(0, count("docOrder where ExternalDocRecID = 902"));
		assertEquals(3, count("docOrderWares"));
		assertEquals(0, count("docCashExp"));
		assertEquals(1, count("docCashRec where Sum_wt = 100 and IsExported = 1"));

		// the fast mode, documents only, finds nothing new and leaves the prices as they were
		office("update WarePrices set SalePrice = 999");
		// The fast mode leaves references alone: prices set to 999 at the office stay unchanged
		// until the ordinary new-documents sync brings 999 to every price row.
		r = sync(App.SyncMode.SYNC_NEW_DOCS_FAST);
		assertEquals(0, r.totalDownloadOrderCount + r.totalDownloadCashRecCount + r.totalDownloadCashExpCount + r.uploadOrderCount + r.uploadPaymentCount);
		assertEquals(0, count("refWarePrices where SalePrice = 999"));
		sync(App.SyncMode.SYNC_NEW_DOCS);
		assertEquals(count("refWarePrices"), count("refWarePrices where SalePrice = 999"));
		// all documents: the server's payment takes the place of the phone's
		r = sync(App.SyncMode.SYNC_ALL_DOCS);
		assertEquals(2, r.totalDownloadCashRecCount);
		assertEquals(1, count("docCashRec where Sum_wt = 100 and ExternalDocNo = ?", office("select FullDocNo from DocCashRec where OrderDocRecID = ?", docId)));
		assertEquals(2, count("docCashRec"));
		assertEquals(3, count("docOrderWares w join docOrder o on o._id = w.MasterID"));
	}

	/** Shows the sync dialog and starts its default mode. */
	static Dialog startDialogSync(FragmentActivity activity) {
		// show() only queues the fragment transaction; the idle in the overload below lets the
		// dialog be created before its button is looked up.
		final SyncDialogFragment f = new SyncDialogFragment();
		f.show(activity.getSupportFragmentManager(), SyncDialogFragment.DIALOG_FRAGMENT_TAG);
		return startDialogSync(f);
	}

	static Dialog startDialogSync(SyncDialogFragment f) {
		shadowOf(Looper.getMainLooper()).idle();
		// btnNext on the first page starts the sync in the mode the dialog chose by default.
		f.getDialog().findViewById(R.id.btnNext).performClick();
		return f.getDialog();
	}

	/** Waits for the dialog's result page; returns its summary and message. */
	static String result(Dialog d) throws InterruptedException {
		// Child 2 of the flipper is the result page; the sync has ended once it is showing.
		idleUntil(() -> ((ViewFlipper) d.findViewById(R.id.viewFlipper)).getDisplayedChild() == 2);
		return text(d, R.id.lblSummary) + "\n" + text(d, R.id.lblMessage);
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return IBSApplication.getResString(id);
	}

	@Test
	public void anUnknownDeviceAWrongPasswordOrABadServerNameEndsTheSyncWithItsErrorShown() throws Exception {
		final FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		final String address = "127.0.0.1:" + server.getPort();
		// Each case gives a device id, a server address, a password and a text the error must
		// contain. The third address has no port, and the app reports it with its own message
		// instead of a server reply.
		final String[][] cases = { { "other-device", address, "secret", "Mobile device 'other-device' is not registered" },
				{ DEVICE, address, "wrong", "Login failed for user 'mtsync'" }, { DEVICE, "127.0.0.1:", "secret", string(R.string.e_sync_invalid_server_name) } };
		for (String[] c : cases) {
			device(c[0]);
			settings(c[1], c[2]);
			final Dialog d = startDialogSync(activity);
			final String result = result(d);
			assertTrue(result, result.startsWith(string(R.string.s_sync_state_error) + "\n") && result.contains(c[3]));
			d.findViewById(R.id.btnNext).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// None of the failed syncs stored any employees.
		assertEquals(0, count("refEmps"));

		// logged in, without global parameters the dialog offers the full sync; the wares fail
		device(DEVICE);
		settings(address, "secret");
		sync(App.SyncMode.SYNC_EMPS);
		login(1);
		// Dropping the office's Wares table makes the fourth reference table fail. The error names
		// the table and its server procedure, and the progress line shows which table was reached.
		office.createStatement().execute("drop table Wares");
		final Dialog d = startDialogSync(activity);
		assertTrue(result(d).contains("refWares (dbo.mtc_get_refWares_Remote)"));
		assertTrue(text(d, R.id.lblProgress), text(d, R.id.lblProgress).contains("\nТаблица 4 из 16: Товары (refWares)"));
	}

	@Test
	public void cancellingStopsTheSync() throws Exception {
		sync(App.SyncMode.SYNC_EMPS);
		db.execSQL(IBSApplication.getResString(R.string.sql_update_emp_pincode), new Object[] { "9087", 2 });
		// Renamed at the office so the final assert can show that the cancelled sync never fetched
		// employees.
		office.createStatement().execute("update Emps set EmpName = 'Інше' where EmpID = 1");
		// The sync's update waits up to 30 s on the lock instead of failing at once, so it is
		// still blocked when cancel is pressed.
		office.createStatement().execute("set default_lock_timeout 30000");
		// the office holds employee 2's row: the PIN code's update waits for it
		try (Connection holder = server.openDatabase()) {
			// With autocommit off, the update below keeps employee 2's row locked until rollback.
			holder.setAutoCommit(false);
			holder.createStatement().execute("update Emps set CanLogIn = 1 where EmpID = 2");
			final Dialog d = startDialogSync(Robolectric.setupActivity(FragmentActivity.class));
			// The PIN-saving stage showing means the sync is blocked on the held lock.
			idleUntil(() -> text(d, R.id.lblStageItem).equals(string(R.string.sync_stage_init_save_pincodes)));
			// Cancel reacts to a long press, not a plain click.
			d.findViewById(R.id.btnCancel).performLongClick();
			// Releasing the lock lets the blocked statement finish, so the task can notice the
			// cancel and end.
			holder.rollback();
			assertEquals(string(R.string.s_sync_state_operation_cancelled) + "\n", result(d));
		}
		// Employee 1 keeps the name from the first sync, not the office's new one.
		assertEquals("Іваненко Петро", db.findEmpInfo("_id", "1").EmpName);
	}

	@Test
	public void aCancelledSyncRecreatedWithTheScreenLeavesTheOldDialogStill() throws Exception {
		sync(App.SyncMode.SYNC_EMPS);
		db.execSQL(IBSApplication.getResString(R.string.sql_update_emp_pincode), new Object[] { "9087", 2 });
		office.createStatement().execute("set default_lock_timeout 30000");
		try (Connection holder = server.openDatabase()) {
			holder.setAutoCommit(false);
			holder.createStatement().execute("update Emps set CanLogIn = 1 where EmpID = 2");
			final ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			final Dialog d = startDialogSync(main.get());
			idleUntil(() -> text(d, R.id.lblStageItem).equals(string(R.string.sync_stage_init_save_pincodes)));
			d.findViewById(R.id.btnCancel).performLongClick();
			// Recreating replaces the activity and its fragment while the task is still waiting on
			// the lock.
			main.recreate();
			// Over 500 ms of idling, the old dialog's cancel label keeps its visibility, so
			// nothing updates the detached dialog any more.
			final int visibility = d.findViewById(R.id.lblCancel).getVisibility();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertEquals(visibility, d.findViewById(R.id.lblCancel).getVisibility());
			holder.rollback();
			// The recreated fragment, found by its tag, owns the dialog that receives the
			// cancelled outcome.
			final Dialog d2 = ((SyncDialogFragment) main.get().getSupportFragmentManager().findFragmentByTag(SyncDialogFragment.DIALOG_FRAGMENT_TAG)).getDialog();
			assertEquals(string(R.string.s_sync_state_operation_cancelled) + "\n", result(d2));
		}
	}

	@Test
	public void syncFromTheMainMenuFetchesTheEmployeesAndOffersTheLogin() throws Exception {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final GridView menu = main.findViewById(R.id.gridMenu);
		// Position 5 of the menu grid opens the sync dialog. After a successful sync, Next leads
		// to the login dialog with its name list.
		menu.performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog d = startDialogSync((SyncDialogFragment) main.getSupportFragmentManager().findFragmentByTag(SyncDialogFragment.DIALOG_FRAGMENT_TAG));
		assertTrue(result(d).startsWith(string(R.string.s_sync_state_success)));
		d.findViewById(R.id.btnNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.cbLoginName).isShown());
		assertEquals(3, count("refEmps"));
	}

	@Test
	public void aListScreenShowsWhatTheSyncItStartedFetched() throws Exception {
		sync(App.SyncMode.SYNC_EMPS);
		login(1);
		// In VIEW mode with nothing synced, the clients list is empty and its empty text carries a
		// link.
		final ClientsActivity clients = Robolectric.buildActivity(ClientsActivity.class, new Intent().putExtra("arg_show_mode", IBSFragmentActivity.ShowMode.VIEW))
				.setup().get();
		final ListView list = clients.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());
		final LinkEnabledTextView empty = clients.findViewById(R.id.empty);
		// Clicks the first URL span of the empty text as the link handler would, which opens the
		// sync dialog in the same activity.
		empty.onSpanClick(empty, ((Spanned) empty.getText()).getSpans(0, empty.getText().length(), URLSpan.class)[0]);
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog d = startDialogSync((SyncDialogFragment) clients.getSupportFragmentManager().findFragmentByTag(SyncDialogFragment.DIALOG_FRAGMENT_TAG));
		assertTrue(result(d).startsWith(string(R.string.s_sync_state_success)));
		// After Next, the same list's adapter holds the fetched clients without the screen being
		// reopened.
		d.findViewById(R.id.btnNext).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount()); // manager 1's two client units
	}
}
