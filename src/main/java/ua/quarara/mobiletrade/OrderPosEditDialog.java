/*
 * Edits one ware line of an order in a dialog. It loads the row by order ID and ware ID into a
 * ContentValues, shows price, remains and quantity in the main unit and an optional secondary
 * unit, and writes the row back. docOrderDetail is the shared state: the quantity watchers, the
 * clear menu and the format methods all read and write it, and it is parceled across recreation.
 * Typing in either quantity field recalculates Qty and Sum_wt, then rewrites the other field with
 * lockQtyChange set so the watchers do not loop. Saving inserts or updates the row, or deletes it
 * after confirmation when the quantity is zero, then passes the new totals to OrderActivity.
 */
package ua.quarara.mobiletrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.text.DecimalFormat;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSEditText;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSPopupMenu;
import ua.quarara.common.MessageDialog;
import ua.quarara.common.TextValidator;
import ua.quarara.mobiletrade.db.AppDB;

public class OrderPosEditDialog extends DialogFragment {
	
	/**
	 * Keys into docOrderDetail, used both for the query row and for the saved table values.
	 */
	private static final String FIELD_id = "_id";
	private static final String FIELD_OrderWareID = "OrderWareID";
	private static final String FIELD_WareCode = "WareCode";
	private static final String FIELD_WareName = "WareName";
	private static final String FIELD_UnitName = "UnitName";
	private static final String FIELD_WareCatName = "WareCatName";
	private static final String FIELD_WareGrName = "WareGrName";
	private static final String FIELD_RemQty = "RemQty";
	private static final String FIELD_SalePrice = "SalePrice";
	private static final String FIELD_SecondaryUnitName = "SecondaryUnitName";
	private static final String FIELD_SecondaryUnitRatio = "SecondaryUnitRatio";
	private static final String FIELD_FracQtyAllowed = "FracQtyAllowed";
	private static final String FIELD_Qty = "Qty";
	private static final String FIELD_Sum_wt = "Sum_wt";
	private static final String FIELD_PosID = "PosID";

	
	/**
	 * editQty holds the quantity in the main unit and editQty2 holds it in the secondary unit;
	 * both take the back-key handler set in onCreateDialog.
	 */
	private IBSEditText editQty, editQty2;

	private final DecimalFormat qtyFormat = App.getQtyFormat();
	private final DecimalFormat sumFormat = App.getSumFormat();
	
	private EditText editWareCode; 
	private EditText editWareName;
	private EditText editSecondaryUnit;
	private EditText editSecondaryUnitRatio;
	private EditText editUnit; 
	private EditText editCatName; 
	private EditText editGroupName;
	private EditText editRemQty, editRemQty2;
	private EditText editPrice, editPrice2;
	private EditText editSum;
	private TextView lblPrice2Unit, lblPriceUnit;
	private TextView lblRemsUnit, lblRemsUnit2; 
	private TextView lblQty2Unit, lblQtyUnit;
	private CheckBox cbFracQtyAllowed;
	
	private TextView lblNoRems,lblNoRems2,lblNoPrice;
	
	private View dialogView;
	/**
	 * Set while formatQty or formatSecondaryUnitQty writes quantity text from code, so
	 * validateText skips the text changes those writes cause.
	 */
	private boolean lockQtyChange = false;
	
	/**
	 * Argument keys read with getLong in onCreateDialog; a missing key gives 0.
	 */
	public final static String ARGUMENT_MASTER_ID = "arg_master_id";
	public final static String ARGUMENT_WARE_ID = "arg_ware_id";

	private static final String SAVE_KEY_ContentValues = "ContentValues";
	
	/**
	 * The row being edited; Qty in it is always kept in main units, whichever field was typed in.
	 */
	private ContentValues docOrderDetail;
	private AppDB db;	
	private long masterID;
	private long wareID;
	/**
	 * Both stay null when the query gives no value; a null salePrice makes the dialog view-only.
	 */
	private Double remQty=null;
	private Double salePrice = null;
	
