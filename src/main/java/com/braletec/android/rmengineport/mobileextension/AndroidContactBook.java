/*
 * Keeps an in-memory copy of the device address book that is addressed by position, and lets
 * native code read and edit it through static methods. startCreateSnapshot loads the contacts on a
 * background thread, using bulk ContactsContract queries from SDK 5 up and the older Contacts
 * provider below that. stopCreateSnapshot cancels the load and clears it. Once the worker has
 * finished, continueCreateSnapshot reports the contact count, or -1, through the native
 * onSnapshotComplete callback. After that, contacts are addressed by their position in the shared
 * contacts vector: getContacts calls onContact for a range of positions, and the getters fill
 * phones, emails, phone slots and organization on demand when the snapshot did not. Edits are
 * written to the content provider and mirrored in the cached Contact, and getLastError tells
 * whether the latest call failed.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.ContactsContract;

import com.braletec.android.richmedia.AppConfig;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

public class AndroidContactBook {

    /**
     * Field ids accepted by getStringField and setStringField. The first three are also the
     * indexes into Contact.nameParts, which getStringField reads with the id directly, so they
     * must stay 0, 1 and 2. No field uses id 6.
     */
    private static final int Field_Firstname         = 0;
    private static final int Field_Lastname          = 1;
    private static final int Field_Middlename        = 2;
    private static final int Field_PhoneMobile       = 3;
    private static final int Field_PhoneOffice       = 4;
    private static final int Field_PhoneHome         = 5;
    private static final int Field_Organization      = 7;

    /**
     * Native callbacks. getContacts calls onContact once per non-null contact position, and
     * continueCreateSnapshot calls onSnapshotComplete once per finished snapshot. arg1 and arg2
     * are passed through unchanged.
     */
    public native static void onContact(long arg1, long arg2, int index);
    public native static void onSnapshotComplete(long arg1, long arg2, int errorCode, int snapshotMode, String errorMessage);

    /**
     * Starts a background load of the contact list and returns at once, always with true.
     * sortingOrder becomes snapshotMode: 1 makes loadModernContacts sort by first name, any other
     * value is rewritten to 0 (last name), and the legacy loader forces 3. Completion is not
     * signalled here; the caller must poll continueCreateSnapshot, which fires onSnapshotComplete
     * after the worker sets snapshotDone.
     */
    public static boolean startCreateSnapshot(final int sortingOrder, long arg1, long arg2)
    {
    	// Kept for the later onSnapshotComplete call, which continueCreateSnapshot makes with
    	// these values.
    	snapshotArg1 = arg1;
    	snapshotArg2 = arg2;
        snapshotMode = sortingOrder;

        // Both flags are volatile because the worker thread reads cancelRequested inside its loops
        // while the calling thread reads snapshotDone.
        cancelRequested = false;
        snapshotDone = false;

        snapshotThread = new Thread(new Runnable() {
            public void run() {
                // Drops any previous snapshot, so the new one starts from an empty contacts vector
                // and the id map is rebuilt.
                releaseSnapshot();

                // On ContactsProvider 2 (Android API >= 5) the data is fetched in a few bulk queries:
                // - (a) 1 query on the data table for the structured names of the visible contacts,
                //   then 1 query on the contacts table for the visible contacts not found yet
                // - (b) 1 query (from RawContacts) to fill up all phones, emails and organizations
                //   for all the contacts at once
                // On older versions only the contact list is loaded; the fields are fetched on demand.

                    boolean bLoaded;
                    // ContactsContract exists from SDK level 5; below that only the old Contacts
                    // provider is queried.
                    if (AppConfig.sdkVersion >= 5)
                    {
                        // Fills contacts and contactsById. The bulk data pass below needs
                        // contactsById to attach each data row to its contact.
                        bLoaded = loadModernContacts();

                        // (2) Phone numbers, email and organizations
                        if (bLoaded && !cancelRequested) {
                        // Get the data from the content provider in one query
                        // We will pick the wanted data later
                        final String[] proj = {   BaseColumns._ID,
                                ContactsContract.RawContactsEntity.CONTACT_ID,
                                ContactsContract.RawContactsEntity.DATA_ID,
                                ContactsContract.RawContactsEntity.MIMETYPE,
                                ContactsContract.RawContactsEntity.DATA1,
                                ContactsContract.RawContactsEntity.DATA2,
                                ContactsContract.RawContactsEntity.DATA3,
                                ContactsContract.RawContactsEntity.DATA4,
                                ContactsContract.RawContactsEntity.DATA5,
                        };

                        // The three mimetypes bound to the three placeholders in where, so a
                        // single query returns phone, email and organization rows together.
                        final String[] whereArgs = { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };

                        final String where = ContactsContract.RawContactsEntity.MIMETYPE + " = ? OR " + ContactsContract.RawContactsEntity.MIMETYPE + " = ? OR " + ContactsContract.RawContactsEntity.MIMETYPE + " = ?";

                        final Uri RAW_CONTACTS_URI = ContactsContract.RawContactsEntity.CONTENT_URI; // Querying on top of the RawContacts table let us have the related contact id available


                        // Every row carries the aggregated CONTACT_ID in column 1. Rows for
                        // contacts not in contactsById (hidden, or skipped while loading) are
                        // ignored below. Columns 4 to 6 are DATA1 to DATA3: DATA1 holds the
                        // number, address or company, DATA2 the type, and DATA3 the custom label
                        // for phones.
                        Cursor c = AppConfig.host.activity.getContentResolver().query(RAW_CONTACTS_URI, proj, where, whereArgs, null);

                        try {
                            while (c.moveToNext())
                            {
                                // A cancel leaves contacts partly filled; the normalization loop
                                // after the cursor still runs on them.
                                if (cancelRequested)
                                {
                                    break;
                                }

                                final int contactId      = c.getInt(1);
                                final String mime        = c.getString(3);

                                if (mime.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE))
                                {
                                    Contact contact = contactsById.get(String.valueOf(contactId));
                                    if (null != contact)
                                    {
                                        Email email = new Email();
                                        final String address = c.getString(4);
                                        email.address = address;

                                        // Only work and home are kept apart; every other provider
                                        // type, custom ones included, maps to EMAIL_OTHER. This
                                        // pass does not read the primary flag, unlike loadEmails.
                                        final int emailType = c.getInt(5);
                                        switch (emailType) {
                                            case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                                email.type = EMAIL_WORK;
                                                break;

                                            case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                                email.type = EMAIL_HOME;
                                                break;

                                            default:
                                                email.type = EMAIL_OTHER;
                                        }

                                        // insert Email here
                                        if (null != contact.emails)
                                        {
                                            // The array grows by exactly one element per row, so
                                            // after n email rows for one contact it holds n
                                            // entries in provider order.
                                            Email[] tmp = new Email[contact.emails.length + 1];
                                            System.arraycopy(contact.emails, 0, tmp, 0, contact.emails.length);
                                            contact.emails = tmp;
                                            contact.emails[contact.emails.length - 1] = email;
                                        }
                                        else
                                        {
                                            contact.emails = new Email[1];
                                            contact.emails[0] = email;
                                        }
                                    }
                                    continue;
                                }
                                else if (mime.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {

                                    Contact contact = contactsById.get(String.valueOf(contactId));
                                    if (null != contact)
                                    {
                                        // When a contact has several organization rows, the last
                                        // one read replaces the earlier ones.
                                        contact.organization = c.getString(4);
                                    }
                                }
                                else if (mime.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                                    final String number = c.getString(4);
                                    final int typePhone = c.getInt(5);

                                    Contact contact = contactsById.get(String.valueOf(contactId));
                                    if (null != contact)
                                    {
                                        // Only home, mobile and work numbers get a slot, and for
                                        // each of these types the last row read wins. The slot id
                                        // stays at the PhoneSlot default of -2 because this pass
                                        // does not record row ids.
                                        int index = -1;

                                        switch (typePhone) {
                                            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                                index = PhoneSlot_Home;
                                                break;
                                            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                                index = PhoneSlot_Mobile;
                                                break;
                                            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                                index = PhoneSlot_Office;
                                                break;
                                        }

                                        if (-1 != index)
                                        {
                                            if (null == contact.phoneSlots)
                                                contact.phoneSlots = new PhoneSlot[3];

                                            contact.phoneSlots[index] =  new PhoneSlot();
                                            contact.phoneSlots[index].number = number;
                                        }

                                        // insert Phone here
                                        Phone phone = new Phone();
                                        phone.number = number;
                                        // The flag from toPhoneType decides whether the DATA3
                                        // label is kept. For non-custom types the label stays
                                        // null, whereas loadPhones sets it to an empty string.
                                        phone.type = toPhoneType(typePhone);
                                        if ((phone.type & PHONE_CUSTOM) != 0) {
                                            phone.label = c.getString(6);
                                        }

                                        if (null != contact.phones)
                                        {
                                            Phone[] tmp = new Phone[contact.phones.length + 1];
                                            System.arraycopy(contact.phones, 0, tmp, 0, contact.phones.length);
                                            contact.phones = tmp;
                                            contact.phones[contact.phones.length - 1] = phone;
                                        }
                                        else
                                        {
                                            contact.phones = new Phone[1];
                                            contact.phones[0] = phone;
                                        }
                                    }
                                }
                            }
                        } finally {
                            c.close();
                        }


                        // Initialize contact info once for all so that next queries are not needed
                        final int phi = contacts.size();

                        for (int ii = 0 ; ii < phi ; ++ii) {
                            Contact contact = contacts.elementAt(ii);
                            contact.phones      = (null != contact.phones)      ? contact.phones : new Phone[0];
                            contact.phoneSlots  = (null != contact.phoneSlots)  ? contact.phoneSlots : new PhoneSlot[3];
                            contact.emails      = (null != contact.emails)      ? contact.emails : new Email[0];
                            contact.organization= (null != contact.organization)? contact.organization : "";
                        }
                        }
                    }
                    else
                        bLoaded = loadLegacyContacts();  // Android < 2.0

                    // lastError is only set here. errorMessage may already hold a reason from
                    // loadModernContacts, and continueCreateSnapshot reads both after the thread
                    // ends.
                    if (bLoaded == false)
                        lastError = true;

                // Must be the worker's last step, because continueCreateSnapshot does nothing
                // until it sees this flag.
                snapshotDone = true;

            }
        });

        // Priority 7 lies between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10).
        snapshotThread.setPriority(7);
        snapshotThread.start();

        return true;
    }

    /**
     * Cancels a running snapshot and discards all loaded contacts. It sets cancelRequested, uses
     * join to wait until the worker leaves its loops, then resets the flags and calls
     * releaseSnapshot. onSnapshotComplete is not called. With no worker it only clears the state.
     */
    public static void stopCreateSnapshot()
    {
        cancelRequested = true;

    	if (snapshotThread != null) {
    		try {
    			snapshotThread.join();
    		}
    		catch(InterruptedException ex) {
    		}
    	}
        cancelRequested = false;
        snapshotDone = false;
        snapshotThread = null;

        releaseSnapshot();
    }

    /**
     * Meant to be polled, and returns without effect until the worker has set snapshotDone. Once
     * done, it joins the thread, reports through onSnapshotComplete and resets the snapshot state,
     * so the next poll does nothing. The third callback argument is the number of loaded contacts
     * on success and -1 on failure; on failure the partial data is released first.
     */
    public static void continueCreateSnapshot()
    {
    	if (snapshotThread != null && snapshotDone == true) {
    		try {
    			snapshotThread.join();
    		}
    		catch(InterruptedException ex) {
    		}
    		// releaseSnapshot() clears lastError, so keep the state for the callback
    		final boolean hadError = lastError;
    		if (hadError) {
    			releaseSnapshot();
    		}

    		// For example, 42 loaded contacts give onSnapshotComplete(arg1, arg2, 42, mode, "")
    		// with mode 0, 1 or 3 as the loader left it. A failed query gives -1 together with the
    		// stored errorMessage.
    		onSnapshotComplete(snapshotArg1, snapshotArg2, !hadError ? contacts.size() : -1, snapshotMode, errorMessage);
            lastError = false;
            errorMessage = "";
            cancelRequested = false;
            snapshotDone = false;
            snapshotThread = null;
    	}
    }

    /**
     * Clears the cached contacts and the id map and resets lastError. It leaves errorMessage and
     * the snapshot thread flags untouched.
     */
    public static void releaseSnapshot()
    {
        lastError = false;
        contactsById = null;
        contacts.clear();
    }

    /**
     * Creates an empty contact in the provider and appends it to the end of contacts. It returns
     * the new position as the handle, or -1 when no id came back. The entry is not placed in
     * sorted order and is not added to contactsById.
     */
    public static int createContact()
    {
        String id;
        if (AppConfig.sdkVersion >= 5)
            id = createRawContact();
        else
            id = createLegacyContact();

        if (id == null)
            return -1;

        Contact contact = new Contact();
        contact.id = id;
        contacts.addElement(contact);
        return contacts.size() - 1;
    }

    /**
     * Deletes the contact at contactNdx from the provider: first its email rows, then its phone
     * rows, then the contact row. The position is set to null rather than removed, so the
     * positions that callers hold for other contacts stay valid, and later calls on this position
     * fail with lastError set. The method returns false only for an out-of-range or already
     * deleted position.
     */
    public static boolean deleteContact(int contactNdx)
    {
        lastError = false;

        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

        if (contact == null)
        {
            lastError = true;
            return false;
        }

        final String id = contact.id;
        final ContentResolver cr = AppConfig.host.activity.getContentResolver();

        // Remove the emails
        Cursor c;
        if (AppConfig.sdkVersion >= 5)
        {
            // Collects the ids of the contact's email rows; each one is then deleted through its
            // own data/emails/<id> uri.
            c = AppConfig.host.activity.managedQuery(dataEmailsUri,
                    new String[]{ BaseColumns._ID },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{ id }, null);
        }
        else
        {
            // The legacy path uses the same email-kind filter as loadEmails, with the kind written
            // as the literal '1'.
            c = AppConfig.host.activity.managedQuery(legacyContactMethodsUri,
                new String[]{ BaseColumns._ID },
                Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = '1'",
                new String[]{ id }, Contacts.ContactMethods.PERSON_ID + " ASC");
        }

        if (c != null)
        {
            if (c.getCount() != 0)
            {
                c.moveToFirst();
                do
                {
                    if (AppConfig.sdkVersion >= 5)
                    {
                        cr.delete(Uri.parse("content://com.android.contacts/data/emails/" + c.getInt(0)), null, null);
                    }
                    else
                    {
                        cr.delete(Uri.parse("content://contacts/contact_methods/" + c.getInt(0)), null, null);
                    }
                } while (c.moveToNext());
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
        }

        // Remove the phones
        final Uri phonesUri;
        final String personColumn;
        if (AppConfig.sdkVersion >= 5)
        {
            phonesUri = dataPhonesUri;
            personColumn = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        }
        else
        {
            phonesUri = legacyPhonesUri;
            personColumn = Contacts.Phones.PERSON_ID;
        }

        // No selection is passed, so every phone row is read. The person column in position 1 is
        // compared with the contact id in Java, and only rows whose id string matches exactly are
        // deleted.
        c = AppConfig.host.activity.managedQuery(phonesUri, new String[]{ BaseColumns._ID, personColumn }, null, null, null);
        if (c != null)
        {
            if (c.getCount() != 0)
            {
                c.moveToFirst();
                do
                {
                    if (id.equals(c.getString(1)))
                    {
                        if (AppConfig.sdkVersion >= 5)
                        {
                            cr.delete(Uri.parse("content://com.android.contacts/data/phones/" + c.getInt(0)), null, null);
                        }
                        else
                        {
                            cr.delete(Uri.parse("content://contacts/phones/" + c.getInt(0)), null, null);
                        }
                    }
                } while (c.moveToNext());
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
        }

        // Remove the contact itself
        final Uri contactUri;
        if (AppConfig.sdkVersion >= 5)
            contactUri = Uri.withAppendedPath(contactsUri, id);
        else
            contactUri = Uri.parse("content://contacts/people/" + id);

        // The delete below runs only when this existence query returns at least one row.
        c = cr.query(contactUri, null, null, null, null);
        if (c != null)
        {
            if (c.getCount() != 0)
            {
                c.moveToFirst();
                cr.delete(contactUri, null, null);
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
        }

        contacts.setElementAt(null, contactNdx);
        return true;
    }

    /**
     * Calls onContact for each non-deleted position from indexFirst up to but not including
     * indexFirst + count, with the end clamped to the vector size. For example, with 25 contacts,
     * indexFirst 10 and count 20, the range is 10 to 24. It always returns true. indexFirst must
     * be zero or more, because elementAt throws on negative positions.
     */
    public static boolean getContacts(long arg1, long arg2, int indexFirst, int count)
    {
    	lastError = false;

    	int indexLast = indexFirst + count;
    	if (indexLast > contacts.size())
    		indexLast = contacts.size();

    	for (int i = indexFirst ; i < indexLast ; i++)
        {
            if (contacts.elementAt(i) != null)
    		    onContact(arg1, arg2, i);
        }

        return true;
    }

    /**
     * Returns one text field of the contact at contactNdx, or null with lastError set when the
     * position is empty or fieldId is unknown. Name parts come straight from the cache, while
     * organization and phone slot numbers may need a provider query on first use. A null result
     * with lastError false means the field exists but holds no value.
     */
    public static String getStringField(int contactNdx, int fieldId)
    {
    	lastError = false;

        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size()) {
            contact = contacts.elementAt(contactNdx);
        }

        if (contact == null)
        {
            lastError = true;
            return null;
        }

        switch(fieldId)
        {
            case Field_Organization:
            	{
	            	return getOrganization(contact);
            	}

            case Field_Firstname:
                {
                    return contact.nameParts[Field_Firstname];
                }

            case Field_Lastname:
                {
                    return contact.nameParts[Field_Lastname];
                }

            case Field_Middlename:
                {
                    return contact.nameParts[Field_Middlename];
                }

            case Field_PhoneMobile:
            	{
            		return getPhoneSlotNumber(contact, PhoneSlot_Mobile);
            	}

            case Field_PhoneHome:
            	{
            		return getPhoneSlotNumber(contact, PhoneSlot_Home);
            	}

            case Field_PhoneOffice:
            	{
            		return getPhoneSlotNumber(contact, PhoneSlot_Office);
            	}
        }

        lastError = true;
        return null; // unknown field
    }

    /**
     * Writes one text field through setStringFieldValue and mirrors its result in lastError. Only
     * name, organization and phone slot fields are handled there; any other fieldId returns false.
     */
    public static boolean setStringField(int contactNdx, int fieldId, String value)
    {
        lastError = false;

        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

        if (contact == null)
        {
            lastError = true;
            return false;
        }

        boolean res = setStringFieldValue(contact, fieldId, value);
        lastError = !res;
        return res;
    }

    /**
     * Returns how many phone numbers the contact has, loading them with loadPhones if the snapshot
     * did not. A failed load still returns a count (0 when nothing was loaded) but leaves
     * lastError set. -1 is returned only for an invalid position.
     */
    public static int getContactPhoneNumbersCount(int contactNdx)
    {
        lastError = false;
        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

    	if (contact == null)
        {
            lastError = true;
            return -1;
        }

        // Load phones data
        if (null == contact.phones)
        {
        	if (loadPhones(contact) != true)
                lastError = true;
            if (null == contact.phones)
                contact.phones = new Phone[0];
        }

        return contact.phones.length;
    }

    /**
     * Copies up to numbers.length phones into the caller's arrays and returns how many were
     * copied; types and labels must be at least that long. For example, with 5 phones and arrays
     * of length 3 it copies phones 0 to 2 and returns 3. Unlike the count method, a failed load
     * returns -1.
     */
    public static int getContactPhoneNumbers(int contactNdx, String [] numbers, int [] types, String[] labels)
    {
        lastError = false;
        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

    	if (contact == null)
        {
            lastError = true;
            return -1;
        }

        // Load phones data
        if (null == contact.phones)
        {
            if (loadPhones(contact) != true)
            {
                lastError = true;
                return -1;
            }
            if (null == contact.phones)
                contact.phones = new Phone[0];
        }

        int count = (numbers.length < contact.phones.length ? numbers.length : contact.phones.length);
        // The arrays are filled from the last index down to 0; the write order does not change the
        // result.
        for (int i = count ; i-- != 0 ;)
        {
            numbers[i] = contact.phones[i].number;
            types[i] = contact.phones[i].type;
            labels[i] = contact.phones[i].label;
        }

        return count;
    }

    /**
     * Same pattern as getContactPhoneNumbersCount, but for emails through loadEmails. A failed
     * load sets lastError yet still returns the length of the cached or empty array.
     */
    public static int getContactEmailsCount(int contactNdx)
    {
        lastError = false;
        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

    	if (contact == null)
    	{
            lastError = true;
            return -1;
    	}

        // Load email data
        if (null == contact.emails)
        {
        	if (loadEmails(contact) != true)
            {
                lastError = true;
            }

            // loadEmails sets emails to null when the provider has no rows. The empty array stored
            // here marks the contact as loaded and stops repeated queries.
            if (null == contact.emails)
                contact.emails = new Email[0];  // no email
        }

        return contact.emails.length;
    }

    /**
     * Copies at most emails.length addresses and their EMAIL_ flags into the caller's arrays;
     * types must be at least as long as the copied count. Returns -1 for an invalid position or a
     * failed load.
     */
    public static int getContactEmails(int contactNdx, String[] emails, int[] types)
    {
        lastError = false;
        Contact contact = null;
        if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

    	if (contact == null)
    	{
            lastError = true;
            return -1;
    	}

        // Load email data
        if (null == contact.emails)
        {
        	if (loadEmails(contact) != true)
            {
                lastError = true;
                return -1;
            }

            if (null == contact.emails)
                contact.emails = new Email[0];  // no email
        }

        final int count = (emails.length < contact.emails.length ? emails.length : contact.emails.length);
        for (int i = count ; i-- != 0 ;)
        {
            emails[i] = contact.emails[i].address;
            types[i] = contact.emails[i].type;
        }

        return count;
    }

    /**
     * Replaces all email addresses of a contact: existing email rows are deleted first, then one
     * row per entry of addresses is inserted, and the cache is reloaded from the provider. A null
     * or empty addresses array just clears them, and types needs one entry per address. Returns
     * false for an invalid position or when an insert throws; the deletes and any earlier inserts
     * are not undone.
     */
    public static boolean setContactEmails(int contactNdx, String[] addresses, int[] types)
    {
        lastError = false;

        Contact contact = null;
		if (contactNdx >= 0 && contactNdx < contacts.size())
        {
            contact = contacts.elementAt(contactNdx);
        }

        if (contact == null)
        {
            lastError = true;
            return false;
        }

        final ContentResolver cr = AppConfig.host.activity.getContentResolver();

        // Cleanup all existing emails first
        Cursor c;

        int count;
        if (AppConfig.sdkVersion >= 5)
        {
            c = AppConfig.host.activity.managedQuery(dataEmailsUri,
                    new String[]{ BaseColumns._ID },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{ contact.id }, null);
        }
        else
        {
            c = AppConfig.host.activity.managedQuery(legacyContactMethodsUri,
                new String[]{ BaseColumns._ID },
                Contacts.ContactMethods.PERSON_ID + " = ? AND " + Contacts.ContactMethods.KIND + " = '1'",
                new String[]{ contact.id }, Contacts.ContactMethods.PERSON_ID + " ASC");
        }

        if (c != null)
        {
            if (c.getCount() != 0)
            {
                c.moveToFirst();
                do
                {
                    if (AppConfig.sdkVersion >= 5)
                    {
                        cr.delete(Uri.parse("content://com.android.contacts/data/emails/" + c.getInt(0)), null, null);
                    }
                    else
                    {
                        Uri uri = Uri.parse("content://contacts/contact_methods/" + c.getInt(0));
                        cr.delete(uri, null, null);
                    }
                } while (c.moveToNext());
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
        }

        count = (addresses == null ? 0 : addresses.length);
        if (count != 0)
        {
            try
            {
                final ContentValues values = new ContentValues();
                Integer iKind, iPrim;
                for (int i = 0; i < count; ++i)
                {
                    // Work is tested before home, so a value with both bits maps to TYPE_WORK. For
                    // example, types[i] = EMAIL_WORK | EMAIL_PRIMARY = 3 gives TYPE_WORK with
                    // IS_PRIMARY 1, and 0 gives TYPE_OTHER with IS_PRIMARY 0.
                    if ((types[i] & EMAIL_WORK) != 0)
                        iKind = new Integer(ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                    else if ((types[i] & EMAIL_HOME) != 0)
                        iKind = new Integer(ContactsContract.CommonDataKinds.Email.TYPE_HOME);
                    else 
                        iKind = new Integer(ContactsContract.CommonDataKinds.Email.TYPE_OTHER);

                    if ((types[i] & EMAIL_PRIMARY) != 0)
                        iPrim = new Integer(1);
                    else
                        iPrim = new Integer(0);


                    if (AppConfig.sdkVersion >= 5)
                    {
                        values.put(ContactsContract.CommonDataKinds.Email.TYPE, iKind);
                        values.put(ContactsContract.CommonDataKinds.Email.IS_PRIMARY, iPrim);
                        values.put(ContactsContract.CommonDataKinds.Email.DATA1, addresses[i]);
                        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);

                        // The address goes into the data of every raw contact aggregated into this
                        // contact, so a contact built from two raw contacts gets two email rows
                        // per address. The same ContentValues object is reused for each address,
                        // and each iteration overwrites every key.
                        final Vector<String> rawIds = getRawContactIds(contact.id);
                        final int rni = rawIds.size();
                        for (int ri = 0 ; ri < rni ; ++ri)
                        {
                            final Uri phonePhoneUri = Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, (String)rawIds.elementAt(ri)), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                            cr.insert(phonePhoneUri, values);
                        }
                    }
                    else
                    {
                        values.put(Contacts.ContactMethodsColumns.TYPE, iKind);
                        values.put(Contacts.ContactMethodsColumns.ISPRIMARY, iPrim);
                        values.put(Contacts.ContactMethodsColumns.KIND, Contacts.KIND_EMAIL);  // 1 == email
                        values.put(Contacts.ContactMethodsColumns.DATA, addresses[i]);
                        values.put(Contacts.ContactMethods.PERSON_ID, contact.id);

                        cr.insert(legacyContactMethodsUri, values);
                    }
                }
            }
            catch(Exception e)
            {
                lastError = true;
                return false;
            }
        }

        // Reload the email list from the provider
        loadEmails(contact);

        // The reload above refreshes contact.emails, but its result is not checked. True is
        // returned once the inserts succeeded, and emails may be left null when no rows exist.
        return true;
    }

    /**
     * Reports the error state of the most recent call. Most public methods clear it on entry, and
     * the snapshot worker sets it when loading fails.
     */
    public static boolean getLastError()
    {
        return lastError;
    }

    //
    // Phone Types
    //
    private static final int PHONE_CUSTOM     = 1 << 1; // custom label is used
    /**
     * Each provider phone type maps to one of these bits through toPhoneType, and
     * getContactPhoneNumbers returns them. Bit 0 is unused, and PHONE_CUSTOM (bit 1) marks a row
     * whose label is kept.
     */
    private static final int PHONE_WORK       = 1 << 2;
    private static final int PHONE_HOME       = 1 << 3;
    private static final int PHONE_MOBILE     = 1 << 4;
    private static final int PHONE_MAIN       = 1 << 5;
    private static final int PHONE_FAX_HOME   = 1 << 6;
    private static final int PHONE_FAX_WORK   = 1 << 7;
    private static final int PHONE_PAGER      = 1 << 8;
    private static final int PHONE_OTHER      = 1 << 9;
    private static final int PHONE_CALLBACK   = 1 << 10;
    private static final int PHONE_CAR        = 1 << 11;
    private static final int PHONE_COMPANY    = 1 << 12;
    private static final int PHONE_ISDN       = 1 << 13;
    private static final int PHONE_OTHER_FAX  = 1 << 14;
    private static final int PHONE_RADIO      = 1 << 15;
    private static final int PHONE_TELEX      = 1 << 16;
    private static final int PHONE_TTY_TDD    = 1 << 17;
    private static final int PHONE_WORK_MOBILE= 1 << 18;
    private static final int PHONE_WORK_PAGER = 1 << 19;
    private static final int PHONE_ASSISTANT  = 1 << 20;
    private static final int PHONE_MMS        = 1 << 21;

    /**
     * Email type bits shared by getContactEmails and setContactEmails. The primary bit can combine
     * with one kind bit, for example EMAIL_HOME | EMAIL_PRIMARY = 5. loadEmails sets it from
     * IS_PRIMARY; the snapshot pass never sets it.
     */
    private static final int EMAIL_PRIMARY    = 1 << 0;
    private static final int EMAIL_WORK       = 1 << 1;
    private static final int EMAIL_HOME       = 1 << 2;
    private static final int EMAIL_OTHER      = 1 << 3;

    //
    // Private area
    //
    private static class Phone
    {
        /**
         * A phone number with its PHONE_ type bit and, for custom types, its label.
         */
        int     type;
        String  number;
        String  label;

        Phone()
        {
            type = 0;
        }
    };

    private static class Email
    {
        /**
         * An email address with its EMAIL_ flags; type stays 0 until a loader assigns a kind.
         */
        int     type;
        String  address;

        Email()
        {
            type = 0;
        }
    };

    private static class Contact
    {
        /**
         * Cached state of one aggregated contact, where id is the provider contact id. A null
         * field means not loaded yet: the accessors load it on demand, while the modern snapshot
         * pass fills every field.
         */
        String id;
        /**
         * Indexed 0 first, 1 last, 2 middle, matching the Field_ ids. Legacy contacts store the
         * whole name in slot 1.
         */
        String[] nameParts = new String[3];
        /**
         * Set only by loadModernContacts; contacts from createContact or the legacy loader keep it
         * null.
         */
        String sortKey;     // to quickly sort without redoing the combination every and each time
        /**
         * Three entries indexed by the PhoneSlot_ constants: home, mobile and office.
         */
        PhoneSlot[] phoneSlots = null;
        String organization;
        Phone[] phones = null;
        Email[] emails = null;
    }

    /**
     * The snapshot in display order. A contact's position is the handle every public method takes,
     * and deleted contacts leave a null entry so later positions do not shift.
     */
    private static Vector<Contact> contacts = new Vector<Contact>();
    /**
     * Maps a provider contact id to its cached Contact. Only loadModernContacts builds it, for the
     * bulk data pass, and releaseSnapshot resets it to null.
     */
    private static HashMap<String, Contact> contactsById = null;
    private static boolean lastError = false;
    /**
     * Reason text passed to onSnapshotComplete. Only loadModernContacts sets it, and
     * continueCreateSnapshot resets it to empty.
     */
    private static String errorMessage = "";
    /**
     * The sort order actually used, reported back through onSnapshotComplete: 1 for first name, 0
     * for last name, 3 for the legacy provider's name order.
     */
    private static int snapshotMode = 3;

    /**
     * Collator.getInstance uses the default locale current when the class is initialized.
     */
    private static Collator collator = Collator.getInstance(); // alphabetical sort for String
    private static Thread snapshotThread = null;
    private static volatile boolean cancelRequested = false;
    private static volatile boolean snapshotDone = false;

    private static long snapshotArg1;
    private static long snapshotArg2;

    // Indexes in Contact.phoneSlots
    private static final int PhoneSlot_Home         = 0;
    private static final int PhoneSlot_Mobile       = 1;
    private static final int PhoneSlot_Office       = 2;

    private static class PhoneSlot
    {
        /**
         * Id of the provider phone row, or -2 when unknown. The snapshot pass leaves -2;
         * loadPhoneSlots and phone updates store the real id.
         */
        long id;
        String number;

        PhoneSlot()
        {
            id = -2;
        }
    }

    /**
     * ContactsContract uris used from SDK 5 on; the legacy ones below address the older provider.
     */
    private static final Uri contactsUri = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri dataUri = Uri.parse("content://com.android.contacts/data");
    private static final Uri RAW_CONTACTS_URI = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri dataPhonesUri = Uri.parse("content://com.android.contacts/data/phones");
    private static final Uri dataEmailsUri = Uri.parse("content://com.android.contacts/data/emails");

    private static final Uri legacyPeopleUri = Uri.parse("content://contacts/people");
    private static final Uri legacyPhonesUri = Uri.parse("content://contacts/phones");
    private static final Uri legacyContactMethodsUri = Uri.parse("content://contacts/contact_methods"); // emails
    private static final Uri legacyGroupsUri = Uri.parse("content://contacts/groups");
    private static final Uri legacyOrganizationsUri = Uri.parse("content://contacts/organizations");

    /**
     * Loads all visible contacts into contacts, kept in order by insertSorted, and into
     * contactsById. The first query reads structured name rows and builds each sort key from one
     * name part followed by the display name. The second query adds visible contacts that had no
     * such name row, keyed by display name alone. Returns false only when the first query could
     * not run; a cancel returns true with a partial list.
     */
    private static boolean loadModernContacts()
    {
        // With snapshotMode 1 the first name leads the key; otherwise the last name does, and
        // snapshotMode is rewritten to 0 so the callback reports the mode actually used.
        int index = 1; // Lastname index in nameParts array
        if (snapshotMode == 1) {
            index = 0; // Firstname index in nameParts array
        }
        else {
            snapshotMode = 0;
        }

        // All infos reachable from DataContract: what we want is firstname, lastname, middlename and displayname for Contact creation & sort
        // Retrieve all visible contacts from the content provider in one query
        final String[] nameProjection = { ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID,    	// 0
                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,				// 1
                                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,			// 2
                                    ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,			// 3
                                    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,			// 4
                                    ContactsContract.CommonDataKinds.StructuredName.IN_VISIBLE_GROUP, };	// 5

        // Besides the mimetype filter, rows are kept only where the display_name column equals
        // data1.
        final String nameSelection = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'" +
                " AND display_name=data1";

        Cursor c;
        try {
            // Any exception from this query is reported as "AccessDenied" with lastError set.
            // managedQuery ties the cursor to the activity until stopManagingCursor is called
            // below.
            c = AppConfig.host.activity.managedQuery(dataUri, nameProjection, nameSelection, null, null);
        }
        catch (Exception e) {
            lastError = true;
            errorMessage = "AccessDenied";
            c = null;
        }

        if (c == null)
            return false;

        final int itemCount = c.getCount();
        contactsById = new HashMap<String, Contact>(itemCount);
        contacts.ensureCapacity(itemCount);
        boolean success = true;
        if (c.moveToFirst())
        {
            do
            {
                if (cancelRequested)
                {
                    break;
                }

                final int inVisibleGroup = c.getInt(5);
                if (inVisibleGroup == 0) // hidden contact
                    continue;

                final String sId = c.getString(0);
                // A contact with several matching name rows is added once, from the first row
                // read.
                if (contactsById.get(sId) == null)
                {
                    Contact contact = new Contact();
                    contact.id = sId;
                    contact.nameParts[0] = c.getString(1);
                    contact.nameParts[1] = c.getString(2);
                    contact.nameParts[2] = c.getString(3);
                    String sFullName = c.getString(4);
                    if (null == sFullName)
                        sFullName = "";
                    // Example: for given name "Ann", family name "Lee" and display name "Ann Lee",
                    // mode 1 gives the key "AnnAnn Lee" and mode 0 gives "LeeAnn Lee". A null name
                    // part leaves just the display name.
                    if (contact.nameParts[index] != null)
                        sFullName = contact.nameParts[index] + sFullName;
                    contact.sortKey = sFullName;
                    insertSorted(contact);
                    contactsById.put(contact.id, contact);
                }
            } while(c.moveToNext());
        }
        AppConfig.host.activity.stopManagingCursor(c);
        c.close();

        // On cancel the second query is skipped and the partial list is kept.
        if (cancelRequested)
            return true;

        // Get the visible contacts the first query did not return
        // Query on top of the Contacts content provider instead of DataContract
        final String[] contactProjection = { ContactsContract.Contacts._ID,                                   // 0
                ContactsContract.Contacts.DISPLAY_NAME,                                 // 1
                ContactsContract.Contacts.IN_VISIBLE_GROUP, };                          // 2

        // Reads every contact and skips those already in contactsById or outside a visible group,
        // so only visible contacts without a matching name row are added.
        c = AppConfig.host.activity.managedQuery(contactsUri, contactProjection, null, null, null);
        if (null != c && c.moveToFirst())
        {
            do
            {
                if (cancelRequested)
                {
                    break;
                }

                final int inVisibleGroup = c.getInt(2);
                if (inVisibleGroup != 0)
                {
                    final String id = c.getString(0);
                    if (contactsById.get(id) == null)
                    {
                        // Add the contact and the associated infos
                        Contact contact = new Contact();
                        contact.id = id;
                        final String sName = c.getString(1);
                        if (sName == null)
                            contact.sortKey = "";
                        else
                            contact.sortKey = sName;
                        insertSorted(contact);
                        contactsById.put(contact.id, contact);
                    }
                }
            } while(c.moveToNext());
        }
        AppConfig.host.activity.stopManagingCursor(c);
        c.close();

        return success;
    }

    /**
     * Loads people from the pre-2.0 provider and appends each one to contacts, without
     * insertSorted and without filling contactsById. Phones, emails and organization are fetched
     * later on demand. Rows with a null id are skipped.
     */
    private static boolean loadLegacyContacts()
    {
        snapshotMode = 3;   // fixed on Android < 2.0

        // Ordering comes from the provider's localized collation, not from the Java collator used
        // for modern contacts.
        Cursor c = AppConfig.host.activity.managedQuery(legacyPeopleUri,
            new String[]{ BaseColumns._ID, Contacts.People.NAME },
            null, null, Contacts.People.NAME + " COLLATE LOCALIZED ASC");


        if (c == null)
        {
            return false;
        }

        boolean success = true;
        if (c.moveToFirst())
        {
            contacts.ensureCapacity(c.getCount());
            do
            {
                if (cancelRequested)
                {
                    break;
                }

                final String id = c.getString(0);
                if (id == null)
                    continue;

               Contact contact = new Contact();
                contact.id = id;
                contact.nameParts[1] = c.getString(1); // the whole name is stored in the second slot
                contacts.addElement(contact);

            } while(c.moveToNext());
        }

        AppConfig.host.activity.stopManagingCursor(c);
        c.close();

        return success;
    }


    /**
     * Replaces contact.phones with the contact's phone rows from the provider, one Phone per row
     * in cursor order, reading column 1 as the type and column 2 as the number. Existing Phone
     * objects are reused when the row count equals the array length. With no rows the array is
     * left as it was. Returns true whenever a cursor was obtained.
     */
    private static boolean loadPhones(Contact contact)
    {
        Cursor c;

        if (AppConfig.sdkVersion >= 5)     {
            final String[] projection = { BaseColumns._ID, ContactsContract.Contacts.Data.DATA2, ContactsContract.Contacts.Data.DATA1 };
            final Uri phonesUri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            c = AppConfig.host.activity.managedQuery(phonesUri,
                    projection,
                    ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    null, null);
        }
        else
        {
            c = AppConfig.host.activity.managedQuery(legacyPhonesUri,
                new String[]{ BaseColumns._ID, Contacts.Phones.TYPE, Contacts.Phones.NUMBER },
                Contacts.Phones.PERSON_ID + " = ?", new String[]{ contact.id }, Contacts.Phones.PERSON_ID + " ASC");
        }

        if (c != null)
        {
            if (c.moveToFirst())
            {
                final int rowCount = c.getCount();
                if (rowCount != 0)
                {
                    if (contact.phones == null || contact.phones.length != rowCount)
                        contact.phones = new Phone[rowCount];

                    c.moveToFirst();
                    int phoneIndex = -1;
                    do
                    {
                        if (contact.phones[++phoneIndex] == null)
                            contact.phones[phoneIndex] = new Phone();
                        contact.phones[phoneIndex].number = c.getString(2);
                        contact.phones[phoneIndex].type = toPhoneType(c.getInt(1));
                        // Labels are always set to empty here, even for custom types, unlike in
                        // the snapshot pass.
                        contact.phones[phoneIndex].label = "";
                    } while(c.moveToNext());
                }
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds contact.phoneSlots from scratch from the provider's home, mobile and work rows,
     * storing each row's id and number. Other types are ignored, and when a type repeats, the last
     * row wins. Slots with no matching row stay null. Returns false when no cursor was obtained,
     * leaving all three slots empty.
     */
    private static boolean loadPhoneSlots(Contact contact)
    {
        Cursor c;
        contact.phoneSlots = new PhoneSlot[3];

        if (AppConfig.sdkVersion >= 5)     {
            final String[] projection = { BaseColumns._ID, ContactsContract.Contacts.Data.DATA2, ContactsContract.Contacts.Data.DATA1 };
            final Uri phonesUri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            c = AppConfig.host.activity.managedQuery(phonesUri,
                    projection,
                    ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                    null, null);
        }
        else
        {
            c = AppConfig.host.activity.managedQuery(legacyPhonesUri,
                new String[]{ BaseColumns._ID, Contacts.Phones.TYPE, Contacts.Phones.NUMBER },
                Contacts.Phones.PERSON_ID + " = ?", new String[]{ contact.id }, Contacts.Phones.PERSON_ID + " ASC");
        }

        if (c != null)
        {
            if (c.moveToFirst())
            {
                do
                {
                    final int personType = c.getInt(1);
                    int slotIndex = -1;
                    switch (personType)
                    {
                        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                            slotIndex = PhoneSlot_Home;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                            slotIndex = PhoneSlot_Mobile;
                            break;

                        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                            slotIndex = PhoneSlot_Office;
                            break;
                    }

                    if (-1 != slotIndex)
                    {
                        if (contact.phoneSlots[slotIndex] == null)
                            contact.phoneSlots[slotIndex] = new PhoneSlot();

                        contact.phoneSlots[slotIndex].id = c.getInt(0);
                        contact.phoneSlots[slotIndex].number = c.getString(2);
                    }

                } while(c.moveToNext());
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
            return true;
        }
        return false;
    }

    /**
     * Reads the contact's email rows into contact.emails as EMAIL_ flags, adding EMAIL_PRIMARY
     * when the primary column is non-zero. With no rows it sets emails to null, which the callers
     * turn into an empty array. Returns true whenever a cursor was obtained.
     */
    private static boolean loadEmails(Contact contact)
    {
        Cursor c;

        if (AppConfig.sdkVersion >= 5)
        {
            final String[] projection = { ContactsContract.CommonDataKinds.Email.DATA1, ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.IS_PRIMARY };
            final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            c = AppConfig.host.activity.managedQuery(uri,
                    projection,
                    ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                    null, null);
        }
        else
        {
            c = AppConfig.host.activity.managedQuery(legacyContactMethodsUri,
                new String[]{ Contacts.ContactMethods.DATA, Contacts.ContactMethods.TYPE, Contacts.ContactMethods.ISPRIMARY },
                Contacts.ContactMethods.PERSON_ID + " = ?" + " AND " + Contacts.ContactMethods.KIND + " = '" + Contacts.KIND_EMAIL + "'",
                new String[]{ contact.id }, Contacts.ContactMethods.PERSON_ID + " ASC");
        }

        if (c != null)
        {
            final int personRowCount = c.getCount();
            if (personRowCount != 0)
            {
                if (contact.emails == null || contact.emails.length != personRowCount)
                    contact.emails = new Email[personRowCount];

                int emailIndex = -1;
                c.moveToFirst();
                do
                {
                    if (contact.emails[++emailIndex] == null)
                        contact.emails[emailIndex] = new Email();
                    contact.emails[emailIndex].address = c.getString(0);

                    final int personEmailType = c.getInt(1);
                    switch (personEmailType)
                    {
                        case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                            contact.emails[emailIndex].type = EMAIL_WORK;
                            break;

                        case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                            contact.emails[emailIndex].type = EMAIL_HOME;
                            break;

                        default:
                            contact.emails[emailIndex].type = EMAIL_OTHER;
                    }
                    if (c.getInt(2) != 0)
                        contact.emails[emailIndex].type |= EMAIL_PRIMARY;
                } while(c.moveToNext());

                // this should never be the case
                ++emailIndex;   // convert index to count
                // After the loop emailIndex is the last filled index, and adding one gives the
                // count; for example, 3 rows end at index 2 and give 3. The copy runs only if that
                // count differs from the array length.
                if (contact.emails.length != emailIndex)
                {
                    Email[] tmp = new Email[emailIndex];
                    System.arraycopy(contact.emails, 0, tmp, 0, emailIndex);
                    contact.emails = tmp;
                }
            }
            else
            {
                // no email here
                contact.emails = null;
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
            return true;
        }
        return false;
    }

    /**
     * Returns the number in the given PhoneSlot_ position, loading the slots on first use. It
     * returns null when the slot is empty or the load failed; a failed load also sets lastError.
     */
    private static String getPhoneSlotNumber(Contact contact, int slot)
    {
        if (null == contact.phoneSlots)
        {
            if (loadPhoneSlots(contact) == false)
            {
                lastError = true;
                return null;
            }
        }

        return (contact.phoneSlots[slot] != null ? contact.phoneSlots[slot].number : null);
    }

    /**
     * Returns the cached organization and queries the provider only while it is null. It reads
     * company rows until one holds a non-empty value; for example, rows null, empty, "B" give "B".
     * If none does, the last value read is kept, and a null result makes the next call query
     * again.
     */
    private static String getOrganization(Contact contact)
    {
        if (contact.organization == null)
        {
            Cursor c;
            if (AppConfig.sdkVersion >= 5)
            {
                final String[] projection = { ContactsContract.CommonDataKinds.Organization.COMPANY };

                final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(contactsUri, contact.id), ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
                c = AppConfig.host.activity.managedQuery(uri,
                        projection,
                        ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
                        null, null);
            }
            else
            {
                c = AppConfig.host.activity.managedQuery(legacyOrganizationsUri,
                        new String[]{ "company" },
                        "person = ?",
                        new String[]{ contact.id }, "person ASC");
            }

            if (c != null)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        contact.organization = c.getString(0);
                    } while ((contact.organization == null || contact.organization.length() <= 0) && c.moveToNext());
                }
                AppConfig.host.activity.stopManagingCursor(c);
                c.close();
            }
        }
        return contact.organization;
    }

    /**
     * Writes a name part, the organization or one phone slot to the provider for every raw contact
     * of the aggregated contact. The cache is updated when at least one write succeeded. Returns
     * false for any other field.
     */
    private static boolean setStringFieldValue(Contact contact, int field, String value)
    {
        boolean bSuccess = false;
        final ContentValues values = new ContentValues();

        switch(field)
        {
            case Field_Middlename:
            case Field_Lastname:
            case Field_Firstname:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
                int nameIndex;
                final int type = 1; // restrict the update to the structured name rows
                if (field == Field_Middlename) {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, value);
                    nameIndex = 2;
                }
                else if (field == Field_Lastname) {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, value);
                    nameIndex = 1;
                }
                else {
                    values.put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, value);
                    nameIndex = 0;
                }
                // Each raw contact gets its own upsert, and success on any one of them counts as
                // success. The sort key and the contact's position in contacts are not changed.
                final Vector<String> rawIds = getRawContactIds(contact.id);
                final int rawCount = rawIds.size();
                bSuccess = false;
                for (int i = 0 ; i < rawCount ; ++i)
                {
                    final String rawId = (String)rawIds.elementAt(i);
                    final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, rawId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                    if (upsertValues(uri, values, type))
                    {
                        bSuccess = true;
                    }
                }

                if (bSuccess)
                {
                    contact.nameParts[nameIndex] = value;
                }
                break;
            }

            case Field_Organization:
            {
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
                values.put(ContactsContract.CommonDataKinds.Organization.COMPANY, value);
                final Vector<String> rawIds = getRawContactIds(contact.id);
                final int rawCount = rawIds.size();
                bSuccess = false;
                for (int i = 0 ; i < rawCount ; ++i)
                {
                    final String rawId = (String)rawIds.elementAt(i);
                    final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, rawId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                    // Code 2 makes upsertValues restrict the update to organization rows.
                    if (upsertValues(uri, values, 2))
                    {
                        bSuccess = true;
                    }
                }

                if (bSuccess)
                {
                    contact.organization = value;
                }
                break;
            }

            case Field_PhoneMobile:
            case Field_PhoneHome:
            case Field_PhoneOffice:
            {
                // Loads the slots first so that the slot's previous number can be found below.
                if (null == contact.phoneSlots)
                    loadPhoneSlots(contact);

                values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, value);
                values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

                int type = 3;
                int slot = -1;
                switch(field)
                {
                    case Field_PhoneMobile:
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, new Integer(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE));
                        slot = PhoneSlot_Mobile;
                        type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
                        break;

                    case Field_PhoneHome:
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, new Integer(ContactsContract.CommonDataKinds.Phone.TYPE_HOME));
                        slot = PhoneSlot_Home;
                        type = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
                        break;

                    case Field_PhoneOffice:
                        values.put(ContactsContract.CommonDataKinds.Phone.TYPE, new Integer(ContactsContract.CommonDataKinds.Phone.TYPE_WORK));
                        slot = PhoneSlot_Office;
                        type = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
                        break;
                }

                // The previous slot number picks the row to update: only a row of the same type
                // holding exactly this number is rewritten. When there is no such row, or no
                // previous number, a new row is inserted. Example: changing mobile "555" to "777"
                // updates the mobile row holding "555", while an empty slot gets a new mobile row.
                String sNumberPrev = null;
                PhoneSlot phoneSlot = contact.phoneSlots[slot];
                if (phoneSlot != null)
                    sNumberPrev = phoneSlot.number;


                final Vector<String> rawIds = getRawContactIds(contact.id);
                final int rawCount = rawIds.size();
                bSuccess = false;
                for (int i = 0 ; i < rawCount ; ++i)
                {
                    final String rawId = (String)rawIds.elementAt(i);
                    // -2 marks that no matching row was found, as in PhoneSlot.
                    long number_id = -2; // invalid
                    if (sNumberPrev != null)
                    {
                        // Check for exact same number
                        Cursor phonesList = AppConfig.host.activity.managedQuery(Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, rawId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY),
                                new String[]{ BaseColumns._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER },
                                ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'",
                                null, null);
                        if (phonesList.moveToFirst())
                        {
                            do
                            {
                                if (phonesList.getInt(1) == type)
                                {
                                    if ((phonesList.getString(2)).equals(sNumberPrev))
                                    {
                                        number_id = phonesList.getLong(0);
                                        break;
                                    }
                                }
                            } while(phonesList.moveToNext());
                        }
                        AppConfig.host.activity.stopManagingCursor(phonesList);
                        phonesList.close();
                    }

                    if (number_id != -2)
                    {
                        final Uri phonePhoneUri = Uri.withAppendedPath(dataPhonesUri, Long.toString(number_id));
                        if (upsertValues(phonePhoneUri, values, 0))
                        {
                            bSuccess = true;
                            // phoneSlot is non-null here, because a match needs sNumberPrev, which
                            // is only set from a non-null slot.
                            phoneSlot.number = value;
                            phoneSlot.id = number_id;
                        }
                    }
                    else
                    {
                        // Add a new entry
                        final Uri phoneRawUri = Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, rawId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
                        try {
                            // Insert failures are swallowed; that raw contact simply does not
                            // count toward success.
                            AppConfig.host.activity.getContentResolver().insert(phoneRawUri, values);
                            bSuccess = true;
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }

                // Reloads from the provider so the cached slots, new row ids included, match what
                // was written.
                loadPhoneSlots(contact);

                break;
            }
        }

        return bSuccess;
    }

    /**
     * Updates the rows at uri that match the filter chosen by type, and inserts values at uri when
     * no row was updated. Type 1 selects structured name rows, 2 organization rows, and any other
     * value applies no filter, as used for a single phone row uri. Returns false only when the
     * resolver throws; the insert result is not checked.
     */
    private static boolean upsertValues(Uri uri, ContentValues values, int type)
    {
        String where = null;
        try
        {
            switch(type)
            {
                case 1:
                    where = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'";
                    break;
                case 2:
                    where = ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'";
                    break;
                default:
                    where = null;
                    break;
            }
            ContentResolver cr = AppConfig.host.activity.getContentResolver();
            if (0 == cr.update(uri, values, where, null))
                cr.insert(uri, values);
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }

    // Insert the contact keeping the list ordered by sort key
    private static void insertSorted(Contact contact)
    {
        // The comparator never returns 0; equal keys compare as greater. As a result, binarySearch
        // never reports a match and always returns -(insertion point) - 1, and a new contact goes
        // before existing equal keys. Example: with keys A, B, B, C and a new B, the search ends
        // with -2, so the new contact is inserted at position 1.
        int index = Collections.binarySearch(contacts, contact, new Comparator<Contact>() {
                public int compare(Contact c1, Contact c2) {
                    int res = collator.compare(c1.sortKey, c2.sortKey);
                    if (res == 0)
                        return 1;
                    return res;
                }
            });
        // Always true with the comparator above; the check keeps a non-negative result from ever
        // being used as a position.
        if (index < 0)
            contacts.insertElementAt(contact, (-index - 1));
    }

    /**
     * Returns the ids of the raw contacts whose CONTACT_ID equals contactId, possibly an empty
     * list. It returns null when the query throws or yields no cursor. The finally block closes
     * the cursor in every case.
     */
    private static Vector<String> getRawContactIds(String contactId)
    {
        Cursor c = null;
        try
        {
            Vector<String> rawContactIds = new Vector<String>();
            final String[] whereArgs1 = { contactId };
            c = AppConfig.host.activity.managedQuery(RAW_CONTACTS_URI, new String[]{BaseColumns._ID}, ContactsContract.RawContacts.CONTACT_ID + "= ?", whereArgs1, null);
            if (c != null)
            {
                if (c.moveToFirst())
                {
                    do
                    {
                        final String rawContactId = c.getString(0);
                        rawContactIds.add(rawContactId);
                    } while(c.moveToNext());
                }
                return rawContactIds;
            }
            else
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            return null;
        }
        finally
        {
            if (c != null)
            {
                AppConfig.host.activity.stopManagingCursor(c);
                c.close();
            }
        }
    }

    /**
     * Creates an empty person in the group whose system id is 'Contacts' and gives it one mobile
     * phone row with no number. Returns the new person's id, or null when the group is not found
     * or the new row cannot be read back.
     */
    private static String createLegacyContact()
    {
        // Contacts API before Android 2.0
        final ContentResolver cr = AppConfig.host.activity.getContentResolver();

        // Get the MyContacts group - from Groups Table
        final Cursor c = cr.query(legacyGroupsUri, new String[]{ BaseColumns._ID }, Contacts.Groups.SYSTEM_ID + "='Contacts'", null, null);
        long myContactsId = 0;
        if (c != null)
        {
            try
            {
                if (c.moveToFirst()) {
                    myContactsId = c.getLong(0);
                }
            }
            finally
            {
                c.close();
            }
        }

        // A group id of 0 is treated as not found.
        if (0 == myContactsId)
        {
            // No group
            return null;
        }

        // Create the new contact
        final ContentValues contactvalues = new ContentValues();
        contactvalues.put(Contacts.People.NAME, "");
        final Uri pUri = Contacts.People.createPersonInMyContactsGroup(cr, contactvalues);
        final Cursor newPerson = cr.query(pUri, new String[]{ BaseColumns._ID }, null, null, null);
        String id = null;
        if (newPerson != null)
        {
            if (newPerson.getCount() != 0)
            {
                newPerson.moveToFirst();
                id = newPerson.getString(0);
            }
            newPerson.close();
        }

        // Create the default phone in the Contacts Phone Table
        if (null != id)
        {
            contactvalues.clear();
            contactvalues.put(Contacts.Phones.PERSON_ID, id);
            contactvalues.put(Contacts.Phones.TYPE, new Integer(Contacts.PhonesColumns.TYPE_MOBILE));
            cr.insert(legacyPhonesUri, contactvalues);
        }

        return id;
    }

    /**
     * Inserts an empty raw contact and a structured name row with an empty display name, then
     * reads the aggregated contact id from the raw contact's data rows. The last row read wins,
     * and null means there was no row. The returned id is what the class uses as Contact.id.
     */
    private static String createRawContact()
    {
        final ContentResolver cr = AppConfig.host.activity.getContentResolver();
        final ContentValues values = new ContentValues();

        // Insert a new empty contact
        Uri contactUri = cr.insert(RAW_CONTACTS_URI, values);
        // ContentUris.parseId takes the trailing number of the uri returned by insert.
        long rawContactId = ContentUris.parseId(contactUri);

        // Add a name
        values.clear();
        values.put(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, "");
        cr.insert(dataUri, values);

        // Look up the aggregated contact id of the new raw contact
        final String rawId = Long.toString(rawContactId);
        final String[] proj = {ContactsContract.RawContacts.CONTACT_ID};
        final Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(RAW_CONTACTS_URI, rawId), ContactsContract.RawContacts.Data.CONTENT_DIRECTORY);
        Cursor c = AppConfig.host.activity.managedQuery(uri, proj, null, null, null);
        String id = null;
        if (null != c)
        {
            if (c.moveToFirst()) {
                do {
                    id = c.getString(0);
                } while(c.moveToNext());
            }
            AppConfig.host.activity.stopManagingCursor(c);
            c.close();
        }

        return id;
    }

    /**
     * Maps a provider phone type to one PHONE_ bit. Any type not listed here, TYPE_OTHER included,
     * becomes PHONE_OTHER.
     */
    private static int toPhoneType(int atype)
    {
        switch(atype)
        {
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                return PHONE_CUSTOM;

            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
                return PHONE_ASSISTANT;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
                return PHONE_CALLBACK;

            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
                return PHONE_CAR;

            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                return PHONE_COMPANY;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return PHONE_FAX_HOME;

            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return PHONE_FAX_WORK;

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return PHONE_HOME;

            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
                return PHONE_ISDN;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return PHONE_MAIN;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
                return PHONE_MMS;

            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return PHONE_MOBILE;

            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                return PHONE_OTHER_FAX;

            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return PHONE_PAGER;

            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
                return PHONE_RADIO;

            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
                return PHONE_TELEX;

            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
                return PHONE_TTY_TDD;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return PHONE_WORK;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return PHONE_WORK_MOBILE;

            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
                return PHONE_WORK_PAGER;
        }

        return PHONE_OTHER;
    }
}
