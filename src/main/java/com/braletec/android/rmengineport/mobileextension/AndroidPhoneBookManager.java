package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.braletec.android.richmedia.AppConfig;

import java.util.HashMap;
import java.util.Vector;

public class AndroidPhoneBookManager {

	/**
	 * loadPhones creates these objects and always sets id to the provider row _id, so setField can
	 * address that row directly. The -2 default is never read for a loaded phone.
	 */
	private static class ContactPhone {
		long id = -2;
		String number;
	}

	/**
	 * Bits of flags, as set by loadEmails and read by setContactEmails: 1 means primary, 2 means
	 * work, 4 means home and 8 means any other type. For example, a primary work address has flags
	 * 2|1 = 3.
	 */
	private static class ContactEmail {
		String address;
		int flags = 0;
	}

    /**
     * Cached snapshot of one provider contact. A null phones or emails array means the data has
     * not been loaded yet, and getPhoneNumber, setField and the email getters load it on demand.
     * listEntries also fills firstName and lastName, but loadContact does not.
     */
    private static class Contact {
		String contactId;
		String lastName;
		String firstName;
		String displayName;
		ContactPhone phones[] = null;
		ContactEmail emails[] = null;
	}

    //Loaded contacts, keyed by object id
    private static HashMap<Integer, Contact> entries = new HashMap<Integer, Contact>();
	/**
	 * Only ever increments, so an id removed by deleteEntry is never issued again.
	 */
	private static int nextEntryId = 0;
	/**
	 * Tables of the older contacts provider, used when sdkVersion is below 5.
	 */
	private static final Uri peopleUri 					= Uri.parse("content://contacts/people");
	private static final Uri phonesUri 					= Uri.parse("content://contacts/phones");
	private static final Uri contactMethodsUri 			= Uri.parse("content://contacts/contact_methods");
	/**
	 * Tables of the com.android.contacts provider, used when sdkVersion is 5 or higher.
	 */
	private static final Uri dataUri 					= Uri.parse("content://com.android.contacts/data");
	private static final Uri contactsUri 				= Uri.parse("content://com.android.contacts/contacts");
	private static final Uri rawContactsUri 			= Uri.parse("content://com.android.contacts/raw_contacts");
	private static final Uri phoneDataUri 				= Uri.parse("content://com.android.contacts/data/phones");
	private static final Uri emailDataUri 				= Uri.parse("content://com.android.contacts/data/emails");

