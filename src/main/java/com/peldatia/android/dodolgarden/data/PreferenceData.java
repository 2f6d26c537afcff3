/*
 * Keeps the app's settings in one private SharedPreferences file, with a getter and a setter per
 * setting and a default for each missing key. Every setter writes with commit(), which returns
 * only after the value is stored, so a read right after a set sees the new value. Notification
 * times are kept per plant under a key made of a fixed prefix and the plant index.
 */
package com.peldatia.android.dodolgarden.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatia.android.dodolgarden.NotificationPlant;

public class PreferenceData {
	private static final String PREF_NAME = "garden";
	private static final String FIRST_RUN = "first_run";
	private static final String SORT_BY = "sort_by";
	private static final String SORT_ORDER = "sort_order";
	private static final String LAST_DEGRADE_TIME = "last_degrade_time";
	private static final String TEL_NUMBER = "tel_number";
	private static final String CALL_START = "call_start";
	private static final String LAST_NOTI_TIME = "last_noti_time_";
	private static final String WIDGET_DESIGN = "widget_design";

	private SharedPreferences pref;

	public PreferenceData(Context context) {
		pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reading the flag also clears it, so only the first call ever returns true; a second call in
	 * the same run already gets false.
	 */
	public boolean isFirstRun() {
		boolean firstRun = pref.getBoolean(FIRST_RUN, true);
		if (firstRun) {
			pref.edit().putBoolean(FIRST_RUN, false).commit();
		}
		return firstRun;
	}

	public int getSortBy() {
		return pref.getInt(SORT_BY, 0);
	}

	public void setSortBy(int sortBy) {
		pref.edit().putInt(SORT_BY, sortBy).commit();
	}

	public int getSortOrder() {
		return pref.getInt(SORT_ORDER, 0);
	}

	public void setSortOrder(int sortOrder) {
		pref.edit().putInt(SORT_ORDER, sortOrder).commit();
	}

	public long getLastDegradeTime() {
		// With nothing stored this returns the current time, so time measured since this value
		// starts near zero instead of from the epoch.
		return pref.getLong(LAST_DEGRADE_TIME, System.currentTimeMillis());
	}

	public void setLastDegradeTime(long time) {
		pref.edit().putLong(LAST_DEGRADE_TIME, time).commit();
	}

	public String getTelNumber() {
		// Empty string, never null, when no number has been saved.
		return pref.getString(TEL_NUMBER, "");
	}

	public void setTelNumber(String tel) {
		pref.edit().putString(TEL_NUMBER, tel).commit();
	}

	public long getCallStart() {
		return pref.getLong(CALL_START, 0);
	}

	public void setCallStart(long time) {
		pref.edit().putLong(CALL_START, time).commit();
	}

	public boolean isPossibleNoti(int index) {
		// The key is the prefix plus the index, so plant 3 uses "last_noti_time_3"; with no record
		// last is 0, and the elapsed time is the whole epoch time, so a first notification passes
		// unless NOTI_THRESHOLD is larger than that.
		long last = pref.getLong(LAST_NOTI_TIME + index, 0);
		return System.currentTimeMillis() - last >= NotificationPlant.NOTI_THRESHOLD;
	}

	public void setLastNotiTime(int index) {
		pref.edit().putLong(LAST_NOTI_TIME + index, System.currentTimeMillis()).commit();
	}

	public int getLastWidgetDesign() {
		return pref.getInt(WIDGET_DESIGN, 0);
	}

	public void setWidgetDesign(int design) {
		pref.edit().putInt(WIDGET_DESIGN, design).commit();
	}
}
