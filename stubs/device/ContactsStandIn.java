/*
 * Makes each raw contact a contact of its own, with contact_id set to its _id, so raw contacts are
 * never merged into one contact as the device's store merges them.
 */
package device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.List;

/**
 * Stand-in for the device's contacts store (content://com.android.contacts), which Robolectric
 * lacks: raw contacts and their data rows, in the in-memory database of ContentStoreStandIn, one
 * contact per raw contact, read through the views the app queries (contacts, data, data/phones, data/emails,
 * raw_contact_entities, and the data of one contact or raw contact). As the device's store does, a
 * name row's display name (data1) is made from its given, middle and family names (data2, data5,
 * data3) when it has any, and is the contact's display name.
 */
public class ContactsStandIn extends ContentStoreStandIn {
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL = "vnd.android.cursor.item/email_v2";
	private static final String NAME = "vnd.android.cursor.item/name";
	@Override
	public boolean onCreate() {
		super.onCreate();
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, deleted INTEGER DEFAULT 0)");
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= 15; i++) {
			columns.append(", data").append(i).append(" TEXT");
		}
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0"
				+ columns + ")");
		String name = "(SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = '" + NAME + "' ORDER BY n._id LIMIT 1)";
		db.execSQL("CREATE VIEW data_view AS SELECT d.*, r.contact_id AS contact_id, " + name + " AS display_name,"
				+ " 1 AS in_visible_group FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id");
		// in_visible_group is fixed at 1 here, where on a device it depends on the contact's
		// groups.
		db.execSQL("CREATE VIEW contacts_view AS SELECT r.contact_id AS _id, " + name + " AS display_name, 1 AS in_visible_group,"
				+ " EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + PHONE + "') AS has_phone_number"
				+ " FROM raw_contacts r");
		db.execSQL("CREATE VIEW entity_view AS SELECT r._id AS _id, r.contact_id AS contact_id, d._id AS data_id, d.mimetype AS mimetype,"
				+ " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5"
				+ " FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
		return true;
	}

	static String and(String selection, String condition) {
		return DatabaseUtils.concatenateWhere(selection, condition);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String view;
		switch (path.get(0)) {
		case "contacts":
			if (path.size() == 3) {
				view = "data_view";
				selection = and(selection, "contact_id = " + Long.parseLong(path.get(1)));
			} else {
				view = "contacts_view";
				selection = path.size() == 2 ? and(selection, "_id = " + Long.parseLong(path.get(1))) : selection;
			}
			break;
		case "raw_contacts":
			view = path.size() == 3 ? "data_view" : "raw_contacts";
			selection = path.size() == 3 ? and(selection, "raw_contact_id = " + Long.parseLong(path.get(1)))
					: path.size() == 2 ? and(selection, "_id = " + Long.parseLong(path.get(1))) : selection;
			break;
		case "raw_contact_entities":
			view = "entity_view";
			break;
		default:
			view = "data_view";
			if (path.size() > 1) {
				// Any second segment other than phones is read as emails here, while the device's
				// store has further kinds, such as postals.
				selection = and(selection, "mimetype = '" + (path.get(1).equals("phones") ? PHONE : EMAIL) + "'");
			}
		}
		return db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("raw_contacts") && path.size() == 1) {
			long id = db.insert("raw_contacts", "deleted", new ContentValues());
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
			return ContentUris.withAppendedId(uri, id);
		}
		values = new ContentValues(values);
		if (path.get(0).equals("raw_contacts")) {
			values.put("raw_contact_id", Long.parseLong(path.get(1)));
		}
		if (path.size() > 1 && path.get(0).equals("data")) {
			values.put("mimetype", path.get(1).equals("phones") ? PHONE : EMAIL);
		}
		long id = db.insert("data", null, values);
		nameDisplayNames();
		return ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/data"), id);
	}

	private void nameDisplayNames() {
		db.execSQL("UPDATE data SET data1 = TRIM(REPLACE(COALESCE(data2, '') || ' ' || COALESCE(data5, '') || ' ' || COALESCE(data3, ''),"
				+ " '  ', ' ')) WHERE mimetype = '" + NAME + "' AND COALESCE(data2, data5, data3) IS NOT NULL");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String last = path.get(path.size() - 1);
		if (path.get(0).equals("contacts") || path.get(0).equals("raw_contacts")) {
			String column = path.get(0).equals("contacts") ? "contact_id" : "_id";
			// Removes the rows at once, whereas the device's store only marks a raw contact
			// deleted unless the caller is a sync adapter.
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + column + " = " + Long.parseLong(last) + ")");
			return db.delete("raw_contacts", column + " = " + Long.parseLong(last), null);
		}
		return db.delete("data", last.matches("\\d+") ? and(selection, "_id = " + last) : selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		String last = path.get(path.size() - 1);
		if (path.get(0).equals("raw_contacts") && path.size() == 3) {
			selection = and(selection, "raw_contact_id = " + Long.parseLong(path.get(1)));
		} else if (last.matches("\\d+")) {
			selection = and(selection, "_id = " + last);
		}
		int count = db.update("data", values, selection, selectionArgs);
		nameDisplayNames();
		return count;
	}
}
