package com.peldatia.android.appcataloglibrary;

import android.app.Activity;

/** The screen transition after a start (0) or a back (1). */
public class Animation {
	public static void run(Activity activity, int type) {
		if (type == 0) {
			activity.overridePendingTransition(R.anim.slide_right_to_left_a, R.anim.slide_right_to_left_b);
		} else if (type == 1) {
			activity.overridePendingTransition(R.anim.slide_left_to_right_a, R.anim.slide_left_to_right_b);
		}
	}
}
