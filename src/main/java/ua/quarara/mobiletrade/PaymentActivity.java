/*
 * Edits one cash payment record (docCashRec) against one order, whose id must arrive as the
 * OrderID intent extra. onCreate either builds a new record or loads an existing one into docData,
 * reads the order's totals to work out maxSumToPay, and fills the read-only fields. The sum
 * field's watcher then writes each user edit back into docData and sets fModified. On Ok, onClick
 * checks the sum and, in one transaction, inserts or updates the record and passes the change in
 * sum to updateOrderPaySum; in edit mode a zero or empty sum offers deletion instead. docData,
 * maxSumToPay, oldSum and fModified survive recreation through onSaveInstanceState.
 */
package ua.quarara.mobiletrade;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSEditText;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.MessageDialog;
import ua.quarara.common.TextValidator;
import ua.quarara.mobiletrade.db.AppDB;

public class PaymentActivity extends IBSFragmentActivity implements View.OnClickListener {

	private static final String FIELD_id = "_id";
	private static final String FIELD_DocNo = "DocNo";
	private static final String FIELD_DocDate = "DocDate";
	private static final String FIELD_ManagerID = "ManagerID";
	private static final String FIELD_PartnerID = "PartnerID";
	private static final String FIELD_PartnerUnitID = "PartnerUnitID";
	private static final String FIELD_ReckTypeID = "ReckTypeID";
	private static final String FIELD_LegalEntityID = "LegalEntityID";
	private static final String FIELD_OrderID = "OrderID";
	private static final String FIELD_OrderDocRecID = "OrderDocRecID";
	private static final String FIELD_OrderDocAccNodeID = "OrderDocAccNodeID";
	private static final String FIELD_Sum_wt = "Sum_wt";
	private static final String FIELD_IsExported = "IsExported";

	private static final String STATE_docData = "docData";
	private static final String STATE_maxSumToPay = "maxSumToPay";
	private static final String STATE_oldSum = "oldSum";
	private static final String STATE_fModified = "fModified";

	private final AppDB db = AppDB.getInstance();
	private final DecimalFormat sumFormat = App.getSumFormat();

	private Button btnOk;
	private Button btnCancel;
	private View btn_divider;

	private Long orderID;
	/**
	 * Column values of the payment row, keyed by the FIELD_ names; Ok inserts or updates exactly
	 * this set, and the sum watcher writes into it.
	 */
	private ContentValues docData;
	/**
	 * Upper limit for the entered sum, worked out once in onCreate and then kept in saved state.
	 */
	private double maxSumToPay;
	/**
	 * Sum stored before this edit, or 0 for a new record; Ok applies only sum - oldSum to the
	 * order.
	 */
	private double oldSum;

	/**
	 * True once there is something to save; it decides whether Ok is shown and whether Ok saves or
	 * just closes.
	 */
	private boolean fModified;

	private IBSEditText editPayDocNo;
	private IBSEditText editPayDocDate;
	private IBSEditText editOrderNo;
	private IBSEditText editOrderDate;
	private IBSEditText editExecDate;
	private IBSEditText editPayDelay;
	private IBSEditText editActualPayDelay;
	private IBSEditText editMaxPaySum;
	private IBSEditText editPartner;
	private IBSEditText editPartnerUnit;
	private IBSEditText editContract;
	private IBSEditText editReckType;
	private IBSEditText editAddress;
	private IBSEditText editLegalEntity;
	private IBSEditText editPaySum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity(R.layout.activity_payment, 0, false,
				new ShowMode[] { ShowMode.CREATE_NEW, ShowMode.EDIT });

