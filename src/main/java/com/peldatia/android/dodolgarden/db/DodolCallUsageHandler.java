package com.peldatia.android.dodolgarden.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

/**
 * Reads the companion app's call log through its content provider. Rows carry the CallLog.Calls
 * column names: date (ms), duration (s), number, type (11 received, 12 sent).
 */
public class DodolCallUsageHandler {
	private static final String TAG = "DodolCallUsageHandler";

	public static final Uri CONTENT_URI = Uri.parse("content://demo.galmoori.datausage/call_usage");

	private Context context;

	public DodolCallUsageHandler(Context context) {
		this.context = context;
	}

	/**
	 * Rows with start <= date <= end, newest first; null when the provider is not there.
	 */
	public Cursor readDodolCallUsage(long start, long end) {
		try {
			return context.getContentResolver().query(CONTENT_URI, null,
					CallLog.Calls.DATE + " >= ? AND " + CallLog.Calls.DATE + " <= ?",
					new String[] { String.valueOf(start), String.valueOf(end) },
					CallLog.Calls.DATE + " DESC");
		} catch (Exception e) {
			Log.d(TAG, "readDodolCallUsage : " + e.toString());
			return null;
		}
	}

	/**
	 * Newest date of a call with that number (compared without '-'), else 0.
	 */
	public long getLastCallDate(String tel) {
		if (tel == null) return 0;
		long lastCallDate = 0;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(CONTENT_URI, null,
					CallLog.Calls.NUMBER + " = ?", new String[] { tel.replace("-", "") },
					CallLog.Calls.DATE + " DESC");
			if (c != null && c.moveToFirst()) {
				lastCallDate = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
			}
		} catch (Exception e) {
			Log.d(TAG, "getLastCallDate : " + e.toString());
		} finally {
			if (c != null) c.close();
		}
		return lastCallDate;
	}
}
