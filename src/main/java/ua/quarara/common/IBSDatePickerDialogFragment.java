package ua.quarara.common;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Basic usage:
 * 
 * <pre class="prettyprint">
 * IBSDatePickerDialogFragment newFragment = new IBSDatePickerDialogFragment(){
 * 
 *		&#064;Override
 *		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
 *		}
 *		
 *		&#064;Override
 *		public Calendar getInitialDate(){
 *			return position;
 *		}
 *	};
 *	newFragment.show(getFragmentManager(), "datePicker");
 * </pre>
 */
public abstract class IBSDatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * A subclass can implement its own getInitialDate() to return a customized date.
     */
    public Calendar getInitialDate(){
        // The default initial date is the current date and time in the default time zone.
        return Calendar.getInstance();
    }
    
    @Override
    public abstract void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the initial (custom) date as the selected date in the picker
        Calendar cal;
        // When recreated from saved state, the picker starts from today's date rather than from
        // getInitialDate().
        if (savedInstanceState != null){
            cal = Calendar.getInstance();
        } else {
            cal = getInitialDate();
        }
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based (January is 0), the same numbering that monthOfYear uses in
        // onDateSet.
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of IBSDatePickerDialog and return it
        return new IBSDatePickerDialog(getActivity(), this, year, month, day);
    }
}
