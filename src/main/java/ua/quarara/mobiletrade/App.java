/*
 * Holds process-wide static state and helpers. The logged-in EmpInfo is set through
 * setLoggedInUser and cleared by finalizeGlobals, which also closes DB. The class also reads the
 * device ID and the order execution date from system settings and preferences, makes fresh decimal
 * formats, and adds device and employee data to bug reports. Its link listener turns empty-list
 * links into a sync or a new order. EmpInfo round-trips through a Bundle under a caller-chosen key
 * prefix, so several employees can share one bundle.
 */
package ua.quarara.mobiletrade;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;

import ua.quarara.common.DB;
import ua.quarara.common.IBS;
import ua.quarara.common.IBSApplication;
import ua.quarara.common.IBSFragmentActivity;
import ua.quarara.common.LinkEnabledTextView;

/**
 * Application-wide state: the logged-in employee, the device ID, number formats and the enums
 * the screens and the sync share.
 */
public class App
{
	/** What a sync run fetches. */
	public enum SyncMode
	{
		SYNC_EMPS, SYNC_REFS, SYNC_NEW_DOCS, SYNC_NEW_DOCS_FAST, SYNC_ALL_DOCS, SYNC_ALL
	}

	/** Local state of a document; the ordinal is stored in docOrder.DocStatus. */
	public enum DocStatus
	{
		/**
		 * Because the ordinal is what gets stored, reordering or inserting constants would change
		 * the meaning of rows already saved.
		 */
		DRAFT, READY, UPLOADED, SYNCED, DELETED
	}

	/** The sync server's SyncStatus of a document; the server's numbers are the ordinals. */
	public enum ExternalSyncStatus
	{
		/**
		 * The constant order must match the server's numbering, since the ordinal is the server's
		 * number.
		 */
		NEW, MODIFIED, SYNCED, DELETED
	}

	/** An employee as found in refEmps; found is false when there was no match. */
	public static class EmpInfo
	{
		public final boolean found;
		public final int EmpID;
		public final int EmpCode;
		public final String EmpName;
		public final boolean CanLogIn;
		public final String PINCode;
		public final boolean CanViewAllWares;
		public final boolean CanViewAllClients;
		public final boolean CanChangeDocConds;

		public EmpInfo(boolean found, int EmpID, int EmpCode, String EmpName, boolean CanLogIn, String PINCode, boolean CanViewAllWares, boolean CanViewAllClients,
				boolean CanChangeDocConds)
		{
			this.found = found;
			this.EmpID = EmpID;
			this.EmpCode = EmpCode;
			this.EmpName = EmpName;
			this.CanLogIn = CanLogIn;
			this.PINCode = PINCode;
			this.CanViewAllWares = CanViewAllWares;
			this.CanViewAllClients = CanViewAllClients;
			this.CanChangeDocConds = CanChangeDocConds;
		}

		public void saveToBundle(Bundle bundle, String prefix)
		{
			// Each key is the prefix plus the field name, so prefix "emp_" gives "emp_EmpID";
			// restoreFromBundle must be called with the same prefix.
			bundle.putBoolean(prefix + "found", found);
			bundle.putInt(prefix + "EmpID", EmpID);
			bundle.putInt(prefix + "EmpCode", EmpCode);
			bundle.putString(prefix + "EmpName", EmpName);
			bundle.putBoolean(prefix + "CanLogIn", CanLogIn);
			bundle.putString(prefix + "PINCode", PINCode);
			bundle.putBoolean(prefix + "CanViewAllWares", CanViewAllWares);
			bundle.putBoolean(prefix + "CanViewAllClients", CanViewAllClients);
			bundle.putBoolean(prefix + "CanChangeDocConds", CanChangeDocConds);
		}

		public static EmpInfo restoreFromBundle(Bundle bundle, String prefix)
		{
			// Bundle getters return false, 0 or null for missing keys, so a prefix that was never
			// saved yields an EmpInfo whose found is false.
			return new EmpInfo(bundle.getBoolean(prefix + "found"), bundle.getInt(prefix + "EmpID"), bundle.getInt(prefix + "EmpCode"), bundle.getString(prefix + "EmpName"),
					bundle.getBoolean(prefix + "CanLogIn"), bundle.getString(prefix + "PINCode"), bundle.getBoolean(prefix + "CanViewAllWares"),
					bundle.getBoolean(prefix + "CanViewAllClients"), bundle.getBoolean(prefix + "CanChangeDocConds"));
		}
	}

