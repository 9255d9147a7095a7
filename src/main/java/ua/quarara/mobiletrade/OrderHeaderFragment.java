/*
 * Edits the header of one sales order, which is held as a single ContentValues row (docOrder), and
 * keeps the form controls in step with that row. onCreateView fills docOrder from saved state,
 * from a single-row query in VIEW and EDIT modes, or as an empty row for a new order. It then
 * binds each spinner to a reference-table cursor. onViewCreated either pushes the stored values
 * into the controls or fills defaults for a new order. User edits flow back through listeners that
 * call the setFieldAs... methods with updateControls false. Code-driven changes pass true and use
 * event-suppressing control setters, so the listeners do not write the value back. Choosing a
 * client reloads the partner units and the contracts, and choosing a contract copies its
 * conditions into the header. The enabled state of the save button serves as the unsaved-changes
 * flag that tryToSave clears.
 */
package ua.quarara.mobiletrade;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;

import java.util.Calendar;
import java.util.Locale;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSEditText;
import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity.ShowMode;
import ua.quarara.common.IBSSpinner;
import ua.quarara.common.IndexedCursorWrapper;
import ua.quarara.common.TextValidator;
import ua.quarara.compat.IBSCursorAdapter;
import ua.quarara.compat.IBSSimpleCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

// Фрагмент «шапка заказа»
public class OrderHeaderFragment extends IBSFragment {

	//имена полей
	public final static String
		FIELD_id                   = "_id",
		FIELD_ReckTypeID           = "ReckTypeID",
        FIELD_ContractDocRecID     = "ContractDocRecID",
        FIELD_ContractDocAccNodeID = "ContractDocAccNodeID",
        FIELD_ContractDocNo        = "ContractDocNo",
        FIELD_ContractDocDate      = "ContractDocDate",
        FIELD_OrderNo              = "OrderNo",
        FIELD_OrderDate            = "OrderDate",
        FIELD_ExecDate             = "ExecDate",
        FIELD_OrgID                = "OrgID",
        FIELD_PartnerID            = "PartnerID",
        FIELD_PartnerUnitID        = "PartnerUnitID",
        FIELD_PartnerUnit_RecID    = "PartnerUnit_RecID",
        FIELD_PartnerCondID        = "PartnerCondID",
        FIELD_LegalEntityID        = "LegalEntityID",
        FIELD_PriceListID          = "PriceListID",
        FIELD_PriceList_RecID      = "PriceList_RecID",
        FIELD_PLAccNodeID          = "PLAccNodeID",
        FIELD_ManagerID            = "ManagerID",
        FIELD_SupervisorID         = "SupervisorID",
        FIELD_PayDelay             = "PayDelay",
        FIELD_Note                 = "Note",
        FIELD_DocStatus            = "DocStatus",
        FIELD_PosCount             = "PosCount",
        FIELD_TSum_wt              = "TSum_wt",
        FIELD_TPaySum_wt           = "TPaySum_wt",
        FIELD_TQty                 = "TQty"
    ;

	/**
	 * Bundle keys under which onSaveInstanceState stores the order row and the save-button state,
	 * so that onCreateView and onViewCreated can restore them.
	 */
	private static final String
		SAVE_KEY_ContentValues = "ContentValues",
		SAVE_KEY_SaveEnabled = "SaveEnabled"
    ;

	private final AppDB appDB = AppDB.getInstance();
	/**
	 * The in-memory order row, keyed by column name; it is assigned in onCreateView, and every
	 * field getter and setter dereferences it, so none of them may run before that.
	 */
	private ContentValues docOrder;

	/**
	 * Set only when the host activity is an OrderActivity, yet onActivityCreated dereferences it
	 * in every listed show mode.
	 */
	private OrderActivity orderActivity;

	private IBSEditText
		editOrderNo,
		editOrderDate,
		editExecDate,
		editPayDelay,
		editNote
	;
	private IBSSpinner
		cbPartner,
		cbPartnerUnit,
		cbContract,
		cbLegalEntity,
		cbPriceList,
		cbReckType
	;
	private LinearLayout grpButtonCreate;
	private Button
		btnSave,
		btnToReady
	;

	/**
	 * Partner passed in the fragment arguments; it is applied only when a new order is created
	 * without saved state.
	 */
	private Integer defaultPartnerID;

	/**
	 * True both when the column was never put and when it was put as null, because
	 * ContentValues.get returns null in both cases.
	 */
	public boolean fieldIsNull (String colName) {return docOrder.get(colName) == null;}
	public Object getFieldValue (String colName) { return docOrder.get(colName); }
	public String getFieldAsString (String colName) { return docOrder.getAsString(colName); }
	public Integer getFieldAsInt (String colName) { return docOrder.getAsInteger(colName); }
	public Long getFieldAsLong (String colName) { return docOrder.getAsLong(colName); }
	public Double getFieldAsDouble (String colName) { return docOrder.getAsDouble(colName); }
	/**
	 * Like every setter here, it enables the save button even when the new value equals the stored
	 * one, so any call marks the header as changed.
	 */
	public void setFieldAsString (String colName, String value, boolean updateControls) {
        docOrder.put(colName, value);
        if (updateControls) setControlValue(colName, value);
    	setSaveButtonState(true);
	}
	/**
	 * Returns whether the value differed from the stored one, but stores it and enables save in
	 * both cases; for example, with 5 stored, setting 5 returns false and still enables save.
	 * setupOrderAttrsFromPartnerCond relies on the return value to count which conditions a
	 * contract changed.
	 */
	public boolean setFieldAsInt (String colName, int value, boolean updateControls) {
        boolean result = (
                docOrder.get(colName) == null
                ||
                docOrder.getAsInteger(colName).intValue() != value
        );
            docOrder.put(colName, value);
            if (updateControls) setControlValue(colName, value);
            setSaveButtonState(true);
        return result;
	}
	/**
	 * Boxed variant: a null value is written with putNull, so fieldIsNull then reports the column
	 * as empty.
	 */
	public void setFieldAsInteger (String colName, Integer value, boolean updateControls) {
		if (value == null)
			docOrder.putNull(colName);
		else {
			docOrder.put(colName, value);
		}
		if (updateControls) setControlValue(colName, value);
    	setSaveButtonState(true);
	}
	/**
	 * Same changed-or-not contract as setFieldAsInt, compared as long; used for ids and for dates
	 * stored as milliseconds.
	 */
	public boolean setFieldAsLong (String colName, long value, boolean updateControls) {
        boolean result = (
                docOrder.get(colName) == null
                ||
                docOrder.getAsLong(colName).longValue() != value
        );
            docOrder.put(colName, value);
            if (updateControls) setControlValue(colName, value);
            setSaveButtonState(true);
		return result;
	}
	/**
	 * Same changed-or-not contract, compared with != on doubles; used for the totals and
	 * quantities.
	 */
	public boolean setFieldAsDouble (String colName, double value, boolean updateControls) {
        boolean result = (
                docOrder.get(colName) == null
                ||
                docOrder.getAsDouble(colName).doubleValue() != value
        );
            docOrder.put(colName, value);
            if (updateControls) setControlValue(colName, value);
            setSaveButtonState(true);
		return result;
	}
	/**
	 * Clears the column and, if asked, blanks or deselects its control; save is enabled as with
	 * the other setters.
	 */
	public void setFieldToNull (String colName, boolean updateControls) {
		docOrder.putNull(colName);
		if (updateControls) setControlValue(colName, null);
    	setSaveButtonState(true);
	}

