/*
 * Robolectric tests of adding and editing a plant, driving the real AddPlantStep1Activity and
 * AddPlantStep2Activity against the real GardenDBHandler. Step 1 is fed a fake contacts provider,
 * and its list, search by Hangul initials and hand-off to step 2 are checked. Step 2 is checked
 * for the type and alias it saves, the starting health with and without the companion app's call
 * history, edit mode, and a missing or stale index.
 */
package com.peldatia.android.dodolgarden.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldatia.android.dodolgarden.DodolPhoneChecker;
import com.peldatia.android.dodolgarden.R;
import com.peldatia.android.dodolgarden.db.GardenDBHandler;
import com.peldatia.android.dodolgarden.plant.PlantBase;

import demo.galmoori.datausage.CompanionApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddPlantTest {
	/**
	 * One day in milliseconds.
	 */
	private static final long DAY = 86400000L;

	/** The phone's contacts: rows of (display name, number), in name order as the real provider sorts them. */
	public static class Contacts extends ContentProvider {
		/**
		 * Set by each test before the provider is registered; each row is name then number,
		 * matching the two columns the activity asks for.
		 */
		static String[][] rows;
		@Override public boolean onCreate() { return true; }
		/**
		 * Selection and sort are ignored, so the activity sees the rows in the array's order with
		 * nothing filtered out.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			for (String[] row : rows) c.addRow(row);
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private Application app;
	private GardenDBHandler db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new GardenDBHandler(app);
		// the checker keeps its answer in static fields; start each test without the companion app
		DodolPhoneChecker.getInstance(app).update(app);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Builds each adapter row with getView and joins them as "name number;", so one assertion
	 * checks the whole visible list and its order.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			sb.append(((TextView) v.findViewById(R.id.item_name)).getText()).append(' ')
					.append(((TextView) v.findViewById(R.id.item_number)).getText()).append(';');
		}
		return sb.toString();
	}

	/**
	 * Starts step 2 with the same "name" and "tell_num" extras step 1 sends; setup() runs it
	 * through create, start and resume.
	 */
	private Activity step2(String name, String tel) {
		Intent intent = new Intent(app, AddPlantStep2Activity.class).putExtra("name", name).putExtra("tell_num", tel);
		return Robolectric.buildActivity(AddPlantStep2Activity.class, intent).setup().get();
	}

	/**
	 * Clicks close, which saves, then looks the plant up by the exact stored number; if the number
	 * were stored in another form, loadPlant(-1) would give null.
	 */
	private PlantBase saved(Activity step2, String tel) {
		step2.findViewById(R.id.btn_close).performClick();
		return db.loadPlant(db.loadIndexByTelNumber(tel));
	}

	@Test
	public void step1ListsUnplantedContactsOnceAndSearchesByInitials() {
		// Stored as "010-111-12222" while the contact is "010-1111-2222"; both are 01011112222
		// without dashes, and the test expects this contact to be left out of step 1.
		db.addPlant("김철수", "철수", "010-111-12222", 1, 0, 8500, false);
		Contacts.rows = new String[][] { { "김철수", "010-1111-2222" }, { "번호없음", null },
				{ "이몽룡", "010-5555-6666" }, { "홍길동", "010-1234-5678" }, { "홍길동", "01012345678" },
				{ "홍길순", "010-9999-0000" } };
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Activity step1 = Robolectric.buildActivity(AddPlantStep1Activity.class).setup().get();

		assertEquals(app.getString(R.string.title_activity_add_plant_step1), text(step1, R.id.text_title));
		ListView list = (ListView) step1.findViewById(R.id.contact_list);
		// The planted contact, the contact without a number and the second 홍길동 row with the same
		// number are gone, and numbers are shown regrouped, e.g. 010-5555-6666 as 010-555-56666.
		String all = "이몽룡 010-555-56666;홍길동 010-123-45678;홍길순 010-999-90000;";
		assertEquals(all, rows(list));

		EditText search = (EditText) step1.findViewById(R.id.edit_search_text);
		// Initials ㅎ and ㄱ match 홍길 at the start of both 홍 names; 이몽룡 starts with ㅇ and drops out.
		search.setText("ㅎㄱ");
		assertEquals("홍길동 010-123-45678;홍길순 010-999-90000;", rows(list));
		// Full syllables match anywhere in the name, not only at its start.
		search.setText("길순");
		assertEquals("홍길순 010-999-90000;", rows(list));
		search.setText("");
		assertEquals(all, rows(list));

		search.setText("ㅎㄱ");
		// Position 1 of the filtered list is 홍길순, while in the full list it is 홍길동, so this proves
		// the click reads the filtered rows.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AddPlantStep2Activity.class.getName(), next.getComponent().getClassName());
		assertEquals("홍길순", next.getStringExtra("name"));
		// The number handed to step 2 is the regrouped form shown in the list.
		assertEquals("010-999-90000", next.getStringExtra("tell_num"));

		step1.findViewById(R.id.btn_back).performClick();
		assertTrue(step1.isFinishing());
	}

	@Test
	public void step2SavesChosenTypeWithNameForEmptyAliasAndFullHealth() {
		Activity a = step2("홍길동", "010-123-45678");
		assertEquals("홍길동", text(a, R.id.text_name));
		assertEquals("010-123-45678", text(a, R.id.text_number));
		assertEquals(app.getString(R.string.title_activity_add_plant_step2), text(a, R.id.text_title));
		// Before any choice the family description is shown.
		assertEquals(app.getString(R.string.desc_flower_family_base), text(a, R.id.text_plant_detail_main));
		a.findViewById(R.id.btn_plant_couple).performClick();
		assertEquals(app.getString(R.string.desc_flower_couple_base), text(a, R.id.text_plant_detail_main));
		assertEquals(app.getString(R.string.desc_flower_couple_plus), text(a, R.id.text_plant_detail_sub));

		// The alias was left empty, so the name is saved as alias; with no companion app the
		// health is 8500 and the last call date 0.
		PlantBase p = saved(a, "010-123-45678");
		assertEquals("홍길동", p.getAlias());
		assertEquals(PlantBase.TYPE_COUPLE, p.getType());
		assertEquals(8500, p.getHealth());
		assertEquals(0L, p.getLastCallDate());
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// After an add the app returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP set.
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		a = step2("이몽룡", "010-555-56666");
		((EditText) a.findViewById(R.id.edit_alias)).setText("몽룡이");
		a.findViewById(R.id.btn_plant_friend).performClick();
		assertEquals(app.getString(R.string.desc_flower_friend_base), text(a, R.id.text_plant_detail_main));
		p = saved(a, "010-555-56666");
		assertEquals("몽룡이", p.getAlias());
		assertEquals(PlantBase.TYPE_FRIEND, p.getType());
	}

	@Test
	public void step2HealthLoses100ADaySinceTheCompanionAppsLastCall() {
		// Installed before step 2 is built, so the save reads this call history.
		CompanionApp.install();
		long now = System.currentTimeMillis();
		// Ten days and one hour before now.
		long lastCall = now - 10 * DAY - 3600000L;
		CompanionApp.addCall("01012345678", PlantBase.TYPE_CALL_SEND, now - 20 * DAY, 60);
		CompanionApp.addCall("01012345678", PlantBase.TYPE_CALL_RECEIVE, lastCall, 30);
		// A call with another number, which must not affect 홍길동.
		CompanionApp.addCall("01099990000", PlantBase.TYPE_CALL_SEND, now - 100 * DAY, 60);

		PlantBase p = saved(step2("홍길동", "010-123-45678"), "010-123-45678");
		// The newest matching call is 10 days and 1 hour old, so 8500 loses 10 whole days of 100
		// each; the extra hour counts for nothing, and the 20-day call is older.
		assertEquals(7500, p.getHealth());
		// The stored number 010-123-45678 matches the provider's 01012345678 once dashes are
		// removed.
		assertEquals(lastCall, p.getLastCallDate());
		// never below 2500
		assertEquals(2500, saved(step2("홍길순", "010-999-90000"), "010-999-90000").getHealth());
	}

	@Test
	public void editShowsStoredAliasAndTypeKeepsHealthAndFinishes() {
		// Health 6000 differs from a new plant's 8500, so the test can see whether an edit keeps
		// or resets it.
		db.addPlant("홍길동", "길동이", "010-123-45678", PlantBase.TYPE_FRIEND, 0, 6000, false);
		int index = db.loadIndexByTelNumber("010-123-45678");
		// The same extras FirstFragment sends for its edit button.
		Intent intent = new Intent(app, AddPlantStep2Activity.class).putExtra("mod", true)
				.putExtra("index", index).putExtra("tell_num", "010-123-45678");
		Activity a = Robolectric.buildActivity(AddPlantStep2Activity.class, intent).setup().get();

		assertEquals(app.getString(R.string.title_activity_mod_plant), text(a, R.id.text_title));
		assertEquals("홍길동", text(a, R.id.text_name));
		assertEquals("길동이", text(a, R.id.edit_alias));
		// The friend text shows that the stored type, not the default, is loaded.
		assertEquals(app.getString(R.string.desc_flower_friend_base), text(a, R.id.text_plant_detail_main));

		((EditText) a.findViewById(R.id.edit_alias)).setText("동생");
		a.findViewById(R.id.btn_plant_family).performClick();
		PlantBase p = saved(a, "010-123-45678");
		// The same index shows the edit updated the row instead of adding a new one.
		assertEquals(index, p.getIndex());
		assertEquals("동생", p.getAlias());
		assertEquals(PlantBase.TYPE_FAMILY, p.getType());
		// Health is kept at 6000, not reset to a new plant's value.
		assertEquals(6000, p.getHealth());
		assertTrue(a.isFinishing());
	}

	@Test
	public void editWithoutIndexShowsErrorAndCloses() {
		// Edit mode with no "index" extra at all.
		Intent intent = new Intent(app, AddPlantStep2Activity.class).putExtra("mod", true).putExtra("tell_num", "010");
		Activity a = Robolectric.buildActivity(AddPlantStep2Activity.class, intent).setup().get();
		assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());

		// a plant removed meanwhile: the same error, not an edit of nothing
		ShadowToast.reset();
		// Index 999 has no row, so loadPlant returns null and the screen must close with the same
		// error.
		a = Robolectric.buildActivity(AddPlantStep2Activity.class, intent.putExtra("index", 999)).setup().get();
		assertEquals(app.getString(R.string.error_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}
}