	/**
	 * Also true for a key that is absent, since ContentValues.get returns null then.
	 */
	public boolean fieldIsNull(String FieldName) {
		return docOrderDetail.get(FieldName) == null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		db = AppDB.getInstance();
		IBSFragmentActivity activity = (IBSFragmentActivity)getActivity();
		Resources resources = activity.getResources();
		Bundle arguments = getArguments();
		App.EmpInfo emp = App.getLoggedInUser();
		// Read on every creation, including after recreation, because the save and delete paths
		// need masterID.
		masterID = arguments.getLong(ARGUMENT_MASTER_ID);
		wareID = arguments.getLong(ARGUMENT_WARE_ID);
		
		// The restored values keep quantities edited before recreation instead of reloading from
		// the database.
		if (savedInstanceState != null) {
			// используем то что сохранилось при смене ориентации
			docOrderDetail = savedInstanceState.getParcelable(SAVE_KEY_ContentValues);
		} else { // savedInstanceState == null - чистый выбор в первый раз
			// When the user may not view all wares, an extra employee filter is formatted into the
			// query, otherwise an empty string; the bound parameters are the order ID, then the
			// ware ID.
			Cursor cr = db.rawQuery(String.format(resources.getString(R.string.sql_select_order_wares_2),
					!emp.CanViewAllWares ? String.format(getResources().getString(R.string.sql_select_order_wares_2_param_1), emp.EmpID) : ""	), 
					new String [] {String.valueOf(masterID), String.valueOf(wareID)});
			// Only the first row of the result is read into docOrderDetail.
			cr.moveToFirst();
			docOrderDetail = AppDB.getCursorRowValues(cr);
			cr.close();
		} //if (savedInstanceState != null) 

		final ContentValues orderDetail = docOrderDetail;

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_order_pos_edit, null);
		
		editWareCode = (EditText) dialogView.findViewById(R.id.editWareCode);  
		editWareName = (EditText) dialogView.findViewById(R.id.editWareName); 
		editUnit = (EditText) dialogView.findViewById(R.id.editUnit);
		editSecondaryUnit = (EditText) dialogView.findViewById(R.id.editSecondaryUnit);
		editSecondaryUnitRatio = (EditText) dialogView.findViewById(R.id.editSecondaryUnitRatio);
		btnMoreInfo = (Button) dialogView.findViewById(R.id.btnMoreInfo);
		grpMoreInfo = (LinearLayout) dialogView.findViewById(R.id.grpMoreInfo);
		cbFracQtyAllowed = (CheckBox) dialogView.findViewById(R.id.cbFracQtyAllowed);
		editCatName = (EditText) dialogView.findViewById(R.id.editCatName); 
		editGroupName = (EditText) dialogView.findViewById(R.id.editGroupName);
		editRemQty = (EditText) dialogView.findViewById(R.id.editRemQty);
		lblRemsUnit = (TextView) dialogView.findViewById(R.id.lblRemsUnit);
		editRemQty2 = (EditText) dialogView.findViewById(R.id.editRemQty2);
		lblRemsUnit2 = (TextView) dialogView.findViewById(R.id.lblRemsUnit2);
		editPrice = (EditText) dialogView.findViewById(R.id.editPrice);
		lblPriceUnit = (TextView) dialogView.findViewById(R.id.lblPriceUnit);
		editPrice2 = (EditText) dialogView.findViewById(R.id.editPrice2);
		lblPrice2Unit = (TextView) dialogView.findViewById(R.id.lblPrice2Unit);
		editQty = (IBSEditText) dialogView.findViewById(R.id.editQty);
		lblQtyUnit = (TextView) dialogView.findViewById(R.id.lblQtyUnit);
		editQty2 = (IBSEditText) dialogView.findViewById(R.id.editQty2);
		lblQty2Unit = (TextView) dialogView.findViewById(R.id.lblQty2Unit);
		editSum = (EditText) dialogView.findViewById(R.id.editSum);
		
		lblNoPrice = (TextView) dialogView.findViewById(R.id.lblNoPrice);
		lblNoRems = (TextView) dialogView.findViewById(R.id.lblNoRems);
		lblNoRems2 = (TextView) dialogView.findViewById(R.id.lblNoRems2);
		
		// cbFracQtyAllowed
		cbFracQtyAllowed.setClickable(false);
		
