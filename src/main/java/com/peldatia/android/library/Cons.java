/*
 * Writes debug log lines under one shared tag.
 */
package com.peldatia.android.library;

import android.util.Log;

public class Cons {
	private static final String TAG = "DodolLibrary";

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
