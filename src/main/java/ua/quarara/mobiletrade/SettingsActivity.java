package ua.quarara.mobiletrade;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import java.util.List;

import ua.quarara.common.IBSSettingsActivity;

/**
 * Settings screen with two layouts: a single list built in onSetupSimplePreferencesScreen, or
 * headers that open the fragments below.
 */
public class SettingsActivity extends IBSSettingsActivity {

	/**
	 * Fragment used in header mode. It loads one preference file and binds every summary in it.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class OtherPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Bind all
			SettingsActivity.addPrefsAndBindAll(this, R.xml.pref_other);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class SyncServerPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Bind all
			SettingsActivity.addPrefsAndBindAll(this, R.xml.pref_sync);
		}
	}

	@Override
	protected void onSetupSimplePreferencesScreen() {
		// Add 'general' preferences, defined in the XML file
		addPreferencesFromResource(R.xml.pref_dummy);

		// Add 'sync server' preferences, and a corresponding header.
		PreferenceCategory fakeHeader = new PreferenceCategory(this);
		fakeHeader.setTitle(R.string.pref_header_sync);
		getPreferenceScreen().addPreference(fakeHeader);
		addPreferencesFromResource(R.xml.pref_sync);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences
		// to their values. When their values change, their summaries are
		// updated to reflect the new value, per the Android Design
		// guidelines.
		bindPreferenceSummaryToValue(findPreference("SyncServerName"));
		bindPreferenceSummaryToValue(findPreference("SyncDatabase"));
		bindPreferenceSummaryToValue(findPreference("SyncServerLogin"));
		bindPreferenceSummaryToValue(findPreference("SyncServerPassword"));

		// Add 'other' preferences, and a corresponding header.
		PreferenceCategory fakeHeader2 = new PreferenceCategory(this);
		fakeHeader2.setTitle(R.string.pref_header_other);
		getPreferenceScreen().addPreference(fakeHeader2);
		addPreferencesFromResource(R.xml.pref_other);

		// Bind the summaries of EditText/List/Dialog/Ringtone preferences
		// to their values. When their values change, their summaries are
		// updated to reflect the new value, per the Android Design
		// guidelines.
		bindPreferenceSummaryToValue(findPreference("ErrorReportsEmailAddress"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onLoadHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.pref_headers, target);
	}

	// Динамически добавляем переданный в вызывающий метод файл с настройками и
	// к каждой добавленной строке настройки применяем функцию bindPreferenceSummaryToValue
	public static void addPrefsAndBindAll(PreferenceFragment prefsFragment, int prefXmlResId) {
		prefsFragment.addPreferencesFromResource(prefXmlResId);
		PreferenceScreen prefsScreen = prefsFragment.getPreferenceScreen();
		// Only direct children of the screen are bound. Preferences nested inside a category in
		// the XML are not reached by this loop.
		final int cnt = prefsScreen.getPreferenceCount();
		for (int i = 0; i < cnt; i++ ) {
			bindPreferenceSummaryToValue(prefsScreen.getPreference(i));
		}
	}

}
