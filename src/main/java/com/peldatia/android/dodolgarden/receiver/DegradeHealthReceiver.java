/*
 * Degrades every plant's health by one point per elapsed interval, one hour normally, catching up
 * on all intervals since the last degrade time stored in PreferenceData. Each broadcast runs the
 * catch-up first. On boot or ACTION_ALARM_INIT it then schedules a repeating alarm that sends
 * ACTION_ALARM_REPEAT back to this receiver. Any other action instead notifies the main screen
 * with ACTION_ALARM_UPDATE. A widget refresh is broadcast in both cases.
 */
package com.peldatia.android.dodolgarden.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;

public class DegradeHealthReceiver extends BroadcastReceiver {
    private static final String TAG = "DegradeHealthReceiver";

    public static final String ACTION_ALARM_INIT = "com.peldatia.android.dodolgarden.ACTION_INIT";
    public static final String ACTION_ALARM_UPDATE = "com.peldatia.android.dodolgarden.ACTION_UPDATE";
    public static final String ACTION_ALARM_REPEAT = "com.peldatia.android.dodolgarden.ACTION_REPEAT";

    private Context context;
    private AlarmManager alarmManager = null;

    /*
    if DEBUG is true, the alarm repeats every 4sec and health degrades 1 point per second
     */
    private boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Log.d(TAG, "onReceive : " + action);

                this.context = context;

                // Runs before the alarm is scheduled so time spent powered off is caught up at
                // boot.
                degradeHealth();

                if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                        || action.equals(ACTION_ALARM_INIT)) {
                    alarmSet();
                } else {
                    // notify the main screen for any other action
                    Intent toMainIntent = new Intent(ACTION_ALARM_UPDATE);
                    context.sendBroadcast(toMainIntent);
                }

                updateWidget();
            }
        }
    }

    private void updateWidget() {
        Intent updateIntent = new Intent("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE");
        context.sendBroadcast(updateIntent);
        Log.d(TAG, "updateWidget !!!");
    }

    private void degradeHealth() {
        GardenDBHandler handler = new GardenDBHandler(context);
        PreferenceData pref = new PreferenceData(context);

        // One hour in milliseconds, 3,600,000.
        long addValue = 1000 * 60 * 60;
        if (DEBUG) {
            addValue = 1000;
        }
        Log.d(TAG, "last time : " + pref.getLastDegradeTime());
        Log.d(TAG, "current time : " + System.currentTimeMillis());

        // One pass per whole interval elapsed. Example: 2.5 hours since the last degrade gives two
        // passes, each plant loses 2 points, and the stored time advances by 2 hours.
        while (pref.getLastDegradeTime() + addValue <= System
                .currentTimeMillis()) {
            // Advancing by exactly one interval, not setting it to now, carries the leftover half
            // hour in the example into the next run.
            pref.setLastDegradeTime(pref.getLastDegradeTime() + addValue);
            int[] indexList = handler.loadAllIndex();
            if (indexList != null) {
                int indexListSize = indexList.length;
                for (int i = 0; i < indexListSize; i++) {
                    Log.d(TAG, "degrade - index : " + indexList[i]);
                    handler.degradePlantHealth(indexList[i], 1);
                }
            }
        }

        handler.close();
    }

    /**
     * Fetched once per receiver instance and cached in the field.
     */
    private AlarmManager getAlarmManager(Context context) {
        if (alarmManager == null) {
            alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
        }
        return alarmManager;
    }

    private void alarmSet() {
        getAlarmManager(context);

        // The same component, action, request code 0 and flags 0 produce a matching PendingIntent,
        // so cancel removes an alarm set by an earlier call.
        Intent intent = new Intent(context, DegradeHealthReceiver.class);
        intent.setAction(ACTION_ALARM_REPEAT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, 0);

        alarmManager.cancel(pendingIntent);

        if (DEBUG) {
            PreferenceData pref = new PreferenceData(context);
            pref.setLastDegradeTime(System.currentTimeMillis());

            alarmManager.setRepeating(AlarmManager.RTC, System
                    .currentTimeMillis() + 5000, 4 * 1000, pendingIntent);
        } else {
            // RTC alarms do not wake the device. The first fire is now and later ones come hourly,
            // each arriving as ACTION_REPEAT and taking the notify branch.
            alarmManager.setRepeating(AlarmManager.RTC,
                    System.currentTimeMillis(), 1000 * 60 * 60, pendingIntent);
        }
    }

}