	/**
	 * Accepts Integer, Long or String, because docOrder values can come from a cursor, a Bundle or
	 * code; a Long is narrowed with intValue, a non-numeric String throws NumberFormatException,
	 * and null or any other type yields 0.
	 */
	static int objToInt (Object o) {
    	return o instanceof Integer
	    		? ((Integer)o).intValue()
	    		: o instanceof Long
	    		? ((Long)o).intValue()
	    		: o instanceof String
	    		? Integer.parseInt((String)o)
	    		: 0;
	}

	/**
	 * Long counterpart of objToInt, with the same rules: null or an unlisted type gives 0, and a
	 * String is parsed.
	 */
	static long objToLong (Object o) {
    	return o instanceof Integer
	    		? ((Integer)o).longValue()
	    		: o instanceof Long
	    		? ((Long)o).longValue()
	    		: o instanceof String
	    		? Long.parseLong((String)o)
	    		: 0;
	}

	/**
	 * Maps a column name, compared case-insensitively, to its control; names with no control are
	 * ignored, which lets onViewCreated push every table column through here without checks.
	 */
	public void setControlValue (String colName, Object value) {
		if (colName.equalsIgnoreCase(FIELD_OrderNo)) {
			setEditTextValue(editOrderNo, colName, value);
		} else
		if (colName.equalsIgnoreCase(FIELD_OrderDate)) {
			// Dates are stored as epoch milliseconds and shown as day.month.four-digit-year via
			// the %t conversions; a null value blanks the field.
			setEditTextValue(editOrderDate, colName, value == null
					? ""
					: String.format("%1$td.%1$tm.%1$tY", objToLong(value))
			);
		} else
		if (colName.equalsIgnoreCase(FIELD_ExecDate)) {
			setEditTextValue(editExecDate, colName, value == null
					? ""
					: String.format("%1$td.%1$tm.%1$tY", objToLong(value))
			);
		} else
		if (colName.equalsIgnoreCase(FIELD_PartnerID)) {
			// Partner is chosen by position rather than by id: the indexed cursor maps the partner
			// id to its row position, and a null position clears the selection.
			setSpinnerSelection(cbPartner, colName, refPartners.getPositionById(objToLong(value)));
		} else
		if (colName.equalsIgnoreCase(FIELD_PartnerUnit_RecID)) {
			setSpinnerSelectionById(cbPartnerUnit, colName, objToLong(value));
		} else
		if (colName.equalsIgnoreCase(FIELD_PartnerCondID)) {
			setSpinnerSelectionById(cbContract, colName, objToLong(value));
		} else
		if (colName.equalsIgnoreCase(FIELD_LegalEntityID)) {
			setSpinnerSelectionById(cbLegalEntity, colName, objToLong(value));
		} else
		if (colName.equalsIgnoreCase(FIELD_ReckTypeID)) {
			setSpinnerSelectionById(cbReckType, colName, objToLong(value));
		} else
		if (colName.equalsIgnoreCase(FIELD_PriceList_RecID)) {
			setSpinnerSelectionById(cbPriceList, colName, objToLong(value));
		} else
		if (colName.equalsIgnoreCase(FIELD_PayDelay)) {
			setEditTextValue(editPayDelay, colName, value);
		} else
		if (colName.equalsIgnoreCase(FIELD_Note)) {
			setEditTextValue(editNote, colName, value);
		}
	}

	/**
	 * A null position becomes -1 and then clears the selection; the spinner is touched only when
	 * the position actually differs, and always without firing its selection listener.
	 */
	private void setSpinnerSelection (IBSSpinner spinner, String colName, Object newPos) {
        int position = ((newPos == null) ? -1 : objToInt(newPos));
        if (spinner.getSelectedItemPosition() != position) {
            if (position >= 0) {
                spinner.setSelectionWithoutEvent(position);
            } else {
                spinner.clearSelectionWithoutEvent();
            }
        }
	}

	/**
	 * Id-based version: a null id becomes -1, and any negative id clears the selection; nothing
	 * happens if the spinner already shows that id.
	 */
	private void setSpinnerSelectionById (IBSSpinner spinner, String colName, Object newId) {
        long id = ((newId == null) ? -1 : objToLong(newId));
        if (spinner.getSelectedItemId() != id) {
            if (id >= 0) {
                spinner.setSelectionByIdWithoutEvent(id);
            } else {
                spinner.clearSelectionWithoutEvent();
            }
        }
	}

	/**
	 * Locking change events makes the TextValidator listeners see isOnChangeEventsLocked and skip
	 * writing the text back into docOrder; the finally block keeps the lock from staying on if
	 * setText throws.
	 */
	private void setEditTextValue (IBSEditText edit, String colName, Object value) {
		edit.lockOnChangeEvents();
		try {
			edit.setText(value == null ? "" : value.toString());
		} finally {
			edit.unlockOnChangeEvents();
		}
	}

	//----------------------

	static OrderHeaderFragment newInstance(Bundle fragmentArgs) {
		// The arguments pass through setArguments below, which also picks up a default partner.
		OrderHeaderFragment fragment = new OrderHeaderFragment();
        fragment.setArguments(fragmentArgs);
        return fragment;
	}

