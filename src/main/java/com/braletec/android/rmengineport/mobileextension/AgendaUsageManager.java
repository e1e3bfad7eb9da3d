/*
 * Reads, creates, updates and deletes events in the system calendar content provider for native
 * code, and returns integer status codes: 0 for success, 8 when the provider call fails, 4 for an
 * unknown id, and 3 or 1 when the query fails. listEntries() queries every event, stores each row
 * in a static map under a new sequential id and reports that id through the native onEntryFound
 * callback. The getters, updateEntry() and deleteEntry() look events up by that id, so
 * listEntries() has to run first. RRULE UNTIL values are converted from local time to UTC on the
 * way in and back on the way out, and times cross this interface in seconds but are stored in
 * milliseconds.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.braletec.android.richmedia.AppConfig;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class AgendaUsageManager {

    /**
     * Cached copy of one provider row; startTime and endTime are in milliseconds, and eventId is
     * the provider _id used to build the per-event URI.
     */
    private static class EventEntry {
        public EventEntry(String id) {
            eventId = id;
        }

        long startTime;
        long endTime;
        String summary;
        String description;
        String rrule;
        String duration;
        String eventId;
    }

    /**
     * Maps the ids handed to native code to their cached rows. The shown code never removes
     * entries, so each listEntries() call adds new ids even for events already listed.
     */
    private static HashMap<Integer, EventEntry> entries = new HashMap<Integer, EventEntry>();
    /**
     * Next id to hand out; it keeps counting across all listEntries() calls.
     */
    private static int nextId = 0;

    /**
     * Provider URI used below SDK level 8; from level 8 the com.android.calendar authority is
     * used.
     */
    private static final Uri legacyEventsUri = Uri.parse("content://calendar/events");
    private static final Uri eventsUri = Uri.parse("content://com.android.calendar/events");

    /**
     * Rewrites the UNTIL value of an RRULE from local time to UTC (direction true) or from UTC to
     * local time (false). Only values with a 'T' before the next ';' are converted. Null rules,
     * rules without UNTIL and date-only values pass through unchanged, and a value that fails to
     * parse is kept as it is.
     */
    private static String convertRRuleUntil(String rrule, boolean direction) {

        if (rrule == null) {
            return rrule;
        }

        int i = rrule.indexOf("UNTIL=");
        if (i == -1) {
            return rrule;
        }
        // j marks the end of the UNTIL value: the next ';' after the 6 characters of "UNTIL=", or
        // the end of the string.
        int j = rrule.indexOf(";", 6 + i);
        if (j == -1) {
            j = rrule.length();
        }
        int k = rrule.indexOf('T', 6 + i);
        if (k != -1 && k <= j) {
            // A value that already ends in 'Z' is in UTC, so it is left alone when writing.
            if (direction && rrule.charAt(j - 1) == 'Z') {
                return rrule;
            }
            String startDate = rrule.substring(i + 6, j);
            try {
                TimeZone from, to;
                if (direction){
                    from = TimeZone.getDefault();
                    to = TimeZone.getTimeZone("UTC");
                } else {
                    from = TimeZone.getTimeZone("UTC");
                    to = TimeZone.getDefault();
                }
            	// The pattern has no zone letter, so a trailing 'Z' is left unparsed and is
            	// replaced along with the rest of the value. With the local zone at UTC+2 and
            	// direction true, ";UNTIL=...T120000" becomes ";UNTIL=...T100000".
            	SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
                format.setTimeZone(from);
                Date date = format.parse(startDate);
                format.setTimeZone(to);
                String newStartDate = format.format(date);
                rrule = rrule.substring(0, i + 6) + newStartDate + rrule.substring(j);

            } catch(java.text.ParseException e) {
            	// incorrect date format, keep the rule as is
            }
        }

        return rrule;
    }

    /**
     * startTime is in seconds. The event always goes into calendar_id 1 and lasts one hour: a
     * non-recurring event gets dtend = start + 3600 s, and a recurring one gets duration P3600S
     * and no dtend. Returns 0 or 8, and the new event is not added to the id map.
     */
    public static int createEntry(long startTime, String summary, String description, String rrule) {
        long endTime = startTime + 3600;
        Uri myUri = (AppConfig.sdkVersion >= 8) ? eventsUri : legacyEventsUri;
        ContentResolver cr = AppConfig.host.activity.getContentResolver();

        rrule = convertRRuleUntil(rrule, true);

        ContentValues cv = new ContentValues();
        cv.put("calendar_id", 1);
        cv.put("dtstart", startTime * 1000);
        cv.put("title", summary);
        cv.put("description", description);
        cv.put("rrule", rrule);
        if (rrule == null) {
            cv.put("dtend", endTime * 1000);
        } else {
            cv.put("duration", "P3600S");
        }

        try {
            cr.insert(myUri, cv);
            return 0;
        } catch(Exception e) {
            return 8;
        }
    }

    /**
     * Returns 4 for any id that listEntries() did not hand out; the cached entry stays in the map
     * after the delete.
     */
    public static int deleteEntry(int evtId) {
        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            return 4;
        }

        try {
            Uri myUri;
            if (AppConfig.sdkVersion >= 8) {
                myUri = Uri.parse("content://com.android.calendar/events/" + entry.eventId);
            } else {
                myUri = Uri.parse("content://calendar/events/" + entry.eventId);
            }
            ContentResolver cr = AppConfig.host.activity.getContentResolver();
            cr.delete(myUri, null, null);
            return 0;
        } catch(Exception e) {
            return 8;
        }
    }

    public static String getDescription(int evtId) {
        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            return null;
        } else {
            return entry.description;
        }
    }

    public static String getRRule(int evtId) {
        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            return null;
        } else {
            // Converts the stored UTC UNTIL value back to local time for the caller.
            return convertRRuleUntil(entry.rrule, false);
        }
    }

    public static long getStartTime(int evtId) {
        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            // Integer.MIN_VALUE marks an unknown id; otherwise the cached milliseconds are
            // returned as seconds.
            return Integer.MIN_VALUE;
        } else {
            return entry.startTime / 1000;
        }
    }

    public static String getSummary(int evtId) {
        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            return null;
        } else {
            return entry.summary;
        }
    }

    /**
     * start and length do not filter the query; they are only passed back to onEntryFound with
     * each id. Returns 3 when the query throws a SecurityException, 1 for any other exception, and
     * otherwise 0, including when no rows are found.
     */
    public static int listEntries(long start, long length) {
        String[] proj = new String[] {
                "_id",
                "dtstart",
                "title",
                "description",
                "rrule",
                "dtend",
                "duration"
        };

        Uri myUri = (AppConfig.sdkVersion >= 8) ? eventsUri : legacyEventsUri;
        String where = null;
        String[] selArgs = null;

        Cursor myCursor = null;
        try {
            // managedQuery ties the cursor to the activity, which is why it is detached with
            // stopManagingCursor before it is closed.
            myCursor = AppConfig.host.activity.managedQuery(myUri, proj, where, selArgs, null);
        } catch(Exception e) {
            if (e instanceof SecurityException) {
                return 3;
            }
            return 1;
        }

        if (myCursor != null && myCursor.getCount() != 0) {
            myCursor.moveToFirst();

            do {
                String eventId = myCursor.getString(0);
                // Rows without an _id are skipped and get no id.
                if (eventId != null) {
                    EventEntry entry = new EventEntry(eventId);
                    entry.startTime = myCursor.getLong(1);
                    entry.summary = myCursor.getString(2);
                    entry.description = myCursor.getString(3);
                    entry.rrule = myCursor.getString(4);
                    entry.endTime = myCursor.getLong(5);
                    entry.duration = myCursor.getString(6);
                    entries.put(new Integer(nextId++), entry);
                    // nextId has already been incremented, so nextId - 1 is the id just stored.
                    onEntryFound(start, length, nextId - 1);
                }
            } while (myCursor.moveToNext());

            AppConfig.host.activity.stopManagingCursor(myCursor);
            myCursor.close();
        }
        return 0;
    }

    /**
     * Implemented in native code and called once for each stored event.
     */
    public static native void onEntryFound(long start, long length, int id);

    /**
     * A startTime of -1 or a null string leaves that field unchanged, and an empty rrule removes
     * the recurrence. The cache is updated only after the provider update succeeds, and only for
     * the fields that were sent.
     */
    public static int updateEntry(int evtId, long startTime, String summary, String description,
            String rrule) {

        EventEntry entry = entries.get(new Integer(evtId));
        if (entry == null) {
            return 4;
        }

        // There is nothing to change, so the call succeeds without touching the provider.
        if (startTime == -1 && summary == null && description == null && rrule == null) {
            return 0;
        }

        Uri myUri;
        if (AppConfig.sdkVersion >= 8) {
            myUri = Uri.parse("content://com.android.calendar/events/" + entry.eventId);
        } else {
            myUri = Uri.parse("content://calendar/events/" + entry.eventId);
        }
        ContentResolver cr = AppConfig.host.activity.getContentResolver();

        ContentValues cv = new ContentValues();
        if (startTime != -1) {
            long newStartTime = startTime * 1000;
            cv.put("dtstart", newStartTime);
            // Moving the start shifts an existing end by the same amount: with start 10,000,000
            // ms, end 13,600,000 ms and new start 20,000,000 ms, the end becomes 23,600,000 ms. An
            // endTime of 0 counts as no end.
            if (newStartTime != entry.startTime && entry.endTime != 0) {
                // Shift DTEND if existing one
                cv.put("dtend", entry.endTime + newStartTime - entry.startTime);
            }
            if (newStartTime != entry.startTime && entry.rrule != null && entry.duration != null) {
                // Reapply RRULE if we're shifting the event
                cv.put("rrule", entry.rrule);
                cv.put("duration", entry.duration);
            }
        }
        if (summary != null) {
            cv.put("title", summary);
        }
        if (description != null) {
            cv.put("description", description);
        }
        if (rrule != null) {
            if (rrule.length() != 0) {
                rrule = convertRRuleUntil(rrule, true);
                cv.put("rrule", rrule);
            } else {
                cv.put("rrule", (String)null);
            }
            // When only the rule changes, the current start is sent again along with it.
            if (startTime == -1) cv.put("dtstart", entry.startTime);
        }
        try {
            cr.update(myUri, cv, null, null);
        } catch(Exception e) {
            return 8;
        }

        // Only dtend, start, summary, description and rule are refreshed in the cache; duration
        // keeps its listed value.
        if (cv.containsKey("dtend")) entry.endTime = cv.getAsLong("dtend");
        if (startTime != -1) entry.startTime = startTime * 1000;
        if (summary != null) entry.summary = summary;
        if (description != null) entry.description = description;
        if (rrule != null) {
            if (rrule.length() != 0) {
                entry.rrule = rrule;
            } else {
                entry.rrule = null;
            }
        }

        return 0;
    }

}
