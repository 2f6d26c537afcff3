/*
 * Stand-in for the companion app's receiver of the update request (package demo.galmoori.datausage,
 * an outside app that is not rebuilt): its call log (CallUsageProvider) is current, as calls are
 * recorded there when they happen, so it answers REQUEST_UPDATE at once with UPDATE_WIDGET, upon
 * which the app reads the log. Runs and tests register it (see stubs/host CompanionApp).
 */
package demo.galmoori.datausage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateRequestReceiver extends BroadcastReceiver {
	public static final String ACTION_REQUEST_UPDATE = "demo.galmoori.datausage.action.REQUEST_UPDATE";
	private static final String ACTION_UPDATE_WIDGET = "demo.galmoori.datausage.action.UPDATE_WIDGET";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(ACTION_UPDATE_WIDGET));
	}
}