	/**
	 * Runs before onCreateView; the PartnerID argument is read with getInt, so it must be stored
	 * in the Bundle as an int.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			if (args.containsKey(FIELD_PartnerID)) {
				defaultPartnerID = args.getInt(FIELD_PartnerID);
			}
		}
	}

	@Override
	public FragmentParams getFragmentParams() {
		return new FragmentParams(
				R.layout.fragment_order_header,
				0,
				true,
				null,
				new ShowMode[] {ShowMode.VIEW, ShowMode.EDIT, ShowMode.CREATE_NEW},
				null
		);
	}

	/**
	 * The base class gets no cursor or list adapter from this fragment; the data comes from the
	 * spinner cursors built in onCreateView.
	 */
	@Override
	public CursorParams onGetCursorParams() {
		return null;
	}

	@Override
	public IBSCursorAdapter onCreateListAdapter(Cursor cursor) {
		return null;
	}

	/**
	 * The cast is kept so that onActivityCreated can push the order totals to the host's display.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OrderActivity) {
			orderActivity = (OrderActivity)activity;
		}
	}

	/**
	 * Order matters here: docOrder must exist before the controls are bound, because the partner
	 * query and the unit and contract cursors read fields from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = super.onCreateView(inflater, container, savedInstanceState);

		// Restoring from the Bundle keeps unsaved edits and skips re-reading the database.
		if (savedInstanceState != null) {
			docOrder = savedInstanceState.getParcelable(SAVE_KEY_ContentValues);
		} else {
			if (getShowMode() == ShowMode.VIEW || getShowMode() == ShowMode.EDIT) {
				IBS.logDebugMessage(getClass().getSimpleName()+": reading order header with _id = "+getRecID());
				// Reads the single order row by the fragment's record id and copies it into
				// ContentValues, so the cursor can be closed immediately afterwards.
				Cursor c = db.rawQuery(resources.getString(R.string.sql_select_single_order), new String[] {String.valueOf(getRecID())});
				try {
					c.moveToFirst();
					docOrder = AppDB.getCursorRowValues(c);
				} finally {
					c.close();
				}
			} else {
				// A new order starts empty; onViewCreated fills its defaults.
				docOrder = new ContentValues();
			}
		}

        final boolean isEditOrNewMode = (getShowMode() == ShowMode.EDIT || getShowMode() == ShowMode.CREATE_NEW);

        editOrderNo = (IBSEditText)v.findViewById(R.id.editOrderNo);
        editOrderDate = (IBSEditText)v.findViewById(R.id.editOrderDate);
        editExecDate = (IBSEditText)v.findViewById(R.id.editExecDate);
        editPayDelay = (IBSEditText)v.findViewById(R.id.editPayDelay);
        editNote = (IBSEditText)v.findViewById(R.id.editNote);
        cbContract = (IBSSpinner)v.findViewById(R.id.cbContract);
        cbLegalEntity = (IBSSpinner)v.findViewById(R.id.cbLegalEntity);
        cbPartner = (IBSSpinner)v.findViewById(R.id.cbPartner);
        cbPartnerUnit = (IBSSpinner)v.findViewById(R.id.cbPartnerUnit);
        cbPriceList = (IBSSpinner)v.findViewById(R.id.cbPriceList);
        cbReckType = (IBSSpinner)v.findViewById(R.id.cbReckType);
        grpButtonCreate = (LinearLayout)v.findViewById(R.id.grpButtonCreate);
        btnSave = (Button)v.findViewById(R.id.btnSave);
        btnToReady = (Button)v.findViewById(R.id.btnToReady);

        // In editable modes the execution date is chosen only through OrderActivity's picker
        // dialog. The focus listener is attached in a posted runnable, so focus changes that occur
        // before that runnable runs do not open the picker.
        if (getShowMode() != ShowMode.VIEW) {
        	editExecDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
			    	((OrderActivity)getActivity()).showExecDatePickerDialog();
				}
			});
        	activity.getHandler().post(new Runnable() {
				@Override
				public void run() {
					editExecDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								((OrderActivity)getActivity()).showExecDatePickerDialog();
							}
						}
					});
				}
			});
        }

        // In VIEW mode @PartnerID is bound to the order's partner, so only that partner is listed.
        // Otherwise no arguments are passed, SQLite treats the unbound parameter as NULL, the CASE
        // returns _id, and every partner matches.
        refPartners = db.managedIndexedRawQuery(
    			"select _id, PartnerName as PartnerName "+
    			"from refPartners where _id = CASE WHEN @PartnerID is null THEN _id ELSE @PartnerID END  "+
    			"order by PartnerName",
                (getShowMode() == ShowMode.VIEW)
                        ? new String[] {getFieldAsString(FIELD_PartnerID)}
                        : null,
    			activity
        );
        IBSSimpleCursorAdapter refPartnersAdapter = DB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_simple_docattr : R.layout.spinner_item_simple,
            refPartners,
            new String[] {"PartnerName"},
            new int[] {R.id.text1}
        );
        refPartnersAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
        cbPartner.setAdapter(refPartnersAdapter);
        cbPartner.setPromptResource(R.layout.spinner_item_simple);
        // The partner spinner does not drop down a list; a tap opens ClientsActivity in SELECT
        // mode, and its result is handled in onActivityResult.
        cbPartner.setCustomClickMode(true);
        cbPartner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity.getBaseContext(), ClientsActivity.class);
				intent.putExtra(IBS.ARGUMENT_SHOW_MODE, ShowMode.SELECT);
				// если в заказе указана торговая точка, передаём её id
				if (!fieldIsNull(FIELD_PartnerUnit_RecID))
					intent.putExtra(IBS.ARGUMENT_REC_ID, getFieldAsLong(FIELD_PartnerUnit_RecID));
				startActivityForResult(intent, REQUEST_SELECT_CLIENT);
			}
		});

        // The unit list depends on the current PartnerID, so this cursor is swapped whenever the
        // partner changes.
        refPartnerUnitsAdapter = AppDB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_2line_docattr : R.layout.spinner_item_2line,
            getRefPartnerUnitsCursor(),
            new String[] {"PartnerUnitName", "PartnerUnitAddress"},
            new int[] {R.id.text1, R.id.text2}
        );
        refPartnerUnitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_2line);
        cbPartnerUnit.setAdapter(refPartnerUnitsAdapter);
        cbPartnerUnit.setPromptResource(R.layout.spinner_item_simple);
    	// Copies PartnerUnitID from the selected cursor row, which is a different value from the
    	// row's _id, and reloads the contracts, which depend on the unit.
    	cbPartnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = refPartnerUnitsAdapter.getCursor();
				c.moveToPosition(position);
				setFieldAsInt(FIELD_PartnerUnitID, c.getInt(c.getColumnIndex(FIELD_PartnerUnitID)), false);
				reinit_refContractsAdapter();
			}
		});
        cbPartnerUnit.setEmptyView(v.findViewById(R.id.lblPartnerUnitsEmpty));

        IBSSimpleCursorAdapter refLegalEntityAdapter;
        IBSSimpleCursorAdapter refPriceListAdapter;
        IBSSimpleCursorAdapter refReckTypeAdapter;
        Cursor refLegalEntities, refPriceLists, refReckTypes;

        // The contracts adapter has to exist before initContractsSpinner, which reads its row
        // count to decide whether to hide the row and which spinner mode to use.
        refContractsAdapter = AppDB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_contract_docattr : R.layout.spinner_item_contract,
            getContractsCursor(),
            new String[] {"ContractDesc", "LegalEntityName", "PriceListName", "ReckTypeName", "PayDelayText", "Note"},
            new int[] {R.id.tvContract, R.id.tvLegalEntity, R.id.tvPriceList, R.id.tvReckType, R.id.tvPayDelay, R.id.tvNote}
        );
        refContractsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_contract);
        // allowHideSpinner is false only for a new order that has no partner yet. In that case the
        // contracts row stays visible with its empty label instead of being hidden.
        initContractsSpinner(v, (getShowMode() != ShowMode.CREATE_NEW) || (savedInstanceState != null && !fieldIsNull(FIELD_PartnerID)));
        // After a restore the contract spinner may have been recreated with a new adapter, so the
        // saved contract is selected again.
        if (savedInstanceState != null) {
        	setControlValue(FIELD_PartnerCondID, getFieldAsLong(FIELD_PartnerCondID));
        }

    	refLegalEntities = db.managedRawQuery(
    			"select _id, LegalEntityName from refLegalEntities order by LegalEntityName",
    			null,
    			activity
    	);
        refLegalEntityAdapter = AppDB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_simple_docattr : R.layout.spinner_item_simple,
            refLegalEntities,
            new String[] {"LegalEntityName"},
            new int[] {R.id.text1}
        );
        refLegalEntityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
        cbLegalEntity.setAdapter(refLegalEntityAdapter);
        cbLegalEntity.setPromptResource(R.layout.spinner_item_simple);
    	cbLegalEntity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The spinner's id is the cursor's _id, which is stored as LegalEntityID.
				setFieldAsLong(FIELD_LegalEntityID, id, false);
			}
		});

    	// PriceList_RecID takes the row _id, while PriceListID and PLAccNodeID come from separate
    	// columns of the same row; save validation checks the latter two.
    	refPriceLists = db.managedRawQuery(
    			"select _id, PriceListID, AccNodeID as PLAccNodeID, PriceListName "+
    			"from refPriceLists order by PriceListName",
    			null,
    			activity
    	);
        refPriceListAdapter = AppDB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_simple_docattr : R.layout.spinner_item_simple,
            refPriceLists,
            new String[] {"PriceListName"},
            new int[] {R.id.text1}
        );
        refPriceListAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
        cbPriceList.setAdapter(refPriceListAdapter);
        cbPriceList.setPromptResource(R.layout.spinner_item_simple);
    	cbPriceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// All three price-list fields come from the selected row: the _id and the two
				// columns read from the cursor at that position.
				setFieldAsLong(FIELD_PriceList_RecID, id, false);
				Cursor c = refPriceListAdapter.getCursor();
				c.moveToPosition(position);
				setFieldAsInt(FIELD_PriceListID, c.getInt(c.getColumnIndex(FIELD_PriceListID)), false);
				setFieldAsInt(FIELD_PLAccNodeID, c.getInt(c.getColumnIndex(FIELD_PLAccNodeID)), false);
			}
		});

    	refReckTypes = db.managedRawQuery(
    			"select _id, ReckTypeName from refReckTypes order by ReckTypeName",
    			null,
    			activity
    	);
        refReckTypeAdapter = AppDB.newSimpleCursorAdapter(
            activity,
            isEditOrNewMode ? R.layout.spinner_item_simple_docattr : R.layout.spinner_item_simple,
            refReckTypes,
            new String[] {"ReckTypeName"},
            new int[] {R.id.text1}
        );
        refReckTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_simple);
        cbReckType.setAdapter(refReckTypeAdapter);
        cbReckType.setPromptResource(R.layout.spinner_item_simple);
    	cbReckType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The reckoning-type id is the cursor's _id.
				setFieldAsLong(FIELD_ReckTypeID, id, false);
			}
		});

    	// для редактируемых полей - EditText'ов
    	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                // Clears any visible toast, such as a contract-conditions or validation message,
                // as soon as the user starts editing a text field.
                if (hasFocus) {
                	// при получении фокуса скрываем показанные сообщения
                    IBS.cancelToast();
                }
			}
		};

    	// Writes to docOrder only on user typing. Code-driven setText runs under the event lock,
    	// and text changes before the fragment is resumed, such as during view setup, are ignored.
    	editPayDelay.addTextChangedListener(new TextValidator(editPayDelay) {
			@Override
			public void validateText(EditText edit, Editable s) {
                // если контрол обновляется не из кода, а пользователем (у нас - ручным вводом),
            	// синхронизируем данные с моделью
                if (!((IBSEditText)edit).isOnChangeEventsLocked() && isResumed()) {
					setFieldAsString(FIELD_PayDelay, s.toString(), false);
				}
			}
		});
    	editPayDelay.setOnFocusChangeListener(onFocusChangeListener);

    	// Same user-only write-back rule as for the pay delay, applied to the note.
    	editNote.addTextChangedListener(new TextValidator(editNote) {
			@Override
			public void validateText(EditText edit, Editable s) {
                // если контрол обновляется не из кода, а пользователем (у нас - ручным вводом),
            	// синхронизируем данные с моделью
                if (!((IBSEditText)edit).isOnChangeEventsLocked() && isResumed()) {
					setFieldAsString(FIELD_Note, s.toString(), false);
				}
			}
		});
    	editNote.setOnFocusChangeListener(onFocusChangeListener);

    	// VIEW mode blocks interaction: spinners stop reacting to taps, key listeners are removed
    	// so text cannot be typed, and the text is forced to black.
    	if (getShowMode() == ShowMode.VIEW) {
			cbPartner.setClickable(false);
			cbPartnerUnit.setEnabled(false);
			cbContract.setClickable(false);
			cbLegalEntity.setClickable(false);
			cbPriceList.setClickable(false);
			cbReckType.setClickable(false);
			editPayDelay.setKeyListener(null);
			editNote.setKeyListener(null);
			editOrderNo.setTextColor(Color.BLACK);
			editOrderDate.setTextColor(Color.BLACK);
			editExecDate.setTextColor(Color.BLACK);
			editPayDelay.setTextColor(Color.BLACK);
			editNote.setTextColor(Color.BLACK);
    	}

    	grpButtonCreate.setVisibility(
    			(getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)
    			? View.VISIBLE
    			: View.GONE
    	);

    	// The save and ready buttons get handlers only in the modes where their group is shown.
    	if (getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT) {
	        btnSave.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSaveButtonClick();
				}
			});
	        btnToReady.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onReadyButtonClick();
				}
			});
    	}

		return v;
	}

	/**
	 * Runs after onCreateView, so all controls and adapters exist before values are pushed into
	 * them.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

    	updateSaveButtonText();
    	updateReadyButtonState();

		// Restores the save-button state that was saved with the row, so a changed but unsaved
		// order still counts as unsaved after recreation.
		if (savedInstanceState != null) {
			setSaveButtonState(savedInstanceState.getBoolean(SAVE_KEY_SaveEnabled));
		} else {
	    	switch (getShowMode()) {
	    	case VIEW:
	    	case EDIT:
                // Pushes every table column through setControlValue; names that have no control
                // are skipped there.
                DB.IBSTableInfo docOrderTableInfo = AppDB.TABLE_INFO_docOrder;
                int fieldCount = docOrderTableInfo.fieldCount;
                for (int i = 0; i < fieldCount; i++) {
                    String colName = docOrderTableInfo.fields[i].fieldName;
                    setControlValue(colName, getFieldValue(colName));
                }
	    		// The two record-id selections are pushed explicitly after the loop. Repeating a
	    		// value is harmless because the spinner setters act only when the selection
	    		// differs.
	    		setControlValue(FIELD_PartnerUnit_RecID, getFieldValue(FIELD_PartnerUnit_RecID));
	    		setControlValue(FIELD_PriceList_RecID, getFieldValue(FIELD_PriceList_RecID));
	    		// Loaded values count as saved, so save is disabled again after the setters
	    		// enabled it.
	    		setSaveButtonState(false);
		    	break;
	    	case CREATE_NEW:
	       		setFieldAsString(FIELD_OrderNo, appDB.genNewOrderNo(), true);
	       		Calendar c = Calendar.getInstance();
	    		c.setTimeInMillis(System.currentTimeMillis());
	    		// Dropping milliseconds keeps the stored order date a whole-second timestamp.
	    		c.set(Calendar.MILLISECOND, 0);
	       		setFieldAsLong(FIELD_OrderDate, c.getTimeInMillis(), true);
	       		setFieldAsLong(FIELD_ExecDate, App.getOrderExecDate(), true);
	       		// The manager field has no control, so no control update is requested.
	       		setFieldAsInt(FIELD_ManagerID, App.getLoggedInUser().EmpID, false);	// без обновления контролов
	       		setFieldAsInt(FIELD_OrgID, ((Long)(appDB.getRefGlobalParams().get("DefaultOrgID"))).intValue(), true);
	       		setFieldAsInt(FIELD_PosCount, 0, true);
	       		setFieldAsDouble(FIELD_TSum_wt, 0, true);
	       		setFieldAsDouble(FIELD_TPaySum_wt, 0, true);
	       		setFieldAsDouble(FIELD_TQty, 0, true);
	       		setFieldAsInt(FIELD_DocStatus, 0, true);
        		// With a default partner, the unit cursor is rebuilt for that partner. When more
        		// than one unit exists, the selection is cleared so the user must pick one; with a
        		// single unit the adapter's default selection stays.
        		if (defaultPartnerID != null) {
        			setFieldAsInt(FIELD_PartnerID, defaultPartnerID, true);
        			Cursor oldCursor = refPartnerUnitsAdapter.swapCursor(getRefPartnerUnitsCursor());
                    if (oldCursor != null) {
                        oldCursor.close();
                        activity.stopManagingCursor(oldCursor);
                    }
                    if (refPartnerUnitsAdapter.getCount() > 1)
                    	cbPartnerUnit.clearSelection();
        		}
        		// A new order can be saved only once a partner is known; otherwise save stays
        		// disabled until a client is chosen.
        		setSaveButtonState(!fieldIsNull(FIELD_PartnerID));
	    		break;
	    	default:
	    		throw new RuntimeException(getClass().getSimpleName()+".onViewCreated: invalid show mode: "+getShowMode().toString());
	    	}
		}
	}

	/**
	 * Sends the position count, total quantity and total sum to the host's display once both the
	 * activity and the view exist.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		switch (getShowMode()) {
		case VIEW:
		case EDIT:
		case CREATE_NEW:
			orderActivity.setDisplayPosCount(getFieldAsInt(FIELD_PosCount));
			orderActivity.setDisplayTotalQty(getFieldAsDouble(FIELD_TQty));
			orderActivity.setDisplayTotalSum(getFieldAsDouble(FIELD_TSum_wt));
			break;
		default:
			break;
		}
	}

	//--------------- Выбор клиента ------------

	private final static int REQUEST_SELECT_CLIENT = 0;

	//--------------- Договоры -------------------
	// (управление поведением спиннера договоров)

	// используемые в методе initContractsSpinner() переменные для запоминания и сравнения
	// состояния объекта - чтобы выполнять только необходимые действия
	private boolean cbContractSpinnerDialogMode = true;

	/**
	 * refPartners is an indexed cursor, so setControlValue can turn a partner id into a spinner
	 * position; the two adapters are kept because their cursors are swapped when the partner
	 * changes.
	 */
	IndexedCursorWrapper refPartners;
	IBSSimpleCursorAdapter refPartnerUnitsAdapter;
	IBSSimpleCursorAdapter refContractsAdapter;