	// Data rows of a contact are added to its first raw contact; entries hold the contact's id.
	private static Uri rawDataUri(String contactId) {
		// If the cursor is null or no raw contact matches, the contact id itself is used as the
		// raw id.
		String rawId = contactId;
		Cursor cursor = AppConfig.host.activity.getContentResolver().query(rawContactsUri, new String[] { "_id" }, "contact_id = ?", new String[] { contactId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				rawId = cursor.getString(0);
			cursor.close();
		}
		return Uri.withAppendedPath(Uri.withAppendedPath(rawContactsUri, rawId), "data");
	}

	//Phone labels and numbers of a contact
	public static int getContactPhones(String contactId, Vector<String> phoneLabels, Vector<String> phoneNumbers) {
		Cursor cursor;
		String[] selects;
		// Any null argument returns -1 before the vectors are touched.
		if (contactId == null) {
			return -1;
		}
		if (phoneLabels == null) {
			return -1;
		}
		if (phoneNumbers == null) {
			return -1;
		}
		// Both vectors are cleared and then appended together, so index i of phoneLabels always
		// labels index i of phoneNumbers.
		phoneLabels.removeAllElements();
		phoneNumbers.removeAllElements();
        if (AppConfig.sdkVersion >= 5) {
    		selects = new String[] { "contact_id", "_id", "data2", "data1", "data3" };
    		// managedQuery ties the cursor to the activity. It is released with stopManagingCursor
    		// before close, so the activity does not later requery or close a cursor that is
    		// already closed.
    		cursor = AppConfig.host.activity.managedQuery(phoneDataUri, selects, "contact_id = ?", new String[] { contactId }, null);
    		boolean fetchOK = cursor != null;
    		if (fetchOK && cursor.getCount() != 0) {
    			cursor.moveToFirst();
    			do {
    				String label;
    				int type = cursor.getInt(cursor.getColumnIndex("data2"));
    				// data2 holds the phone type code. Type 0 takes its label from the custom
    				// label in data3, codes 1 to 20 map to localized strings, and any other code
    				// becomes its decimal text, so type 21 is labelled "21".
    				switch (type) {
    					case 0: //custom
    						label = cursor.getString(cursor.getColumnIndex("data3"));
    						break;
    					case 1:
    						label = AppConfig.strings.phoneHome;
    						break;
    					case 2:
    						label = AppConfig.strings.phoneMobile;
    						break;
    					case 3:
    						label = AppConfig.strings.phoneWork;
    						break;
    					case 4:
    						label = AppConfig.strings.phoneWorkFax;
    						break;
    					case 5:
    						label = AppConfig.strings.phoneHomeFax;
    						break;
    					case 6:
    						label = AppConfig.strings.phonePager;
    						break;
    					case 7:
    						label = AppConfig.strings.phoneOther;
    						break;
    					case 8:
    						label = AppConfig.strings.phoneCallback;
    						break;
    					case 9:
    						label = AppConfig.strings.phoneCar;
    						break;
    					case 10:
    						label = AppConfig.strings.phoneCompanyMain;
    						break;
    					case 11:
    						label = AppConfig.strings.phoneIsdn;
    						break;
    					case 12:
    						label = AppConfig.strings.phoneMain;
    						break;
    					case 13:
    						label = AppConfig.strings.phoneOtherFax;
    						break;
    					case 14:
    						label = AppConfig.strings.phoneRadio;
    						break;
    					case 15:
    						label = AppConfig.strings.phoneTelex;
    						break;
    					case 16:
    						label = AppConfig.strings.phoneTtyTdd;
    						break;
    					case 17:
    						label = AppConfig.strings.phoneWorkMobile;
    						break;
    					case 18:
    						label = AppConfig.strings.phoneWorkPager;
    						break;
    					case 19:
    						label = AppConfig.strings.phoneAssistant;
    						break;
    					case 20:
    						label = AppConfig.strings.phoneMms;
    						break;
    					default:
    						label = Integer.toString(type);
    						break;
    				}
    				phoneLabels.addElement(label);
    				phoneNumbers.addElement(cursor.getString(cursor.getColumnIndex("data1")));
    			} while (cursor.moveToNext());
    		}
    		if (fetchOK) {
    			AppConfig.host.activity.stopManagingCursor(cursor);
    			cursor.close();
    		}
        } else { //old API
    		selects = new String[] { "person", "type", "number", "label" };
    		// This query has no selection: it reads every phone row sorted by person, and the loop
    		// keeps only the rows whose person column equals contactId.
    		cursor = AppConfig.host.activity.managedQuery(phonesUri, selects, null, null, "person ASC");
    		boolean fetchOK = cursor != null;
    		if (fetchOK && cursor.getCount() != 0) {
    			cursor.moveToFirst();
    			do {
    				if (contactId.equals(cursor.getString(0))) {
    					String label;
    					int type = cursor.getInt(1);
    					// The older phones table is mapped only for codes 0 to 7. Any higher code
    					// falls through to its number text.
    					switch (type) {
    						case 0: //custom
    							label = cursor.getString(3);
    							break;
    						case 1:
    							label = AppConfig.strings.phoneHome;
    							break;
    						case 2:
    							label = AppConfig.strings.phoneMobile;
    							break;
    						case 3:
    							label = AppConfig.strings.phoneWork;
    							break;
    						case 4:
    							label = AppConfig.strings.phoneWorkFax;
    							break;
    						case 5:
    							label = AppConfig.strings.phoneHomeFax;
    							break;
    						case 6:
    							label = AppConfig.strings.phonePager;
    							break;
    						case 7:
    							label = AppConfig.strings.phoneOther;
    							break;
    						default:
    							label = Integer.toString(type);
    							break;
    					}
    					phoneLabels.addElement(label);
    					phoneNumbers.addElement(cursor.getString(2));
    				}
    			} while (cursor.moveToNext());
    		}
    		if (fetchOK) {
    			AppConfig.host.activity.stopManagingCursor(cursor);
    			cursor.close();
    		}
        }
		// Equal to phoneNumbers.size(), and 0 when the contact has no phone rows.
		return phoneLabels.size();
	}

	//Contact list Data
	public static int getContactList(Vector<String> contactNames, Vector<String> contactids) {
		Cursor cursor;
		if (contactNames == null || contactids == null) {
			return -1;
		}
    	contactNames.removeAllElements();
    	contactids.removeAllElements();
        if (AppConfig.sdkVersion >= 5) {
        	String[] selects = new String[] { "contact_id", "display_name", "mimetype" };
			// Only phone data rows are listed, so contacts without a number are left out. A
			// contact with several numbers yields several rows, and the contains check below
			// removes the duplicates.
			cursor = AppConfig.host.activity.managedQuery(dataUri, selects, "mimetype='vnd.android.cursor.item/phone_v2'", null, "display_name ASC");
		} else { //old API
        	String[] selects = new String[] { "_id", "name" };
			// The older provider lists every person, whether or not they have a phone.
			cursor = AppConfig.host.activity.managedQuery(peopleUri, selects, null, null, "name ASC");
		}
		boolean fetchOK = cursor != null;
		String contactId = null;
		if (fetchOK && cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				contactId = cursor.getString(0);
				String displayname = cursor.getString(1);
				// Rows with a null id or name are skipped. The first row for an id wins, so names
				// keep the display_name ordering of the query. Vector.contains is a linear scan.
				if (contactId != null && displayname != null && !contactids.contains(contactId)) {
					contactids.addElement(contactId);
					contactNames.addElement(displayname);
				}
			} while (cursor.moveToNext());
		}
		if (fetchOK) {
			AppConfig.host.activity.stopManagingCursor(cursor);
			cursor.close();
		}
		// Returns the number of distinct contacts. It matches contactids.size().
		return contactNames.size();
	}

