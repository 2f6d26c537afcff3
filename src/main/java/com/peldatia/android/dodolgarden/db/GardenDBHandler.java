/*
 * Stores the plants in one SQLite table and turns each row into a PlantCouple, PlantFamily or
 * PlantFriend by its type column. Health and last call date change in two ways: calls are read
 * from the companion app's provider after the plant's last counted call, or a single call's start
 * and end are passed in with a number. degradePlantHealth lowers health and posts a notification
 * for a plant in bad shape. Every method opens the database through getWritableDatabase or
 * getReadableDatabase itself, so callers only build the helper and close it when done.
 */
package com.peldatia.android.dodolgarden.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.util.Log;

import com.peldatia.android.dodolgarden.NotificationPlant;
import com.peldatia.android.dodolgarden.plant.PlantBase;
import com.peldatia.android.dodolgarden.plant.PlantCouple;
import com.peldatia.android.dodolgarden.plant.PlantFamily;
import com.peldatia.android.dodolgarden.plant.PlantFriend;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The garden: one table of plants. The index column is the "index" every screen passes.
 */
public class GardenDBHandler extends SQLiteOpenHelper {
	private static final String TAG = "GardenDBHandler";

	private static final String DB_NAME = "garden.db";
	private static final int DB_VERSION = 1;

	private static final String TABLE_PLANT = "plants";
	/**
	 * AUTOINCREMENT makes SQLite never reuse the index of a removed plant, so an index held by
	 * another screen cannot come to mean a different plant.
	 */
	private static final String COL_INDEX = "plant_index";
	private static final String COL_TEL = "tel_number";
	private static final String COL_NAME = "name";
	private static final String COL_ALIAS = "alias";
	private static final String COL_TYPE = "type";
	private static final String COL_IMG = "img";
	private static final String COL_HEALTH = "health";
	private static final String COL_LAST_CALL = "last_call_date";

	// calls shorter than this (seconds) give a plant nothing, as PlantBase.updateState says
	private static final int MIN_CALL_SECOND = 10;

	/**
	 * Kept to reach the companion provider and to post notifications, not only to open the
	 * database.
	 */
	private Context context;