    /**
     * In VIEW mode only the order's own unit is fetched. Otherwise the resource query is bound to
     * the user's EmpID, or to the string "null" when the user can see all clients, and to the
     * partner id, or "null" when none is set.
     */
    private Cursor getRefPartnerUnitsCursor () {
		App.EmpInfo loggedInUser = App.getLoggedInUser();
		return (getShowMode() == ShowMode.VIEW
                ? db.managedRawQuery(
                        "select _id, PartnerUnitID, PartnerUnitName, PartnerUnitAddress from refPartnerUnits where PartnerID = ? and PartnerUnitID = ?",
                        new String[] {getFieldAsString(FIELD_PartnerID), getFieldAsString(FIELD_PartnerUnitID)},
                        activity
                )
                : db.managedRawQuery(
                        resources.getString(R.string.sql_select_partnerunits_by_partner),
                        new String[] {
                                (loggedInUser.CanViewAllClients) ? "null" : String.valueOf(loggedInUser.EmpID),
                                fieldIsNull(FIELD_PartnerID) ? "null" : getFieldAsString(FIELD_PartnerID)
                        },
                        activity
                )
        );
    }

    /**
     * Binds the partner and unit ids, or the string "null" for a missing value, so the query must
     * be re-run after either of them changes.
     */
    private Cursor getContractsCursor () {
		return db.managedRawQuery(
				resources.getString(R.string.sql_select_contracts_by_partner),
				new String[] {
				        fieldIsNull(FIELD_PartnerID) ? "null" : getFieldAsString(FIELD_PartnerID),
                        fieldIsNull(FIELD_PartnerUnitID) ? "null" : getFieldAsString(FIELD_PartnerUnitID)
                },
				activity
		);
    }

