/*
 * Robolectric tests that seed the local tables with raw SQL, log an employee in, start an activity
 * with a show mode in its intent and drain the main looper before reading what the screen shows.
 * The helpers text and rows turn views into "|"-separated strings, so one assertEquals checks a
 * whole list, including which columns are hidden ("-") or empty. Every test seeds its own rows and
 * login, and tearDown calls App.finalizeGlobals after each one.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ua.quarara.common.DB;
import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.common.LinkEnabledTextView;

/**
 * The wares catalogue, the clients list and the client card on rows put into the local tables.
 */
@RunWith(RobolectricTestRunner.class)
public class WaresClientsTest {

	@After
	public void tearDown() {
		App.finalizeGlobals();
	}

	private static void sql(String sql, Object... args) {
		DB.getInstance().execSQL(sql, args);
	}

	private static void login(boolean allWares, boolean allClients) {
		// The employee's own rows in the seeds are EmpID 1 in refEmpWares and ManagerID 1 in
		// refPartnerUnitManagers and docOrder; allWares and allClients fill the seventh and eighth
		// arguments, and the visibility tests switch one of them off.
		App.setLoggedInUser(new App.EmpInfo(true, 1, 11, "Petrov", true, "1357", allWares, allClients, false));
	}

	private static <T extends Activity> T start(Class<T> cls, ShowMode mode) {
		// setup() takes the activity through create, start and resume; the show mode travels as
		// the "arg_show_mode" extra, which is the same key the settings test passes to its own
		// controller.
		T activity = Robolectric.buildActivity(cls, new Intent().putExtra("arg_show_mode", mode)).setup().get();
		// Runs what was posted to the main looper during start-up, so the lists and labels are in
		// place before the test reads them.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The view's text, "-" when it or a view holding it is gone. */
	private static String text(View parent, int id) {
		View v = parent.findViewById(id);
		// Walks from the view up through every parent, so a text counts as hidden when the view or
		// any layout around it is not VISIBLE; only then is "-" returned instead of the text.
		for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
			if (p.getVisibility() != View.VISIBLE)
				return "-";
		return ((TextView) v).getText().toString();
	}

	/** The texts of each row's views. */
	private static String rows(ListView list, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A fresh row view is built for each position with no convertView, so every row is
			// read, including rows a laid-out list would not show on screen.
			View row = list.getAdapter().getView(i, null, list);
			for (int id : ids)
				sb.append(text(row, id)).append('|');
			// Each field ends in '|' and each row in a newline, so an empty text shows as "||"
			// while a hidden one shows as "-|".
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Setting the text is enough to filter: the tests read the new counts right after this call
	 * without idling the looper.
	 */
	private static void search(Activity activity, String query) {
		((EditText) activity.getActionBar().getCustomView().findViewById(R.id.searchEdit)).setText(query);
	}

	private static void click(ListView list, int position) {
		// The click passes a freshly built row view with the adapter's item id; in select mode
		// that id comes back as the result's "_id".
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	@Test
	public void emptyListsOfferASyncThroughALinkTheListenerHandles() {
		login(true, true);
		for (Class<? extends Activity> cls : new Class[] { WaresActivity.class, ClientsActivity.class }) {
			Activity activity = start(cls, ShowMode.VIEW);
			LinkEnabledTextView empty = (LinkEnabledTextView) activity.findViewById(R.id.empty);
			assertEquals(View.VISIBLE, empty.getVisibility());
			URLSpan[] links = ((Spanned) empty.getText()).getSpans(0, empty.getText().length(), URLSpan.class);
			assertEquals(1, links.length);
			// Both empty lists must hold exactly one link, and onSpanClick returning true shows
			// that the view's listener takes the click.
			assertTrue(empty.onSpanClick(empty, links[0]));
		}
	}

	// ---------------- Wares ----------------

	private static void seedWares() {
		// Two price lists on acc node 1: list 10 is named Wholesale and list 11 Retail; their seed
		// order is the order the settings spinner shows them in.
		sql("insert into refPriceLists (_id, PriceListID, AccNodeID, PriceListName) values (1, 10, 1, 'Wholesale'), (2, 11, 1, 'Retail')");
		sql("insert into refWareCats (_id, WareCatName) values (1, 'Drinks'), (2, 'Grocery')");
		sql("insert into refWareGrs (_id, WareGrName) values (1, 'Tea'), (2, 'Coffee')");
		sql("insert into refWares (_id, WareName, UnitName, WareCatID, WareGrID) values (1, 'Tea black', 'pc', 1, 1), (2, 'Tea green', 'pc', 1, 1),"
				+ " (3, 'Coffee ground', 'pack', 1, 2), (4, 'Rice', 'kg', 2, 1)");
		// Ware 1 has two remainder rows, and the list shows their sum, 10 + 5 = 15; ware 3's 1234
		// appears with a group separator as "1,234"; wares 2 and 4 have none and show an empty
		// quantity.
		sql("insert into movWareRems (WareID, Qty) values (1, 10), (1, 5), (3, 1234)");
		// Ware 4 has list 10 on nodes 1 and 2; the column reads price list 10 on node 1, so Rice
		// shows 30.00 and never 99.
		sql("insert into refWarePrices (WareID, PriceListID, PLAccNodeID, SalePrice) values (1, 10, 1, 12.5), (1, 11, 1, 15), (4, 10, 1, 30), (4, 10, 2, 99)");
		// Employee 1 may use wares 1 and 4 only, ware 2 belongs to employee 2 and ware 3 to
		// nobody; this matters only when all-wares is off.
		sql("insert into refEmpWares (EmpID, WareID) values (1, 1), (1, 4), (2, 2)");
	}

	private static final int[] WARE_VIEWS = { R.id.catHeader, R.id.groupHeader, R.id.wareName, R.id.qty, R.id.price1, R.id.price2 };

	@Test
	public void waresListShowsSectionsRemaindersAndPricesAndFollowsTheSearch() {
		seedWares();
		login(true, true);
		WaresActivity activity = start(WaresActivity.class, ShowMode.VIEW);
		// Rows are ordered by category, then group name (Coffee before Tea), then ware name; the
		// catHeader shows only on a category's first row.
		ListView list = (ListView) activity.findViewById(R.id.list);
		// With no settings saved, column 1 shows the first price list, the others are hidden.
		// A new category shows its group header again, even for the group of the row before.
		assertEquals(
				"Drinks|Coffee|Coffee ground, pack|1,234||-|\n" +
				"-|Tea|Tea black, pc|15|12.50|-|\n" +
				"-|-|Tea green, pc|||-|\n" +
				"Grocery|Tea|Rice, kg||30.00|-|\n", rows(list, WARE_VIEWS));
		// Column headers live outside the list rows, so they are read from the window's root view;
		// the first header carries the first price list's name.
		assertEquals("Wholesale", text(activity.findViewById(R.id.fragment_wares).getRootView(), R.id.price1));
		assertEquals("Товаров: 4", text(activity.getWindow().getDecorView(), R.id.viewRecCount));
		assertEquals("Petrov", text(activity.getWindow().getDecorView(), R.id.lblEmpName));

		// Three of four rows stay: Coffee ground drops out, while Rice stays although its name
		// lacks "tea", since its group Tea is its only seeded text that holds it.
		search(activity, "tea");
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Товаров: 3 из 4", text(activity.getWindow().getDecorView(), R.id.viewRecCount));
		// With no match the list goes GONE and the emptyFilter text names the query instead.
		search(activity, "milk");
		assertEquals(View.GONE, list.getVisibility());
		assertTrue(text(activity.getWindow().getDecorView(), R.id.emptyFilter).contains("milk"));
	}

	@Test
	public void employeeWithoutCanViewAllWaresSeesOnlyHisWares() {
		seedWares();
		login(false, true);
		WaresActivity activity = start(WaresActivity.class, ShowMode.VIEW);
		// Only wares 1 and 4, the rows of employee 1 in refEmpWares, remain; Rice still starts its
		// own category header.
		assertEquals("Drinks|Tea|Tea black, pc|15|12.50|-|\nGrocery|Tea|Rice, kg||30.00|-|\n",
				rows((ListView) activity.findViewById(R.id.list), WARE_VIEWS));
	}

	private static AlertDialog openSettings(WaresActivity activity) {
		// The menu click shows the dialog through a DialogFragment; the looper is idled so it is
		// added before it is looked up by its "prefsDlg" tag.
		shadowOf(activity).clickMenuItem(R.id.mni_options);
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("prefsDlg")).getDialog();
	}

	@Test
	public void settingsDialogTurnsOnTheSecondPriceColumnWithAnotherList() {
		seedWares();
		login(true, true);
		WaresActivity activity = start(WaresActivity.class, ShowMode.VIEW);
		AlertDialog dlg = openSettings(activity);
		CheckBox cb2 = (CheckBox) dlg.findViewById(R.id.cb_showPrice2), cb3 = (CheckBox) dlg.findViewById(R.id.cb_showPrice3);
		Spinner spinner2 = (Spinner) dlg.findViewById(R.id.spinner_price2);
		// Only the box next to the checked run can change, and a spinner only with its box on.
		assertTrue(cb2.isEnabled() && !cb3.isEnabled() && !spinner2.isEnabled());
		// Turning box 2 on enables both its spinner and box 3, the next box in the run.
		cb2.performClick();
		assertTrue(cb3.isEnabled() && spinner2.isEnabled());
		// Position 1 of the spinner is the second seeded price list, Retail (list 11).
		spinner2.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button applies the choice; the looper is idled again so the list and
		// headers are rebuilt before they are read.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.findViewById(R.id.fragment_wares).getRootView();
		assertEquals("Wholesale", text(root, R.id.price1));
		assertEquals("Retail", text(root, R.id.price2));
		assertEquals("-", text(root, R.id.price3));
		// Column 2 now shows Retail prices: Tea black has 15 there and shows 15.00, Rice has no
		// Retail price and shows an empty cell; column 3 stays hidden.
		assertEquals(
				"Drinks|Coffee|Coffee ground, pack|1,234|||\n" +
				"-|Tea|Tea black, pc|15|12.50|15.00|\n" +
				"-|-|Tea green, pc||||\n" +
				"Grocery|Tea|Rice, kg||30.00||\n", rows((ListView) activity.findViewById(R.id.list), WARE_VIEWS));
	}

	@Test
	public void settingsDialogKeepsItsEditsWhenTheAppReturns() {
		seedWares();
		login(true, true);
		ActivityController<WaresActivity> c = Robolectric.buildActivity(WaresActivity.class, new Intent().putExtra("arg_show_mode", ShowMode.VIEW)).setup();
		AlertDialog dlg = openSettings(c.get());
		CheckBox cb2 = (CheckBox) dlg.findViewById(R.id.cb_showPrice2);
		cb2.performClick();
		// The activity goes to the background and comes back without being destroyed; box 2,
		// clicked but never saved, must still be on with its spinner enabled, so the return does
		// not reload the dialog from the stored settings.
		c.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cb2.isChecked() && dlg.findViewById(R.id.spinner_price2).isEnabled());
	}

	@Test
	public void savedPriceListThatIsGoneHidesItsColumnAndTheOnesAfterIt() {
		seedWares();
		login(true, true);
		// Column settings are stored per column as a show flag, an acc node and a price list id;
		// list 77 exists in no row, so column 2 is gone, and column 3 is hidden too, although list
		// 10 would be valid.
		RuntimeEnvironment.getApplication().getSharedPreferences("WaresActivity::WaresFragment", 0).edit()
				.putBoolean("showPrice1", true).putLong("PLAccNodeID1", 1).putLong("PriceListID1", 11)
				.putBoolean("showPrice2", true).putLong("PLAccNodeID2", 1).putLong("PriceListID2", 77)
				.putBoolean("showPrice3", true).putLong("PLAccNodeID3", 1).putLong("PriceListID3", 10).commit();
		WaresActivity activity = start(WaresActivity.class, ShowMode.VIEW);
		View root = activity.getWindow().getDecorView();
		assertEquals("Retail|-|-", text(root, R.id.price1) + "|" + text(root, R.id.price2) + "|" + text(root, R.id.price3));
		// split("\n", 3)[1] takes the second row, Tea black, whose first column is now Retail:
		// 15.00.
		assertEquals("-|Tea|Tea black, pc|15|15.00|-|\n", rows((ListView) activity.findViewById(R.id.list), WARE_VIEWS).split("\n", 3)[1] + "\n");
	}

	// ---------------- Clients ----------------

	private static void seedClients() {
		sql("insert into refPartners (_id, PartnerCode, PartnerName, EdrpouCode, ContactName1, ContactPhone1, ContactName2, ContactPhone2)"
				+ " values (1, 100, 'Alfa', '12345678', 'Olga', '050-1', 'Ivan', '067-2'), (2, 200, 'Beta', null, null, null, null, null)");
		// Alfa has two units, kiosk (unit 2) and shop (unit 1); Beta has one; the _id values 11,
		// 12 and 21 are what select mode returns.
		sql("insert into refPartnerUnits (_id, PartnerID, PartnerUnitID, PartnerUnitName, PartnerUnitAddress) values"
				+ " (11, 1, 1, 'Alfa shop', 'Main st 1'), (12, 1, 2, 'Alfa kiosk', 'Park 2'), (21, 2, 1, 'Beta market', 'Hill 3')");
		// Manager 1 is tied only to Alfa's unit 2 (the kiosk), which matters only when all-clients
		// is off.
		sql("insert into refPartnerUnitManagers (PartnerID, PartnerUnitID, ManagerID) values (1, 2, 1), (2, 1, 2)");
		// Debts: the open sums of this manager's orders that the office has (UPLOADED, SYNCED).
		Object[][] orders = {
			{ 1, 1, 1, App.DocStatus.UPLOADED, 100.0, 30.0 },
			{ 1, 1, 2, App.DocStatus.SYNCED, 50.0, 0.0 },
			{ 1, 1, 1, App.DocStatus.DRAFT, 999.0, 0.0 },
			{ 1, 1, 1, App.DocStatus.DELETED, 999.0, 0.0 },
			{ 2, 1, 1, App.DocStatus.UPLOADED, 1000.0, 0.0 },
		};
		// Traced for manager 1: Alfa unit 1 owes 100 - 30 = 70 from the UPLOADED order, unit 2
		// owes 50 - 0 = 50 from the SYNCED one, the DRAFT and DELETED orders add nothing, and the
		// 1000 belongs to manager 2, so Beta owes 0. DocStatus is stored as its ordinal.
		for (Object[] o : orders)
			sql("insert into docOrder (ManagerID, PartnerID, PartnerUnitID, DocStatus, TSum_wt, TPaySum_wt) values (?, ?, ?, ?, ?, ?)",
					o[0], o[1], o[2], ((App.DocStatus) o[3]).ordinal(), o[4], o[5]);
	}

	private static final int[] CLIENT_VIEWS = { R.id.catHeader, R.id.partnerDebt, R.id.clientName, R.id.clientAddress, R.id.clientDebt };

	@Test
	public void clientsListShowsDebtsAndTheirTotalAndFollowsTheSearch() {
		seedClients();
		login(true, true);
		ClientsActivity activity = start(ClientsActivity.class, ShowMode.VIEW);
		View root = activity.getWindow().getDecorView();
		// Alfa's header carries the partner's sum 70 + 50 = 120.00; units are ordered by name, so
		// the kiosk comes before the shop.
		assertEquals(
				"Alfa|120.00|Alfa kiosk|Park 2|50.00|\n" +
				"-|-|Alfa shop|Main st 1|70.00|\n" +
				"Beta|0.00|Beta market|Hill 3|0.00|\n", rows((ListView) activity.findViewById(R.id.list), CLIENT_VIEWS));
		assertEquals("Торговых точек: 3", text(root, R.id.viewRecCount));
		// The footer total adds the debts of the rows shown: 50 + 70 + 0 = 120.00.
		assertEquals("120.00", text(root, R.id.viewDebtTotal));

		// The total follows the filter: only the shop is left, so it becomes 70.00.
		search(activity, "shop");
		assertEquals("Торговых точек: 1 из 3", text(root, R.id.viewRecCount));
		assertEquals("70.00", text(root, R.id.viewDebtTotal));
	}

	@Test
	public void employeeWithoutCanViewAllClientsSeesOnlyHisUnits() {
		seedClients();
		login(true, false);
		ClientsActivity activity = start(ClientsActivity.class, ShowMode.VIEW);
		// Only the kiosk is listed, yet Alfa's header still reads 120.00, which includes the
		// shop's 70 from the same manager's orders.
		assertEquals("Alfa|120.00|Alfa kiosk|Park 2|50.00|\n", rows((ListView) activity.findViewById(R.id.list), CLIENT_VIEWS));
	}

	@Test
	public void clientsListAlsoOpensInAContainer() {
		login(true, true);
		ClientsActivity activity = start(ClientsActivity.class, ShowMode.VIEW);
		ClientsFragment fragment = new ClientsFragment();
		// The fragment is added to the activity's content container; executePendingTransactions
		// runs the add at once, so its view exists for the check below.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		assertSame(activity.findViewById(android.R.id.content), fragment.getView().getParent());
	}

	@Test
	public void tapOpensTheCardWithThePartnersData() {
		seedClients();
		login(true, true);
		ClientsActivity activity = start(ClientsActivity.class, ShowMode.VIEW);
		// Position 1 is Alfa shop, whose partner is Alfa.
		click((ListView) activity.findViewById(R.id.list), 1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ClientPropsActivity.class.getName(), intent.getComponent().getClassName());

		// The card is started from the very intent the list sent, so it finds the partner from
		// that intent's extras alone.
		ClientPropsActivity card = Robolectric.buildActivity(ClientPropsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Alfa", card.getActionBar().getTitle());
		assertEquals(2, card.getActionBar().getTabCount());
		View root = card.getWindow().getDecorView();
		assertEquals("100|Alfa|12345678|Olga|050-1|Ivan|067-2", text(root, R.id.editPartnerCode) + "|" + text(root, R.id.editPartnerName) + "|"
				+ text(root, R.id.editEgrpouCode) + "|" + text(root, R.id.editContact1Name) + "|" + text(root, R.id.editContact1Phone) + "|"
				+ text(root, R.id.editContact2Name) + "|" + text(root, R.id.editContact2Phone));
	}

	@Test
	public void selectModeReturnsTheUnitToTheCaller() {
		seedClients();
		login(true, true);
		ClientsActivity activity = start(ClientsActivity.class, ShowMode.SELECT);
		assertEquals("Выбор клиента", activity.getActionBar().getTitle());
		// Position 2 is Beta market: unit _id 21, partner 2, unit 1; in select mode the tap
		// finishes the activity with these as its result.
		click((ListView) activity.findViewById(R.id.list), 2);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(21L, result.getLongExtra("_id", 0));
		assertEquals(2, result.getIntExtra("PartnerID", 0));
		assertEquals(1, result.getIntExtra("PartnerUnitID", 0));
	}
}
