/*
 * Drives the app's call and hourly-wilting receivers through Robolectric broadcasts and shadow
 * telephony, then reads plant health, last-call dates, sent broadcasts, alarms and notifications
 * back from GardenDBHandler and the shadows. The outgoing and incoming helpers both end in talk,
 * so each simulated call goes off-hook and then idle in that order. With CompanionApp installed,
 * call credit comes from the companion's logged calls rather than from the call itself.
 */
package com.peldatia.android.dodolgarden.receiver;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.activity.MainActivity;
import com.peldatia.android.dodolgarden.activity.PlantDetailActivity;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import demo.galmoori.datausage.CompanionApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAndHealthTest {
	private static final long HOUR = 60 * 60 * 1000;
	private Application app;
	private GardenDBHandler db;
	private TelephonyManager tm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new GardenDBHandler(app);
		tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		new PreferenceData(app).isFirstRun(); // the welcome run is behind us
		// The phone checker is refreshed here before any test installs CompanionApp, which calls
		// update again itself.
		DodolPhoneChecker.getInstance(app).update(app);
	}

	private PlantBase plant(String tel) {
		return db.loadPlant(db.loadIndexByTelNumber(tel));
	}

	private void outgoing(String number, int seconds) {
		// The outgoing-call broadcast carries the dialed number, and idling the main looper lets
		// the receiver handle it before the call goes off-hook.
		app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
		shadowOf(getMainLooper()).idle();
		talk(seconds);
	}

	private void incoming(String number, int seconds) {
		// An incoming call is announced twice: through the shadow's call state, which reaches
		// registered state listeners, and through the phone-state broadcast with the number.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		shadowOf(getMainLooper()).idle();
		talk(seconds);
	}

	private void talk(int seconds) {
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		// the receiver times calls by the wall clock: move the call's start back instead of waiting
		PreferenceData pref = new PreferenceData(app);
		// The seconds are widened to long before scaling to milliseconds. With 60, the start moves
		// back 60000 ms, so the ended call lasts that long.
		pref.setCallStart(pref.getCallStart() - seconds * 1000L);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		shadowOf(getMainLooper()).idle();
	}

	private List<String> broadcastActions() {
		List<String> actions = new ArrayList<String>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) actions.add(i.getAction());
		return actions;
	}

	@Test
	public void callsWithoutCompanionFeedTheCalledPlant() {
		db.addPlant("엄마", "엄마", "010-1111-2222", PlantBase.TYPE_FAMILY, 0, 5000, false);
		db.addPlant("철수", "철수", "010-3333-4444", PlantBase.TYPE_FRIEND, 0, 5000, false);

		long before = System.currentTimeMillis();
		// A 60-second outgoing call to the family plant, dialed without dashes, is expected to add
		// 800 plus 15 per second: 5000 + 800 + 900 = 6700.
		outgoing("01011112222", 60);
		long last = plant("010-1111-2222").getLastCallDate();
		assertEquals(5000 + 800 + 15 * 60, plant("010-1111-2222").getHealth());
		assertTrue(before <= last && last <= System.currentTimeMillis());
		assertEquals(5000, plant("010-3333-4444").getHealth());

		incoming("01033334444", 5);      // too short
		outgoing("01099998888", 60);     // not planted
		// Neither the 5-second call nor the unplanted number leaves a trace: the friend keeps
		// health 5000 and a last-call date of 0.
		assertEquals(5000, plant("010-3333-4444").getHealth());
		assertEquals(0, plant("010-3333-4444").getLastCallDate());
		assertEquals(5000 + 800 + 15 * 60, plant("010-1111-2222").getHealth());

		incoming("010-3333-4444", 60);   // answered: counted as a sent call, there is no direction
		// The friend plant gains 1000 plus 50 per second: 5000 + 1000 + 3000 = 9000.
		assertEquals(5000 + 1000 + 50 * 60, plant("010-3333-4444").getHealth());
		assertTrue(plant("010-3333-4444").getLastCallDate() > last);

		// after all those broadcasts one listener still hears each change of the call state
		ShadowLog.clear();
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "01011112222");
		// Because the log was cleared just before, only lines from this one ringing change are
		// counted.
		int heard = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CallStateReceiver"))
			if (item.msg.startsWith("state : ")) heard++;
		assertEquals(1, heard);
	}

	@Test
	public void withCompanionCallEndAsksUpdateAndPlantsTakeNewCalls() {
		CompanionApp.install();
		db.addPlant("엄마", "엄마", "010-1111-2222", PlantBase.TYPE_FAMILY, 0, 5000, true);

		incoming("01011112222", 60);     // the companion logged no call: the call itself counts for nothing
		// The call's end still sends the companion's update request and widget update actions.
		assertTrue(broadcastActions().contains("demo.galmoori.datausage.action.REQUEST_UPDATE"));
		assertTrue(broadcastActions().contains("demo.galmoori.datausage.action.UPDATE_WIDGET"));
		assertEquals(5000, plant("010-1111-2222").getHealth());

		long now = System.currentTimeMillis();
		// Three companion entries are logged: a received 60 s call and a sent 0 s call to the
		// planted number, and a call to a number that has no plant.
		CompanionApp.addCall("01011112222", PlantBase.TYPE_CALL_RECEIVE, now - 60000, 60);
		CompanionApp.addCall("01011112222", PlantBase.TYPE_CALL_SEND, now - 30000, 0);
		CompanionApp.addCall("01055556666", PlantBase.TYPE_CALL_SEND, now - 20000, 100);
		for (int i = 0; i < 2; i++) {    // the second call's update finds no new call
			incoming("01011112222", 60);
		}
		// The expected total is 5000 + 600 + 15 × 60 = 6500. It is reached only once although two
		// calls ended. The last-call date is the later entry's, even though that call lasted 0 s.
		assertEquals(5000 + 600 + 15 * 60, plant("010-1111-2222").getHealth());
		assertEquals(now - 30000, plant("010-1111-2222").getLastCallDate());
		assertTrue(broadcastActions().contains("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE"));
	}

	@Test
	public void alarmIsSetAndEachHourWiltsPlantsOnScreen() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The boot broadcast alone schedules exactly one alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(getMainLooper()).idle();
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());

		db.addPlant("장미", "장미", "010-1111-2222", PlantBase.TYPE_COUPLE, 0, 5100, false);
		CompanionApp.install(); // the main screen redraws on ACTION_UPDATE only with the companion app
		// the banner's cached list counts as fresh, so no download is tried
		app.getSharedPreferences("DodolAppsV2", 0).edit().putLong("last_update", System.currentTimeMillis()).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(am).getScheduledAlarms();
		// Starting MainActivity still leaves one alarm, not two. It repeats hourly with the RTC
		// clock type.
		assertEquals(1, alarms.size());
		assertEquals(HOUR, alarms.get(0).interval);
		assertEquals(AlarmManager.RTC, alarms.get(0).type);

		PreferenceData pref = new PreferenceData(app);
		long now = System.currentTimeMillis();
		// The last wilting was 3 h 10 min ago. Firing the alarm takes 3 × 55 = 165, leaving health
		// at 4935, and moves the time forward by whole hours only, to 10 min ago, so the leftover
		// 10 min carry into the next hour.
		pref.setLastDegradeTime(now - 3 * HOUR - 600000);
		shadowOf(am).fireAlarm(alarms.get(0));
		shadowOf(getMainLooper()).idle();

		PlantBase rose = plant("010-1111-2222");
		assertEquals(5100 - 3 * 55, rose.getHealth());
		assertEquals(now - 600000, pref.getLastDegradeTime());
		assertTrue(broadcastActions().contains("com.peldatia.android.dodolgarden.ACTION_UPDATE"));
		assertTrue(broadcastActions().contains("com.peldatia.android.dodolgarden.APPWIDGET_UPDATE"));
		// the main screen took ACTION_UPDATE and redrew its pot
		GridView grid = (GridView) main.get().findViewById(R.id.grid_pots);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1)); // next frame lays the grid out again
		ImageView img = (ImageView) grid.getChildAt(0).findViewById(R.id.img_plant);
		// At 4935 the couple plant in the first pot is expected to show the flower1_5 picture.
		assertEquals(R.drawable.flower1_5, shadowOf(img.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void badPlantNotifiesOnceAWeekAndOpensItsDetail() {
		// After one hour, health 3050 falls to 2995, and a notification is posted with the
		// flower1_6 icon and the alias as title.
		db.addPlant("장미", "연인", "010-1111-2222", PlantBase.TYPE_COUPLE, 0, 3050, false);
		int index = db.loadIndexByTelNumber("010-1111-2222");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		PreferenceData pref = new PreferenceData(app);
		// The repeat action is sent directly, as the alarm would send it.
		Intent repeat = new Intent(app, DegradeHealthReceiver.class).setAction(DegradeHealthReceiver.ACTION_ALARM_REPEAT);

		pref.setLastDegradeTime(System.currentTimeMillis() - HOUR);
		app.sendBroadcast(repeat);
		shadowOf(getMainLooper()).idle();
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals(R.drawable.flower1_6, n.icon);
		assertEquals("연인", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		nm.cancelAll();
		// Five more hours cost 5 × 55, so health ends 6 × 55 below 3050, at 2720. Even so, the
		// same plant is not notified again this soon.
		pref.setLastDegradeTime(System.currentTimeMillis() - 5 * HOUR);
		app.sendBroadcast(repeat);
		shadowOf(getMainLooper()).idle();
		assertEquals(3050 - 6 * 55, plant("010-1111-2222").getHealth());
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// The tap intent saved in the first notification carries the plant's index and number.
		// Opening the detail screen with it shows the plant's name instead of finishing.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(index, tap.getIntExtra("index", -1));
		assertEquals("010-1111-2222", tap.getStringExtra("tell_num"));
		PlantDetailActivity detail = Robolectric.buildActivity(PlantDetailActivity.class, tap).setup().get();
		assertFalse(detail.isFinishing());
		assertEquals("장미", ((TextView) detail.findViewById(R.id.detail_name)).getText().toString());
	}
}
