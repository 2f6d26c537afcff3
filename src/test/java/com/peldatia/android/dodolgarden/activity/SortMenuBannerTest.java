/*
 * Covers three MainActivity features: the sort popup that writes sort key and order to
 * PreferenceData, the options menu that starts mail, share and store intents, and the banner fed
 * from the "DodolAppsV2" preferences cache. A @Before stamps that cache as fresh so no test starts
 * a download, and the banner test swaps the banner's HTTP client by reflection to capture click
 * reports. The sort popup is built by hand from the intent MainActivity fires, with main paused
 * meanwhile, so resuming main afterwards shows the saved order applied.
 */
package com.peldatia.android.dodolgarden.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;

import demo.galmoori.datausage.CompanionApp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SortMenuBannerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private SharedPreferences.Editor bannerCache() {
		// The banner's own preference file; "last_update", "data" and the click_item keys written
		// here are read by MainActivity at startup.
		return context.getSharedPreferences("DodolAppsV2", Context.MODE_PRIVATE).edit();
	}

	@Before
	public void freshBannerCache() {
		// a fresh cache: MainActivity's banner asks no server
		bannerCache().putLong("last_update", System.currentTimeMillis()).commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric does not start the next activity by itself. The sort button's intent is checked,
	 * main is paused as a real switch would pause it, and the popup is built from that intent.
	 */
	private static SortPopupActivity openSortPopup(ActivityController<MainActivity> main) {
		main.get().findViewById(R.id.btn_sort).performClick();
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(SortPopupActivity.class.getName(), intent.getComponent().getClassName());
		main.pause();
		return Robolectric.buildActivity(SortPopupActivity.class, intent).setup().get();
	}

	@Test
	public void sortPopupSavesKeyAndOrderAndTheGardenFollows() {
		// Main is set up before the plants are added, so its first-run clear cannot remove them;
		// they appear only after the resume.
		ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainController.get();
		GardenDBHandler db = new GardenDBHandler(context);
		db.addPlant("나영", "나", "010-1111-1111", 0, 0, 3000, false);
		db.addPlant("가영", "가", "010-2222-2222", 1, 0, 8000, false);
		db.addPlant("다영", "다", "010-3333-3333", 2, 0, 6000, false);

		SortPopupActivity popup = openSortPopup(mainController);
		int select = context.getColor(R.color.sort_popup_select);
		int nonSelect = context.getColor(R.color.sort_popup_non_select);
		Button asc = (Button) popup.findViewById(R.id.btn_sort_asc);
		Button desc = (Button) popup.findViewById(R.id.btn_sort_desc);
		// The popup opens on the defaults, alias key and ascending, so the ascending button is
		// highlighted and labelled for alias.
		assertEquals(context.getString(R.string.sort_asc_alias), asc.getText().toString());
		assertEquals(select, asc.getCurrentTextColor());

		// Switching the key relabels both order buttons and moves the tab highlight and tail.
		popup.findViewById(R.id.btn_sort_health).performClick();
		assertEquals(context.getString(R.string.sort_asc_health), asc.getText().toString());
		assertEquals(context.getString(R.string.sort_dsc_health), desc.getText().toString());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.btn_tab_tail_1).getVisibility());
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.btn_tab_tail_0).getVisibility());
		assertEquals(context.getColor(R.color.text_tab_select), ((Button) popup.findViewById(R.id.btn_sort_health)).getCurrentTextColor());
		popup.findViewById(R.id.btn_sort_last_call).performClick();
		assertEquals(context.getString(R.string.sort_dsc_call), desc.getText().toString());
		// Back to health before choosing descending, so sort key 1 and order 1 are what gets
		// saved.
		popup.findViewById(R.id.btn_sort_health).performClick();
		desc.performClick();
		assertEquals(select, desc.getCurrentTextColor());
		assertEquals(nonSelect, asc.getCurrentTextColor());

		popup.findViewById(R.id.btn_save).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
		PreferenceData pref = new PreferenceData(context);
		assertEquals(1, pref.getSortBy());
		assertEquals(1, pref.getSortOrder());

		// Resume reloads the grid with the new settings.
		mainController.resume();
		idle();
		// descending health: the most wilted first
		GridView grid = (GridView) main.findViewById(R.id.grid_pots);
		String[] shown = new String[3];
		for (int i = 0; i < 3; i++) {
			shown[i] = ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.text_plant_name)).getText().toString();
		}
		// The pots come in the order of the sixth addPlant argument rising: 3000, 6000, 8000.
		assertEquals("나 다 가", String.join(" ", shown));
	}

	@Test
	public void tapOutsideClosesSortPopupWithoutStoring() {
		SortPopupActivity popup = openSortPopup(Robolectric.buildActivity(MainActivity.class).setup());
		popup.findViewById(R.id.btn_sort_last_call).performClick();
		popup.findViewById(R.id.btn_sort_desc).performClick();
		// Tapping outside finishes with RESULT_CANCELED and drops the choices made before, leaving
		// both settings at 0.
		popup.findViewById(R.id.btn_outside).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(popup).getResultCode());
		PreferenceData pref = new PreferenceData(context);
		assertEquals(0, pref.getSortBy());
		assertEquals(0, pref.getSortOrder());
	}

	private static Menu openMenu(MainActivity main) {
		main.openOptionsMenu();
		idle();
		// The menu as the shadow recorded it after the idle; its items are addressed by position,
		// 0 to 2.
		return shadowOf(main).getOptionsMenu();
	}

	private static Intent choose(MainActivity main, Menu menu, int item) {
		// Selects an item the way the options panel would. Each share item must start a chooser,
		// and the caller unwraps the chooser's EXTRA_INTENT.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(item));
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		return started;
	}

	@Test
	public void menuMailsTheDeveloperRecommendsAndOffersTheCompanionApp() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		Menu menu = openMenu(main);
		assertEquals(context.getString(R.string.send_email_to_developer), menu.getItem(0).getTitle().toString());

		Intent mail = choose(main, menu, 0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The mail goes to the single feedback address in EXTRA_EMAIL.
		assertEquals("feedback@app-mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// no app of the share list installed: the plain text chooser
		Intent chooser = choose(main, menu, 1);
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		String recommend = share.getStringExtra(Intent.EXTRA_TEXT);
		// The store link carries the app's own package and an hl= parameter, so only the text up
		// to hl= is compared.
		assertTrue(recommend, recommend.startsWith(context.getString(R.string.title_recommend_msg)
				+ "\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName() + "&hl="));
		// No initial intents are added when no listed share app is installed.
		assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

		// Item 2 offers the companion app while it is not installed.
		assertTrue(menu.getItem(2).isVisible());
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(2));
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + CompanionApp.PACKAGE, store.getDataString());

		CompanionApp.install();
		// Pause and resume make main re-check the companion app, which hides item 2.
		controller.pause().resume();
		assertFalse(menu.getItem(2).isVisible());
	}

	@Test
	public void recommendOffersInstalledShareAppsAndSms() {
		PackageInfo kakao = new PackageInfo();
		kakao.packageName = "com.kakao.talk";
		// Registers a package from the share list, so MainActivity builds per-app share intents.
		shadowOf(context.getPackageManager()).installPackage(kakao);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		Intent chooser = choose(main, openMenu(main), 1);
		Intent sms = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// With a listed app present, the chooser is based on an SMS intent carrying the text as
		// sms_body, and the installed app gets an EXTRA_TEXT intent with the same text.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		String recommend = sms.getStringExtra("sms_body");
		assertTrue(recommend, recommend.startsWith(context.getString(R.string.title_recommend_msg)));
		Parcelable[] apps = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, apps.length);
		assertEquals("com.kakao.talk", ((Intent) apps[0]).getPackage());
		assertEquals(recommend, ((Intent) apps[0]).getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void bannerFromTheCacheShowsTheAppAndOpensItsLink() throws Exception {
		String json = "{\"random\":false,\"list\":[{\"title\":\"꽃달력\",\"description\":\"꽃 피는 날을 알려 드려요\","
				+ "\"packageName\":\"com.example.flowers\",\"linkUrl\":\"market://details?id=com.example.flowers\","
				+ "\"imageUrl\":\"\",\"bannerNo\":7,\"weight\":1}]}";
		// The cached list holds one banner with an empty image URL; with the fresh last_update
		// from @Before, it is shown without any request.
		bannerCache().putString("data", json).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		LinearLayout banner = (LinearLayout) main.findViewById(R.id.layout_banner);
		assertEquals(1, banner.getChildCount());
		View row = banner.getChildAt(0);
		assertEquals("꽃달력", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("꽃 피는 날을 알려 드려요", ((TextView) row.findViewById(R.id.description)).getText().toString());

		// the click statistics go to the ad server: keep them here
		final List<String> requests = new ArrayList<String>();
		// bannerApps and its client field are private, so reflection replaces that client with one
		// that records each GET URL and returns no handle.
		Field bannerField = MainActivity.class.getDeclaredField("bannerApps");
		bannerField.setAccessible(true);
		Object bannerApps = bannerField.get(main);
		Field clientField = bannerApps.getClass().getDeclaredField("client");
		clientField.setAccessible(true);
		clientField.set(bannerApps, new AsyncHttpClient() {
			@Override
			public RequestHandle get(String url, ResponseHandlerInterface handler) {
				requests.add(url);
				return null;
			}
		});
		// One click opens linkUrl and sends exactly one statistics request.
		row.performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("market://details?id=com.example.flowers", link.getDataString());
		assertEquals(1, requests.size());
	}

	@Test
	public void installOfAClickedAppIsNotCountedWhileItIsMissing() {
		// A click one minute ago on a package that is not installed.
		long clicked = System.currentTimeMillis() - 60000;
		bannerCache().putString("click_item_data", "{\"packageName\":\"com.example.flowers\",\"bannerNo\":7}")
				.putLong("click_item_time", clicked).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		// No install statistics are logged while the package is missing.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DodolLibrary"))
			assertFalse(item.msg, item.msg.startsWith("updateStats STATS_INSTALL"));
		// asked again at the next start
		assertEquals(clicked, context.getSharedPreferences("DodolAppsV2", Context.MODE_PRIVATE).getLong("click_item_time", -1));
	}

	@Test
	public void tamperedCompanionAppIsToldOnlyWhenSignedDifferently() {
		CompanionApp.install();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		// Set once the started main finds the companion app; a plain install shows no toast.
		assertTrue(MainActivity.dodolPhoneExist);
		assertNull(ShadowToast.getTextOfLatestToast());

		CompanionApp.installTampered();
		// After the replacement install, a pause and resume reruns the check, and the tampering
		// toast appears.
		controller.pause().resume();
		idle();
		assertEquals(context.getString(R.string.toast_msg_tampering), ShadowToast.getTextOfLatestToast());
	}
}
