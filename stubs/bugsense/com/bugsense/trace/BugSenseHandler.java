/*
 * Stand-in for the BugSense crash-report service (not served by any registry).
 * It sends nothing anywhere: it keeps what it is handed (the session state, the extra
 * map and the exceptions) and the crashes it catches in memory and writes it to the log.
 * A crash is then handed on to the handler that was there before.
 */
package com.bugsense.trace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static final String TAG = "BugSenseHandler";

	public static String apiKey = null;
	public static boolean sessionActive = false;
	public static final HashMap<String, String> crashExtraMap = new HashMap<String, String>();
	public static final List<Throwable> sentExceptions = new ArrayList<Throwable>();
	private static boolean catchingCrashes = false;

	public static void initAndStartSession(Context context, String key) {
		apiKey = key;
		if (!catchingCrashes) {
			catchingCrashes = true;
			final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					sentExceptions.add(ex);
					Log.e(TAG, "crash reported", ex);
					if (previous != null)
						previous.uncaughtException(thread, ex);
				}
			});
		}
		startSession(context);
	}

	public static void startSession(Context context) {
		sessionActive = true;
		Log.i(TAG, "session started");
	}

	public static void closeSession(Context context) {
		sessionActive = false;
		Log.i(TAG, "session closed");
	}

	/**
	 * Only logs how many exceptions are kept; they are neither sent nor cleared, whereas the
	 * library's flush sends the reports it has stored to the service.
	 */
	public static void flush(Context context) {
		Log.i(TAG, "flush: " + sentExceptions.size() + " exception(s) kept");
	}

	public static void addCrashExtraMap(HashMap<String, String> extraMap) {
		crashExtraMap.putAll(extraMap);
		Log.i(TAG, "crash extra map: " + crashExtraMap);
	}

	public static void sendExceptionMap(HashMap<String, String> extraMap, Exception ex) {
		addCrashExtraMap(extraMap);
		sendException(ex);
	}

	public static void sendException(Exception ex) {
		sentExceptions.add(ex);
		Log.e(TAG, "exception reported", ex);
	}
}
