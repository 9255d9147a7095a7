/*
 * Hosts the cash payments fragment in view-only mode and shows the logged-in employee's name. It
 * routes the fragment's status text and debt total into two footer views, and requeries the
 * fragment whenever a sync finishes.
 */
package ua.quarara.mobiletrade;

import android.os.Bundle;
import android.widget.TextView;

import ua.quarara.common.IBSFragment;
import ua.quarara.common.IBSFragmentActivity;

/**
 * Cash payments list screen. It shows the logged-in employee and refreshes the payments fragment
 * after a sync.
 */
public class CashPaymentsActivity extends IBSFragmentActivity implements SyncDialogFragment.OnSyncCompletedListener {
	private TextView viewRecCount;
	private TextView viewDebtTotal;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActivity (R.layout.activity_cash_payments, 0, true, new ShowMode[] { ShowMode.VIEW });
		viewRecCount = (TextView)findViewById(R.id.viewRecCount);
		viewDebtTotal = (TextView)findViewById(R.id.viewDebtTotal);
		App.EmpInfo loggedUser = App.getLoggedInUser();
		if (loggedUser != null) {
			((TextView)findViewById(R.id.lblEmpName)).setText(loggedUser.EmpName);
		}
	}

	@Override
	public void setStatusText (String text) {
		// Replaces the inherited handling, without calling super: the status text becomes the
		// record-count label.
		viewRecCount.setText(text);
	}

	@Override
	public void setStatusField (String name, String text) {
		super.setStatusField(name, text);
		// Only the debt-sum key, matched ignoring case, reaches viewDebtTotal; every field still
		// goes to super first.
		if (name.equalsIgnoreCase(CashPaymentsFragment.STATUS_FIELD_DEBT_SUM)) {
			viewDebtTotal.setText(text);
		}
	}

	/**
	 * The fragment is found by its id in activity_cash_payments. Both arguments are ignored, so
	 * every kind of sync causes a requery.
	 */
	@Override
	public void onSyncCompleted (App.SyncMode syncMode, boolean doUpdateTables) {
		((IBSFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_cash_payments)).requery();
	}

}