        String unitName = orderDetail.getAsString(FIELD_UnitName); 
        String secondUnitName = orderDetail.getAsString(FIELD_SecondaryUnitName);
        double secondUnitRatio = 0d;
        boolean hasSecondUnit = secondUnitName != null;
        // Decides below whether the quantity fields accept only whole numbers.
        boolean fracQtyAllowed = orderDetail.getAsBoolean(FIELD_FracQtyAllowed);
        remQty = orderDetail.getAsDouble(FIELD_RemQty);
        // The zero substitutes are for display only; remQty and salePrice keep null to mark
        // missing data for the labels and the save path.
        double remQtyValue = IBS.ifNull(remQty, 0d); 
        salePrice = orderDetail.getAsDouble(FIELD_SalePrice);
        double salePriceValue = IBS.ifNull(salePrice, 0d);
	
		// The secondary-unit column is disabled with no second unit or no price; with no price the
		// main column is disabled as well.
		if (!hasSecondUnit || salePrice == null) {
			dialogView.findViewById(R.id.divider1).setEnabled(false);
			dialogView.findViewById(R.id.divider2).setEnabled(false);
			dialogView.findViewById(R.id.divider3).setEnabled(false);
			editRemQty2.setEnabled(false);
			lblRemsUnit2.setEnabled(false);			
			editPrice2.setEnabled(false);
			lblPrice2Unit.setEnabled(false);
			editQty2.setEnabled(false);
			lblQty2Unit.setEnabled(false);
		}

		if (salePrice == null) {
			editRemQty.setEnabled(false);
			lblRemsUnit.setEnabled(false);
			editPrice.setEnabled(false);
			lblPriceUnit.setEnabled(false);
			editQty.setEnabled(false);
			lblQtyUnit.setEnabled(false);
			editSum.setEnabled(false);
		}		
		
		editWareCode.setText(orderDetail.getAsString(FIELD_WareCode)); 
		editWareName.setText(orderDetail.getAsString(FIELD_WareName)); 
        
		editUnit.setText(unitName);

		if (hasSecondUnit) {
			// The ratio is main units per secondary unit: a ratio of 12 with price 2.50 and
			// remains 36 shows 30.00 per secondary unit and 3 remaining.
			secondUnitRatio = IBS.ifNull(orderDetail.getAsDouble(FIELD_SecondaryUnitRatio), 0d);
			editSecondaryUnit.setText(secondUnitName);
			editSecondaryUnitRatio.setText(qtyFormat.format(secondUnitRatio));
		}
		else {
			editSecondaryUnit.setText("");
			editSecondaryUnitRatio.setText("");
		}
		
		cbFracQtyAllowed.setChecked(fracQtyAllowed);
		editCatName.setText(orderDetail.getAsString(FIELD_WareCatName)); 
		editGroupName.setText(orderDetail.getAsString(FIELD_WareGrName));
		editRemQty.setText(qtyFormat.format(remQtyValue));

		// The zero check prevents dividing by the ratio when it is 0, leaving the field blank.
		if (hasSecondUnit && secondUnitRatio != 0d)
			editRemQty2.setText(qtyFormat.format(remQtyValue / secondUnitRatio));
		else
			editRemQty2.setText("");
		
		DecimalFormat priceFormat = App.getPriceFormat();
		editPrice.setText(priceFormat.format(salePriceValue));
		if (hasSecondUnit)
			editPrice2.setText(priceFormat.format(salePriceValue * secondUnitRatio));
		else 
			editPrice2.setText("");
		
		lblRemsUnit.setText(unitName);
		if (hasSecondUnit)
			lblRemsUnit2.setText(secondUnitName);
		
		lblPriceUnit.setText("грн / " + unitName);
		if (hasSecondUnit)
			lblPrice2Unit.setText("грн / " + secondUnitName);
        
