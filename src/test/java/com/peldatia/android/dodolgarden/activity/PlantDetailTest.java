/*
 * Opens PlantDetailActivity with index, tell_num and from_main extras for plants stored through
 * GardenDBHandler, then checks its header, its four tabbed pages and its back behaviour. Call
 * history comes from CompanionApp, whose seeded calls decide the statistics, the recent list and
 * the calendar marks; a test that leaves it uninstalled sees install buttons instead. The page
 * helper moves the ViewPager and idles the main looper, so the page's fragment exists before its
 * views are looked up. One test keeps a MainActivity paused while a pot is removed, to show that
 * the grid drops it on resume.
 */
package com.peldatia.android.dodolgarden.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.data.StaticData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import demo.galmoori.datausage.CompanionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PlantDetailTest {
	/**
	 * TEL is the number as stored with the plant; RAW is the same digits in the form the companion
	 * app's call records use.
	 */
	private static final String TEL = "010-1234-5678";
	private static final String RAW = "01012345678";
	/**
	 * One hour in milliseconds, used to place calls relative to now.
	 */
	private static final long H = 3600000L;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Taken once per test, so the seeded call times and the expected dates are computed from the
	 * same instant.
	 */
	private final long now = System.currentTimeMillis();

	/** The companion app with this number's calls: 2 sent (90 s, 30 s), 1 received (60 s), besides noise. */
	private void companionWithCalls() {
		CompanionApp.install();
		CompanionApp.addCall(RAW, 12, now - 50 * H, 90);
		CompanionApp.addCall(RAW, 11, now - 26 * H, 60);
		CompanionApp.addCall(RAW, 12, now - 2 * H, 30);
		// Zero-length, so it is counted neither in the statistics nor in the recent list, although
		// it is this number's newest call.
		CompanionApp.addCall(RAW, 11, now - H, 0);
		// Another number's call, which must not show up anywhere for TEL.
		CompanionApp.addCall("01099998888", 11, now - 3 * H, 500);
		// Forty days old, old enough to be left out of both the statistics and the recent list.
		CompanionApp.addCall(RAW, 12, now - 40 * 24 * H, 700);
	}

	private int addPlant(String name, String alias, String tel) {
		GardenDBHandler handler = new GardenDBHandler(app);
		// Passes the companion check's current result as the last argument; loadIndexByTelNumber
		// then gives back the new row's index for the intent.
		handler.addPlant(name, alias, tel, 1, 0, 8500, DodolPhoneChecker.getInstance(app).isExist());
		return handler.loadIndexByTelNumber(tel);
	}

	/**
	 * from_main decides the back behaviour: false makes back start MainActivity with CLEAR_TOP and
	 * finish, while true only finishes.
	 */
	private PlantDetailActivity open(int index, String tel, boolean fromMain) {
		Intent intent = new Intent(app, PlantDetailActivity.class)
				.putExtra("index", index).putExtra("tell_num", tel).putExtra("from_main", fromMain);
		PlantDetailActivity activity = Robolectric.buildActivity(PlantDetailActivity.class, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return activity;
	}

	private static ViewPager pager(PlantDetailActivity a) {
		return (ViewPager) a.findViewById(R.id.view_pager);
	}

	/**
	 * FragmentPagerAdapter tags each page fragment as "android:switcher:" + pager id + ":" +
	 * position; the idle lets the pager create that fragment first, so the lookup finds a page not
	 * yet visited.
	 */
	private static View page(PlantDetailActivity a, int pos) {
		pager(a).setCurrentItem(pos);
		shadowOf(getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + pos).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, which reaches the header views outside the pager pages.
	 */
	private static String text(PlantDetailActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/**
	 * Checks the pager's current item and that only the selected tab has the select colour and a
	 * visible tail; every other tail must be INVISIBLE, not GONE.
	 */
	private void assertTab(PlantDetailActivity a, int selected) {
		int[] tabs = { R.id.btn_tab_0, R.id.btn_tab_1, R.id.btn_tab_2, R.id.btn_tab_3 };
		int[] tails = { R.id.btn_tab_tail_0, R.id.btn_tab_tail_1, R.id.btn_tab_tail_2, R.id.btn_tab_tail_3 };
		assertEquals(selected, pager(a).getCurrentItem());
		for (int i = 0; i < 4; i++) {
			int colour = app.getColor(i == selected ? R.color.text_tab_select : R.color.text_tab_not_select);
			assertEquals(colour, ((TextView) a.findViewById(tabs[i])).getCurrentTextColor());
			assertEquals(i == selected ? View.VISIBLE : View.INVISIBLE, a.findViewById(tails[i]).getVisibility());
		}
	}

	@Test
	public void detailShowsThePlantAndSwitchesPages() {
		companionWithCalls();
		int index = addPlant("홍길동", "길동이", TEL);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before opening; the count of 0 after open shows that opening the
		// detail cancels it.
		nm.notify(7, new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_launcher).build());

		PlantDetailActivity a = open(index, TEL, false);
		assertEquals(0, shadowOf(nm).size());
		PlantBase plant = new GardenDBHandler(app).loadPlant(index);
		assertEquals(app.getString(R.string.title_activity_plant_detail), text(a, R.id.text_title));
		assertEquals(plant.getIcon(), shadowOf(((ImageView) a.findViewById(R.id.detail_img_plant)).getDrawable()).getCreatedFromResId());
		assertEquals("홍길동", text(a, R.id.detail_name));
		assertEquals("길동이", text(a, R.id.text_plant_name));
		assertEquals(View.VISIBLE, a.findViewById(R.id.img_name_tag).getVisibility());
		assertEquals(PhoneNumberUtils.formatNumber(TEL), text(a, R.id.detail_number));
		// The newest call with this number is an hour old, so the header reports today.
		assertEquals("마지막 통화 : 오늘", text(a, R.id.detail_latest_call));

		// With the companion app present, the detail opens on tab 1.
		assertTab(a, 1);
		a.findViewById(R.id.btn_tab_3).performClick();
		assertTab(a, 3);
		// The tail under a tab is clickable too and selects its tab.
		a.findViewById(R.id.btn_tab_tail_0).performClick();
		assertTab(a, 0);
		pager(a).setCurrentItem(2); // what a swipe does
		assertTab(a, 2);

		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		// Back starts the main screen again because this detail was opened with from_main false.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// an alias equal to the name hides it and its tag; opened from main, back only closes
		int same = addPlant("김영희", "김영희", "010-2222-3333");
		PlantDetailActivity b = open(same, "010-2222-3333", true);
		assertEquals(View.GONE, b.findViewById(R.id.text_plant_name).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.img_name_tag).getVisibility());
		b.onBackPressed();
		assertTrue(b.isFinishing());
		// Nothing is started: when opened from main, back just finishes.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void withoutCompanionPagesOneToThreeOfferItsStorePage() {
		// The check is refreshed while no CompanionApp has been installed in this test.
		DodolPhoneChecker.getInstance(app).update(app);
		int index = addPlant("홍길동", "길동이", TEL);
		PlantDetailActivity a = open(index, TEL, false);
		// Without the companion app the detail opens on tab 0, and pages 1 to 3 each carry the
		// install button instead of call data.
		assertTab(a, 0);
		for (int pos = 1; pos <= 3; pos++) {
			View install = page(a, pos).findViewById(R.id.btn_dodol_install);
			install.performClick();
			Intent store = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// Each button opens the store page for the companion package.
			assertEquals("market://details?id=demo.galmoori.datausage", store.getDataString());
		}
	}

	@Test
	public void careCallsEditsAndRemovesThePot() {
		// Uses up the first-run flag, so the MainActivity started below keeps the two plants.
		new PreferenceData(app).isFirstRun();
		companionWithCalls();
		int index = addPlant("홍길동", "길동이", TEL);
		addPlant("김철수", "철수", "010-5555-6666");
		// the banner server is not rebuilt: its cached list counts as fresh, so no download is tried
		app.getSharedPreferences("DodolAppsV2", 0).edit().putLong("last_update", System.currentTimeMillis()).commit();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		GridView grid = (GridView) main.get().findViewById(R.id.grid_pots);
		assertEquals(2, grid.getAdapter().getCount());
		// Paused, not destroyed, so the later resume shows whether the grid reloads after the
		// removal.
		main.pause();

		PlantDetailActivity a = open(index, TEL, true);
		View care = page(a, 0);
		// The call button fires ACTION_CALL with the stored, dashed number as a tel: URI.
		care.findViewById(R.id.btn_call_pot).performClick();
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + TEL, call.getDataString());

		// Edit reuses the add flow's second step, with mod true plus this plant's index and
		// number.
		care.findViewById(R.id.btn_mod_pot).performClick();
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(AddPlantStep2Activity.class.getName(), edit.getComponent().getClassName());
		assertTrue(edit.getBooleanExtra("mod", false));
		assertEquals(index, edit.getIntExtra("index", -1));
		assertEquals(TEL, edit.getStringExtra("tell_num"));

		// cancel keeps the pot; delete removes it and closes the screen
		care.findViewById(R.id.btn_remove_pot).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.alert_del_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// The negative button only dismisses, so the row remains.
		assertTrue(new GardenDBHandler(app).loadPlant(index) != null);

		care.findViewById(R.id.btn_remove_pot).performClick();
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(app.getString(R.string.alert_btn_del), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// After confirming, the row is gone and the detail finishes.
		assertNull(new GardenDBHandler(app).loadPlant(index));
		assertTrue(a.isFinishing());

		// Resuming reloads the grid from the database: 2 pots become 1, the other plant.
		main.resume();
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("철수", ((PlantBase) grid.getAdapter().getItem(0)).getAlias());
	}

	@Test
	public void statisticsCountThisNumbersCallsOfTheLastMonth() {
		companionWithCalls();
		// Page 1 of a detail opened for TEL.
		View stat = page(open(addPlant("홍길동", "길동이", TEL), TEL, false), 1);
		// 3 calls are counted: sent 90 s and 30 s plus received 60 s. The zero-length, old and
		// other-number calls are left out, so the total is 180 s and the average is 180 / 3 = 60
		// s.
		assertEquals("3", text(stat, R.id.text_total_count));
		assertEquals(app.getResources().getQuantityString(R.plurals.frag_stat_times, 3, 3), text(stat, R.id.text_total_count_def));
		assertEquals(StaticData.getDuration(app, 180), text(stat, R.id.text_total_time));
		assertEquals(String.format(app.getString(R.string.stat_avg), StaticData.getDuration(app, 60)), text(stat, R.id.text_total_avg));
		assertEquals(app.getResources().getQuantityString(R.plurals.stat_count, 2, 2), text(stat, R.id.text_outgoing_count));
		assertEquals(app.getResources().getQuantityString(R.plurals.stat_count, 1, 1), text(stat, R.id.text_incoming_count));
		assertEquals(StaticData.getDuration(app, 120), text(stat, R.id.text_outgoing_time));
		assertEquals(StaticData.getDuration(app, 60), text(stat, R.id.text_incoming_time));
		int[] bars = { R.id.layout_count_left, R.id.layout_count_right, R.id.layout_time_left, R.id.layout_time_right };
		// Bar weights work as percentages: the left gets 66 for 2 of 3 calls and 120 of 180 s, and
		// the right gets the remaining 34.
		float[] weights = { 66, 34, 66, 34 };
		for (int i = 0; i < 4; i++) {
			View bar = stat.findViewById(bars[i]);
			assertEquals(View.VISIBLE, bar.getVisibility());
			assertEquals(weights[i], ((LinearLayout.LayoutParams) bar.getLayoutParams()).weight, 0f);
		}

		// A number with no calls at all: count 0, the no-log text in place of a time, an empty
		// average and all four bars INVISIBLE.
		View none = page(open(addPlant("김철수", "철수", "010-5555-6666"), "010-5555-6666", false), 1);
		assertEquals("0", text(none, R.id.text_total_count));
		assertEquals(app.getString(R.string.frag_recent_no_log), text(none, R.id.text_total_time));
		assertEquals("", text(none, R.id.text_total_avg));
		for (int bar : bars) {
			assertEquals(View.INVISIBLE, none.findViewById(bar).getVisibility());
		}
	}

	@Test
	public void recentCallsListNewestFirstWithTheirIcons() {
		companionWithCalls();
		// Page 2 is the recent-call list.
		View recent = page(open(addPlant("홍길동", "길동이", TEL), TEL, false), 2);
		ListView list = (ListView) recent.findViewById(R.id.recent_call_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, recent.findViewById(R.id.layout_no_recent).getVisibility());
		assertEquals(3, list.getAdapter().getCount());
		// Newest first: the same three calls the statistics count, each with its own date, length
		// and direction icon.
		long[] dates = { now - 2 * H, now - 26 * H, now - 50 * H };
		long[] durations = { 30, 60, 90 };
		int[] icons = { R.drawable.ico_recent_outgoing, R.drawable.ico_recent_incoming, R.drawable.ico_recent_outgoing };
		// Each row's date is expected in the app's date_format_1 pattern for the configured
		// locale.
		SimpleDateFormat format = new SimpleDateFormat(app.getString(R.string.date_format_1), app.getResources().getConfiguration().locale);
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(format.format(dates[i]), text(row, R.id.item_date));
			assertEquals(StaticData.getDuration(app, durations[i]), text(row, R.id.item_duration));
			assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.img_call)).getDrawable()).getCreatedFromResId());
		}

		View none = page(open(addPlant("김철수", "철수", "010-5555-6666"), "010-5555-6666", false), 2);
		// With no calls the list is GONE and the no-recent layout shows.
		assertEquals(View.GONE, none.findViewById(R.id.recent_call_list).getVisibility());
		assertEquals(View.VISIBLE, none.findViewById(R.id.layout_no_recent).getVisibility());
	}

	/**
	 * Only the day and the hour are set, to noon; minutes and seconds stay as they are now.
	 */
	private long dayOfThisMonth(int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		c.set(Calendar.HOUR_OF_DAY, 12);
		return c.getTimeInMillis();
	}

	@Test
	public void calendarMarksThisMonthsCallsAndToday() {
		CompanionApp.install();
		CompanionApp.addCall(RAW, 11, dayOfThisMonth(2), 60);
		CompanionApp.addCall(RAW, 12, dayOfThisMonth(3), 30);
		// Zero-length, so day 4 gets no mark.
		CompanionApp.addCall(RAW, 11, dayOfThisMonth(4), 0);
		// Another number's call, so day 5 gets no mark.
		CompanionApp.addCall("01099998888", 12, dayOfThisMonth(5), 40);
		CompanionApp.addCall(RAW, 12, dayOfThisMonth(1) - 24 * H, 50); // last month's last day
		View cal = page(open(addPlant("홍길동", "길동이", TEL), TEL, false), 3);

		Calendar today = Calendar.getInstance();
		// The header shows today's date in the date_format_0 pattern.
		assertEquals(new SimpleDateFormat(app.getString(R.string.date_format_0)).format(today.getTime()), text(cal, R.id.text_date));
		int[] weeks = { R.id.week_0, R.id.week_1, R.id.week_2, R.id.week_3, R.id.week_4, R.id.week_5 };
		int[] days = { R.id.day_1, R.id.day_2, R.id.day_3, R.id.day_4, R.id.day_5, R.id.day_6, R.id.day_7 };
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(dayOfThisMonth(1));
		int shown = 0;
		// Six weeks of seven cells. The first of the month sits in column DAY_OF_WEEK - 1, so a
		// month starting on Sunday starts in column 0; blank cells fill the rest.
		for (int w = 0; w < 6; w++) {
			for (int d = 0; d < 7; d++) {
				View cell = cal.findViewById(weeks[w]).findViewById(days[d]);
				String day = text(cell, R.id.item_day);
				if (w == 0 && d == first.get(Calendar.DAY_OF_WEEK) - 1) assertEquals("1", day);
				if (day.length() > 0) shown++;
				// Only day 2 has the incoming mark, and only day 3 has the outgoing one.
				assertEquals(day.equals("2") ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.img_incoming).getVisibility());
				assertEquals(day.equals("3") ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.img_outgoing).getVisibility());
				boolean isToday = day.equals(String.valueOf(today.get(Calendar.DAY_OF_MONTH)));
				assertEquals(isToday ? View.VISIBLE : View.INVISIBLE, cell.findViewById(R.id.img_today).getVisibility());
			}
		}
		// The count of non-blank cells equals the month's day count, so each day appears once and
		// no day from the adjacent months is shown.
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), shown);
	}
}