	/**
	 * Returns null only for a null id. The snapshot is returned even when no contact row matches,
	 * and then displayName stays null. Its phones and emails are loaded before the method returns.
	 */
	private static Contact loadContact(final String contactId) {
		Contact contact = null;
		if (contactId == null) {
			return contact;
		}

		contact = new Contact();
		contact.contactId = contactId;

		Uri uri;
		String[] projection = null;
		String name = null;
        if (AppConfig.sdkVersion >= 5) {
        	uri = Uri.withAppendedPath(contactsUri, contactId);
        	name = "display_name";
        	projection = new String[] { name, "_id" };
        } else {
        	uri = Uri.parse("content://contacts/people/" + contactId);
        	name = "name";
        	projection = new String[] { name, "primary_phone" };
        }
		// The plain resolver query is not managed by the activity, so closing it is enough.
		final Cursor cursor = AppConfig.host.activity.getContentResolver().query(uri, projection, null, null, null);
	    if (cursor != null) {
	        if (cursor.getCount() != 0) {
	            cursor.moveToFirst();
	            contact.displayName = cursor.getString(0);
	        }
	        cursor.close();
	    }
		loadPhones(contact, contactId);
		loadEmails(contact, contactId);
		return contact;
	}

	//////////////////////////////////////////////////////
	// Helpers
	//////////////////////////////////////////////////////
	private static void loadPhones(final Contact contact, final String contactId) {
		Cursor cursor;
		String[] selects = null;
		String selection = null;
		String[] selectionArgs = null;
    	contact.phones = new ContactPhone[3];
        if (AppConfig.sdkVersion >= 5) {
    		// Both projections put _id in column 1, the type in column 2 and the number in column
    		// 3, so the loop below reads the same indexes for either API.
    		selects = new String[] { "contact_id", "_id", "data2", "data1" };
    		selection = "contact_id = ?";
    		selectionArgs = new String[] { contactId };
    		cursor = AppConfig.host.activity.managedQuery(phoneDataUri, selects, selection, selectionArgs, null);
        } else { //old API
    		selects = new String[] { "person", "_id", "type", "number" };
    		selection = "person = ?";
    		selectionArgs = new String[] { contactId };
    		cursor = AppConfig.host.activity.managedQuery(phonesUri, selects, selection, selectionArgs, "person ASC");
        }

		boolean fetchOK = cursor != null;
		// With no rows, all three slots stay null and getPhoneNumber returns null for each.
		if (fetchOK && cursor.getCount()!=0) {
			cursor.moveToFirst();
			do {
				int index = -1;
				switch ((cursor.getInt(2))) { //phone type
				case 1: //home
					index = 0;
					break;
				case 2: //mobile
					index = 1;
					break;
				case 3: //work
					index = 2;
					break;
				}
				if (-1 != index) {
					ContactPhone phone = contact.phones[index];
					if (phone == null) {
						phone = new ContactPhone();
						contact.phones[index] = phone;
					}
					phone.id = cursor.getInt(1);//_id
					phone.number = cursor.getString(3);
				}
			} while (cursor.moveToNext());
		}
		if (fetchOK) {
            AppConfig.host.activity.stopManagingCursor(cursor);
            cursor.close();
		}
	}

