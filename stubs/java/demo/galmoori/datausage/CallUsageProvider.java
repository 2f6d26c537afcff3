/*
 * Stand-in for the companion app's call-usage provider (package demo.galmoori.datausage, an
 * outside app that is not rebuilt): content://demo.galmoori.datausage/call_usage, rows with the
 * CallLog.Calls column names date (ms), duration (s), number and type (11 received, 12 sent),
 * kept in its own SQLite table. Runs and tests register it (see stubs/host CompanionApp).
 */
package demo.galmoori.datausage;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Keeps call_usage rows in a local SQLite table: onCreate builds the helper, query and insert
 * accept only the call_usage URI and return null for any other, and insert returns the new row id
 * appended to CONTENT_URI; delete and update change nothing and return 0.
 */
public class CallUsageProvider extends ContentProvider {
	public static final String AUTHORITY = "demo.galmoori.datausage";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/call_usage");

	private static final String TABLE = "call_usage";
	private static final int CALL_USAGE = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "call_usage", CALL_USAGE);
	}

	private SQLiteOpenHelper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, "call_usage.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ CallLog.Calls.DATE + " INTEGER, " + CallLog.Calls.DURATION + " INTEGER, "
					+ CallLog.Calls.NUMBER + " TEXT, " + CallLog.Calls.TYPE + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Helper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (MATCHER.match(uri) != CALL_USAGE) return null;
		return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALL_USAGE) return null;
		long id = helper.getWritableDatabase().insert(TABLE, null, values);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".call_usage";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