	/**
	 * Only the client-selection request is handled, and only for RESULT_OK with data; missing
	 * extras read as 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_SELECT_CLIENT:
			if ((resultCode == Activity.RESULT_OK) && (data != null)) {
				// действия по ответу выполняем отложенно, через Handler
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// The work runs in a posted runnable on a later message-loop pass, not
						// directly inside the result callback.
						int partnerID = data.getIntExtra("PartnerID", 0);
						int partnerUnitID = data.getIntExtra("PartnerUnitID", 0);
						long compoundPartnerUnitID = data.getLongExtra("_id", 0L);

						// сначала устанавливаем контрагента, а затем торговую точку
						setFieldAsInt(FIELD_PartnerID, partnerID, true);
						setFieldAsInt(FIELD_PartnerUnitID, partnerUnitID, false);

						// после изменения клиента его торговые точки нужно переустановить.
						// заменяем курсор и его управляемость Activity
						Cursor oldCursor = refPartnerUnitsAdapter.swapCursor(getRefPartnerUnitsCursor());
						if (oldCursor != null) {
							oldCursor.close();
							activity.stopManagingCursor(oldCursor);
						}
						// PartnerUnit_RecID is set only after the swap, so the spinner can find
						// the id in the new unit list.
						setFieldAsLong(FIELD_PartnerUnit_RecID, compoundPartnerUnitID, true);

            			reinit_refContractsAdapter();
            			// The supervisor is looked up from the manager, partner and unit; a null
            			// result clears the field.
            			Integer supervisorID = appDB.getManagerSupervisorForPartnerUnit(
            					getFieldAsInt(FIELD_ManagerID),
            					partnerID,
            					partnerUnitID
            			);
            			if (supervisorID == null) {
        	            	setFieldToNull(FIELD_SupervisorID, true);
            			} else {
        	            	setFieldAsLong(FIELD_SupervisorID, supervisorID.intValue(), true);
            			}
					}
				});
			}
			break;
		}
	}

	/**
	 * Requires the view to exist, since initContractsSpinner is called with a null root and falls
	 * back to getView.
	 */
	private void reinit_refContractsAdapter () {
        // заменяем курсор и его управляемость Activity
        Cursor oldCursor = refContractsAdapter.swapCursor(getContractsCursor());
        if (oldCursor != null) {
            oldCursor.close();
            activity.stopManagingCursor(oldCursor);
        }

        // если договоры есть, автоматически выбираем первый, иначе очищаем поля договора
        initContractsSpinner(null, true);
        if (cbContract.getCount() > 0) {
        	Cursor c = refContractsAdapter.getCursor();
        	c.moveToFirst();
        	long PartnerCondID = c.getLong(c.getColumnIndex(FIELD_id));
			IBS.logDebugMessage(String.format(
        			Locale.ROOT, "autoSelectPartnerCondID: PartnerCondID = %1$d, Contract: %2$s",
        			PartnerCondID,
                    c.getString(c.getColumnIndex("ContractDesc"))
            ));
        	selectPartnerCondID(PartnerCondID);
        	setupOrderAttrsFromPartnerCond();
        } else {
        	selectPartnerCondID(null);
        	setFieldToNull(FIELD_ContractDocRecID, true);
        	setFieldToNull(FIELD_ContractDocAccNodeID, true);
        	setFieldToNull(FIELD_ContractDocNo, true);
        	setFieldToNull(FIELD_ContractDocDate, true);
        }
	}

