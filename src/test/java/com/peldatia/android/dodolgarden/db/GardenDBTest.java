/*
 * Checks GardenDBHandler's listing and lookup of plants, and SoundSearcher's matching of Korean
 * names against queries, under Robolectric. Results are compared as strings of aliases built by
 * the helper below.
 */
package com.peldatia.android.dodolgarden.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldatia.android.dodolgarden.plant.PlantBase;

import demo.galmoori.datausage.CompanionApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GardenDBTest {

	/**
	 * Joins the aliases in list order and writes a null entry as "-", so a gap in a returned list
	 * shows up in the compared string.
	 */
	private static String aliases(ArrayList<PlantBase> list) {
		StringBuilder sb = new StringBuilder();
		for (PlantBase p : list) sb.append(p == null ? "-" : p.getAlias());
		return sb.toString();
	}

	@Test
	public void plantsAreSortedByKeyAndOrder() {
		CompanionApp.install();
		CompanionApp.addCall("0101", PlantBase.TYPE_CALL_SEND, 3000, 60);
		CompanionApp.addCall("0102", PlantBase.TYPE_CALL_RECEIVE, 1000, 60);
		CompanionApp.addCall("0103", PlantBase.TYPE_CALL_RECEIVE, 2000, 60);
		GardenDBHandler db = new GardenDBHandler(RuntimeEnvironment.getApplication());
		db.addPlant("n", "B", "010-1", PlantBase.TYPE_COUPLE, 0, 9000, true);
		db.addPlant("n", "C", "010-2", PlantBase.TYPE_FAMILY, 0, 3000, true);
		db.addPlant("n", "A", "010-3", PlantBase.TYPE_FRIEND, 0, 6000, true);

		// Plants were added as B (health 9000), C (3000) and A (6000). Key 0 orders by alias and
		// key 1 puts higher health first; for each key checked, order 1 reverses order 0.
		assertEquals("ABC", aliases(db.loadAllPlant(0, 0)));
		assertEquals("CBA", aliases(db.loadAllPlant(0, 1)));
		assertEquals("BAC", aliases(db.loadAllPlant(1, 0)));
		assertEquals("BAC", aliases(db.loadAllPlant(2, 0)));
		assertEquals("CAB", aliases(db.loadAllPlant(2, 1)));
		// With no arguments the list keeps the order of adding and ends with one null slot.
		assertEquals("BCA-", aliases(db.loadAllPlant()));

		// Removal goes by index, so the index is first found from the number. Afterwards that
		// number maps to -1.
		db.removePlant(db.loadIndexByTelNumber("010-1"));
		assertEquals(-1, db.loadIndexByTelNumber("010-1"));
		assertNull(db.loadPlant(999));
		assertEquals("CA", aliases(db.loadAllPlant(0, 1)));
	}

	@Test
	public void equalHealthOrLastCallKeepsTheGardenOrder() {
		GardenDBHandler db = new GardenDBHandler(RuntimeEnvironment.getApplication());
		db.addPlant("n", "A", "010-1", PlantBase.TYPE_COUPLE, 0, 5000, false);
		db.addPlant("n", "B", "010-2", PlantBase.TYPE_FAMILY, 0, 5000, false);
		assertEquals("AB", aliases(db.loadAllPlant(1, 0)));
		assertEquals("AB", aliases(db.loadAllPlant(2, 0)));
	}

	@Test
	public void initialConsonantsMatchSyllables() {
		// A query matches a contiguous run of syllables starting anywhere, and a bare initial
		// consonant stands for a syllable beginning with it. An empty query matches; reversed
		// order, a skipped syllable or a query longer than the name does not.
		assertTrue(SoundSearcher.matchString("홍길동", "ㅎㄱ"));
		assertTrue(SoundSearcher.matchString("홍길동", "홍길"));
		assertTrue(SoundSearcher.matchString("홍길동", "길ㄷ"));
		assertTrue(SoundSearcher.matchString("홍길동", ""));
		assertFalse(SoundSearcher.matchString("홍길동", "ㄱㅎ"));
		assertFalse(SoundSearcher.matchString("홍길동", "홍동"));
		assertFalse(SoundSearcher.matchString("홍길동", "홍길동전"));
		assertFalse(SoundSearcher.matchString("홍길동", "ㅎㄱㄷㅇ"));
	}
}
