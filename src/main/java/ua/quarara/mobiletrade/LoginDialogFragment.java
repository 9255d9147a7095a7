/*
 * Runs a login dialog in which an employee is either picked from a spinner or typed in by code,
 * then checked by PIN before the owner is told the result through OnDialogClosedListener. Both the
 * spinner and the OK button resolve an App.EmpInfo into the shared empInfo field and hand off to
 * checkPinCode. checkPinCode either finishes at once, opens a PIN check dialog, or opens a PIN
 * creation dialog that writes the new PIN to the database. The two child dialog fields also act as
 * flags: while either is non-null, spinner and OK input is ignored, and onSaveInstanceState
 * records them so the PIN step can be reopened after recreation. The last chosen employee id is
 * kept in activity preferences and reapplied in onStart.
 */
package ua.quarara.mobiletrade;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.quarara.common.IBS;
import ua.quarara.common.IBSEditText;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.IBSSpinner;
import ua.quarara.compat.IBSSimpleCursorAdapter;
import ua.quarara.mobiletrade.db.AppDB;

public class LoginDialogFragment extends DialogFragment {
	/**
	 * bResult is true after a login completes (PIN matched, no PIN required, or new PIN saved) and
	 * false when the user cancels the whole dialog or presses back in the code field.
	 */
	interface OnDialogClosedListener {
		void onDialogClosed(LoginDialogFragment dlg, boolean bResult);
	}
	
	private OnDialogClosedListener onDialogClosedListener;
	
	public void setOnDialogClosedListener(OnDialogClosedListener onDialogClosed) {
		onDialogClosedListener = onDialogClosed;
	}
	
	/**
	 * Holds the result of the latest lookup from the spinner, typed code, preferences or saved
	 * state, and stays null until one of these runs. A failed typed-code lookup is still stored
	 * here, with found false.
	 */
	private App.EmpInfo empInfo;
	
	public App.EmpInfo getEmpInfo() {
		return empInfo;
	}
	

	private IBSSpinner cbLoginName;
	private IBSEditText editEmpCode;
	/**
	 * Non-null exactly while the matching child dialog is showing. Every close path and onStop
	 * reset them to null, and the selection and OK handlers test them to ignore input in the
	 * meantime.
	 */
	private AlertDialog checkPINCodeDlg, createPINCodeDlg;
	// set while the spinner selection is changed from code, so the next selection event is ignored
	private boolean fLockSelectEvent;
	private AppDB db;
	/**
	 * Rows of refEmps with CanLogIn = 1, sorted by EmpName. The spinner's item id is the row's
	 * _id, which onItemSelected passes to findEmpInfo.
	 */
	private Cursor refEmps;
	private IBSSimpleCursorAdapter adapter;
	/**
	 * Key in the activity's private preferences that holds the EmpID of the last employee who
	 * reached the PIN step.
	 */
	private final String PREFS_EMP_ID = "empId";
	/**
	 * Bundle keys used on save and restore. saveToBundle stores the empInfo fields under keys that
	 * start with STATE_EMPINFO_PREFIX.
	 */
	private final String STATE_EMPINFO_PRESENT = "empInfo_present", STATE_EMPINFO_PREFIX = "empInfo.", STATE_PINCODE_CHECK_DLG_VISIBLE = "checkPINCode_dlg_visible", STATE_PINCODE_CREATE_DLG_VISIBLE = "createPINCode_dlg_visible";
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// When restored from saved state, the fragment registers itself again with MainActivity
		// through setLoginDialog.
		if (savedInstanceState!=null) {
			((MainActivity) getActivity()).setLoginDialog(this, null);
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dlg_login, null);
		cbLoginName = (IBSSpinner) dialogView.findViewById(R.id.cbLoginName);
		editEmpCode = (IBSEditText) dialogView.findViewById(R.id.editEmpCode);
		editEmpCode.setOnEditorActionListener(on_ctlEditCode_EditorAction);
		// Back in the code field ends the whole login with a false result, just like Cancel.
		// Returning true marks the key as handled.
		editEmpCode.setOnBackKeyPress(new IBSEditText.OnBackKeyPress() {
			@Override
			public boolean onBackKeyPress() {
				if (onDialogClosedListener!=null) onDialogClosedListener.onDialogClosed(LoginDialogFragment.this, false);
				dismiss();
				return true;
			}
		});
		// Starts unlocked on every dialog build. restorePrefs sets the flag only right before its
		// own setSelection call.
		fLockSelectEvent = false;