	// вызывается из onCreateView() и reinit_refContractsAdapter();
	// если спинер договоров был пересоздан, возвращается true, иначе false
	private boolean initContractsSpinner (View rootView, boolean allowHideSpinner) {
		// Hides the contracts row only when there are no rows and hiding is allowed. Otherwise it
		// picks the spinner mode from the row count: more than 2 rows uses a dialog, for example 3
		// contracts, while 1 or 2 rows use a dropdown.
		boolean changed = false;
        // строим spinner договоров
        if (rootView == null) rootView = getView();
        TableRow trContract = (TableRow)rootView.findViewById(R.id.trContract);
        int rowCount = refContractsAdapter.getCount();
        if (rowCount == 0 && allowHideSpinner) {
            trContract.setVisibility(View.GONE);
            cbContract.setAdapter(refContractsAdapter);
        } else {
            trContract.setVisibility(View.VISIBLE);
            // A Spinner's mode is fixed when it is constructed, so a mode change replaces the view
            // at the same index in its parent. cbContractSpinnerDialogMode starts true, so the
            // first call with 2 or fewer rows already recreates the spinner.
            if ((rowCount > 2) != cbContractSpinnerDialogMode) {
                ViewGroup parent = (ViewGroup)cbContract.getParent();
                int index = parent.indexOfChild(cbContract);
                parent.removeView(cbContract);
                cbContract = new IBSSpinner(activity, (rowCount > 2) ? Spinner.MODE_DIALOG : Spinner.MODE_DROPDOWN);
                cbContract.setMinimumHeight(60);
                TableRow.LayoutParams lp = new TableRow.LayoutParams(activity, null);
                lp.span = 3;
                lp.weight = 1;
                parent.addView(cbContract, index, lp);
                cbContractSpinnerDialogMode = (rowCount > 2);
                changed = true;
            }
            cbContract.setEmptyView(rootView.findViewById(R.id.lblContractsEmpty));
            // The adapter, prompt and listener are set again on every call, because after a
            // replacement cbContract is a new spinner with none of them.
            cbContract.setAdapter(refContractsAdapter);
            cbContract.setPromptResource(R.layout.spinner_item_simple);
        	cbContract.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> parent) { }
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// A user pick stores the contract's _id as PartnerCondID and re-applies the
					// contract's conditions.
					setFieldAsLong(FIELD_PartnerCondID, id, false);
                	setupOrderAttrsFromPartnerCond();
				}
			});
        }
        return changed;
	}

	// вспомогательная процедура для использования в reinit_refContractsAdapter()
	private void selectPartnerCondID (Long PartnerCondID) {
        // Stores the contract id and sets the spinner without firing its listener, so
        // reinit_refContractsAdapter applies the conditions once, explicitly.
        if (PartnerCondID == null)
        	setFieldToNull(FIELD_PartnerCondID, false);
        else
			setFieldAsLong(FIELD_PartnerCondID, PartnerCondID, false);

        if (PartnerCondID != null)
    		cbContract.setSelectionByIdWithoutEvent(PartnerCondID);
        else
			cbContract.clearSelectionWithoutEvent();
	}

	// c помощью данных курсора refContractsAdapter получает параметры выбранного в спинере договора,
	// затем устанавливает зависимые от него параметры шапки заказа
	private void setupOrderAttrsFromPartnerCond() {
		// Reads the contract row at the spinner's current position, so the contract selection must
		// be set before this is called.
		Cursor c = refContractsAdapter.getCursor();
		c.moveToPosition(cbContract.getSelectedItemPosition());
		IBS.logDebugMessage("setupOrderAttrsFromPartnerCond: position = "+cbContract.getSelectedItemPosition());

		StringBuilder sb = new StringBuilder();
		int paramCount = 0;
		// Each non-null condition is copied only if the contract row has it. Conditions whose
		// value actually changed are listed and counted; for example, a different legal entity and
		// price list give two lines and a count of 2.
		int colIdx = c.getColumnIndex(FIELD_LegalEntityID);
        if (!c.isNull(colIdx)) {
			if (setFieldAsInt(FIELD_LegalEntityID, c.getInt(colIdx), true)) {
    			sb.append("\n      - хоз.субъект");
    			paramCount++;
			}
        }
		colIdx = c.getColumnIndex(FIELD_PriceList_RecID);
        if (!c.isNull(colIdx)) {
			// PriceListID and PLAccNodeID are copied silently; only a change of PriceList_RecID is
			// reported to the user.
			setFieldAsInt(FIELD_PriceListID, c.getInt(c.getColumnIndex(FIELD_PriceListID)), false);
			setFieldAsInt(FIELD_PLAccNodeID, c.getInt(c.getColumnIndex(FIELD_PLAccNodeID)), false);
			if (setFieldAsLong(FIELD_PriceList_RecID, c.getLong(colIdx), true)) {
    			sb.append("\n      - прайс-лист");
    			paramCount++;
			}
        }
		colIdx = c.getColumnIndex(FIELD_ReckTypeID);
        if (!c.isNull(colIdx)) {
			if (setFieldAsInt(FIELD_ReckTypeID, c.getInt(colIdx), true)) {
    			sb.append("\n      - вид взаимосрасчётов");
    			paramCount++;
			}
        }
		colIdx = c.getColumnIndex(FIELD_PayDelay);
        if (!c.isNull(colIdx)) {
			if (setFieldAsInt(FIELD_PayDelay, c.getInt(colIdx), true)) {
    			sb.append("\n      - отсрочка платежа");
    			paramCount++;
			}
        }
		// The contract-document fields are always overwritten, and set to null when the contract
		// row lacks them; they are never reported in the message.
		colIdx = c.getColumnIndex(FIELD_ContractDocRecID);
        if (!c.isNull(colIdx)) {
			setFieldAsInt(FIELD_ContractDocRecID, c.getInt(colIdx), true);
			IBS.logDebugMessage("setFieldAsInt(FIELD_ContractDocRecID, c.getInt(colIdx), true)");
        } else {
        	setFieldToNull(FIELD_ContractDocRecID, true);
			IBS.logDebugMessage("setFieldToNull(FIELD_ContractDocRecID, true);");
        }
		colIdx = c.getColumnIndex(FIELD_ContractDocAccNodeID);
        if (!c.isNull(colIdx)) {
			setFieldAsInt(FIELD_ContractDocAccNodeID, c.getInt(colIdx), true);
        } else {
        	setFieldToNull(FIELD_ContractDocAccNodeID, true);
        }
		colIdx = c.getColumnIndex(FIELD_ContractDocNo);
        if (!c.isNull(colIdx)) {
			setFieldAsString(FIELD_ContractDocNo, c.getString(colIdx), true);
        } else {
        	setFieldToNull(FIELD_ContractDocNo, true);
        }
		colIdx = c.getColumnIndex(FIELD_ContractDocDate);
        if (!c.isNull(colIdx)) {
			setFieldAsLong(FIELD_ContractDocDate, c.getLong(colIdx), true);
        } else {
        	setFieldToNull(FIELD_ContractDocDate, true);
        }

    	// A toast appears only if something changed; more than 2 changed conditions use the
    	// extra-long duration, and 1 or 2 use the long one.
    	if (sb.length() > 0) {
    		sb.insert(0, "Для заказа были установлены следующие условия из договора:");
    		sb.append(".");
    		IBS.infoToast(activity, sb.toString(), IBS.TOAST_FLAG_MEDIUM_TEXT |
    			((paramCount > 2) ? IBS.TOAST_FLAG_XLONG_DURATION : IBS.TOAST_FLAG_LONG_DURATION)
    		);
    	}
	}

	//----------------------

	@Override
	protected void setFocusToDefaultView() {
		// On the base class's request, the order number field takes focus and the soft keyboard is
		// hidden.
		IBS.setFocusAndHideSoftKeyboard(editOrderNo, activity);
	}

	// возвращает сообщение об ошибке, описание ошибочной ситуации
	// или null, если проверка пройдена
	private String getOnSaveCheckString() {
		// The checks run in a fixed order and the first failure wins; the same order decides which
		// message the user sees. An empty pay-delay string fails like null, and that case also
		// focuses the field and opens the keyboard.
		String s;
		if (fieldIsNull(FIELD_PartnerID) || fieldIsNull(FIELD_PartnerUnitID)) {
			s = "Не выбран клиент / торговая точка";
		} else
		if (fieldIsNull(FIELD_LegalEntityID)) {
			s = "Не выбран хоз. субъект";
		} else
		if (fieldIsNull(FIELD_PriceListID) || fieldIsNull(FIELD_PLAccNodeID)) {
			s = "Не выбран прайс-лист";
		} else
		if (fieldIsNull(FIELD_ReckTypeID)) {
			s = "Не выбран вид взаиморасчётов";
		} else
		if (fieldIsNull(FIELD_PayDelay) || getFieldAsString(FIELD_PayDelay).length() == 0) {
			editPayDelay.requestFocus();
			InputMethodManager keyboard = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			keyboard.showSoftInput(editPayDelay, 0);
			s = "Не указана отсрочка платежа";
		} else
		{
			s = null;
		}
		return s;
	}

	private void onSaveButtonClick() {
		// сохраняем шапку; при первом сохранении обновляем для неё Id
		boolean isFirstSave = fieldIsNull(FIELD_id);
		if (tryToSave()) {
			if (isFirstSave) {
				// After the first insert, the fragment's record id comes from the new _id, and
				// OrderActivity is told about it.
				setRecID(getFieldAsLong(FIELD_id));
	    		((OrderActivity)activity).onOrderHeaderFirstSaved(getRecID());
			}
    		updateReadyButtonState();
		}
	}

	/**
	 * Unsaved changes are saved first. If validation fails, save stays enabled, so the order is
	 * not marked ready and the activity stays open.
	 */
	private void onReadyButtonClick() {
		if (btnSave.isEnabled()) {
			onSaveButtonClick();
		}

		if (!btnSave.isEnabled()) {
			appDB.markOrderAsReady(getFieldAsInt(FIELD_id));
			getActivity().finish();
		}
	}

	/**
	 * The save button's enabled state is the unsaved-changes flag; VIEW mode never reports
	 * changes.
	 */
	public boolean hasUnsavedChanges() {
		return (
		        (getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)
		        &&
                btnSave.isEnabled()
        );
	}

	/**
	 * Validates first and shows the error message as a short toast. A new order must also pass
	 * checkCanCreateNewOrder, and returns false without saving when it does not. The row is then
	 * inserted, storing the returned row id as _id, or updated by _id. Finally save is disabled
	 * and both buttons are refreshed.
	 */
	public boolean tryToSave() {
        boolean result;

        String msg = getOnSaveCheckString();
		if (msg != null) {
        	IBS.errorToast(activity, msg, IBS.TOAST_FLAG_SHORT_DURATION);
        	result = false;
        } else {
           	//обновляем или создаём заказ...
           	DB.IBSTableInfo docOrderInfo = AppDB.TABLE_INFO_docOrder;
           	// Column values are built from docOrder through the table info, not passed directly.
           	ContentValues cv = docOrderInfo.makeContentValues(docOrder);
           	if (fieldIsNull(FIELD_id)) {
           		if (!AppDB.getInstance().checkCanCreateNewOrder(
           				activity,
           				getFieldAsLong(FIELD_ManagerID),
           				getFieldAsLong(FIELD_PartnerID))
				) return false;
             	setFieldAsLong(FIELD_id, db.getDatabase().insert(docOrderInfo.tableName, null, cv), false);
           	} else {
               	db.getDatabase().update(docOrderInfo.tableName, cv, "_id = ?", new String[] {getFieldAsString(FIELD_id)});
           	}

           	setSaveButtonState(false);

           	updateSaveButtonText();
           	updateReadyButtonState();

           	result = true;
        }

		return result;
	}

	/**
	 * The label depends on whether the order already has an _id: create before the first save,
	 * save afterwards.
	 */
	public void updateSaveButtonText () {
		if (fieldIsNull(FIELD_id)) {
			btnSave.setText(R.string.lbl_create_order);
		} else {
			btnSave.setText(R.string.lbl_save_order);
		}
	}

	private void setSaveButtonState(boolean enabled) {
		btnSave.setEnabled(enabled);
	}

	/**
	 * Ready is allowed only in editable modes, for an order that already has a record id and at
	 * least one position. The null check covers calls such as setUserVisibleHint that can arrive
	 * before the view exists.
	 */
	private void updateReadyButtonState () {
		if (btnToReady != null) {
			btnToReady.setEnabled(
				(getShowMode() == ShowMode.CREATE_NEW || getShowMode() == ShowMode.EDIT)
                &&
                getRecID() != null
                &&
                getFieldAsDouble(FIELD_PosCount) > 0
			);
		}
	}

	// устанавливает общие параметры заказа (количество позиций, кол-во единиц и общую сумму),
	// сохраняя прежнее состояние кнопки сохранения заказа
	public void updateTotals(double[] totals) {
		// totals holds the position count, quantity and sum in that order; for example, 3, 12.5
		// and 400 give PosCount 3. The save state is restored afterwards so that updating totals
		// alone does not mark the header as changed.
		boolean enabled = btnSave.isEnabled();
        setFieldAsInt(FIELD_PosCount, (int) totals[0], false);
        setFieldAsDouble(FIELD_TQty, totals[1], false);
        setFieldAsDouble(FIELD_TSum_wt, totals[2], false);
        setSaveButtonState(enabled);
	}

	//---------------------------------

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the whole row and the save-button state; onCreateView and onViewCreated read them
		// back.
		super.onSaveInstanceState(outState);
		outState.putParcelable(SAVE_KEY_ContentValues, docOrder);
		outState.putBoolean(SAVE_KEY_SaveEnabled, btnSave.isEnabled());
	}

	/**
	 * Refreshes the ready button whenever the page becomes visible, since the position count may
	 * have changed elsewhere.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			updateReadyButtonState();
		}
	}

}
