package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * Stand-in for the device's own stores that Robolectric lacks: the SMS store (content://sms) and
 * the calendar's events (content://com.android.calendar/events), each a table in an in-memory
 * database with the columns the app reads. A URI ending in an id reaches that row only. It logs
 * each write, as a device's providers do. The host creates one per authority with the other
 * providers.
 */
public class ContentStoreStandIn extends ContentProvider {
	protected SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, type INTEGER, read INTEGER, address TEXT, body TEXT, date INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, dtstart INTEGER, dtend INTEGER, title TEXT,"
				+ " description TEXT, rrule TEXT, duration TEXT)");
		return true;
	}

	private static String table(Uri uri) {
		return "sms".equals(uri.getAuthority()) ? "sms" : uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection) {
		String last = uri.getLastPathSegment();
		if (last == null || !last.matches("\\d+")) {
			return selection;
		}
		return DatabaseUtils.concatenateWhere(selection, "_id = " + last);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public void shutdown() {
		db.close();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.i("ContentStore", "insert " + uri + " " + values);
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(table(uri), where(uri, selection), selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.i("ContentStore", "update " + uri + " " + values);
		return db.update(table(uri), values, where(uri, selection), selectionArgs);
	}
}
