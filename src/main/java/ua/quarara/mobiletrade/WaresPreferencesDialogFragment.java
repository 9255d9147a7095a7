/*
 * Lets the user pick up to three price columns for the wares list: for each slot, whether it is
 * shown and which price list it uses. onCreateDialog builds three checkbox/spinner pairs that
 * share the arrays dlg_ShowPrices and dlg_PriceLists. On a fresh dialog, onStart fills those
 * arrays from the caller, and the listeners keep them in step with the controls. OK writes the
 * arrays into the named SharedPreferences section and then notifies the close listener; Cancel
 * writes nothing. setPrefsSectionName and setCaller must be called before the dialog is shown.
 */
package ua.quarara.mobiletrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.List;

import ua.quarara.common.IBS;
import ua.quarara.mobiletrade.db.AppDB;

public class WaresPreferencesDialogFragment extends DialogFragment {

	/**
	 * Singleton fetched in onCreateDialog; the spinner listener and onStart use it to map between
	 * spinner positions and price-list id pairs.
	 */
	private AppDB db;

	/**
	 * Called only after OK has committed the preferences, so the receiver can reread them.
	 */
	public interface OnDialogClosed {
		void onDialogClosed(WaresPreferencesDialogFragment dialog);
	}

	private OnDialogClosed onDialogClosed;

	public void setOnDialogClosed(OnDialogClosed value) {
		onDialogClosed = value;
	}

	private WaresFragment caller;

	public void setCaller(WaresFragment value) {
		caller = value;
	}

	private String prefsSectionName;

	public void setPrefsSectionName(String value) {
		prefsSectionName = value;
	}

	private List<HashMap<String, Object>> refPriceLists;

	/**
	 * The six per-slot arrays here are all indexed by slot 0..2 and must keep one length, because
	 * loops take their bound from different arrays.
	 */
	private final CheckBox[] dlg_cb_showPrice = new CheckBox[3];
	private final int[] dlg_cb_showPrice_ids = {
			R.id.cb_showPrice1,
			R.id.cb_showPrice2,
			R.id.cb_showPrice3
			};
	private final Spinner[] dlg_spinner_price = new Spinner[3];
	private final int[] dlg_spinner_price_ids = {
			R.id.spinner_price1,
			R.id.spinner_price2,
			R.id.spinner_price3
			};
	private final boolean[] dlg_ShowPrices = new boolean[3];
	/**
	 * Per slot, [0] is the price list's accounting node id and [1] the price list id; they are
	 * always read and saved as a pair.
	 */
	private final long[][] dlg_PriceLists = {
			new long[2],
			new long[2],
			new long[2]
			};

	/**
	 * Set when the dialog is rebuilt from saved state or its first onStart has loaded the choices,
	 * so that onStart keeps the choices in the dialog instead of reloading them from the caller.
	 */
	private boolean fLoadingFromSavedState = false;

	// Параметры сохранения состояния диалога
	private final String STATE_prefsSectionName = "prefsSectionName";