	/**
	 * Null means nobody is logged in; isLoggedIn tests exactly this, and finalizeGlobals resets
	 * it.
	 */
	private static EmpInfo loggedInUser;

	public static EmpInfo getLoggedInUser()
	{
		return loggedInUser;
	}

	public static void setLoggedInUser(EmpInfo empInfo)
	{
		loggedInUser = empInfo;
	}

	public static boolean isLoggedIn()
	{
		return loggedInUser != null;
	}

	/**
	 * The device's ANDROID_ID, by which the sync server knows the device.
	 */
	public static String getDeviceID()
	{
		return Settings.Secure.getString(IBSApplication.getGlobalAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Local midnight of today plus the "OrderExecuteDelay" preference (days), in epoch
	 * milliseconds.
	 */
	public static long getOrderExecDate()
	{
		int delay = 0;
		try
		{
			// The preference is stored as a string. trim accepts surrounding spaces, so " 2 "
			// gives 2 days, and a missing preference gives the default "0".
			delay = Integer.parseInt(IBSApplication.getDefaultSharedPreferences().getString("OrderExecuteDelay", "0").trim());
		}
		catch (NumberFormatException e)
		{
			// an unreadable delay counts as none
		}
		Calendar cal = IBS.removeTimePortion(Calendar.getInstance());
		// Adding to Calendar.DATE rolls over month and year ends, so the last day of a month plus
		// 1 becomes the first day of the next month.
		cal.add(Calendar.DATE, delay);
		return cal.getTimeInMillis();
	}

	/** Number formats of editable fields; no grouping, so that IBS.parseNumber reads them back. */
	public static DecimalFormat getSumFormat()
	{
		// Each call returns a new instance, so callers never share one; DecimalFormat is not
		// synchronized. "0.00" always prints two decimals, so 1234.5 becomes "1234.50".
		return new DecimalFormat("0.00");
	}

	public static DecimalFormat getQtyFormat()
	{
		// "0.###" prints at most three decimals and drops trailing zeros: 2.500 becomes "2.5", 3
		// becomes "3" and 1.23456 becomes "1.235".
		return new DecimalFormat("0.###");
	}

	public static DecimalFormat getPriceFormat()
	{
		return new DecimalFormat("0.00");
	}

	public static final IBS.BugReporter.BugReportExtraInfoHandler bugReportExtraInfoHandler = new IBS.BugReporter.BugReportExtraInfoHandler()
	{
		@Override
		public void onGetBugReportExtraInfo(HashMap<String, String> extraInfoMap)
		{
			// The device ID is always reported; the employee fields are added only when someone is
			// logged in.
			extraInfoMap.put("DeviceID", getDeviceID());
			// A local copy means the null check and the two reads see the same object even if
			// setLoggedInUser runs in between.
			EmpInfo emp = loggedInUser;
			if (emp != null)
			{
				extraInfoMap.put("EmpID", String.valueOf(emp.EmpID));
				extraInfoMap.put("EmpName", emp.EmpName);
			}
		}
	};

	/**
	 * Called when the main screen finishes: logs the user out and closes the database with its
	 * caches.
	 */
	public static void finalizeGlobals()
	{
		// The user is logged out before DB.closeInstance() runs.
		setLoggedInUser(null);
		DB.closeInstance();
	}

	/**
	 * Handles the links of the empty-list texts. A link's href names the action:
	 * href="sync" starts a synchronisation, href="new_order" opens a new order (for the partner,
	 * when one is given). Returns true for a link it handled.
	 */
	public static class StdTextLinkClickListener implements LinkEnabledTextView.TextLinkClickListener
	{
		private final FragmentActivity activity;
		private final Integer partnerID;

		public StdTextLinkClickListener(FragmentActivity activity, Integer partnerID)
		{
			this.activity = activity;
			this.partnerID = partnerID;
		}

		@Override
		public boolean onTextLinkClick(View textView, String url)
		{
			// The url is compared whole and case-sensitively. Any other link returns false, so the
			// caller may handle it.
			if ("sync".equals(url))
			{
				SyncManager.manualSync(activity);
				return true;
			}
			if ("new_order".equals(url))
			{
				Intent intent = new Intent(activity, OrderActivity.class);
				intent.putExtra(IBS.ARGUMENT_SHOW_MODE, IBSFragmentActivity.ShowMode.CREATE_NEW);
				// With no partner given, the extra is left out and the order opens without a
				// prefilled partner.
				if (partnerID != null) intent.putExtra("PartnerID", partnerID.intValue());
				activity.startActivity(intent);
				return true;
			}
			return false;
		}
	}
}