	/**
	 * Both projections return the address, the type and the primary marker in columns 0, 1 and 2.
	 * A null cursor leaves contact.emails unchanged, while an empty result sets it to null.
	 */
	private static void loadEmails(final Contact contact, final String contactId) {
		Cursor cursor;
		String[] selects = null;
		String selection = null;
		String[] selectionArgs = null;
        if (AppConfig.sdkVersion >= 5) {
        	selects = new String[] { "data1", "data2", "is_primary" };
        	selection = "contact_id = ?";
        	selectionArgs = new String[] { contactId };
    		cursor = AppConfig.host.activity.managedQuery(emailDataUri, selects, selection, selectionArgs, null);
        } else { //old API
        	selects = new String[] { "data", "type", "isprimary" };
        	// kind '1' restricts contact_methods to email rows.
        	selection = "person = ? AND kind = '1'";
        	selectionArgs = new String[] { contactId };
    		cursor = AppConfig.host.activity.managedQuery(contactMethodsUri, selects, selection, selectionArgs, "person ASC");
        }

		boolean fetchOK = cursor != null;
		if (fetchOK) {
            int size = cursor.getCount();
            if (size != 0) {
                // The array is reused when the row count is unchanged, and its ContactEmail
                // objects are then overwritten in place.
                if (contact.emails == null || contact.emails.length != size) {
                    contact.emails = new ContactEmail[size];
                }
                cursor.moveToFirst();
                int index = -1;
                do {
    				index++;
                    ContactEmail email = contact.emails[index];
                    if (email == null) {
                        email = new ContactEmail();
                        contact.emails[index] = email;
                    }
                    email.address = cursor.getString(0);
                    int type = cursor.getInt(1);
                    // For example, type 1 with is_primary 1 gives flags 4|1 = 5, and type 3 with
                    // is_primary 0 gives 8.
                    if (type == 1) { //home
                		email.flags = 4;
                	} else if (type == 2) { //work
                		email.flags = 2;
                	} else {
                		email.flags = 8;
                	}
                    int isPrimary = cursor.getInt(2); //isprimary
        			if (isPrimary != 0) { //1 if this is the primary contact method of its kind, 0 otherwise
        				email.flags |= 1;
        			}
                } while (cursor.moveToNext());
            } else {
                contact.emails = null;
            }
		}
		if (fetchOK) {
			AppConfig.host.activity.stopManagingCursor(cursor);
			cursor.close();
		}
	}
    
	/*
	 * ==================== Exports from Manager ====================
	 */

	public static int createEntry() {
		ContentValues values;
		ContentResolver contentResolver = AppConfig.host.activity.getContentResolver();
		Contact contact = null;

		values = new ContentValues();
        if (AppConfig.sdkVersion >= 5) {
    	    // parseId reads the numeric id at the end of the URI returned by the insert.
    	    long rawContactId = ContentUris.parseId(contentResolver.insert(rawContactsUri, values));
    	    values.clear();
    	    values.put("raw_contact_id", Long.valueOf(rawContactId));
    	    values.put("mimetype", "vnd.android.cursor.item/name");
    	    // An empty structured-name row is inserted so that setField can later update the name
    	    // columns of this raw contact.
    	    values.put("data1", "");
    		contentResolver.insert(dataUri, values);
    		// The entry is the contact that the raw contact is aggregated into, as listed entries are.
    		String contactId = Long.toString(rawContactId);
    		Cursor raw = contentResolver.query(ContentUris.withAppendedId(rawContactsUri, rawContactId), new String[] { "contact_id" }, null, null, null);
    		if (raw != null) {
    			if (raw.moveToFirst())
    				contactId = raw.getString(0);
    			raw.close();
    		}
    		contact = loadContact(contactId);
        } else { //old API
        	long id = 0;
        	// The new person is created in the group whose system_id is 'Contacts'. If no such
        	// group is found, id stays 0 and the method returns -1.
        	Cursor cursor = contentResolver.query(Contacts.Groups.CONTENT_URI, new String[] { "_id" }, "system_id='Contacts'", null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						id = cursor.getLong(0);
					}
				} finally {
					cursor.close();
				}
			}
			if (0 == id) {
				return -1;
			}
			
