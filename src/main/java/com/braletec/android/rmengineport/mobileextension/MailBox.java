package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.braletec.android.richmedia.AppConfig;

import java.util.HashMap;

public class MailBox {

	/**
	 * Indexed by the provider's type column value; for example, type 1 maps to 0, type 2 to 3,
	 * type 3 to 2, and type 4 to 1.
	 */
	public static final Uri smsUri = Uri.parse("content://sms");
	// maps the value of the SMS "type" column to the entry type
	public static final int[] typeMap = new int[] { 0, 0, 3, 2, 1, 2, 2 };
	
	/* entry descriptor in this mail storage */
	private static class SmsEntry {
		String id;
		Integer type;
		Integer status;
		String address;
		String body;
		Integer read;
		Integer date;

		public SmsEntry(String uri) {
			id = uri;
		}
	}

	private static HashMap<Integer, SmsEntry> entries = new HashMap<Integer, SmsEntry>();
	private static int nextId = 1;

	/**
	 * Implemented in native code and called once per stored entry with the new object id.
	 */
	public static native void onEntryFound(long mailboxId, long entryId, int ObjectID);

	public static boolean listEntries(long mailboxId, long entryId) {
		
		Cursor cursor = null;
		try {
			// A failed query leaves the cursor null, which is treated like an empty store: the
			// method returns true and reports nothing.
			cursor = AppConfig.host.activity.managedQuery(smsUri, null, null, null, null);
		} catch (Exception e) {
			// ignore problem for now
		}
		if (cursor == null || cursor.getCount() == 0) {
			return true;
		}

		cursor.moveToFirst();

		do {
			// Column 0 is read as the row id; rows whose id is null are skipped and get no object
			// id.
			final String smsId = cursor.getString(0); // ID field
			
			if (smsId != null) {
				SmsEntry msg = new SmsEntry(smsId);
				
				msg.status = new Integer(0);
				msg.type = new Integer(typeMap[cursor.getInt(cursor.getColumnIndex("type"))]);
				msg.read = new Integer(cursor.getInt(cursor.getColumnIndex("read")));
				
				msg.address = cursor.getString(cursor.getColumnIndex("address"));
				msg.body = cursor.getString(cursor.getColumnIndex("body"));
				// The provider date in milliseconds is divided into seconds and truncated to int.
				msg.date = new Integer((int) (cursor.getLong(cursor.getColumnIndex("date")) / 1000)); // hm... fit 'long' into 'int'
				
				// The post-increment stores under the current nextId, and nextId - 1 then names
				// that same entry; the first message gets id 1.
				entries.put(new Integer(nextId++), msg);
				
				onEntryFound(mailboxId, entryId, nextId - 1);
			}
		} while (cursor.moveToNext());
		
		/* done, release cursor here */
		AppConfig.host.activity.stopManagingCursor(cursor);
		cursor.close();

		return true;
	}

	/**
	 * Returns null for an unknown id. Otherwise slot 0 is always null and slots 1 to 6 hold body,
	 * address, date, read, type and status.
	 */
	public static Object[] getEntry(int objectId) {
		SmsEntry msg = entries.get(new Integer(objectId));
		if (msg == null) {
			return null;
		}

		Object[] res = new Object[] {
				null, // default message
				msg.body, // 1 sms message body
				msg.address, // 2 address (phone-like only)
				msg.date, // 3 SMS message date
				msg.read, // 4 read status
				msg.type, // 5 entry type
				msg.status // 6 status
		};
		return res;
	}
	
	/**
	 * Returns 0 only when the provider deletes exactly one row, and 4 otherwise, including for
	 * unknown ids. The map entry stays in place, so isValidObjectId keeps returning true for it.
	 */
	public static int deleteEntry(int objectId) {
		SmsEntry msg = entries.get(new Integer(objectId));
		
		if (msg != null) {
			String where = "_id= ?";
			String[] args = { msg.id };
			ContentResolver resolver = AppConfig.host.activity.getContentResolver();

			if (1 == resolver.delete(smsUri, where, args)) {
				return 0;
			}
		}
		return 4;
	}

	public static int updateEntry(int objectId, boolean markAsRead) {
		SmsEntry msg = entries.get(new Integer(objectId));
		
		if (msg != null) {
			// build the selection first
			String where = "_id= ?";
			String[] args = { msg.id };

			ContentValues values = new ContentValues();
			// The read column is set to 1 or 0.
			values.put("read",  markAsRead ? Integer.valueOf(1) : Integer.valueOf(0));

			ContentResolver resolver = AppConfig.host.activity.getContentResolver();

			// As with delete, any row count other than one, or an unknown id, returns 4.
			if (1 == resolver.update(smsUri, values, where, args)) {
				return 0; // single entry as expected
			}
		}
		return 4;
	}
	
	public static boolean isValidObjectId(int objectId) {
		return entries.containsKey(new Integer(objectId));
	}
}
