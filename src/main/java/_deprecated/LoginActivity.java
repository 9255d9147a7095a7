/*
 * Lets a user log in by picking an employee from a spinner filled from the refEmps table or by
 * typing an employee code. If that employee has a PIN code, a dialog asks for it before
 * App.setLoggedInUser is called and MainActivity opens. The spinner listener and onBtnOkClick both
 * put an App.EmpInfo into the shared empInfo field and hand off to checkPinCode. A non-null
 * pinCodeDlg marks the dialog as open, and fLockSelectEvent lets programmatic spinner moves pass
 * without a PIN check. The last employee id is kept in the activity's private preferences and
 * reloaded on a fresh start, and empInfo plus the dialog's open state go through the
 * instance-state bundle.
 */
package _deprecated;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSSpinner;
import ua.quarara.compat.IBSSimpleCursorAdapter;
import ua.quarara.mobiletrade.App;
import ua.quarara.mobiletrade.MainActivity;
import ua.quarara.mobiletrade.R;
import ua.quarara.mobiletrade.db.AppDB;

public class LoginActivity extends Activity
{
	/**
	 * Preference key for the last employee's _id, written by savePrefs and read by restorePrefs.
	 */
	private final String PREFS_EMP_ID = "empId";
	/**
	 * Instance-state keys: whether empInfo was saved, the prefix under which EmpInfo writes its
	 * fields, and whether the PIN dialog was open.
	 */
	private final String STATE_EMPINFO_PRESENT = "empInfo_present";
	private final String STATE_EMPINFO_PREFIX = "empInfo.";
	private final String STATE_PINCODE_DLG_VISIBLE = "pinCode_dlg_visible";
	