    		// If the new person's cursor is null or empty, contactId stays empty. loadContact
    		// still builds a snapshot for it, because only a null id makes it return null.
    		String contactId = "";
    		values.put("name", "");
    		Cursor newPeopleCursor = contentResolver.query(Contacts.People.createPersonInMyContactsGroup(contentResolver, values), new String[] { "_id" }, null, null, null);
    		boolean fetchOK = newPeopleCursor != null;
    		if (fetchOK) {
    			if (newPeopleCursor.getCount() != 0) {
    				newPeopleCursor.moveToFirst();
    				contactId = newPeopleCursor.getString(0);
    			}
    			newPeopleCursor.close();
    		}
    		values.clear();
    		values.put("person", contactId);
    		// A mobile-type phone row (type 2) is added with no number.
    		values.put("type", new Integer(2));
    		contentResolver.insert(phonesUri, values);
    		contact = loadContact(contactId);
        }
		int objectId = -1;
		if (contact != null) {
			// The id handed out is the counter's value before the increment, so the first entry
			// ever created is 0.
			objectId = nextEntryId;
			entries.put(new Integer(nextEntryId++), contact);
		}
		return objectId;
	}

	/**
	 * getField passes index 0, 1 or 2, which are the home, mobile and work slots. Phones are
	 * loaded on first use when the array is still null.
	 */
	private static String getPhoneNumber(final Contact contact, final int index) {
		if (contact == null) {
			return null;
		}
		if (index + 1 > 3) {
			return null;
		}
		if (contact.phones == null) {
			loadPhones(contact, contact.contactId);
		}
		final ContactPhone phones[] = contact.phones;
		return phones[index] == null ? null : phones[index].number;
	} 

	public static boolean deleteEntry(int objectId) {
		// The entry is removed from the map first. The id is therefore invalid from here on, and
		// true is returned even if the provider deletes below remove nothing.
		final Contact contact = entries.remove(new Integer(objectId));
		if (contact == null) {
			return false;
		}
		
		boolean fetchOK;
		final String contactId = contact.contactId;
		final ContentResolver contentResolver = AppConfig.host.activity.getContentResolver();
		
        if (AppConfig.sdkVersion >= 5) {
			Uri uri = Uri.withAppendedPath(contactsUri, contactId);
			// The null projection is used only to check that the contact row exists before it is
			// deleted.
			Cursor cursor = contentResolver.query(uri, null, null, null, null);
			fetchOK = cursor != null;
			if (fetchOK) {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					contentResolver.delete(uri, null, null);
				}
				cursor.close();
			}
        } else { //old API
        	Uri uri = Uri.parse("content://contacts/people/" + contactId);
			Cursor cursor = contentResolver.query(uri, null, null, null,	null);
			fetchOK = cursor != null;
			if (fetchOK) {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					contentResolver.delete(uri, null, null);
				}
				cursor.close();
			}
        }
		String[] selects;
		String selection;
		Cursor cursor;

        if (AppConfig.sdkVersion >= 5) {
    		selects = new String[] { "_id", "contact_id" };
    		// Every phone row is read with no selection. The loop deletes those rows whose
    		// contact_id column, read as text, equals contactId.
    		cursor = AppConfig.host.activity.managedQuery(phoneDataUri, selects, null, null, null);	
    		fetchOK = cursor != null;
    		if (fetchOK) {
    			if (cursor.getCount() != 0) {
   					cursor.moveToFirst();
					do {
						if (contactId.equals(cursor.getString(1))) {
							contentResolver.delete(Uri.parse("content://com.android.contacts/data/phones/" + cursor.getInt(0)), null, null);
						}
					} while (cursor.moveToNext());
    			}
    			AppConfig.host.activity.stopManagingCursor(cursor);
    			cursor.close();
    		}
		} else { //old API
			selects = new String[] { "_id", "person" };
			// The older phones table is scanned the same way, matching on the person column.
			cursor = AppConfig.host.activity.managedQuery(phonesUri, selects, null, null, null);	
			fetchOK = cursor != null;
			if (fetchOK) {
				if (cursor.getCount() != 0) {
					cursor.moveToFirst();
					do {
						if (contactId.equals(cursor.getString(1))) {
							contentResolver.delete(Uri.parse("content://contacts/phones/" + cursor.getInt(0)),	null, null);
						}
					} while (cursor.moveToNext());
				}
				AppConfig.host.activity.stopManagingCursor(cursor);
				cursor.close();
			}
		}

		// The email rows are selected by contact and deleted one by one through their own row
		// URIs.
		selects = new String[] { "_id" };
        if (AppConfig.sdkVersion >= 5) {
			selection = "contact_id = ?";
    	    String[] selectionArgs = new String[] { contactId };
			cursor = AppConfig.host.activity.managedQuery(emailDataUri, selects, selection, selectionArgs, null);
		} else { //old API
			selection = "person = ? AND kind = '1'";
		    String[] selectionArgs = new String[] { contactId };
			cursor = AppConfig.host.activity.managedQuery(contactMethodsUri, selects, selection, selectionArgs,	"person ASC");	
		}
		fetchOK = cursor != null;
		if (fetchOK) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					if (AppConfig.sdkVersion >= 5) {
						contentResolver.delete(Uri.parse("content://com.android.contacts/data/emails/" + cursor.getInt(0)), null, null);
					} else { //old API
						contentResolver.delete(Uri.parse("content://contacts/contact_methods/" + cursor.getInt(0)), null, null);
					}
				} while (cursor.moveToNext());
			}
			AppConfig.host.activity.stopManagingCursor(cursor);
			cursor.close();
		}
		return true;
	}

	/**
	 * Replaces all stored emails of an entry. Returns false for an unknown id or when an insert
	 * throws, and true otherwise.
	 */
	public static boolean setContactEmails(int objectId, String[] emails, int[] flags) {
		ContentValues values2;
		String selection2 = null;
		String[] selects2;
		String[] selectionArgs2 = null;
		ContentResolver contentResolver;
		Cursor cursor2;
		
		final Contact contact = entries.get(new Integer(objectId));
		if (contact == null) {
			return false;
		}
		
		final String contactId = contact.contactId;
		contentResolver = AppConfig.host.activity.getContentResolver();
		
		// purge previous emails
	    selects2 = new String[] { "_id" };
	    // The purge runs before the new addresses are inserted. A null or empty emails argument
	    // therefore leaves the contact with no email rows.
	    selectionArgs2 = new String[] { contactId };
        if (AppConfig.sdkVersion >= 5) {
    	    selection2 = "contact_id = ?";
    		cursor2 = AppConfig.host.activity.managedQuery(emailDataUri, selects2, selection2, selectionArgs2, null);
        } else { //old API
    	    selection2 = "person = ? AND kind = '1'";
    		cursor2 = AppConfig.host.activity.managedQuery(contactMethodsUri, selects2, selection2, selectionArgs2,	"person ASC");
        }
		boolean fetchOK2 = cursor2 != null;
		if (fetchOK2) {
			if (cursor2.getCount() != 0) {
				cursor2.moveToFirst();
				do {
					if (AppConfig.sdkVersion >= 5) {
						contentResolver.delete(Uri.parse("content://com.android.contacts/data/emails/" + cursor2.getInt(0)), null, null);
					} else { //old API
						contentResolver.delete(Uri.parse("content://contacts/contact_methods/" + cursor2.getInt(0)), null, null);
					}
				} while (cursor2.moveToNext());
			}
			AppConfig.host.activity.stopManagingCursor(cursor2);
			cursor2.close();
		}
		
		if (emails != null && emails.length != 0) {
			try {
				// The single values2 object is reused for every address. Each iteration puts the
				// same keys again, so no value from an earlier address survives.
				values2 = new ContentValues();
				// The raw contact is looked up once for all the addresses.
				Uri rawData = AppConfig.sdkVersion >= 5 ? rawDataUri(contactId) : null;
				for (int i = 0; i < emails.length; i++) {
					Integer emailType;
					// The work bit wins over the home bit: flags 6 gives type 2, flags 4 gives
					// type 1, and flags 0 or 8 gives type 3.
					if ((flags[i] & 2) != 0) { //work
						emailType = new Integer(2);
					} else if ((flags[i] & 4) != 0) { //home
						emailType = new Integer(1);
					} else {
						emailType = new Integer(3);
					}
					// flags must have at least emails.length entries. A shorter array throws
					// inside the try, and the method returns false.
					Integer isPrimary = ((flags[i] & 1) != 0) ? new Integer(1) : new Integer(0);
					Uri uri = null;

					if (AppConfig.sdkVersion >= 5) {
						values2.put("data2", emailType);
						values2.put("is_primary", isPrimary);
						values2.put("data1", emails[i]);
						values2.put("mimetype", "vnd.android.cursor.item/email_v2");
						// Under the newer API every address is inserted on the raw contact found
						// once by rawDataUri.
						uri = rawData;
					} else { //old API
						values2.put("type", emailType);
						values2.put("isprimary", isPrimary);
						values2.put("kind", Integer.valueOf(1));
						values2.put("data", emails[i]);
						values2.put("person", contactId);
						uri = contactMethodsUri;
					}
					contentResolver.insert(uri, values2);
				}
			} catch (Exception e) {
			    // Returning here skips loadEmails, so the cached emails keep their previous
			    // contents. Any rows already inserted stay in the provider.
			    return false;
			}
		}
		// Reloading makes the cache match the provider rows, including their provider order.
		loadEmails(contact, contactId);
		return true;
	}

	/**
	 * fieldId 0 is the first name, 1 the name, 2 the last name, 3 the mobile phone, 4 the work
	 * phone and 5 the home phone. Any other id returns false. Name fields update the name rows
	 * through the selection, while phone fields update or insert a single phone row.
	 */
	public static boolean setField(int objectId, int fieldId, String value) {
		Uri uri = null;
		// This mimetype selection limits name updates to the structured-name data row of the raw
		// contact.
		String selection = "mimetype='vnd.android.cursor.item/name'";
		Contact contact = null;
		boolean calculated = false;
		boolean inserted = false;
		boolean updated = false;
		// -1 marks that no existing phone row has been chosen for an update.
		long updatedId = -1;
		
		contact = (Contact) entries.get(new Integer(objectId));
		if (contact == null) {
			return false;
		}
		String contactId = contact.contactId;
		ContentResolver contentResolver = AppConfig.host.activity.getContentResolver();
		ContentValues values = new ContentValues();

		try {
			switch (fieldId) {
				case 1 : //name
					if (AppConfig.sdkVersion >= 5) {
						uri = rawDataUri(contactId);
						values.put("mimetype", "vnd.android.cursor.item/name");
						// The name field writes data3 of the name row. Under the older API it
						// writes the person's name column, with no selection.
						values.put("data3", value);
					} else {
						uri = Uri.parse("content://contacts/people/" + contactId);
						values.put("name", value);
						selection = null;
					}
					contact.displayName = value;
					calculated = true;
					break;

				case 0 : //first name
					if (AppConfig.sdkVersion >= 5) {
						uri = rawDataUri(contactId);
						values.put("mimetype", "vnd.android.cursor.item/name");
						values.put("data2", value);
						contact.firstName = value;
						calculated = true;
					} else { //old API
						// The older API has no separate first or last name column, so both fields
						// fail.
						return false;
					}
					break;

				case 2 : //last name
					if (AppConfig.sdkVersion >= 5) {
						uri = rawDataUri(contactId);
						values.put("mimetype", "vnd.android.cursor.item/name");
						values.put("data5", value);
						contact.lastName = value;
						calculated = true;
					} else { //old API
						return false;
					}
					break;

				case 3 : //mobile phone
					if (AppConfig.sdkVersion >= 5) {
						values.put("data2", new Integer(2));
					} else { //old API
						values.put("type", new Integer(2));
					}
					if (contact.phones == null) {
						loadPhones(contact, contact.contactId);
					}
					// Slot 1 is the mobile slot filled by loadPhones. If no mobile number exists
					// yet, a new row is inserted below.
					ContactPhone phoneMobile = contact.phones[1];
					if (phoneMobile != null) {
						phoneMobile.number = value;
						updatedId = phoneMobile.id;
						updated = true;
					} else {
						inserted = true;
					}
					// The phone update targets a single row URI, so the name-row selection is
					// dropped.
					selection = null;
					break;

				case 5 : //home phone
					if (AppConfig.sdkVersion >= 5) {
						values.put("data2", new Integer(1));
					} else { //old API
						values.put("type", new Integer(1));
					}
					if (contact.phones == null) {
						loadPhones(contact, contact.contactId);
					}
					ContactPhone phoneHome = contact.phones[0];
					if (phoneHome != null) {
						phoneHome.number = value;
						updatedId = phoneHome.id;
						updated = true;
					} else {
						inserted = true;
					}
					selection = null;
					break;

				case 4 : //work phone
					if (AppConfig.sdkVersion >= 5) {
						values.put("data2", new Integer(3));
					} else { //old API
						values.put("type", new Integer(3));
					}
					if (contact.phones == null) {
						loadPhones(contact, contact.contactId);
					}
					ContactPhone phoneWork = contact.phones[2];
					if (phoneWork != null) {
						phoneWork.number = value;
						updatedId = phoneWork.id;
						updated = true;
					} else {
						inserted = true;
					}
					selection = null;
					break;
			}
			// An insert returns directly after reloading the phones, so the update step at the end
			// is skipped for this path.
			if (inserted) {
				if (AppConfig.sdkVersion >= 5) {
					values.put("data1", value);
					values.put("mimetype", "vnd.android.cursor.item/phone_v2");
					uri = rawDataUri(contactId);
					// The new phone row is added to the contact's raw contact, with the type
					// already set in data2 by the switch.
					contentResolver.insert(uri, values);
				} else { //old API
					values.put("number", value);
					values.put("person", contactId);
					uri = phonesUri;
					contentResolver.insert(uri, values);
				}
				loadPhones(contact, contactId);
				return true;
			} else if (updated) {
				if (updatedId != -1) {
					if (AppConfig.sdkVersion >= 5) {
						values.put("data1", value);
						values.put("mimetype", "vnd.android.cursor.item/phone_v2");
						uri = Uri.withAppendedPath(phoneDataUri, Long.toString(updatedId));
					} else { //old API
						values.put("number", value);
						uri = Uri.parse("content://contacts/phones/" + updatedId);
					}
					calculated = true;
				}
			}
			// calculated is true for name fields and for phone updates with a known row id, so
			// only those reach this update.
			if (calculated) {
				contentResolver.update(uri, values, selection, null);
			}
		} catch (Exception e) {
			// Any provider exception, including one from rawDataUri, makes the method return
			// false.
			calculated = false;
		}
		return calculated;
	}

	/**
	 * Returns 0 for an unknown id. When a contact has no emails, an empty array is cached, so
	 * later calls skip the provider query.
	 */
	public static int getContactEmailNb(int objectId) {
		final Contact contact = entries.get(new Integer(objectId));
		if (contact == null) {
			return 0;
		}
		if (contact.emails == null) {
			loadEmails(contact, contact.contactId);
			if (contact.emails == null) {
				contact.emails = new ContactEmail[0];
			}
		}
		return contact.emails.length;
	}

	public static int getContactEmails(int objectId, String[] emails, int[] flags) {
		Contact contact;
		
		contact = (Contact) entries.get(new Integer(objectId));
		if (contact == null) {
			return 0;
		}
		if (contact.emails == null) {
			loadEmails(contact, contact.contactId);
			if (contact.emails == null) {
				contact.emails = new ContactEmail[0];
			}
		}

		// nb is the smaller of the caller's array length and the cached count. For example, arrays
		// of 2 and 3 cached emails copy indexes 1 and then 0, and return 2. flags must be at least
		// nb long.
		int nb = emails.length < contact.emails.length ? emails.length : contact.emails.length;
		for (int i = nb; i-- != 0;) {
			emails[i] = contact.emails[i].address;
			flags[i] = contact.emails[i].flags;
		}
		return nb;
	}

	/**
	 * Returns null for an unknown id or fieldId. The name fields come only from the cache, while
	 * the phone fields load phones lazily.
	 */
	public static String getField(int objectId, int fieldId) {
		Contact contact = null;
		String result = null;

		contact = (Contact) entries.get(new Integer(objectId));
		if (contact == null) {
			return null;
		}
		switch (fieldId) {
			case 1 : //name
				result = contact.displayName;
				break;

			case 0 : //first name
		        if (AppConfig.sdkVersion >= 5) {
					// firstName and lastName are set only by listEntries and setField. An entry
					// made by createEntry returns null here until one of them is set.
					result = contact.firstName;
		        } else { //old API
					result = null;
		        }
				break;

			case 2 : //last name
		        if (AppConfig.sdkVersion >= 5) {
					result = contact.lastName;
		        } else { //old API
					result = null;
		        }
				break;

			case 3 : //mobile phone
				result = getPhoneNumber(contact, 1);
				break;

			case 5 : //home phone
				result = getPhoneNumber(contact, 0);
				break;

			case 4 : //work phone
				result = getPhoneNumber(contact, 2);
				break;
		} 
		return result;
	}

	public static int getNbrOfContacts() {
		Cursor cursor;
		String[] projection = null;
		String condition = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		ContentResolver resolver = AppConfig.host.activity.getContentResolver();

        if (AppConfig.sdkVersion >= 5) {
            // The newer API counts every aggregated contact with a null projection. A null cursor
            // gives -1.
            cursor = resolver.query(contactsUri, projection, condition, selectionArgs, sortOrder);
        } else { //old API
            projection = new String[] { "_id" };
            cursor = resolver.query(peopleUri, projection, condition, selectionArgs, sortOrder);
        }

        if (cursor != null) {
			int size = cursor.getCount();
			cursor.close();
			return size;
		} else {
			return -1;
		}
	}

	/**
	 * True only for ids that createEntry or listEntries issued and deleteEntry has not removed.
	 */
	public static boolean isValidObjectId(int objectId) {
		return entries.containsKey(new Integer(objectId));
	}

	/*
	 * ==================== Asynchronous functions ====================
	 */
	
	public static boolean listEntries(final long mgrId, final long taskId) {
		String[] selects = null;
		String selection = null;
		String[] selectionArgs = null;
		Uri uri = null;

		Cursor cursor;
        if (AppConfig.sdkVersion >= 5) {
            uri = dataUri;
            selects = new String[] { "contact_id", "mimetype", "data2", "data5", "data3" };
            // One row per structured-name data row: data2 is read as firstName, data5 as lastName
            // and data3 as displayName.
            selection = "mimetype='vnd.android.cursor.item/name'";
            final String sortOrder = "data3 ASC";
    		cursor = AppConfig.host.activity.managedQuery(uri, selects, selection, selectionArgs, sortOrder);
        } else { //old API
            uri = peopleUri;
            selects = new String[] { "_id", "name" };
            final String sortOrder = "name ASC";
    		cursor = AppConfig.host.activity.managedQuery(uri, selects, selection, selectionArgs, sortOrder);
        }
		boolean fetchOK = cursor != null;
		String contactId = null;
		if (fetchOK) {
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				do {
					contactId = cursor.getString(0);
					if (contactId != null) {
						// Phones and emails stay null here, and the getters load them on first
						// use.
						final Contact contact = new Contact();
						contact.contactId = contactId;
						String displayName = null;
						if (AppConfig.sdkVersion >= 5) {
							contact.firstName = cursor.getString(2);
							contact.lastName = cursor.getString(3);
							displayName = cursor.getString(4);
						} else {
							displayName = cursor.getString(1);
						}
						contact.displayName = displayName;
						entries.put(new Integer(nextEntryId++), contact);
						// nextEntryId - 1 is the id just stored. For example, a counter of 7
						// stores the entry under 7, advances to 8 and reports 7.
						onEntryFound(mgrId, taskId, nextEntryId - 1);
					}
				} while (cursor.moveToNext());
			}
            AppConfig.host.activity.stopManagingCursor(cursor);
            cursor.close();
		}
		return true;
	}

	/**
	 * Native callback: listEntries passes its own mgrId and taskId unchanged, along with the
	 * object id just registered.
	 */
	public static native void onEntryFound(long mgrId, long taskId, int objectId);
}
