/*
 * Builds a settings screen whose layout depends on screen size. Below extra-large, onPostCreate
 * fills a single list through onSetupSimplePreferencesScreen. On extra-large screens,
 * onIsMultiPane and onBuildHeaders switch to the header list from onLoadHeaders. isValidFragment
 * admits only page fragments nested in the concrete subclass. bindPreferenceSummaryToValue
 * attaches one shared static listener that keeps a dialog preference's summary equal to its stored
 * value, with password text masked.
 */
package ua.quarara.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;

import java.util.List;

/**
 * Settings screen. On a phone all settings are shown as one list, built by
 * onSetupSimplePreferencesScreen(); on an extra-large screen the headers of onLoadHeaders() are
 * shown beside the chosen page. A page fragment can also be opened directly
 * (EXTRA_SHOW_FRAGMENT), if it is a nested class of the concrete settings activity.
 */
public abstract class IBSSettingsActivity extends PreferenceActivity {

	protected abstract void onSetupSimplePreferencesScreen();

	public abstract void onLoadHeaders(List<Header> target);

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A directly opened page has no preference screen of the activity's own to fill.
		if (isSimplePreferences(this) && getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null)
			onSetupSimplePreferencesScreen();
	}

	@Override
	public boolean onIsMultiPane() {
		return !isSimplePreferences(this);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this))
			onLoadHeaders(target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The "$" suffix matches only nested class names: for a subclass x.MySettings,
		// "x.MySettings$General" passes, while "x.MySettingsExtra" and "x.Other" fail.
		return fragmentName.startsWith(getClass().getName() + "$");
	}

	private static boolean isSimplePreferences(Context context) {
		// screenLayout packs several fields, so masking keeps only the size bits. Small, normal,
		// large and undefined sizes all fall below XLARGE and count as simple.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Shows the value as the summary: the entry of a list, stars for a password.
	 */
	private static final Preference.OnPreferenceChangeListener bindSummaryListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();
			if (preference instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) preference;
				// findIndexOfValue returns -1 for a value that is not among the entry values, so
				// the summary is cleared instead of indexing outside the entries array.
				int index = listPreference.findIndexOfValue(stringValue);
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			} else if (preference instanceof EditTextPreference && isPassword((EditTextPreference) preference)) {
				// Each character becomes one star, so only the length shows: "1234" appears as
				// "****".
				preference.setSummary(stringValue.replaceAll(".", "*"));
			} else {
				preference.setSummary(stringValue);
			}
			// Returning true lets the changed value be stored, so the summary and the stored value
			// stay in step.
			return true;
		}
	};

	private static boolean isPassword(EditTextPreference preference) {
		int type = preference.getEditText().getInputType();
		int variation = type & InputType.TYPE_MASK_VARIATION;
		// Variation bits mean different things in each input class, so the number class is tested
		// on its own before the text variations.
		if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER)
			return variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
		return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
				|| variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
	}

	/**
	 * Shows the preference's stored value as its summary, and keeps it current when the value is
	 * changed. Only dialog preferences (text, list) are bound: a checkbox or a category has no
	 * value to show.
	 */
	public static void bindPreferenceSummaryToValue(Preference preference) {
		if (!(preference instanceof DialogPreference))
			return;
		preference.setOnPreferenceChangeListener(bindSummaryListener);
		// Reads the raw typed value stored under the preference's key from the default shared
		// preferences; a key never saved gives null.
		Object value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getAll().get(preference.getKey());
		// Calling the listener once sets the initial summary. Null becomes "" because the listener
		// calls value.toString().
		bindSummaryListener.onPreferenceChange(preference, value != null ? value : "");
	}
}