		lblQtyUnit.setText(unitName);
		if (hasSecondUnit)
	        lblQty2Unit.setText(secondUnitName);
        // Without fractional quantities the fields take digits only, since the decimal flag is not
        // added.
        if (!fracQtyAllowed) { 
        	editQty.setInputType(InputType.TYPE_CLASS_NUMBER);
        	editQty2.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        
        // Fills the quantity and sum fields from docOrderDetail before any text watcher is
        // attached.
        formatQty();
        formatSecondaryUnitQty();
        formatSum();

        lblNoPrice.setVisibility(salePrice == null ? View.VISIBLE : View.GONE);
        // The missing-remains label shows only when a price exists; the shortage label starts
        // hidden and is set by validateText.
        lblNoRems.setVisibility(salePrice != null && remQty == null ? View.VISIBLE : View.GONE);
        lblNoRems2.setVisibility(View.GONE);
        
        Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOkClick();
			}			
		});
        
        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onCancel();
			}
		});
        
		// With no price the dialog only displays data: no save button, and cancel becomes close.
		if (salePrice == null) {
			btnSave.setVisibility(View.GONE);
			dialogView.findViewById(R.id.buttonDivider).setVisibility(View.GONE);
			btnCancel.setText("Закрыть");
		}
        
        // самое важное
        editQty.addTextChangedListener(new TextValidator(editQty) {
			@Override
			public void validateText(EditText edit, Editable s) {
				OrderPosEditDialog.this.validateText(edit, s);
			}
		});
        
        // The second watcher is attached only with a non-zero ratio, because validateText
        // multiplies the typed value by that ratio.
        if (hasSecondUnit && secondUnitRatio != 0d) {
	        editQty2.addTextChangedListener(new TextValidator(editQty2) {
				@Override
				public void validateText(EditText edit, Editable s) {
					OrderPosEditDialog.this.validateText(edit, s);
				}
			});
        }

        // контекстные меню
        View.OnLongClickListener contextMenuListener = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				return OrderPosEditDialog.this.onLongClick(v);
			}
		};
        // Both quantity fields get the same popup with a clear action.
        editQty.setOnLongClickListener(contextMenuListener);
        editQty2.setOnLongClickListener(contextMenuListener);
        
        // кнопка big / small
        btnMoreInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (grpMoreInfo.getVisibility() == View.GONE) {
					grpMoreInfo.setVisibility(View.VISIBLE);
					btnMoreInfo.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_collapse, 0, 0, 0);
				} else {
					grpMoreInfo.setVisibility(View.GONE);
					btnMoreInfo.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_expand, 0, 0, 0);
				}
			}
		});
        
		TextView.OnEditorActionListener actionOkListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action other than Done is consumed with no effect; Done saves like
                // the save button.
                if (actionId != EditorInfo.IME_ACTION_DONE) 					
                    return true;
                onOkClick();
                return true;
			}
		};
		editQty.setOnEditorActionListener(actionOkListener);
		if (hasSecondUnit && secondUnitRatio != 0d)
			editQty2.setOnEditorActionListener(actionOkListener);
		
		// Back pressed while a quantity field has focus closes the dialog without saving.
		final IBSEditText.OnBackKeyPress onBackKeyPress = new IBSEditText.OnBackKeyPress() {
			public boolean onBackKeyPress() 
            {
				OrderPosEditDialog.this.dismiss();
                return true;
             }
		};
		editQty.setOnBackKeyPress(onBackKeyPress);
		editQty2.setOnBackKeyPress(onBackKeyPress);

		editQty.requestFocus();
		adb.setView( dialogView );
		adb.setTitle( "Добавление товара в заказ" );
		Dialog dlg = adb.create();
		// Touching outside or pressing back closes without saving, like cancel.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setCancelable(true);
		return dlg;
	}
	
	/**
	 * Writes Qty in main units; the finally block clears the lock even if setText throws.
	 */
	void formatQty() {
		lockQtyChange = true;
		try {
		if (!fieldIsNull(FIELD_Qty)) 
			editQty.setText(qtyFormat.format(docOrderDetail.getAsDouble(FIELD_Qty)));
		else
			editQty.setText("");
		}
		finally {
			lockQtyChange = false;
		}
	}
	
	/**
	 * Shows Qty divided by the ratio read again from docOrderDetail, so Qty 24 with ratio 12 shows
	 * 2; a missing or zero ratio leaves the field blank.
	 */
	void formatSecondaryUnitQty() {
		lockQtyChange = true;
		try {
			double secondUnitRatio = IBS.ifNull(docOrderDetail.getAsDouble(FIELD_SecondaryUnitRatio), 0d);
			if (!fieldIsNull(FIELD_Qty) && secondUnitRatio != 0d)
				editQty2.setText(qtyFormat.format(docOrderDetail.getAsDouble(FIELD_Qty) / secondUnitRatio));
			else
				editQty2.setText("");
		}
		finally {
			lockQtyChange = false;
		}			
	}
	
	/**
	 * Needs no lock, since editSum has no text watcher.
	 */
	void formatSum() {
		if (!fieldIsNull(FIELD_Sum_wt))
			editSum.setText(sumFormat.format(docOrderDetail.getAsDouble(FIELD_Sum_wt)));
		else 
			editSum.setText("");
	}
	
	public void validateText(EditText edit, Editable s) {
		// formatQty and formatSecondaryUnitQty set text in code, which fires this watcher again.
		// Without the lock, each field would rewrite the other and re-parse its own rounded text.
		if (lockQtyChange)
			return;
		if (isResumed()) { // Вызывается и при restoreState
				// A coefficient of 1 keeps main-unit input as is; secondary input is scaled by the
				// ratio, which is non-zero here because this watcher is only attached then.
				boolean isMainQty = edit == editQty;
				double coeff;
				if (isMainQty)
					coeff = 1d;
				else
					coeff = docOrderDetail.getAsDouble(FIELD_SecondaryUnitRatio);
				// Typing 2 in editQty2 with ratio 12 and price 2.5 stores Qty 24 and Sum_wt 60;
				// text that does not parse, including empty text, clears both values.
				Double qty = IBS.parseNumber(s, qtyFormat);
				if (qty != null) {
					docOrderDetail.put(FIELD_Qty, qty * coeff);
					if (salePrice != null)
						docOrderDetail.put(FIELD_Sum_wt, qty * coeff * salePrice);
					else
						docOrderDetail.putNull(FIELD_Sum_wt);
				}
				else {
					docOrderDetail.putNull(FIELD_Qty);
					docOrderDetail.putNull(FIELD_Sum_wt);
				}
				// Only the other quantity field is rewritten, so the text being typed is not
				// replaced or re-parsed.
				if (isMainQty) {
					formatSecondaryUnitQty();
				} else {
					formatQty();
				}
				// After the sum, the shortage label is shown only if the missing-remains label is
				// hidden and remains minus Qty is negative, nulls counted as 0: remains 10 with
				// Qty 12 gives -2 and shows it.
				formatSum();
				// now check remain
				lblNoRems2.setVisibility(
					lblNoRems.getVisibility() == View.GONE && IBS.ifNull(docOrderDetail.getAsDouble(FIELD_RemQty), 0d) - IBS.ifNull(docOrderDetail.getAsDouble(FIELD_Qty), 0d) < 0d 
						? View.VISIBLE : View.GONE
				);
		}
	}
	
	/**
	 * Replaces the long-press text menu with a popup holding one clear item; returning true
	 * consumes the long press.
	 */
	public boolean onLongClick(final View v) {
			v.requestFocus();
			final IBSPopupMenu popup = new IBSPopupMenu(getActivity(), v);
			final Menu menu = popup.getMenu();
			popup.setForceShowIcons(true);
			Resources resources = getResources();
			String actionClear = resources.getString(R.string.action_clear);
			// Item ID 1 must match the clear case in the click listener below.
			MenuItem menuClear = menu.add(Menu.NONE, 1, 1, actionClear);
			menuClear.setIcon(R.drawable.ic_delete);
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {  
		    public boolean onMenuItemClick(MenuItem item) {  
		      boolean result = true; 
		      switch (item.getItemId())  
		      {  
		      case 0:  
		    	((EditText)v).selectAll();
		        break;  
		      case 1: 
		    	// Clearing nulls Qty and Sum_wt and redraws both quantity fields under the lock,
		    	// so validateText does not re-parse the emptied text.
		    	docOrderDetail.putNull(FIELD_Qty);
		  		docOrderDetail.putNull(FIELD_Sum_wt);
		  		formatQty();
		  		formatSecondaryUnitQty();
				formatSum();
		        break;  
		      default:  
		        result = false;  
		        break;  
		      }
		      return result;  
		    }  
		    });
			popup.show();
		return true;
	}

	private void onOkClick() {
		// An empty or zero quantity means removing the line: a line never saved, with no
		// OrderWareID, is just closed, and a saved one needs confirmation first.
		if (fieldIsNull(FIELD_Qty) || docOrderDetail.getAsDouble(FIELD_Qty) == 0) {
			// если количество пустое - удаляем данную строку
			if (fieldIsNull(FIELD_OrderWareID))
				dismiss();
			else
				IBS.showMessageDialog(getActivity(), MessageDialog.DIALOG_TYPE.WARNING, getResources().getString(R.string.app_name), 
					"Сохранение приведёт к удалению текущей позиции из заказа. Продолжить?", MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
						public void onClick(MessageDialog fragment, int which, Object data) {
							if (which == Dialog.BUTTON_POSITIVE) {
								// The confirmation callback reaches the edit dialog by class
								// lookup in the message dialog's fragment manager; the row ID to
								// delete arrives as data, passed as the last argument of
								// showMessageDialog.
								OrderPosEditDialog dlg = (OrderPosEditDialog)IBS.findFragmentByClass(fragment.getFragmentManager(), OrderPosEditDialog.class);
								// deleteOrderPosition returns the order totals, which are passed
								// on to the activity like those from saveAndClose.
								double[] result = AppDB.getInstance().deleteOrderPosition(dlg.masterID, (Long)data);
								dlg.dismiss();
								((OrderActivity)fragment.getActivity()).notifyPositionChanged(result);
							}
						}
				}, docOrderDetail.getAsLong(FIELD_OrderWareID)); 						
		}
		else {
			// предупреждение об отсутствии или нехватке остатка
			String warn = null;
			// The missing-remains warning takes priority over the shortage warning; either one
			// must be confirmed before saveAndClose runs.
			if (lblNoRems.getVisibility() == View.VISIBLE)
				warn = String.valueOf(lblNoRems.getText());
			else if (lblNoRems2.getVisibility() == View.VISIBLE)
				warn = String.valueOf(lblNoRems2.getText());
			if (warn != null)
				IBS.showMessageDialog(getActivity(), MessageDialog.DIALOG_TYPE.WARNING, getResources().getString(R.string.app_name), 
					warn + "\nПродолжить?", MessageDialog.BUTTONS.YES_NO, new MessageDialog.OnButtonClickListener() {
						public void onClick(MessageDialog fragment, int which, Object data) {
							if (which == Dialog.BUTTON_POSITIVE)
								((OrderPosEditDialog)IBS.findFragmentByClass(fragment.getFragmentManager(), OrderPosEditDialog.class)).saveAndClose();
						}
				}, null);
			else
				saveAndClose();
		}
	}	   
	
	/**
	 * Builds the table values from docOrderDetail; a new line drops _id so the database assigns
	 * one and gets a fresh PosID for this order, while an existing line is updated by its
	 * OrderWareID.
	 */
	void saveAndClose() {
		// сохранение записи
		DB.IBSTableInfo tableInfo = AppDB.TABLE_INFO_docOrderWares;
		ContentValues cv = tableInfo.makeContentValues(docOrderDetail);
		if (fieldIsNull(FIELD_OrderWareID)) {
			cv.remove(FIELD_id);
			cv.put(FIELD_PosID, db.genPosID(masterID));
			db.getDatabase().insert(tableInfo.tableName, null, cv); 
		} else {
			cv.put(FIELD_id, docOrderDetail.getAsLong(FIELD_OrderWareID));
			db.getDatabase().update(tableInfo.tableName, cv,  "_id = ?" , new String [] {docOrderDetail.getAsString(FIELD_OrderWareID)});
		}
		// After closing, the order totals are recomputed for masterID and passed to the activity.
		dismiss();
		((OrderActivity)getActivity()).notifyPositionChanged(db.updateOrderTotals(masterID));
	}

	private void onCancel() {
		dismiss();
	}

	/**
	 * Assigned in onCreateDialog and toggled by btnMoreInfo between shown and hidden, with the
	 * expand or collapse icon to match.
	 */
	private LinearLayout grpMoreInfo;

	private Button btnMoreInfo;

	/**
	 * Parcels docOrderDetail under the same key onCreateDialog reads, so unsaved edits survive
	 * recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVE_KEY_ContentValues, docOrderDetail);
	}
}