	private AppDB db;
	private EditText editEmpCode;
	private IBSSpinner cbLoginName;
	private Button btnOk;
	private Cursor refEmps;
	private IBSSimpleCursorAdapter adapter;
	/**
	 * Set by onRestart so the following onStart skips restorePrefs; coming back to this activity
	 * keeps the current selection instead of reloading the saved one.
	 */
	private boolean fIsRestart;
	private boolean fLockSelectEvent;
	/**
	 * Non-null while the PIN dialog is open; set to null when the dialog is cancelled and in
	 * onStop.
	 */
	private AlertDialog pinCodeDlg;
	private App.EmpInfo empInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dlg_login);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			if (getActionBar() != null)
				getActionBar().setTitle(R.string.app_title);
		
		cbLoginName = (IBSSpinner)findViewById(R.id.cbLoginName);
		editEmpCode = (EditText)findViewById(R.id.editEmpCode);
		fIsRestart = false;
		fLockSelectEvent = false;

		db = AppDB.getInstance();
		// Employees ordered by EmpName; the spinner's item ids come from this cursor's _id column,
		// which the listener looks up.
		refEmps = db.managedQuery("refEmps", null, null, null, null, null, "EmpName", this);
		adapter = AppDB.newSimpleCursorAdapter(this, 
			R.layout.spinner_item_login, refEmps, new String[] { "EmpName" }, new int[] { R.id.text1 });
		adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_login);
		cbLoginName.setAdapter(adapter);
		cbLoginName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int position, long id)
			{
				// Selection events are skipped while the PIN dialog is open, and skipped once
				// after restorePrefs or OK moves the spinner, so a programmatic selection never
				// opens the PIN dialog. That one skipped event also clears the lock.
				if (pinCodeDlg!=null || fLockSelectEvent)
					fLockSelectEvent = false;
				else
				{
					// The adapter's item id is the row's _id, so the lookup here goes by _id,
					// while onBtnOkClick looks up by EmpCode.
					empInfo = db.findEmpInfo("_id", String.valueOf(id));
					if (empInfo.found)
					{
						// Mirrors the selection into the code field, fully selected so that typing
						// replaces it.
						editEmpCode.setText(String.valueOf(empInfo.EmpCode));
						editEmpCode.selectAll();
						checkPinCode();
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		fIsRestart = true; 
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	    // A fresh start (first launch or recreation) loads the last saved employee; a restart does
	    // not, and the flag is reset for the next cycle.
	    if (!fIsRestart)
	    	restorePrefs(); 
	    fIsRestart = false; 
	}

	public void onBtnOkClick(View v)
	{
		// Clicks are ignored while the PIN dialog is open.
		if (pinCodeDlg==null)
		{
			String empCode = editEmpCode.getText().toString();
			// An empty code clears the spinner and shows an error toast without a database lookup.
			if (empCode.length()==0)
			{
				cbLoginName.clearSelection();
				IBS.errorToast(getBaseContext(), R.string.e_empty_emp_code);
			}
			else
			{
				empInfo = db.findEmpInfo("EmpCode", empCode);
				if (empInfo.found)
				{
					// The selection event that a move of the spinner causes is skipped by the
					// listener, so checkPinCode below runs only once.
					fLockSelectEvent = cbLoginName.getSelectedItemId() != empInfo.EmpID;
					cbLoginName.setSelection(IBS.getSpinnerPositionById(cbLoginName, empInfo.EmpID));
					checkPinCode();
				}
				else
				{
					cbLoginName.clearSelection();
					editEmpCode.selectAll();
					IBS.errorToast(getBaseContext(), 
						String.format(getResources().getString(R.string.e_emp_code_not_found), empCode));
				}
			}
		}
	}
	
	protected void checkPinCode()
	{
		// With no PIN (null or empty), the user is logged in at once and saved as the last
		// employee.
		if (empInfo.PINCode==null || empInfo.PINCode.length()==0)
		{
			savePrefs();
			startMainActivity();
		}
		else
		{
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			LinearLayout dialogBody = (LinearLayout)getLayoutInflater().inflate(R.layout.dlg_login_pincode, null);
			
			((TextView)dialogBody.findViewById(R.id.tvEmpName)).setText(empInfo.EmpName);
			((Button)dialogBody.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The field is read through the dialog's window because dialogBody is not kept
					// in a field.
					EditText ctlPinCode = (EditText)pinCodeDlg.getWindow().findViewById(R.id.ctlPinCode);
					String pwd = ctlPinCode.getText().toString();
					// A mismatch clears the field and shows a toast, leaving the dialog open for
					// another try; a stored PIN of null counts as a mismatch.
					if (pwd==null ? empInfo.PINCode!=null : empInfo.PINCode==null || pwd.compareTo(empInfo.PINCode)!=0) 
					{
						ctlPinCode.setText("");
						IBS.errorToast(getBaseContext(), R.string.e_pin_code_invalid);
					}
					else
					{
						savePrefs();
						startMainActivity();
					}
				}
			});
			((Button)dialogBody.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The Cancel button and the back key both dismiss the dialog, clear the open
					// marker so the spinner and OK react again, and reselect the code text.
					pinCodeDlg.dismiss();
					pinCodeDlg = null;
					editEmpCode.selectAll();
				}
			});
			adb.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pinCodeDlg.dismiss();
					pinCodeDlg = null;
					editEmpCode.selectAll();
				}
			});
			adb.setView(dialogBody).setInverseBackgroundForced(true);
			// show() builds and displays the dialog; keeping its reference marks the dialog as
			// open.
			pinCodeDlg = adb.show();
		}
	}
	
	protected void startMainActivity()
	{
		// Publishes the employee as the logged-in user before MainActivity starts.
		App.setLoggedInUser(empInfo);
		startActivity(new Intent(getBaseContext(), MainActivity.class));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@SuppressWarnings("unused")
	private void clearControls()
	{
    	// Reloads the employee list and empties both controls; with empInfo null, savePrefs then
    	// drops the stored id.
    	refEmps.requery();
    	adapter.notifyDataSetChanged();
    	editEmpCode.setText("");
    	cbLoginName.clearSelection();
    	empInfo = null;
    	savePrefs();
	}

	@SuppressWarnings("unused")
	private void disableControls()
	{
		cbLoginName.setEnabled(false);
		editEmpCode.setEnabled(false);
		btnOk.setEnabled(false);
	}

	@SuppressWarnings("unused")
	private void enableControls()
	{
		cbLoginName.setEnabled(true);
		editEmpCode.setEnabled(true);
		btnOk.setEnabled(true);
	}
	
	private void savePrefs()
	{
		// Preferences private to this activity; commit writes them synchronously.
		SharedPreferences.Editor prefsEdit = getPreferences(MODE_PRIVATE).edit();
		if (empInfo != null)
		{
			prefsEdit.putInt(PREFS_EMP_ID, empInfo.EmpID);
		}
		else
		{
			prefsEdit.remove(PREFS_EMP_ID);
		}
		prefsEdit.commit();
	}

	private void restorePrefs()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs.contains(PREFS_EMP_ID))
		{
			// The 0 default is never read because contains was checked first; if the stored
			// employee is gone, nothing is filled in.
			empInfo = db.findEmpInfo("_id", String.valueOf(prefs.getInt(PREFS_EMP_ID, 0)));
			if (empInfo.found)
			{
				// The setSelection below fires a selection event; the lock makes the listener skip
				// it, so a restored login does not open the PIN dialog or log in by itself.
				fLockSelectEvent = true;
				editEmpCode.setText(String.valueOf(empInfo.EmpCode));
				editEmpCode.selectAll();
				cbLoginName.setSelection(IBS.getSpinnerPositionById(cbLoginName, empInfo.EmpID));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The presence flag lets onRestoreInstanceState skip restoreFromBundle when no employee
		// was chosen.
		outState.putBoolean(STATE_EMPINFO_PRESENT, empInfo!=null);
		if (empInfo!=null)
			empInfo.saveToBundle(outState, STATE_EMPINFO_PREFIX);
		outState.putBoolean(STATE_PINCODE_DLG_VISIBLE, pinCodeDlg!=null);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState.getBoolean(STATE_EMPINFO_PRESENT))
			empInfo = App.EmpInfo.restoreFromBundle(savedInstanceState, STATE_EMPINFO_PREFIX);  
		// Reopens the PIN dialog for the restored employee when it was recorded as open.
		if (savedInstanceState.getBoolean(STATE_PINCODE_DLG_VISIBLE))
			checkPinCode();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// Clearing the marker as well as dismissing re-enables the OK button and the spinner
		// listener when the activity is shown again.
		if (pinCodeDlg!=null)
		{
			pinCodeDlg.dismiss();
			pinCodeDlg = null;
		}
	}
	
}
