/*
 * Opens the platform date picker on the given date and reports the chosen one to callBack, adding
 * nothing to DatePickerDialog.
 */
package ua.quarara.common;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker dialog of the app; monthOfYear counts from 0 as in Calendar.
 */
public class IBSDatePickerDialog extends DatePickerDialog {

	public IBSDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
	}
}
