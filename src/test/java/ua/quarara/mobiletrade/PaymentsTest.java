/*
 * Drives the payment screen and the cash payments list under Robolectric against the app's
 * database, then checks both the screen texts and the rows left in docOrder and docCashRec. setUp
 * logs in manager 42 and inserts one uploaded order of 1000.00 with nothing paid on it. Each test
 * then opens PaymentActivity or CashPaymentsActivity with intent extras and reads the results back
 * through AppDB queries. After every click the main looper is idled, so toasts, dialogs and
 * finish() have run before the asserts. The tall-screen qualifier matters for the list tests,
 * which read rows by position with getChildAt.
 */
package ua.quarara.mobiletrade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.mobiletrade.db.AppDB;

/** The payment against an uploaded order, and the payments list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PaymentsTest {
	/**
	 * Used only to seed fixtures with raw SQL; assertions read through the AppDB helpers instead.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// Manager id 42 matches the order's ManagerID, and it is the value the tests expect to
		// find in the saved payment's ManagerID.
		App.setLoggedInUser(new App.EmpInfo(true, 42, 1, "Петренко", true, null, true, true, true));
		db = AppDB.getInstance().getDB();
		// DeviceOrdNo is 7 here, and the first payment number the tests expect is 007000001.
		db.execSQL("insert into refGlobalParams (_id, DeviceOrdNo) values (1, 7)");
		db.execSQL("insert into refPartners (_id, PartnerName) values (5, 'ТОВ Ромашка')");
		db.execSQL("insert into refPartnerUnits (_id, PartnerID, PartnerUnitID, PartnerUnitName, PartnerUnitAddress) values (1, 5, 2, 'Магазин', 'ул. Мира, 1')");
		// order 1: uploaded, total 1000.00, nothing paid yet
		db.execSQL("insert into docOrder (_id, OrderNo, ManagerID, PartnerID, PartnerUnitID, OrderDate, ExecDate, ReckTypeID, LegalEntityID, PayDelay,"
				+ " DocStatus, ExternalDocRecID, ExternalDocAccNodeID, TSum_wt, TPaySum_wt)"
				+ " values (1, '007000010', 42, 5, 2, 1700000000000, 1700086400000, 1, 1, 7, 2, 900, 3, 1000, 0)");
	}

	@After
	public void tearDown() {
		App.finalizeGlobals();
	}

	/**
	 * Opens PaymentActivity for order 1 in the given mode; payID is added as arg_rec_id only when
	 * editing a saved payment, so CREATE_NEW passes null.
	 */
	private PaymentActivity startPayment(ShowMode mode, Long payID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("OrderID", 1L).putExtra("arg_show_mode", mode);
		if (payID != null)
			intent.putExtra("arg_rec_id", payID);
		// setup() takes the activity through create, start and resume, so its fields are already
		// filled when the test reads them.
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	/** Types the sum and presses OK. */
	private static void pay(PaymentActivity a, String sum) {
		((EditText) a.findViewById(R.id.editPaySum)).setText(sum);
		a.findViewById(R.id.btnOk).performClick();
		// Idling runs the work the OK click posted, such as a toast, a confirmation dialog or the
		// finish, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private double paidSum() {
		// The order's running paid total, which the payment screen keeps in step with the rows in
		// docCashRec.
		return AppDB.getInstance().getDBDoubleValue("select TPaySum_wt from docOrder where _id = 1", null);
	}

	private long payCount() {
		return AppDB.getInstance().getDBLongValue("select count(*) from docCashRec", null);
	}

	private static String lastToast() {
		// Toasts here carry a custom view, so the message is read from its lblToastText.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.lblToastText)).getText().toString();
	}

	private static void answerYes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void partPaymentIsSavedWithItsNumberAndRaisesThePaidSum() {
		// New payment with nothing paid yet: the maximum is 1000.00 − 0 = 1000.00, formatted with
		// grouping and two decimals.
		PaymentActivity a = startPayment(ShowMode.CREATE_NEW, null);
		assertEquals("007000001", ((TextView) a.findViewById(R.id.editPayDocNo)).getText().toString());
		assertEquals(String.format("%,.2f", 1000d), ((TextView) a.findViewById(R.id.editMaxPaySum)).getText().toString());
		assertEquals("ТОВ Ромашка", ((TextView) a.findViewById(R.id.editPartner)).getText().toString());
		pay(a, "400");
		// A valid sum closes the screen and raises the paid total from 0 to 400. The saved row
		// copies the order's ExternalDocRecID 900 and ExternalDocAccNodeID 3 into OrderDocRecID
		// and OrderDocAccNodeID, with IsExported 0.
		assertTrue(a.isFinishing());
		assertEquals(400d, paidSum(), 0.001);
		assertEquals("007000001|400.0|1|900|3|0|42|5|2", AppDB.getInstance().getDBStrValue(
				"select DocNo || '|' || Sum_wt || '|' || OrderID || '|' || OrderDocRecID || '|' || OrderDocAccNodeID || '|' || IsExported"
				+ " || '|' || ManagerID || '|' || PartnerID || '|' || PartnerUnitID from docCashRec", null));
	}

	@Test
	public void secondPaymentIsRefusedAboveTheRemainderAndAtZero() {
		// With 400 of 1000 already paid, the remainder of 600 is prefilled into the sum field.
		db.execSQL("update docOrder set TPaySum_wt = 400 where _id = 1");
		PaymentActivity a = startPayment(ShowMode.CREATE_NEW, null);
		assertEquals(String.format("%,.2f", 600d), ((TextView) a.findViewById(R.id.editPaySum)).getText().toString());
		// 600,01 is one cent above the 600.00 remainder, so it is refused; the comma is read as
		// the decimal separator.
		pay(a, "600,01");
		assertTrue(lastToast(), lastToast().startsWith("Указана слишком большая сумма"));
		pay(a, "0");
		assertEquals("Сумма оплаты не может быть равна нулю.", lastToast());
		pay(a, "");
		assertEquals("Не задана сумма оплаты.", lastToast());
		// None of the three refused inputs saves a row or closes the screen, and the paid total
		// stays at 400.
		assertFalse(a.isFinishing());
		assertEquals(0L, payCount());
		assertEquals(400d, paidSum(), 0.001);
	}

	@Test
	public void editingChangesThePaidSumByTheDifferenceAndZeroDeletes() {
		// The 400 payment is made through the screen first, so the edit works on a row saved the
		// normal way.
		pay(startPayment(ShowMode.CREATE_NEW, null), "400");
		long id = AppDB.getInstance().getDBLongValue("select _id from docCashRec", null);
		// In EDIT mode: 1000 − 400 paid + 400 of this payment = 1000.00.
		PaymentActivity a = startPayment(ShowMode.EDIT, id);
		// the maximum counts this payment's own sum back in
		assertEquals(String.format("%,.2f", 1000d), ((TextView) a.findViewById(R.id.editMaxPaySum)).getText().toString());
		// Lowering 400 to 250 changes the paid total by the difference, −150, and leaves 250; no
		// second payment row is added.
		pay(a, "250");
		assertTrue(a.isFinishing());
		assertEquals(250d, paidSum(), 0.001);

		a = startPayment(ShowMode.EDIT, id);
		// In EDIT mode a zero sum is not refused as it is in CREATE_NEW; it asks to delete, and
		// the row stays until the answer.
		pay(a, "0");
		assertEquals(1L, payCount());
		answerYes();
		assertTrue(a.isFinishing());
		assertEquals(0L, payCount());
		// The delete takes the payment's 250 off the order, which leaves 0 paid.
		assertEquals(0d, paidSum(), 0.001);
	}

	/** An unsent receipt of 300.00, a withdrawal of 150.00, a sent receipt of 100.00 (newest first). */
	private CashPaymentsActivity startList() {
		// 400 equals the two receipts inserted below, 100 + 300, so a delete can be checked
		// against the order's total.
		db.execSQL("update docOrder set TPaySum_wt = 400 where _id = 1");
		db.execSQL("insert into docCashRec (_id, DocNo, DocDate, ManagerID, PartnerID, PartnerUnitID, OrderID, Sum_wt, IsExported)"
				+ " values (1, '007000001', 1700100000000, 42, 5, 2, 1, 100, 1), (2, '007000002', 1700300000000, 42, 5, 2, 1, 300, 0)");
		db.execSQL("insert into docCashExp (_id, ExternalDocNo, ExternalDocDate, ManagerID, PayPurpose, Sum_wt)"
				+ " values (1, 'РКО-5', 1700200000000, 42, 'Сдача выручки', 150)");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashPaymentsActivity.class).putExtra("arg_show_mode", ShowMode.VIEW);
		// visible() attaches the window so the ListView lays out its rows; getChildAt finds only
		// rows that have been laid out.
		CashPaymentsActivity a = Robolectric.buildActivity(CashPaymentsActivity.class, intent).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses the row and returns the popup's delete item. */
	private static Menu longPress(CashPaymentsActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Child index equals list position here only because every row fits on the h1200dp screen
		// and the list is not scrolled.
		View row = list.getChildAt(position);
		CashPaymentsFragment f = (CashPaymentsFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_cash_payments);
		// Calls the fragment's handler directly instead of simulating a touch. It must return true
		// to report the press handled, and it shows a popup whose item id 0 is the title and item
		// id 1 the delete.
		assertTrue(f.onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	@Test
	public void listShowsReceiptsAndWithdrawalsInSectionsWithTheDebt() {
		CashPaymentsActivity a = startList();
		ListView list = (ListView) a.findViewById(R.id.list);
		// Rows come newest first: the unsent receipt dated 1700300000000, then the withdrawal
		// 1700200000000, then the sent receipt 1700100000000.
		assertEquals(3, list.getChildCount());
		View unsent = list.getChildAt(0), withdrawal = list.getChildAt(1), sent = list.getChildAt(2);
		assertEquals("Не отправленные", text(unsent, R.id.catHeaderText));
		assertEquals("007000002", text(unsent, R.id.docNo));
		assertEquals("ТОВ Ромашка", text(unsent, R.id.clientName));
		assertEquals("Магазин", text(unsent, R.id.unitName));
		assertTrue(text(unsent, R.id.orderInfo).startsWith("Заказ №007000010 от "));
		assertEquals(a.getResources().getColor(R.color.doclist_blue), ((TextView) unsent.findViewById(R.id.docNo)).getCurrentTextColor());
		// The withdrawal opens the sent section, so it is grouped with exported receipts; its
		// header shows because the section changes from the row above.
		assertEquals(View.VISIBLE, withdrawal.findViewById(R.id.catHeader).getVisibility());
		assertEquals("Отправленные", text(withdrawal, R.id.catHeaderText));
		assertEquals("Служебное изъятие денег", text(withdrawal, R.id.clientName));
		// Withdrawals are shown as negative sums.
		assertEquals(String.format("%,.2f", -150d), text(withdrawal, R.id.docSum));
		assertEquals("Сдача выручки", text(withdrawal, R.id.orderInfo));
		// a field shown only when it has a value: a withdrawal has no unit
		assertEquals(View.GONE, withdrawal.findViewById(R.id.unitName).getVisibility());
		// The sent receipt is in the same section as the row above, so its header is hidden.
		assertEquals(View.GONE, sent.findViewById(R.id.catHeader).getVisibility());
		// the balance of each row and those below it; the first one is the debt
		assertEquals(String.format("%,.2f", 250d), text(unsent, R.id.docTotalSum));
		assertEquals(String.format("%,.2f", -50d), text(withdrawal, R.id.docTotalSum));
		assertEquals(String.format("%,.2f", 100d), text(sent, R.id.docTotalSum));
		assertEquals(String.format("%,.2f", 250d), ((TextView) a.findViewById(R.id.viewDebtTotal)).getText().toString());
		assertEquals("Документов: 3", ((TextView) a.findViewById(R.id.viewRecCount)).getText().toString());
	}

	@Test
	public void deletingAnUnsentReceiptLowersThePaidSumAndSentOnesOfferNoDelete() {
		CashPaymentsActivity a = startList();
		// Position 2 is the sent receipt and position 1 the withdrawal; both open the popup with
		// the delete item disabled.
		assertFalse(longPress(a, 2).findItem(1).isEnabled());
		assertFalse(longPress(a, 1).findItem(1).isEnabled());
		Menu menu = longPress(a, 0);
		// The title item shows the document number and DocDate as day.month.year.
		assertEquals(String.format("Оплата №007000002 от %1$td.%1$tm.%1$tY", 1700300000000L), menu.findItem(0).getTitle().toString());
		assertTrue(menu.findItem(1).isEnabled());
		PopupMenu.OnMenuItemClickListener l = shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener();
		// Invokes the popup's own listener with the delete item, then idles so the confirmation
		// dialog appears.
		l.onMenuItemClick(menu.findItem(1));
		shadowOf(Looper.getMainLooper()).idle();
		answerYes();
		// The paid total drops by the deleted 300: 400 − 300 = 100. One receipt is left, and the
		// list reloads to two rows.
		assertEquals(100d, paidSum(), 0.001);
		assertEquals(1L, payCount());
		assertEquals(2, ((ListView) a.findViewById(R.id.list)).getAdapter().getCount());
	}
}
