/*
 * Starts a manual synchronization from an activity. It reads the server name, database and login
 * from the default shared preferences. When all three are non-empty it shows a SyncDialogFragment
 * tagged "SyncDialog" and returns it. Otherwise it shows a warning dialog whose positive button
 * opens SettingsActivity at the sync server settings, and it returns null.
 */
package ua.quarara.mobiletrade;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import ua.quarara.common.IBS;
import ua.quarara.common.MessageDialog;

public class SyncManager {	

	/**
	 * Callers must check for null, because no dialog fragment is created while any of the required
	 * settings is missing.
	 */
	public static SyncDialogFragment manualSync(final FragmentActivity owner) {
		SyncDialogFragment result = null;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(owner);

		// Проверка наличия необходимых настроек для синхронизации.
		String server_name = prefs.getString("SyncServerName", null);
		String database = prefs.getString("SyncDatabase", null);
		String login = prefs.getString("SyncServerLogin", null);
		// A missing key and an empty string are both treated as unset, so a login of "" sends the
		// user to the settings just as null does.
		if (server_name == null || server_name.length() == 0 || database == null || database.length() == 0 || login == null || login.length() == 0) {
			IBS.messageDialog(owner, MessageDialog.DIALOG_TYPE.SIMPLE, R.string.sync_prefs_required_warning, MessageDialog.BUTTONS.NEXT_CANCEL
					, new MessageDialog.OnButtonClickListener() {
				@Override
				public void onClick(MessageDialog fragment, int whichButton, Object data) {
					switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(owner.getApplicationContext(), SettingsActivity.class);
						// These ":android:" extras are the keys Android's PreferenceActivity reads
						// to open a single fragment directly; no_headers hides the header list.
						intent.putExtra(":android:show_fragment", SettingsActivity.SyncServerPreferenceFragment.class.getName());
						intent.putExtra(":android:show_fragment_title", "ABCDEF");
						intent.putExtra(":android:show_fragment_short_title", "12345");
						intent.putExtra(":android:no_headers", true);
						owner.startActivity(intent);
						break;
					}

					// On cancel or any other button nothing happens, and no sync is started.
					default:
						break;
					}
				}

			});
		}
		else {
			result = new SyncDialogFragment();
			result.show(owner.getSupportFragmentManager(), "SyncDialog");
		}
		return result;
	}


}