		// Обрабатываем аргументы, переданные при старте активити
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			if (bundle.containsKey("OrderID")) {
				orderID = bundle.getLong("OrderID");
			}
		}
		// Without an order the screen cannot work, so a missing extra stops creation at once.
		if (orderID == null) {
			throw new RuntimeException(this.getClass().getSimpleName() + ": не передан идентификатор заказа (аргумент \"OrderID\").");
		}

		// Привязка полей ввода к UI элементам
		editPayDocNo = (IBSEditText) findViewById(R.id.editPayDocNo);
		editPayDocDate = (IBSEditText) findViewById(R.id.editPayDocDate);
		editOrderNo = (IBSEditText) findViewById(R.id.editOrderNo);
		editOrderDate = (IBSEditText) findViewById(R.id.editOrderDate);
		editExecDate = (IBSEditText) findViewById(R.id.editExecDate);
		editPartner = (IBSEditText) findViewById(R.id.editPartner);
		editPartnerUnit = (IBSEditText) findViewById(R.id.editPartnerUnit);
		editAddress = (IBSEditText) findViewById(R.id.editAddress);
		editContract = (IBSEditText) findViewById(R.id.editContract);
		editLegalEntity = (IBSEditText) findViewById(R.id.editLegalEntity);
		editReckType = (IBSEditText) findViewById(R.id.editReckType);
		editPayDelay = (IBSEditText) findViewById(R.id.editPayDelay);
		editActualPayDelay = (IBSEditText) findViewById(R.id.editActualPayDelay);
		editPaySum = (IBSEditText) findViewById(R.id.editPaySum);
		editMaxPaySum = (IBSEditText) findViewById(R.id.editMaxPaySum);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btn_divider = findViewById(R.id.divider);

		// Загружаем данные документа оплаты и заказа
		if (savedInstanceState == null) {
			HashMap<String, Object> orderData = null;
			switch (getShowMode()) {
			case CREATE_NEW:
				docData = new ContentValues();
				oldSum = 0d;
				orderData = db.getTableRow(resources.getString(R.string.sql_select_single_order), new String[] { orderID.toString() });
				// Example: an order total of 1000.00 with 300.00 already paid gives 700.00, which
				// also becomes the suggested sum.
				maxSumToPay = (Double) orderData.get("TSum_wt") - (Double) orderData.get("TPaySum_wt");
				docData.put(FIELD_DocNo, db.genNewCashRecNo());
				Calendar curDate = Calendar.getInstance();
				curDate.setTimeInMillis(System.currentTimeMillis());
				// Milliseconds are cleared, so the stored DocDate is whole seconds.
				curDate.set(Calendar.MILLISECOND, 0);
				docData.put(FIELD_DocDate, curDate.getTimeInMillis());
				docData.put(FIELD_ManagerID, App.getLoggedInUser().EmpID);
				docData.put(FIELD_PartnerID, (Long) orderData.get("PartnerID"));
				docData.put(FIELD_PartnerUnitID, (Long) orderData.get("PartnerUnitID"));
				docData.put(FIELD_ReckTypeID, (Long) orderData.get("ReckTypeID"));
				docData.put(FIELD_LegalEntityID, (Long) orderData.get("LegalEntityID"));
				docData.put(FIELD_OrderID, orderID);
				// The external document ids are copied only when the order row has them.
				if (orderData.containsKey("ExternalDocRecID")) {
					docData.put(FIELD_OrderDocRecID, (Long) orderData.get("ExternalDocRecID"));
					docData.put(FIELD_OrderDocAccNodeID, (Long) orderData.get("ExternalDocAccNodeID"));
				}
				docData.put(FIELD_Sum_wt, maxSumToPay);
				docData.put(FIELD_IsExported, 0);
				// A new record counts as modified from the start, so Ok is shown even if the
				// suggested sum is kept.
				fModified = true;
				break;
			case EDIT:
				docData = db.getTableRowValues("select * from docCashRec where _id = ?", new String[] { getRecID().toString() });
				orderData = db.getTableRow(resources.getString(R.string.sql_select_single_order), new String[] { orderID.toString() });
				oldSum = docData.getAsDouble(FIELD_Sum_wt);
				// The record's previous sum is added back to the remaining amount. Example: total
				// 1000.00, paid 500.00 and old sum 200.00 give a maximum of 700.00.
				maxSumToPay = (Double) orderData.get("TSum_wt") - (Double) orderData.get("TPaySum_wt") + oldSum;
				break;
			default:
				break;
			}
			editPayDocNo.setText(docData.getAsString(FIELD_DocNo));
			editPayDocDate.setText(String.format(Locale.ROOT, "%1$td.%1$tm.%1$tY", docData.getAsLong(FIELD_DocDate)));
			editOrderNo.setText((String) orderData.get("OrderNo"));
			editOrderDate.setText(String.format(Locale.ROOT, "%1$td.%1$tm.%1$tY", (Long) orderData.get("OrderDate")));
			editExecDate.setText(String.format(Locale.ROOT, "%1$td.%1$tm.%1$tY", (Long) orderData.get("ExecDate")));
			editPartner.setText((String) orderData.get("PartnerName"));
			editPartnerUnit.setText((String) orderData.get("PartnerUnitName"));
			editAddress.setText((String) orderData.get("PartnerUnitAddress"));
			editContract.setText((String) orderData.get("ContractDesc"));
			editLegalEntity.setText((String) orderData.get("LegalEntityName"));
			editReckType.setText((String) orderData.get("ReckTypeName"));
			editPayDelay.setText(((Long) orderData.get("PayDelay")).toString());
			Calendar tmpDt = Calendar.getInstance();
			tmpDt.setTimeInMillis(docData.getAsLong(FIELD_DocDate));
			IBS.removeTimePortion(tmpDt);
			// Whole days between the payment date, cut to midnight, and the order's ExecDate; long
			// division drops the fraction, so 3.5 days shows as 3, and a payment dated before
			// ExecDate gives a negative count.
			long payDeltaDays = (tmpDt.getTimeInMillis() - (Long) orderData.get("ExecDate")) / (24 * 60 * 60 * 1000);
			editActualPayDelay.setText(String.valueOf(payDeltaDays));
			// %,.2f uses the default locale, so grouping and decimal separators follow the device
			// settings.
			editPaySum.setText(String.format("%,.2f", docData.getAsDouble(FIELD_Sum_wt)));
			editMaxPaySum.setText(String.format("%,.2f", maxSumToPay));
		} else {
			// Восстанавливаем сохранённое состояние
			docData = savedInstanceState.getParcelable(STATE_docData);
			maxSumToPay = savedInstanceState.getDouble(STATE_maxSumToPay);
			oldSum = savedInstanceState.getDouble(STATE_oldSum);
			fModified = savedInstanceState.getBoolean(STATE_fModified);

		}
		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		// Подписка на событие изменения данных в поле ввода суммы оплаты
		editPaySum.addTextChangedListener(new TextValidator(editPaySum) {
			@Override
			public void validateText(EditText edit, Editable s) {
				// Text changes that arrive while the activity is not resumed are ignored, so only
				// user edits mark the record modified.
				if (isActivityResumed()) {
					Double sum = IBS.parseNumber(s, sumFormat);
					if (sum != null) {
						// The value is rounded to two decimals; when parseNumber returns null,
						// null is stored, and Ok treats that like a zero sum.
						sum = IBS.roundTo(sum, 2);
					}
					docData.put(FIELD_Sum_wt, sum);
					fModified = true;
					updateButtonsState();
				}
			}
		});

		// Обрабатываем нажатие на кнопку Enter (на клавиатуре) находящуюся в режиме ввода текста
		editPaySum.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Done on the keyboard acts as Ok when Ok is shown, and otherwise as close.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					if (btnOk.getVisibility() == View.VISIBLE) {
						onClick(btnOk);
					} else {
						onClick(btnCancel);
					}
					handled = true;
				}
				return handled;
			}
		});

		// Обрабатываем нажатие на физическую кнопку "Назад"
		editPaySum.setOnBackKeyPress(new IBSEditText.OnBackKeyPress() {
			@Override
			public boolean onBackKeyPress() {
				// Back pressed in the sum field closes without saving; returning true consumes the
				// key.
				PaymentActivity.this.onClick(btnCancel);
				return true;
			}
		});

		// Выделяем весь текст в поле суммы оплаты
		editPaySum.selectAll();

		// Sets the initial button state from fModified, including a value restored from saved
		// state.
		updateButtonsState();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCancel: // Кнопка Закрыть или Отмена
			finish();
			break;
		case R.id.btnOk:
			if ((getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT) && fModified) {
				Double sum = docData.getAsDouble(FIELD_Sum_wt);
				if (sum != null && sum > 0d) {
					// Сумма задана - проверяем её и сохраняем документ оплаты
					if (sum > maxSumToPay) {
						IBS.errorToast(this, "Указана слишком большая сумма. Максимальная сумма оплаты по текущему заказу равна " + editMaxPaySum.getText() + " грн.");
						break;
					}
					// The record write and the order's paid-sum update share one transaction, so
					// neither is kept unless setTransactionSuccessful is reached.
					db.beginTransaction();
					try {
						if (getShowMode() == ShowMode.CREATE_NEW) {
							// insert returns the new row id, which is stored in docData under _id.
							docData.put(FIELD_id, db.getDatabase().insert(AppDB.TABLE_INFO_docCashRec.tableName, null, docData));
						} else {
							db.getDatabase().update(AppDB.TABLE_INFO_docCashRec.tableName, docData,
									FIELD_id + " = ?",
									new String[] { docData.getAsString(FIELD_id) });
						}
						// Only the change reaches the order: editing 200.00 to 450.00 passes
						// 250.00, while a new payment passes its full sum because oldSum is 0.
						db.updateOrderPaySum(orderID, sum - oldSum);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
					this.finish();
				} else {    // Сумма не задана или нулевая: при создании - ошибка, при редактировании - удаление оплаты
					if (getShowMode() == ShowMode.CREATE_NEW) {
						if (sum == null) {
							IBS.errorToast(this, "Не задана сумма оплаты.");
						} else {
							IBS.errorToast(this, "Сумма оплаты не может быть равна нулю.");
						}
					} else {
						// In edit mode an empty or zero sum asks whether to delete the record,
						// showing its old amount.
						IBS.messageDialog(this, MessageDialog.DIALOG_TYPE.WARNING, String.format("Данное действие удалит текущую оплату на сумму %,.2f грн. Продолжить?", oldSum),
								MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
									@Override
									public void onClick(MessageDialog fragment, int whichButton, Object data) {
										if (whichButton == Dialog.BUTTON_POSITIVE) {
											// The activity is taken from the dialog fragment, so
											// the listener acts on whichever activity hosts the
											// dialog when the button is pressed.
											PaymentActivity activity = (PaymentActivity) fragment.getActivity();
											AppDB.getInstance().deleteCashRec(activity.docData.getAsLong(FIELD_id));
											activity.finish();
										}
									}
								});
					}
				}
			} else {
				// With no pending change, Ok only closes.
				finish();
			}
		}
	}

	/**
	 * Shows Ok and its divider, and labels the other button Cancel, only while there is a change
	 * to save; otherwise a single Close button remains.
	 */
	void updateButtonsState() {
		if ((getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT) && fModified) {
			btnCancel.setText(R.string.btn_cancel);
			btnOk.setVisibility(View.VISIBLE);
			btn_divider.setVisibility(View.VISIBLE);
		} else {
			btnCancel.setText(R.string.btn_close);
			btnOk.setVisibility(View.GONE);
			btn_divider.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// orderID is not saved here, because onCreate reads it again from the intent extras.
		outState.putParcelable(STATE_docData, docData);
		outState.putDouble(STATE_maxSumToPay, maxSumToPay);
		outState.putDouble(STATE_oldSum, oldSum);
		outState.putBoolean(STATE_fModified, fModified);
	}
}
