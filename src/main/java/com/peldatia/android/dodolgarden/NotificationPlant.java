/*
 * Posts a status-bar notification for a plant that opens PlantDetailActivity with the plant's
 * index and phone number. PreferenceData decides per plant whether a notification may be shown
 * now. The plant index serves as both the PendingIntent request code and the notification id, so
 * each plant has one slot that a repeat call replaces.
 */
package com.peldatia.android.dodolgarden;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.peldatia.android.dodolgarden.activity.PlantDetailActivity;
import com.peldatia.android.dodolgarden.data.PreferenceData;

public class NotificationPlant {
    /**
     * Seven days in milliseconds: 1000*60*60*24*7 = 604800000, which still fits in an int before
     * it is widened to long.
     */
    public static final long NOTI_THRESHOLD = 1000 * 60 * 60 * 24 * 7;      // 최장 notification 제한은 대략 1주일, ms로 치면 604800000;
    private static final String TAG = "NotificationPlant";

    private NotificationManager notificationService;
    private Context context;

    public NotificationPlant(Context context) {
        notificationService = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
    }

    public void showNotification(String plantName, int plantIndex, String phoneNum, int smallIconRes) {
        Log.d(TAG, "showNotification - telNumber : " + plantName + ", " + phoneNum);
        PreferenceData pref = new PreferenceData(context);
        if (pref.isPossibleNoti(plantIndex)) {
            // The time is recorded before the notification is built, so it is stored even if a
            // later step throws.
            pref.setLastNotiTime(plantIndex);
            Intent intent = new Intent(context, PlantDetailActivity.class);
            intent.putExtra("index", plantIndex);
            intent.putExtra("tell_num", phoneNum);
            // Using plantIndex as the request code keeps each plant's PendingIntent distinct. With
            // flags 0, an existing intent for the same index is reused with its old extras.
            PendingIntent pIntent = PendingIntent.getActivity(context, plantIndex, intent, 0);

            Notification notification = new Notification(smallIconRes, plantName, 0);
            notification.ledARGB = Color.GREEN;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            // The LED blinks green, one second on and one second off.
            notification.ledOffMS = 1000;
            notification.ledOnMS = 1000;

            notification.setLatestEventInfo(context, plantName, context.getString(R.string.noti_msg), pIntent);

            this.notificationService.notify(plantIndex, notification);
        }
    }

}