        db = AppDB.getInstance();
        // Only employees with CanLogIn = 1 are listed. Typed codes are checked for CanLogIn
        // separately in onBtnOkClick.
        refEmps = db.managedQuery("refEmps", null, "CanLogIn = 1", null, null, null, "EmpName", getActivity());
        // EmpCode fills text0 and EmpName fills text1 in each spinner row.
        adapter = AppDB.newSimpleCursorAdapter(getActivity(), R.layout.spinner_item_login, refEmps,
                new String[] { "EmpCode", "EmpName" }, new int[] { R.id.text0, R.id.text1});
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_login);
		cbLoginName.setAdapter(adapter);
		cbLoginName.setOnItemSelectedListener(onItemSelectedListener); 
		adb.setView(dialogView);
		
		((Button) dialogView.findViewById(R.id.btnOk)).setOnClickListener(onBtnOkClick);
		((Button) dialogView.findViewById(R.id.btnCancel)).setOnClickListener(onBtnCancelClick);
		Dialog dlg = adb.create();
		// Taps outside the dialog don't close it, so it ends only through a PIN result, Cancel or
		// back.
		dlg.setCanceledOnTouchOutside(false);
		
		return dlg;
	}
	
	AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Ignores the event while a PIN dialog is open, or once after a selection made from
			// code. The else branch clears the lock, so only one event is swallowed.
			if (!(checkPINCodeDlg!=null || createPINCodeDlg!=null || fLockSelectEvent)) {
				// id is the cursor's _id. For example, picking the row with _id 7 looks up "_id" =
				// "7".
				empInfo = db.findEmpInfo("_id", String.valueOf(id));
				// If the row is not found, the code field is left as it is and no PIN step opens.
				if (empInfo.found) {
					editEmpCode.setText(String.valueOf(empInfo.EmpCode));
					editEmpCode.selectAll();
					checkPinCode();
				}
			} else fLockSelectEvent = false;
		}
		  
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	View.OnClickListener onBtnCancelClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    if (onDialogClosedListener!=null) onDialogClosedListener.onDialogClosed(LoginDialogFragment.this, false);
		    dismiss();
		}
	};

	View.OnClickListener onBtnOkClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing while a PIN dialog is showing, so repeated OK or IME done can't stack
			// dialogs.
			if (!(checkPINCodeDlg!=null || createPINCodeDlg!=null)) {
				String empCode = editEmpCode.getText().toString();
				// An empty code clears the spinner selection and shows an error. empInfo keeps its
				// previous value.
				if (empCode.length()==0) {
					cbLoginName.clearSelection();
					IBS.errorToast(getActivity(), R.string.e_empty_emp_code);
				} else {
					// The lookup is by EmpCode with no CanLogIn filter. An employee who exists but
					// may not log in is therefore found and rejected with a specific message
					// rather than "not found".
					empInfo = db.findEmpInfo("EmpCode", empCode);
					if (empInfo.found) {
						if (empInfo.CanLogIn) {
							// Moves the spinner to the typed employee, then runs checkPinCode
							// directly. If the spinner's selection event arrives while a PIN
							// dialog is open, onItemSelected ignores it.
							cbLoginName.setSelection(IBS.getSpinnerPositionById(cbLoginName, empInfo.EmpID));
							checkPinCode();
						}
						else {
							cbLoginName.clearSelection();
							editEmpCode.selectAll();
							IBS.errorToast(getActivity(), String.format(getResources().getString(R.string.e_emp_code_not_authorized),
								           empInfo.EmpCode, empInfo.EmpName));
						}
					} else { 
						cbLoginName.clearSelection();
						editEmpCode.selectAll();
						IBS.errorToast(getActivity(), String.format(getResources().getString(R.string.e_emp_code_not_found), empCode)); 
					}
				}
			}
		}
	};
	
	TextView.OnEditorActionListener on_ctlEditCode_EditorAction = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// IME done in the code field acts as OK. The null view is fine because onBtnOkClick
			// never reads it. Returning true consumes every editor action, not just done.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				onBtnOkClick.onClick(null);
				IBS.logDebugMessage(getClass().getSimpleName() + ".on_ctlEditCode_EditorAction.onEditorAction");
			}
			return true; 
		}
	};
	
	/**
	 * Picks one of three outcomes from the stored PIN: null opens the creation dialog, empty
	 * completes the login, and anything else opens the check dialog. savePrefs runs first, so the
	 * employee is remembered even if the user then cancels.
	 */
	private void checkPinCode() {
		savePrefs();
		if (empInfo.PINCode==null) { 
			createPinCode();
		} else if (empInfo.PINCode==null || empInfo.PINCode.length() == 0) {
			// an empty PIN code means no PIN is required
			if (onDialogClosedListener!=null) onDialogClosedListener.onDialogClosed(LoginDialogFragment.this, true);
			dismiss();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			LinearLayout dialogBody = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dlg_login_pincode, null);
			((TextView) dialogBody.findViewById(R.id.tvEmpName)).setText(empInfo.EmpName);

			View.OnClickListener onBtnNextClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field through the shown dialog's window. checkPINCodeDlg is
					// assigned by adb.show() below, before any click can arrive.
					EditText ctlPinCode = ((EditText) checkPINCodeDlg.getWindow().findViewById(R.id.ctlPinCode));
					String pwd = ctlPinCode.getText().toString();
					// Text from getText().toString() is not null, and this branch runs only with a
					// non-empty stored PIN, so the test comes down to an exact compareTo match. On
					// a mismatch the field is cleared, an error is shown, and the dialog stays
					// open.
					if (pwd==null == (empInfo.PINCode==null) && (pwd==null || pwd.compareTo(empInfo.PINCode)==0)) {
						if (onDialogClosedListener!=null) onDialogClosedListener.onDialogClosed(LoginDialogFragment.this, true);
						dismiss();
					} else { ctlPinCode.setText(""); IBS.errorToast(getActivity(), R.string.e_pin_code_invalid); }
				}
			};
			((Button) dialogBody.findViewById(R.id.btnNext)).setOnClickListener(onBtnNextClick);

			IBSEditText ctlPinCode = (IBSEditText) dialogBody.findViewById(R.id.ctlPinCode);
			ctlPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// IME done in the PIN field behaves like the Next button.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						onBtnNextClick.onClick(null);
					} 
					return true;
				}
				
			});
			// Back, Cancel and dialog cancel all close only the PIN dialog and reselect the code
			// text. The login dialog stays open and no callback fires.
			ctlPinCode.setOnBackKeyPress(new IBSEditText.OnBackKeyPress() {
				@Override
				public boolean onBackKeyPress() {
					checkPINCodeDlg.dismiss(); checkPINCodeDlg = null; editEmpCode.selectAll();
				return true;
				}
			});
			((Button) dialogBody.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkPINCodeDlg.dismiss(); checkPINCodeDlg = null; editEmpCode.selectAll();
				}
			}); adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					checkPINCodeDlg.dismiss(); checkPINCodeDlg = null; editEmpCode.selectAll();
				}
			});

			adb.setView(dialogBody).setInverseBackgroundForced(true);
			// show() builds and displays the dialog. Assigning it marks the PIN step as active for
			// the other handlers and for onSaveInstanceState.
			checkPINCodeDlg = adb.show();
			checkPINCodeDlg.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * Builds the dialog for choosing a first PIN. It has two fields with live hints and a show-PIN
	 * toggle that hides the repeat field. Its CheckAndSavePassword class validates the input,
	 * writes the PIN and completes the login.
	 */
	private void createPinCode() {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		LinearLayout dialogBody = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.dlg_login_create_pincode, null);
		((TextView) dialogBody.findViewById(R.id.tvEmpName)).setText(empInfo.EmpName);
		IBSEditText ctlPinCode = (IBSEditText) dialogBody.findViewById(R.id.ctlPinCode);
		IBSEditText ctlPinCode2 = (IBSEditText) dialogBody.findViewById(R.id.ctlPinCode2);
		ctlPinCode.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Window dlgWindow = createPINCodeDlg.getWindow();
				String pwd = ((EditText) dlgWindow.findViewById(R.id.ctlPinCode)).getText().toString();
				TextView errortext1 = (TextView) dlgWindow.findViewById(R.id.errortext1);
				// Only a live hint, and it never blocks input. For example, "123" has length 3, so
				// the too-short hint is shown. The simplicity tests use the same IBS helpers as
				// doCheckAndSavePassword.
				if (pwd==null || pwd.length() < 4) {
					errortext1.setText(R.string.s_pin_code_too_short_hint); errortext1.setVisibility(View.VISIBLE);
				} else if (IBS.isStringOfSingleChar(pwd) || IBS.isStringOfConsecutiveDigits(pwd)) {
					errortext1.setText(R.string.s_pin_code_too_simple_hint); errortext1.setVisibility(View.VISIBLE);
				} else {
					errortext1.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		ctlPinCode.setOnBackKeyPress(new IBSEditText.OnBackKeyPress() {
			@Override
			public boolean onBackKeyPress() {
				// Back in the first field closes only the creation dialog. Unlike Cancel, it
				// doesn't reselect the code text.
				createPINCodeDlg.dismiss(); createPINCodeDlg = null;
				return true;
			}
		});
		ctlPinCode2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				Window dlgWindow = createPINCodeDlg.getWindow();
				String pwd = ((EditText) dlgWindow.findViewById(R.id.ctlPinCode)).getText().toString();
				String pwd2 = ((EditText) dlgWindow.findViewById(R.id.ctlPinCode2)).getText().toString();
				TextView errortext2 = (TextView) dlgWindow.findViewById(R.id.errortext2);
				// Compares the two full fields on each change in the second field. Editing only
				// the first field doesn't refresh this hint.
				if (pwd==null != (pwd2==null) || !pwd.equals(pwd2)) {
					errortext2.setText(R.string.s_pin_codes_not_equal_hint); errortext2.setVisibility(View.VISIBLE);
				} else {
					errortext2.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	
		((CheckBox) dialogBody.findViewById(R.id.cbShowPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Window dlgWindow = createPINCodeDlg.getWindow();
				EditText ctlPinCode = (EditText) dlgWindow.findViewById(R.id.ctlPinCode);
	
				TextView lblRepeatPassword = (TextView) dlgWindow.findViewById(R.id.lblRepeatPassword);
				LinearLayout grpPinCode2 = (LinearLayout) dlgWindow.findViewById(R.id.grpPinCode2);
	
				// The selection is saved before the input type changes and reapplied after, so the
				// caret stays where it was.
				int selStart = ctlPinCode.getSelectionStart();
				int selEnd = ctlPinCode.getSelectionEnd();
				// a visible PIN code needs no repeat field
				if (isChecked) {
					ctlPinCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_NORMAL);
					lblRepeatPassword.setVisibility(View.GONE); grpPinCode2.setVisibility(View.GONE);
				} else {
					ctlPinCode.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
					lblRepeatPassword.setVisibility(View.VISIBLE); grpPinCode2.setVisibility(View.VISIBLE);
				}
				ctlPinCode.setSelection(selStart, selEnd);
			}
			});
			// Back in the repeat field doesn't close anything. It returns focus to the first field
			// and selects its text.
			ctlPinCode2.setOnBackKeyPress(new IBSEditText.OnBackKeyPress() {
				@Override
				public boolean onBackKeyPress() {
					ctlPinCode.selectAll(); ctlPinCode.requestFocus();
				return true;
			}
		});
		
		// Lets one check be shared by Next and both fields' IME actions. With
		// checkFirstControlOnly true, it only validates the first field and returns true if that
		// passes. With false, it also needs a match (unless the PIN is shown), then saves and
		// closes.
		class CheckAndSavePassword {
			public boolean doCheckAndSavePassword(boolean checkFirstControlOnly) {
				boolean success = false; 
				Window dlgWindow = createPINCodeDlg.getWindow();
				CheckBox cbShowPassword = ((CheckBox) dlgWindow.findViewById(R.id.cbShowPassword)); 
				String pwd = ctlPinCode.getText().toString();
				String pwd2 = ctlPinCode2.getText().toString();
				boolean isPasswordVisible = cbShowPassword.isChecked();
				// Checks run in order: length under 4, all one character, then consecutive digits.
				// The two simplicity failures clear the first field, but the length failure keeps
				// it. For example, "12" shows the too-short toast and returns false.
				if (pwd == null || pwd.length() < 4) {
					IBS.errorToast(getActivity(), R.string.e_pin_code_too_short);
				} else if (IBS.isStringOfSingleChar(pwd)) {
					ctlPinCode.setText("");
					IBS.errorToast(getActivity(), R.string.e_pin_code_too_simple_1);
				} else if (IBS.isStringOfConsecutiveDigits(pwd)) {
					ctlPinCode.setText("");
					IBS.errorToast(getActivity(), R.string.e_pin_code_too_simple_2);
				} else if (!checkFirstControlOnly) {
					// When the PIN is shown, the repeat field is hidden, so its content is not
					// required to match.
					if (isPasswordVisible || pwd.equals(pwd2)) {
						// Uses the begin, set-successful, end pattern with pwd and EmpID bound
						// into SQL from a string resource. If execSQL throws, success is never
						// marked, and the callback and dismiss are not reached.
						db.beginTransaction();
						try {
							db.execSQL(getActivity().getResources().getString(R.string.sql_update_emp_pincode), new Object[] {pwd, empInfo.EmpID});
							db.setTransactionSuccessful();
						} finally {
							db.endTransaction();
						}
						if (onDialogClosedListener!=null) onDialogClosedListener.onDialogClosed(LoginDialogFragment.this, true);
						dismiss();
						success = true;
					} else {
						ctlPinCode2.setText("");
						IBS.errorToast(getActivity(), R.string.e_pin_codes_not_equal);
					}
				} else { success = true; }
	
				return success;
			}
		};
		final CheckAndSavePassword checkAndSavePassword = new CheckAndSavePassword();
	
		View.OnClickListener onBtnNextClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndSavePassword.doCheckAndSavePassword(false);
			}
		};
		((Button) dialogBody.findViewById(R.id.btnNext)).setOnClickListener(onBtnNextClick);
	
		ctlPinCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// consume the action only when the check fails, otherwise let the default handling go on
				if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
					// IME next validates only the first field. On success it returns false, so the
					// default handling moves focus on. IME done runs the full save.
					if (!checkAndSavePassword.doCheckAndSavePassword(actionId == EditorInfo.IME_ACTION_NEXT)) return true;
				} return false;
			}
		});
		ctlPinCode2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done in the repeat field runs the full check and save. Every action is consumed
				// here.
				if (actionId == EditorInfo.IME_ACTION_DONE) checkAndSavePassword.doCheckAndSavePassword(false);
				return true;
			}
		});
	
		((Button) dialogBody.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
			// Cancel closes only the creation dialog. No PIN is saved and the login dialog stays
			// open.
			@Override public void onClick(View v) { createPINCodeDlg.dismiss(); createPINCodeDlg = null; editEmpCode.selectAll(); }
			});
		// Cancelling the dialog itself does the same as Cancel: no PIN is saved, and the code text
		// is reselected.
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				createPINCodeDlg.dismiss(); createPINCodeDlg = null; editEmpCode.selectAll();
			}
		});
	
		adb.setView(dialogBody).setInverseBackgroundForced(true);
		createPINCodeDlg = adb.show();
		createPINCodeDlg.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Stores EmpID, or removes the key when empInfo is null. commit writes the change before
	 * returning.
	 */
	private void savePrefs() {
		SharedPreferences.Editor prefsEdit = getActivity()
		    .getPreferences(Context.MODE_PRIVATE)
			.edit();
		if (empInfo!=null) prefsEdit.putInt(PREFS_EMP_ID, empInfo.EmpID); else prefsEdit.remove(PREFS_EMP_ID);
		prefsEdit.commit();
	}

	/**
	 * Reapplies the last employee. fLockSelectEvent is set before setSelection, so the resulting
	 * selection event is swallowed and no PIN dialog opens. The user still has to press OK. The
	 * default 0 is never used, because contains was checked first.
	 */
	private void restorePrefs() {
		SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
		if (prefs.contains(PREFS_EMP_ID)) {
			empInfo = db.findEmpInfo("_id", String.valueOf(prefs.getInt(PREFS_EMP_ID, 0)));
			if (empInfo.found) {
				fLockSelectEvent = true;
				editEmpCode.setText(String.valueOf(empInfo.EmpCode));
				editEmpCode.selectAll();
				cbLoginName.setSelection(IBS.getSpinnerPositionById(cbLoginName, empInfo.EmpID));
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// empInfo is restored before the PIN step reopens, because checkPinCode reads it. Both
		// flags go through checkPinCode, which again chooses check or create from the restored
		// PINCode.
		if (savedInstanceState!=null) {
			if (savedInstanceState.getBoolean(STATE_EMPINFO_PRESENT))
			    empInfo = App.EmpInfo.restoreFromBundle(savedInstanceState, STATE_EMPINFO_PREFIX);
			if (savedInstanceState.getBoolean(STATE_PINCODE_CHECK_DLG_VISIBLE))
				checkPinCode();
			if (savedInstanceState.getBoolean(STATE_PINCODE_CREATE_DLG_VISIBLE))
				checkPinCode();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
        // Skipped when the activity is an IBSFragmentActivity whose isRestart() returns true. Any
        // other activity always gets the preferences restored.
        if ((!(getActivity() instanceof IBSFragmentActivity) || !((IBSFragmentActivity) getActivity()).isRestart())) {
			restorePrefs();
        }
	}

	@Override
	public void onStop() {
		super.onStop();
		// The child dialogs are plain AlertDialogs held in fields, so they are closed and their
		// fields cleared here.
		if (checkPINCodeDlg != null) { checkPINCodeDlg.dismiss(); checkPINCodeDlg=null; }
		if (createPINCodeDlg != null) { createPINCodeDlg.dismiss(); createPINCodeDlg=null; }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Records whether an employee exists and which PIN dialog is showing at save time, for
		// onActivityCreated to read back.
		outState.putBoolean(STATE_EMPINFO_PRESENT, empInfo!=null);
		if (empInfo!=null) empInfo.saveToBundle(outState, STATE_EMPINFO_PREFIX);
		outState.putBoolean(STATE_PINCODE_CHECK_DLG_VISIBLE, checkPINCodeDlg != null);
		outState.putBoolean(STATE_PINCODE_CREATE_DLG_VISIBLE, createPINCodeDlg != null);
	}
	
}
