/*
 * Stand-in for the outside utility library com.kirseia.util: only the dp conversion the app calls.
 */
package com.kirseia.util;

import android.content.Context;

public class Screen {
	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
	}
}
