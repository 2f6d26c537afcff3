/*
 * Drives MainActivity under Robolectric against the real garden database and preferences. It
 * checks two things: the first-run welcome that empties the garden, and the pot grid's count,
 * order, icons and click-through. Each test seeds plants through GardenDBHandler and sort settings
 * through PreferenceData before calling start(), since the activity reads both when it is built.
 */
package com.peldatia.android.dodolgarden.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.data.PreferenceData;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The application context shared with the activity, so plants and preferences written here are
	 * the ones the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private MainActivity start() {
		// the banner server is not rebuilt: its cached list counts as fresh, so no download is tried
		context.getSharedPreferences("DodolAppsV2", 0).edit().putLong("last_update", System.currentTimeMillis()).commit();
		// setup() takes the activity through create, start and resume; the idle that follows runs
		// anything posted to the main looper during startup, before the caller asserts.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void firstStartClearsTheGardenAndWelcomes() {
		// Added before the first start on purpose: the empty grid below shows that the first run
		// wiped it.
		new GardenDBHandler(context).addPlant("홍길동", "길동", "010-1111-2222", 1, 0, 8500, false);
		MainActivity activity = start();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(context.getString(R.string.alert_first_title), shadowOf(dialog).getTitle().toString());
		assertEquals(context.getString(R.string.alert_first_msg), shadowOf(dialog).getMessage().toString());
		assertEquals(0, ((GridView) activity.findViewById(R.id.grid_pots)).getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add_empty).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_plant_pots).getVisibility());
		// the welcome shows only once
		assertEquals(false, new PreferenceData(context).isFirstRun());
	}

	@Test
	public void gardenShowsOnePotPerPlantInTheSortOrder() {
		PreferenceData pref = new PreferenceData(context);
		// Reading the first-run flag here uses it up, so the start below does not clear the three
		// plants added next.
		pref.isFirstRun();
		pref.setSortBy(1);
		pref.setSortOrder(0);
		GardenDBHandler handler = new GardenDBHandler(context);
		handler.addPlant("김철수", "철수", "010-1111-1111", 0, 0, 2000, false);
		handler.addPlant("이영희", "영희", "010-2222-2222", 2, 0, 9500, false);
		handler.addPlant("박민수", "민수", "010-3333-3333", 1, 0, 6000, false);

		MainActivity activity = start();
		GridView grid = (GridView) activity.findViewById(R.id.grid_pots);
		assertEquals(3, grid.getAdapter().getCount());
		// With sort key 1 and order 0, the expected order follows the sixth addPlant argument from
		// high to low: 9500, 6000, 2000.
		String[] aliases = { "영희", "민수", "철수" };
		int[] icons = { R.drawable.flower3_1, R.drawable.flower2_4, R.drawable.flower1_6 };
		for (int i = 0; i < 3; i++) {
			View pot = grid.getAdapter().getView(i, null, grid);
			assertEquals(aliases[i], ((TextView) pot.findViewById(R.id.text_plant_name)).getText().toString());
			assertEquals(icons[i], shadowOf(((ImageView) pot.findViewById(R.id.img_plant)).getDrawable()).getCreatedFromResId());
		}
		assertEquals(View.GONE, activity.findViewById(R.id.layout_empty).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_plant_pots).getVisibility());

		// descending alias order, as a pot click opens its detail
		pref.setSortBy(0);
		pref.setSortOrder(1);
		// A second, new activity is built so the changed sort settings are read at creation.
		activity = start();
		grid = (GridView) activity.findViewById(R.id.grid_pots);
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("철수", ((TextView) first.findViewById(R.id.text_plant_name)).getText().toString());
		// Clicking the pot's layout starts the detail screen with that plant's number as the
		// tell_num extra.
		first.findViewById(R.id.layout_plant).performClick();
		assertEquals("010-1111-1111", shadowOf(activity).getNextStartedActivity().getStringExtra("tell_num"));
	}
}