	public GardenDBHandler(Context context) {
		// Raising DB_VERSION makes SQLite run onUpgrade on the next open, which discards every
		// stored plant.
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_PLANT + " ("
				+ COL_INDEX + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COL_TEL + " TEXT, "
				+ COL_NAME + " TEXT, "
				+ COL_ALIAS + " TEXT, "
				+ COL_TYPE + " INTEGER, "
				+ COL_IMG + " INTEGER, "
				+ COL_HEALTH + " INTEGER, "
				+ COL_LAST_CALL + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No migration: the table and all its rows are dropped and created empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLANT);
		onCreate(db);
	}

	/**
	 * Takes name, alias, tel in that order, unlike updatePlant; the index is chosen by SQLite, and
	 * the insert's result is not checked.
	 */
	public void addPlant(String name, String alias, String tel, int type, int img, int health, boolean dodolPhoneExist) {
		long lastCallDate = 0;
		// Without the companion app the last call date stays 0, so a new plant has no counted call
		// yet.
		if (dodolPhoneExist) {
			lastCallDate = new DodolCallUsageHandler(context).getLastCallDate(tel);
		}
		ContentValues values = new ContentValues();
		values.put(COL_TEL, tel);
		values.put(COL_NAME, name);
		values.put(COL_ALIAS, alias);
		values.put(COL_TYPE, type);
		values.put(COL_IMG, img);
		values.put(COL_HEALTH, health);
		values.put(COL_LAST_CALL, lastCallDate);
		getWritableDatabase().insert(TABLE_PLANT, null, values);
	}

	/**
	 * Only number, image, health, type and alias change; name and last call date stay, and an
	 * index with no row updates nothing without error.
	 */
	public void updatePlant(int index, String tel, int img, int health, int type, String alias) {
		ContentValues values = new ContentValues();
		values.put(COL_TEL, tel);
		values.put(COL_IMG, img);
		values.put(COL_HEALTH, health);
		values.put(COL_TYPE, type);
		values.put(COL_ALIAS, alias);
		getWritableDatabase().update(TABLE_PLANT, values, COL_INDEX + " = ?",
				new String[] { String.valueOf(index) });
	}

	public void removePlant(int index) {
		getWritableDatabase().delete(TABLE_PLANT, COL_INDEX + " = ?",
				new String[] { String.valueOf(index) });
	}

	public void removeAllPlant() {
		getWritableDatabase().delete(TABLE_PLANT, null, null);
	}

	private PlantBase toPlant(Cursor c) {
		int index = c.getInt(c.getColumnIndex(COL_INDEX));
		String tel = c.getString(c.getColumnIndex(COL_TEL));
		String name = c.getString(c.getColumnIndex(COL_NAME));
		String alias = c.getString(c.getColumnIndex(COL_ALIAS));
		int type = c.getInt(c.getColumnIndex(COL_TYPE));
		int img = c.getInt(c.getColumnIndex(COL_IMG));
		int health = c.getInt(c.getColumnIndex(COL_HEALTH));
		long lastCallDate = c.getLong(c.getColumnIndex(COL_LAST_CALL));
		// Any type other than TYPE_COUPLE or TYPE_FAMILY, an unknown value included, becomes a
		// PlantFriend.
		switch (type) {
		case PlantBase.TYPE_COUPLE:
			return new PlantCouple(index, tel, name, alias, img, health, lastCallDate);
		case PlantBase.TYPE_FAMILY:
			return new PlantFamily(index, tel, name, alias, img, health, lastCallDate);
		default:
			return new PlantFriend(index, tel, name, alias, img, health, lastCallDate);
		}
	}

	/**
	 * Writes only health and last call date, so other fields changed on the object are not stored
	 * by this method.
	 */
	private void savePlant(PlantBase plant) {
		ContentValues values = new ContentValues();
		values.put(COL_HEALTH, plant.getHealth());
		values.put(COL_LAST_CALL, plant.getLastCallDate());
		getWritableDatabase().update(TABLE_PLANT, values, COL_INDEX + " = ?",
				new String[] { String.valueOf(plant.getIndex()) });
	}

	private ArrayList<PlantBase> queryPlants(String selection, String[] args) {
		ArrayList<PlantBase> list = new ArrayList<PlantBase>();
		// A null column list reads every column, and rows come in ascending index order.
		Cursor c = getReadableDatabase().query(TABLE_PLANT, null, selection, args, null, null, COL_INDEX);
		while (c.moveToNext()) {
			list.add(toPlant(c));
		}
		c.close();
		return list;
	}

	/**
	 * The plant, or null.
	 */
	public PlantBase loadPlant(int index) {
		ArrayList<PlantBase> list = queryPlants(COL_INDEX + " = ?", new String[] { String.valueOf(index) });
		// The index is the primary key, so the list holds at most one plant.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * All plants, sorted as PlantList.sort does: sortBy 0 alias, 1 health, 2 last call; reversed
	 * when sortOrder is 1.
	 */
	public ArrayList<PlantBase> loadAllPlant(int sortBy, int sortOrder) {
		ArrayList<PlantBase> list = queryPlants(null, null);
		// Collections.sort is stable, so plants with equal keys keep their index order; any sortBy
		// other than 1 or 2 sorts by alias.
		switch (sortBy) {
		case 1:
			Collections.sort(list, PlantBase.comparatorByHealth);
			break;
		case 2:
			Collections.sort(list, PlantBase.comparatorByLastCall);
			break;
		default:
			Collections.sort(list, PlantBase.comparatorByAlias);
			break;
		}
		// Any sortOrder other than 1 keeps the ascending order.
		if (sortOrder == 1)
			Collections.reverse(list);
		return list;
	}

	/**
	 * All plants, ending in the null entry PlantList keeps at its end.
	 */
	public ArrayList<PlantBase> loadAllPlant() {
		ArrayList<PlantBase> list = queryPlants(null, null);
		// Callers of this overload must expect a null as the last element, even when there are no
		// plants.
		list.add(null);
		return list;
	}

	public ArrayList<String> loadAllTelNumber() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = getReadableDatabase().query(TABLE_PLANT, new String[] { COL_TEL }, null, null, null, null, COL_INDEX);
		while (c.moveToNext()) {
			// Column 0 is the only column asked for, the number as stored, dashes included.
			list.add(c.getString(0));
		}
		c.close();
		return list;
	}

	public int[] loadAllIndex() {
		Cursor c = getReadableDatabase().query(TABLE_PLANT, new String[] { COL_INDEX }, null, null, null, null, COL_INDEX);
		// The array is sized from the row count before any row is read.
		int[] indexList = new int[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			indexList[i] = c.getInt(0);
		}
		c.close();
		return indexList;
	}

	/**
	 * The index of the plant with that number, or -1.
	 */
	public int loadIndexByTelNumber(String tel) {
		int index = -1;
		// The number must equal the stored text exactly, so "010-1234" and "0101234" give
		// different results; with several matches the lowest index wins.
		Cursor c = getReadableDatabase().query(TABLE_PLANT, new String[] { COL_INDEX }, COL_TEL + " = ?",
				new String[] { tel }, null, null, COL_INDEX);
		if (c.moveToFirst()) {
			index = c.getInt(0);
		}
		c.close();
		return index;
	}

	/**
	 * Lowers the plant by its hourly rate; at STATUS_BAD or worse it asks for a call by notification.
	 */
	public void degradePlantHealth(int index, int hours) {
		PlantBase plant = loadPlant(index);
		if (plant == null) return;
		// The lowered health is saved before the status check, so the notification reflects what
		// is stored.
		plant.decreaseHealth(hours);
		savePlant(plant);
		if (plant.getStatus() <= PlantBase.STATUS_BAD) {
			new NotificationPlant(context).showNotification(plant.getAlias(), index,
					plant.getTelnumber(), plant.getIcon());
		}
	}

	/**
	 * A call CallStateReceiver saw on its own (no direction known, so it counts as sent). tel is
	 * without '-'.
	 */
	public void updatePlantHealth(String tel, long start, long end) {
		// Milliseconds to whole seconds, truncated: a 9999 ms call gives 9 s, under
		// MIN_CALL_SECOND, and counts for nothing.
		long duration = (end - start) / 1000;
		if (duration < MIN_CALL_SECOND) return;
		for (PlantBase plant : queryPlants(null, null)) {
			// Every plant whose number matches once its dashes are removed is updated, so two
			// plants with one number both gain from the call.
			if (plant.getTelnumber() != null && plant.getTelnumber().replace("-", "").equals(tel)) {
				plant.updateState(end, PlantBase.TYPE_CALL_SEND, duration);
				plant.setLastCallDate(end);
				savePlant(plant);
				Log.d(TAG, "updatePlantHealth : " + plant.getAlias() + ", health : " + plant.getHealth());
			}
		}
	}

	/**
	 * The plant takes the calls the companion app logged since its last call.
	 */
	public void updatePlantHealth(int index) {
		PlantBase plant = loadPlant(index);
		if (plant == null || plant.getTelnumber() == null) return;
		// Starting one millisecond after the last counted call keeps that call from being counted
		// twice; the range ends now.
		Cursor c = new DodolCallUsageHandler(context).readDodolCallUsage(plant.getLastCallDate() + 1,
				System.currentTimeMillis());
		// Without the provider the plant is left as it was.
		if (c == null) return;
		String tel = plant.getTelnumber().replace("-", "");
		long lastCallDate = plant.getLastCallDate();
		int indexColDate = c.getColumnIndex(CallLog.Calls.DATE);
		int indexColDuration = c.getColumnIndex(CallLog.Calls.DURATION);
		int indexColNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
		int indexColType = c.getColumnIndex(CallLog.Calls.TYPE);
		// Rows come newest first; the last call date kept is the largest date seen, so it does not
		// depend on that order.
		while (c.moveToNext()) {
			// The provider's number must equal the stored number with dashes removed; any other
			// form of the same number is skipped.
			if (!tel.equals(c.getString(indexColNumber))) continue;
			long date = c.getLong(indexColDate);
			plant.updateState(date, c.getInt(indexColType), c.getLong(indexColDuration));
			if (date > lastCallDate) lastCallDate = date;
		}
		c.close();
		// Saved even when no row matched, which writes back the same values.
		plant.setLastCallDate(lastCallDate);
		savePlant(plant);
	}
}