	/**
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(Bundle)
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder adb;
		View dialogView;
		LayoutInflater inflater;

		// Cleared so that a new dialog loads from the caller in onStart; only the restore branch
		// below sets it here.
		fLoadingFromSavedState = false;

		// Заполняем данные из сохраненного состояния диалога
		if (savedInstanceState != null) {
			// On recreation the values come from the bundle written by onSaveInstanceState under
			// the same keys as the preferences, and the wares fragment found by id is given this
			// new instance.
			fLoadingFromSavedState = true;
			((WaresFragment) getActivity().getSupportFragmentManager().findFragmentById(
					R.id.fragment_wares)).setPrefsDlg(this);
			for (int i = 0; i < dlg_PriceLists.length; i++) {
				dlg_ShowPrices[i] = savedInstanceState.getBoolean(WaresFragment.PREFS_KEY_showPrice[i]);
				dlg_PriceLists[i][0] = savedInstanceState.getLong(WaresFragment.PREFS_KEY_PLAccNodeID[i]);
				dlg_PriceLists[i][1] = savedInstanceState.getLong(WaresFragment.PREFS_KEY_PriceListID[i]);
			}
		}

		// Checked after the restore branch, so a restored dialog also needs both values set by
		// this point.
		if (prefsSectionName == null)
			throw new RuntimeException(getClass().getSimpleName() + ".onCreateDialog: must call setPrefsSectionName prior to displaying dialog.");
		if (caller == null)
			throw new RuntimeException(getClass().getSimpleName() + ".onCreateDialog: must call setCaller prior to displaying dialog.");

		db = AppDB.getInstance();

		// Загружаем список цен
		refPriceLists = db.getRefPriceLists();

		View.OnClickListener dlgOnViewClickListener =
				new View.OnClickListener() {
					public void onClick(View v) {
						// The tag set further down holds the slot index, letting one listener
						// serve all three checkboxes.
						int idx = ((Integer) v.getTag()).intValue();
						dlg_ShowPrices[idx] = ((CheckBox) v).isChecked();
						updateSettingsDlgControlsEnabledState();
					}
				};
		AdapterView.OnItemSelectedListener dlgOnItemSelectedListener =
				new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						int idx = ((Integer) parent.getTag()).intValue();
						// The spinner position is resolved through the database helper, so the
						// helper's price-list order must match refPriceLists, which backs the
						// adapter.
						dlg_PriceLists[idx][0] = db.getPriceListAccNodeID(position);
						dlg_PriceLists[idx][1] = db.getPriceListID(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				};
		DialogInterface.OnClickListener dlgOnBtnClickListener =
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								IBS.logDebugMessage("WaresPreferencesDialogFragment.dlgOnBtnClickListener: BUTTON_POSITIVE");
								// Записываем настройки
								SharedPreferences.Editor prefsEditor =
										getActivity().getSharedPreferences(prefsSectionName, Context.MODE_PRIVATE).edit();
								for (int i = 0; i < dlg_PriceLists.length; i++) {
									prefsEditor.putBoolean(WaresFragment.PREFS_KEY_showPrice[i], dlg_ShowPrices[i]);
									prefsEditor.putLong(WaresFragment.PREFS_KEY_PLAccNodeID[i], dlg_PriceLists[i][0]);
									prefsEditor.putLong(WaresFragment.PREFS_KEY_PriceListID[i], dlg_PriceLists[i][1]);
								}
								// commit writes synchronously before the listener runs, so the
								// caller sees the new values when notified.
								prefsEditor.commit();
								if (onDialogClosed != null)
									onDialogClosed.onDialogClosed(WaresPreferencesDialogFragment.this);
								break;
							}
							// Cancel stores nothing; the dialog's edits are dropped when it
							// closes.
							case Dialog.BUTTON_NEGATIVE: {
								break;
							}
						}
					}
				};

		adb = new AlertDialog.Builder(getActivity());
		inflater = getActivity().getLayoutInflater();

		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		dialogView =
				inflater.inflate(R.layout.dlg_wares_settings, null);

		for (int i = 0; i < dlg_cb_showPrice.length; i++) {
			dlg_cb_showPrice[i] = (CheckBox) dialogView.findViewById(dlg_cb_showPrice_ids[i]);
			dlg_spinner_price[i] = (Spinner) dialogView.findViewById(dlg_spinner_price_ids[i]);
		}

		for (int i = 0; i < dlg_cb_showPrice.length; i++) {
			dlg_cb_showPrice[i].setTag(i);
			dlg_spinner_price[i].setTag(i);
		}

		for (CheckBox checkbox : dlg_cb_showPrice) {
			checkbox.setOnClickListener(dlgOnViewClickListener);
		}
		for (Spinner spinner : dlg_spinner_price) {
			spinner.setOnItemSelectedListener(dlgOnItemSelectedListener);
		}
		String[] from = new String[] {"PriceListName"};
		int[] to = new int[] {android.R.id.text1};
		for (Spinner spinner : dlg_spinner_price) {
			// Each spinner gets its own adapter over the same list and shows the PriceListName
			// value of each row.
			SimpleAdapter simpleAdapter = new SimpleAdapter(this.getActivity(), refPriceLists, android.R.layout.simple_spinner_item, from, to);
			simpleAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
			spinner.setAdapter(simpleAdapter);
		}

		adb.setView(dialogView);
		adb.setPositiveButton(R.string.btn_ok, dlgOnBtnClickListener);
		adb.setNegativeButton(R.string.btn_cancel, dlgOnBtnClickListener);

		return adb.create();

	} // onCreateDialog

	@Override
	public void onStart() {
		super.onStart();
		// Fresh dialog: copy the caller's current settings and move each spinner to the row
		// matching its id pair.
		if (!fLoadingFromSavedState) {
			// Читаем текущие параметры вызывающего фрагмента
			for (int i = 0; i < dlg_PriceLists.length; i++) {
				dlg_ShowPrices[i] = caller.getShowPrice(i);
				long priceListAccNodeID = caller.getPLAccNodeID(i);
				long priceListID = caller.getPriceListID(i);
				dlg_PriceLists[i][0] = priceListAccNodeID;
				dlg_PriceLists[i][1] = priceListID;
				dlg_spinner_price[i].setSelection(db.getPriceListIndex(priceListAccNodeID, priceListID));
			}
			for (int i = 0; i < dlg_cb_showPrice.length; i++) {
				dlg_cb_showPrice[i].setChecked(dlg_ShowPrices[i]);
			}
		}
		// Only the first onStart of a new dialog loads; later ones keep the user's edits.
		fLoadingFromSavedState = true;
		updateSettingsDlgControlsEnabledState();
	}

	/**
	 * Checkbox 0 is always disabled, so slot 0 cannot be changed here. A middle box is enabled
	 * when its slot is the first hidden one after a shown slot, or the last shown one before a
	 * hidden slot. The last box is enabled when the slot before it is shown. Example with
	 * {true,false,false}: box 1 is enabled by the first test and box 2 is disabled because slot 1
	 * is off. With {true,true,true}, box 1 is disabled and box 2 is enabled. Each spinner follows
	 * its own slot's flag.
	 */
	private void updateSettingsDlgControlsEnabledState() {
		int i;
		int cnt = dlg_spinner_price.length;
		dlg_cb_showPrice[0].setEnabled(false);
		for (i = 1; i < cnt-1; i++) {
			dlg_cb_showPrice[i].setEnabled(
					(dlg_ShowPrices[i-1] && !dlg_ShowPrices[i])
					||
					(dlg_ShowPrices[i] && !dlg_ShowPrices[i+1]));
		}
		if (cnt > 1)
			dlg_cb_showPrice[cnt-1].setEnabled(dlg_ShowPrices[cnt-2]);
		for (i = 0; i < cnt; i++)
			dlg_spinner_price[i].setEnabled(dlg_ShowPrices[i]);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The section name gets its own key; the slot values reuse the preference key names, which
		// is what onCreateDialog reads back.
		outState.putString(STATE_prefsSectionName, prefsSectionName);
		for (int i = 0; i < dlg_PriceLists.length; i++) {
			outState.putBoolean(WaresFragment.PREFS_KEY_showPrice[i], dlg_ShowPrices[i]);
			outState.putLong(WaresFragment.PREFS_KEY_PLAccNodeID[i], dlg_PriceLists[i][0]);
			outState.putLong(WaresFragment.PREFS_KEY_PriceListID[i], dlg_PriceLists[i][1]);
		}
	}

}
