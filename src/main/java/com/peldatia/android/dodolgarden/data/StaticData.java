/*
 * Static helpers shared by several screens: the analytics key, the store page of the companion
 * call app, call durations as text, and a layout weight setter. None of them keep state between
 * calls.
 */
package com.peldatia.android.dodolgarden.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;

import com.peldatia.android.dodolgarden.R;

public class StaticData {
	private static final String FLURRY_KEY = "GARDEN_ANALYTICS_KEY";
	private static final String DODOL_PHONE_PKG = "demo.galmoori.datausage";

	public static String getFlurryKey() {
		return FLURRY_KEY;
	}

	public static void installDodolPhone(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + DODOL_PHONE_PKG));
		activity.startActivity(intent);
	}

	/** seconds as "1시간 2분 5초", leading zero parts left out; 0 gives call_duration_zero */
	public static String getDuration(Context context, long seconds) {
		// Zero and negative lengths both give the call_duration_zero text.
		if (seconds <= 0) {
			return context.getString(R.string.call_duration_zero);
		}
		// For 3725 s this gives hour 1, minute 2, second 5; minutes are written whenever hours
		// are, so 3605 s comes out as 1 hour, 0 minutes, 5 seconds.
		long hour = seconds / 3600;
		long minute = (seconds % 3600) / 60;
		long second = seconds % 60;
		StringBuilder builder = new StringBuilder();
		if (hour > 0) {
			builder.append(String.format(context.getString(R.string.format_hour), hour)).append(' ');
		}
		if (hour > 0 || minute > 0) {
			builder.append(String.format(context.getString(R.string.format_minute), minute)).append(' ');
		}
		builder.append(String.format(context.getString(R.string.format_second), second));
		return builder.toString();
	}

	public static void setLayoutWeight(LinearLayout layout, int weight) {
		// The cast needs the layout to sit in a LinearLayout parent, whose params are
		// LinearLayout.LayoutParams; setting them back makes the new weight take effect.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.weight = weight;
		layout.setLayoutParams(params);
	}
}
