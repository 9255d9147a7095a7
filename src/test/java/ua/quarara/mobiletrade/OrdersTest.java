/*
 * Robolectric tests of the order flow: the orders list, the order screen's header and wares pages,
 * the position dialog, and the list's long-press menu for status changes, deletion and payments.
 * fillTables seeds one logged-in employee, two partners with one shop each, a contract for the
 * first shop only, and two wares with prices and remainders. addOrder puts a two-line order on top
 * of these. Each test starts an activity with start or its own intent, drives it through helpers
 * that drain the main looper with idle, and checks both the screen and the rows in docOrder and
 * docOrderWares.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.common.LinkEnabledTextView;
import ua.quarara.mobiletrade.db.AppDB;

/** Orders from the list through the order screen and its position dialog, on rows in the local tables. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Filled in fillTables, then used by addOrder and by the asserts on stored rows.
	 */
	private AppDB db;

	@Before
	public void fillTables() {
		db = AppDB.getInstance();
		// Employee 1 has CanViewAllWares 0 and refEmpWares lists both wares for him. Both shops
		// have manager 1 and supervisor 5. Only partner 1's shop 100 has a contract (record 70,
		// PayDelay 14). Price list 2 at node 9 gives Чай 10.5 and Кофе 100, with remainders of 50
		// and 3.
		String[] sql = {
			"insert into refEmps (_id, EmpCode, EmpName, CanLogIn, CanViewAllWares, CanViewAllClients) values (1, 11, 'Петров', 1, 0, 0)",
			"insert into refGlobalParams (_id, DeviceOrdNo, DefaultOrgID) values (1, 7, 3)",
			"insert into refPartners (_id, PartnerCode, PartnerName) values (1, 1001, 'Альфа'), (2, 1002, 'Бета')",
			"insert into refPartnerUnits (_id, PartnerID, PartnerUnitID, PartnerUnitName, PartnerUnitAddress) values (10, 1, 100, 'Магазин', 'ул. Мира, 1'), (20, 2, 200, 'Киоск', 'пл. Рынок')",
			"insert into refPartnerUnitManagers (PartnerID, PartnerUnitID, ManagerID, SupervisorID) values (1, 100, 1, 5), (2, 200, 1, 5)",
			"insert into refLegalEntities (_id, LegalEntityName) values (4, 'ООО Юг')",
			"insert into refReckTypes (_id, ReckTypeName) values (6, 'Наличные')",
			"insert into refPriceLists (_id, PriceListID, AccNodeID, PriceListName) values (50, 2, 9, 'Опт')",
			"insert into refPartnerConds (_id, PartnerID, PartnerUnitID, ContractDocIntRecID, ContractDocAccNodeID, ContractDocNo, LegalEntityID, ReckTypeID, PriceListID, PLAccNodeID, PayDelay)"
					+ " values (70, 1, 100, 500, 9, 'Д-15/2', 4, 6, 2, 9, 14)",
			"insert into refWareCats (_id, WareCatName) values (1, 'Бакалея')",
			"insert into refWareGrs (_id, WareGrName) values (1, 'Напитки')",
			"insert into refWares (_id, WareCode, WareName, UnitName, FracQtyAllowed, WareCatID, WareGrID) values (1, 101, 'Чай', 'шт', 0, 1, 1), (2, 102, 'Кофе', 'кг', 1, 1, 1)",
			"insert into refEmpWares (EmpID, WareID) values (1, 1), (1, 2)",
			"insert into refWarePrices (WareID, PriceListID, PLAccNodeID, SalePrice) values (1, 2, 9, 10.5), (2, 2, 9, 100)",
			"insert into movWareRems (WareID, Qty) values (1, 50), (2, 3)",
		};
		for (String s : sql)
			db.execSQL(s);
		// Logs in as that employee with the record read back through findEmpInfo, so it carries
		// the stored flags.
		App.setLoggedInUser(db.findEmpInfo("_id", "1"));
	}

	@After
	public void tearDown() {
		App.finalizeGlobals();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An order of the partner with two lines (ware 1: 4, ware 2: 2), in the given status. */
	long addOrder(int partnerID, int docStatus) {
		db.execSQL("insert into docOrder (OrderNo, ManagerID, PartnerID, PartnerUnitID, OrderDate, ExecDate, LegalEntityID, ReckTypeID, PriceListID, PLAccNodeID, PayDelay, DocStatus, TSum_wt, TPaySum_wt)"
				+ " values ('007000009', 1, ?, ?, 1400000000000, 1400086400000, 4, 6, 2, 9, 14, ?, 242, 0)", new Object[] { partnerID, partnerID * 100, docStatus });
		// The new order's id is read as max(_id), which relies on ids growing with each insert;
		// both lines then point at it through MasterID.
		long id = db.getDBLongValue("select max(_id) from docOrder", null);
		db.execSQL("insert into docOrderWares (MasterID, PosID, WareID, Qty, Price_wt, Sum_wt) values (?, 1, 1, 4, 10.5, 42), (?, 2, 2, 2, 100, 200)", new Object[] { id, id });
		return id;
	}

	/**
	 * Builds the intent the screens read: arg_show_mode always, and arg_rec_id only when a record
	 * is given. setup runs create, start and resume, and idle lets the posted work finish.
	 */
	static ActivityController<? extends Activity> start(Class<? extends Activity> cls, ShowMode mode, Long recID) {
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("ua.quarara.mobiletrade", cls.getName()).putExtra("arg_show_mode", mode);
		if (recID != null)
			intent.putExtra("arg_rec_id", recID);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return c;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and picks the popup item with the given title. */
	static void popupItem(ListView list, int position, int titleRes) {
		View row = list.getChildAt(position);
		// Calls the long-click listener directly instead of simulating a touch; the listener must
		// report the press as handled.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		String title = list.getResources().getString(titleRes);
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Items are matched by title text, and the chosen item must be enabled before the
			// shadow's click listener fires it.
			if (item.getTitle().toString().equals(title)) {
				assertTrue(title, item.isEnabled());
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				idle();
				return;
			}
		}
		// Reached only when no item has that title.
		fail(title);
	}

	static boolean popupItemEnabled(ListView list, int position, int titleRes) {
		// Does the same lookup as popupItem but only reports whether the item is enabled, without
		// clicking; a missing item throws AssertionError.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, list.getItemIdAtPosition(position));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++)
			if (popup.getMenu().getItem(i).getTitle().toString().equals(list.getResources().getString(titleRes)))
				return popup.getMenu().getItem(i).isEnabled();
		throw new AssertionError();
	}

	static void answer(int button) {
		// The first idle makes sure the question dialog is shown before its button is taken.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	@Test
	public void newOrderForAClientWithTwoLinesShowsItsTotals() {
		ActivityController<? extends Activity> ordersCtl = start(OrdersActivity.class, ShowMode.VIEW, null);
		Activity orders = ordersCtl.get();
		ListView list = (ListView) orders.findViewById(R.id.list);
		assertEquals(0, list.getCount());
		assertTrue(text(orders, R.id.empty).startsWith("Заказов пока нет"));

		// The menu action opens the order screen in CREATE_NEW mode, which is then built from the
		// queued intent.
		shadowOf(orders).clickMenuItem(R.id.action_new_order);
		Intent next = shadowOf(orders).getNextStartedActivity();
		assertEquals(ShowMode.CREATE_NEW, next.getSerializableExtra("arg_show_mode"));
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, next).setup().get();
		idle();
		assertTrue(text(order, R.id.editOrderNo).startsWith("007"));

		// the client comes from the clients list in SELECT mode
		order.findViewById(R.id.cbPartner).performClick();
		Intent pick = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals(ClientsActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(ShowMode.SELECT, pick.getSerializableExtra("arg_show_mode"));
		// Simulates the client list returning shop record 10 of partner 1, unit 100, in place of a
		// real pick.
		shadowOf(order).receiveResult(pick, Activity.RESULT_OK,
				new Intent().putExtra("_id", 10L).putExtra("PartnerID", 1).putExtra("PartnerUnitID", 100));
		idle();
		// the contract fills the legal entity, price list, reck type and pay delay
		assertEquals("14", text(order, R.id.editPayDelay));
		order.findViewById(R.id.btnSave).performClick();
		idle();
		// Saving the header writes the single docOrder row. The contract number and the contract's
		// price list, node, legal entity and reck type are copied into it, and SupervisorID 5
		// comes from refPartnerUnitManagers.
		long orderID = db.getDBLongValue("select _id from docOrder", null);
		assertEquals("Д-15/2", db.getDBStrValue("select ContractDocNo from docOrder", null));
		assertEquals(Integer.valueOf(5), db.getDBIntegerValue("select SupervisorID from docOrder where PriceListID = 2 and PLAccNodeID = 9 and LegalEntityID = 4 and ReckTypeID = 6", null));

		// the wares page: Кофе 5 kg over its remainder of 3, confirmed, then Чай 4 pieces
		ListView wares = waresList(order);
		assertEquals(2, wares.getCount());
		enterQty(order, wares, 0, "5", true);
		enterQty(order, wares, 1, "4", false);
		// Totals: quantity 5 + 4 = 9, and sum 5 × 100 + 4 × 10.5 = 500 + 42 = 542, the same value
		// stored in TSum_wt.
		assertEquals("Позиций: 2", text(order, R.id.viewRecCount));
		assertEquals("Кол-во: 9.00", text(order, R.id.viewTotalQty));
		assertEquals("Сумма: 542.00 грн", text(order, R.id.viewTotalSum));
		assertEquals(542d, db.getDBDoubleValue("select TSum_wt from docOrder where _id = ?", new String[] { String.valueOf(orderID) }), 0.001);

		// "ready" on the header page marks it READY and closes the order
		((android.support.v4.view.ViewPager) order.findViewById(R.id.pager)).setCurrentItem(0);
		idle();
		order.findViewById(R.id.btnToReady).performClick();
		// Ready stores DocStatus 1, the same value the list's ready item writes in
		// listMarksReadyAndDraftAndDeletesADraft.
		assertEquals(Integer.valueOf(1), db.getDBIntegerValue("select DocStatus from docOrder", null));
		assertTrue(order.isFinishing());

		// back in the list, the new order shows with its sum
		ordersCtl.pause().stop().restart().start().resume();
		idle();
		assertEquals(1, list.getCount());
		assertEquals("542.00", ((TextView) list.getChildAt(0).findViewById(R.id.docSum)).getText().toString());
		assertEquals("Заказов: 1", text(orders, R.id.viewRecCount));
	}

	@Test
	public void lineQuantityIsEditedAndALineDeleted() {
		// A stored DRAFT order opened in EDIT mode shows partner 1 and the 242 total from
		// addOrder.
		long id = addOrder(1, App.DocStatus.DRAFT.ordinal());
		OrderActivity order = (OrderActivity) start(OrderActivity.class, ShowMode.EDIT, id).get();
		assertEquals("Альфа", ((TextView) order.findViewById(R.id.cbPartner).findViewById(R.id.text1)).getText().toString());
		assertEquals("Сумма: 242.00 грн", text(order, R.id.viewTotalSum));
		((android.support.v4.view.ViewPager) order.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		ListView wares = waresList(order);
		// Кофе 2 kg becomes 3 kg: its sum and the order's totals follow
		enterQty(order, wares, 0, "3", false);
		// Quantity 3 equals the remainder of 3, so no warning appears. The line becomes 3 × 100 =
		// 300 and the order 300 + 42 = 342.
		assertEquals(300d, db.getDBDoubleValue("select Sum_wt from docOrderWares where MasterID = ? and WareID = 2", new String[] { String.valueOf(id) }), 0.001);
		assertEquals("Сумма: 342.00 грн", text(order, R.id.viewTotalSum));
		// Чай is deleted from its long-press menu after the question
		popupItem(wares, 1, R.string.mni_delete_position);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Only Кофе's line remains, and TSum_wt drops to that line's 300.
		assertEquals(1, db.getTableRecCount("docOrderWares"));
		assertEquals("Позиций: 1", text(order, R.id.viewRecCount));
		assertEquals(300d, db.getDBDoubleValue("select TSum_wt from docOrder", null), 0.001);
	}

	@Test
	public void longPressOnALineOpensOnlyItsMenu() {
		OrderActivity order = (OrderActivity) start(OrderActivity.class, ShowMode.EDIT, addOrder(1, App.DocStatus.DRAFT.ordinal())).get();
		((android.support.v4.view.ViewPager) order.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		ListView wares = waresList(order);
		View row = wares.getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// Real touch events: the finger goes down on row 1, the clock moves past the long-press
		// timeout, then the finger lifts at the same point.
		wares.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, row.getTop() + 10, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 1000));
		wares.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, row.getTop() + 10, 0));
		idle();
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
		// The lift after a long press must not count as a tap, so only the popup opens and never
		// the position dialog.
		assertNull(order.getSupportFragmentManager().findFragmentByTag("editOrderPosDlg"));
	}

	@Test
	public void headerWithoutAClientIsNotSaved() {
		OrderActivity order = (OrderActivity) start(OrderActivity.class, ShowMode.CREATE_NEW, null).get();
		// Save is disabled while no client is set; performClick still invokes its listener, which
		// refuses with a toast and writes no row.
		assertFalse(order.findViewById(R.id.btnSave).isEnabled());
		((TextView) order.findViewById(R.id.editNote)).setText("срочно");
		order.findViewById(R.id.btnSave).performClick();
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText);
		assertEquals("Не выбран клиент / торговая точка", toast.getText().toString());
		assertEquals(0, db.getTableRecCount("docOrder"));
		// leaving with the change asks first; "No" leaves without saving
		order.finish();
		assertFalse(order.isFinishing());
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(order.isFinishing());
	}

	@Test
	public void listMarksReadyAndDraftAndDeletesADraft() {
		long id = addOrder(1, App.DocStatus.DRAFT.ordinal());
		// The DELETED order is left out of the list, so only the draft is shown.
		addOrder(2, App.DocStatus.DELETED.ordinal());
		Activity orders = start(OrdersActivity.class, ShowMode.VIEW, null).get();
		ListView list = (ListView) orders.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		popupItem(list, 0, R.string.mni_order_set_status_ready);
		// The ready item writes DocStatus 1 and the draft item 0; the same row stays at position 0
		// after each change.
		assertEquals(Integer.valueOf(1), db.getDBIntegerValue("select DocStatus from docOrder where _id = ?", new String[] { String.valueOf(id) }));
		popupItem(list, 0, R.string.mni_order_set_status_draft);
		assertEquals(Integer.valueOf(0), db.getDBIntegerValue("select DocStatus from docOrder where _id = ?", new String[] { String.valueOf(id) }));
		popupItem(list, 0, R.string.mni_order_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getCount());
		// Deleting also removes the order's lines from docOrderWares, not just the header.
		assertEquals(0, db.getDBIntValue("select count(*) from docOrderWares where MasterID = ?", new String[] { String.valueOf(id) }));
		// the empty list's link starts a new order
		LinkEnabledTextView empty = (LinkEnabledTextView) orders.findViewById(R.id.empty);
		// Passes the first URLSpan of the empty text to the view's span handler, which must report
		// it handled.
		assertTrue(empty.onSpanClick(empty, ((Spanned) empty.getText()).getSpans(0, empty.getText().length(), URLSpan.class)[0]));
		assertEquals(ShowMode.CREATE_NEW, shadowOf(orders).getNextStartedActivity().getSerializableExtra("arg_show_mode"));
	}

	@Test
	public void uploadedOrderIsViewedReadOnlyAndTakesAPayment() {
		// the shop of partner 2 has no contract
		long id = addOrder(2, App.DocStatus.UPLOADED.ordinal());
		Activity orders = start(OrdersActivity.class, ShowMode.VIEW, null).get();
		ListView list = (ListView) orders.findViewById(R.id.list);
		// The whole 242 counts as debt because TPaySum_wt is 0.
		assertEquals("242.00", text(orders, R.id.viewDebtTotal));
		assertFalse(popupItemEnabled(list, 0, R.string.mni_order_edit));
		assertFalse(popupItemEnabled(list, 0, R.string.mni_order_delete));
		// today's payment already sent is not reopened; one not yet sent is
		db.execSQL("insert into docCashRec (ManagerID, OrderID, DocDate, Sum_wt, IsExported) values (1, ?, ?, 100, 1)", new Object[] { id, System.currentTimeMillis() });
		popupItem(list, 0, R.string.mni_order_add_payment);
		Intent pay = shadowOf(orders).getNextStartedActivity();
		assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(ShowMode.CREATE_NEW, pay.getSerializableExtra("arg_show_mode"));
		assertEquals(id, pay.getLongExtra("OrderID", 0));
		// Once the same receipt is unexported, it is reopened in EDIT mode.
		db.execSQL("update docCashRec set IsExported = 0");
		popupItem(list, 0, R.string.mni_order_add_payment);
		assertEquals(ShowMode.EDIT, shadowOf(orders).getNextStartedActivity().getSerializableExtra("arg_show_mode"));

		popupItem(list, 0, R.string.mni_order_view);
		// The view item's intent builds a read-only order screen: the create buttons are gone, the
		// note has no key listener and the client picker is not clickable.
		OrderActivity order = (OrderActivity) Robolectric.buildActivity(OrderActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
		idle();
		assertEquals(View.GONE, order.findViewById(R.id.grpButtonCreate).getVisibility());
		assertNull(((TextView) order.findViewById(R.id.editNote)).getKeyListener());
		assertFalse(order.findViewById(R.id.cbPartner).isClickable());
		// The wares list holds one child per line, two here.
		assertEquals(2, ((android.view.ViewGroup) order.findViewById(R.id.list)).getChildCount());
		assertEquals("Позиций: 2", text(order, R.id.viewRecCount));
		// Partner 2's shop has no contract, so the contract row is hidden.
		assertEquals(View.GONE, order.findViewById(R.id.trContract).getVisibility());
	}

	@Test
	public void clientCardShowsOnlyThatPartnersOrders() {
		// There is one order per partner, and the card of partner 2, unit 200, must list only the
		// second.
		addOrder(1, App.DocStatus.DRAFT.ordinal());
		addOrder(2, App.DocStatus.READY.ordinal());
		Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("ua.quarara.mobiletrade", ClientPropsActivity.class.getName())
				.putExtra("arg_show_mode", ShowMode.VIEW).putExtra("PartnerID", 2).putExtra("PartnerUnitID", 200);
		Activity card = Robolectric.buildActivity(ClientPropsActivity.class, intent).setup().get();
		((android.support.v4.view.ViewPager) card.findViewById(R.id.pager)).setCurrentItem(1);
		idle();
		// The orders list is found among the pager's focusable views, and the last ListView found
		// is the one kept.
		ListView list = null;
		for (View v : card.findViewById(R.id.pager).getFocusables(View.FOCUS_FORWARD))
			if (v instanceof ListView)
				list = (ListView) v;
		assertEquals(1, list.getCount());
		assertEquals("Бета", ((TextView) list.getChildAt(0).findViewById(R.id.clientName)).getText().toString());
	}

	static ListView waresList(OrderActivity order) {
		// Takes the first ListView among the pager's focusable views as the wares list and throws
		// when there is none.
		for (View v : order.findViewById(R.id.pager).getFocusables(View.FOCUS_FORWARD))
			if (v instanceof ListView)
				return (ListView) v;
		throw new AssertionError("no wares list");
	}

	/** Taps the ware, types the quantity in the position dialog and presses OK. */
	static void enterQty(OrderActivity order, ListView wares, int position, String qty, boolean overRemainder) {
		// Tapping a row opens the position dialog fragment under the tag editOrderPosDlg.
		wares.performItemClick(wares.getChildAt(position), position, wares.getItemIdAtPosition(position));
		idle();
		DialogFragment dlg = (DialogFragment) order.getSupportFragmentManager().findFragmentByTag("editOrderPosDlg");
		((TextView) dlg.getDialog().findViewById(R.id.editQty)).setText(qty);
		// lblNoRems2 must be visible only when the caller says the typed quantity exceeds the
		// ware's remainder.
		assertEquals(overRemainder ? View.VISIBLE : View.GONE, dlg.getDialog().findViewById(R.id.lblNoRems2).getVisibility());
		dlg.getDialog().findViewById(R.id.btnSave).performClick();
		// Over the remainder, save asks for confirmation, which is answered with the positive
		// button.
		if (overRemainder)
			answer(DialogInterface.BUTTON_POSITIVE);
		idle();
	}
}
