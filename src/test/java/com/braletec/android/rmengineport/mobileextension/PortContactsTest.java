/*
 * Drives the port layer's phone book, contact book and agenda as the engine would, each test on a
 * freshly launched app. Results that come back asynchronously (found entries, snapshot completion,
 * listed contacts) arrive as text lines in ShadowRMEInterface.lines, and found() parses from them
 * the numeric id that later calls take. Some checks skip the port and query the contacts and
 * calendar providers directly, so deletions and time moves are proven in storage.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.braletec.android.rmenginesdk.RichMediaStart;
import com.braletec.android.rmenginesdk.ShadowRMEInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job D25: contacts and agenda, called as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class PortContactsTest {
	private ContentResolver resolver;

	/**
	 * Each test starts a new app: launch() resets the recorded engine lines and waits for the
	 * start page. Answering grant then gives the app the permissions it last asked for, before any
	 * provider is touched.
	 */
	@Before
	public void launch() throws Exception {
		RichMediaStart.launch();
		RichMediaStart.play("answer grant");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void close() throws Exception {
		RichMediaStart.close();
	}

	/**
	 * Takes the last line with the prefix, since reduce keeps the later of each pair, and parses
	 * what follows it as an int. For example, 'onContact 5 6 12' with prefix 'onContact 5 6 '
	 * gives 12. No matching line throws NoSuchElementException.
	 */
	private static int found(String prefix) {
		String line = ShadowRMEInterface.lines.stream().filter(l -> l.startsWith(prefix)).reduce((a, b) -> b).get();
		return Integer.parseInt(line.substring(prefix.length()));
	}

	@Test
	public void phoneBookCreatesFillsListsAndDeletes() throws Exception {
		int id = AndroidPhoneBookManager.createEntry();
		assertTrue(AndroidPhoneBookManager.setField(id, 0, "Jane"));
		assertTrue(AndroidPhoneBookManager.setField(id, 1, "Doe"));
		assertTrue(AndroidPhoneBookManager.setField(id, 3, "5550001"));
		// Writing field 3 a second time replaces the number: the phone list below holds one entry,
		// and it is the second value.
		assertTrue(AndroidPhoneBookManager.setField(id, 3, "5550002"));
		assertFalse(AndroidPhoneBookManager.setField(id, 9, "x"));
		assertTrue(AndroidPhoneBookManager.setContactEmails(id, new String[] { "jane@example.com" }, new int[] { 0 }));
		assertEquals(1, AndroidPhoneBookManager.getContactEmailNb(id));
		Vector<String> names = new Vector<String>();
		Vector<String> ids = new Vector<String>();
		// Fills names and ids in step and returns the count; fields 0 and 1 come back joined by a
		// space as the name.
		assertEquals(1, AndroidPhoneBookManager.getContactList(names, ids));
		assertEquals("Jane Doe", names.get(0));
		Vector<String> labels = new Vector<String>();
		Vector<String> numbers = new Vector<String>();
		assertEquals(1, AndroidPhoneBookManager.getContactPhones(ids.get(0), labels, numbers));
		assertTrue(numbers.toString(), numbers.get(0).contains("5550002"));
		// The two arguments are echoed in each onEntryFound line, which lets found() pick this
		// listing's id out of the recorded lines.
		assertTrue(AndroidPhoneBookManager.listEntries(3, 4));
		assertTrue(AndroidPhoneBookManager.isValidObjectId(found("AndroidPhoneBookManager.onEntryFound 3 4 ")));
		assertTrue(AndroidPhoneBookManager.deleteEntry(id));
		assertEquals(0, AndroidPhoneBookManager.getNbrOfContacts());
	}

	@Test
	public void contactBookSnapshotFieldsPhonesAndEmails() throws Exception {
		int index = AndroidContactBook.createContact();
		assertTrue(AndroidContactBook.setStringField(index, 0, "Jane"));
		assertTrue(AndroidContactBook.setStringField(index, 1, "Doe"));
		assertTrue(AndroidContactBook.setStringField(index, 3, "5550001"));
		// Reading the phone list leaves the phone slots as they were.
		assertEquals("5550001", AndroidContactBook.getStringField(index, 3));
		assertEquals(1, AndroidContactBook.getContactPhoneNumbersCount(index));
		assertEquals("5550001", AndroidContactBook.getStringField(index, 3));
		assertTrue(AndroidContactBook.setContactEmails(index, new String[] { "jane@example.com" }, new int[] { 1 << 2 }));
		assertTrue(AndroidContactBook.startCreateSnapshot(0, 5, 6));
		// The engine polls until the snapshot is complete, then asks for the contacts.
		for (int i = 0; i < 100 && ShadowRMEInterface.lines.stream().noneMatch(l -> l.startsWith("onSnapshotComplete")); i++) {
			Thread.sleep(20);
			AndroidContactBook.continueCreateSnapshot();
		}
		assertTrue(ShadowRMEInterface.lines.toString(), ShadowRMEInterface.lines.stream().anyMatch(l -> l.startsWith("onSnapshotComplete 5 6 1 0")));
		assertTrue(AndroidContactBook.getContacts(5, 6, 0, 10));
		// The reads below use the handle reported by the snapshot listing, not the index from
		// createContact.
		int contact = found("onContact 5 6 ");
		assertEquals("Doe", AndroidContactBook.getStringField(contact, 1));
		assertEquals("5550001", AndroidContactBook.getStringField(contact, 3));
		assertEquals(1, AndroidContactBook.getContactPhoneNumbersCount(contact));
		String[] emails = new String[1];
		assertEquals(1, AndroidContactBook.getContactEmails(contact, emails, new int[1]));
		assertEquals("jane@example.com", emails[0]);
		assertTrue(AndroidContactBook.deleteContact(contact));
		// Queried straight from the contacts provider, so the deletion is checked in storage and
		// not only through the port.
		try (Cursor left = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null)) {
			assertEquals(0, left.getCount());
		}
	}

	@Test
	public void agendaCreatesListsMovesAndDeletesEvents() throws Exception {
		// Agenda times are in seconds; the calendar provider stores milliseconds, hence the factor
		// of 1000 below.
		long start = 1700000000L;
		assertEquals(0, AgendaUsageManager.createEntry(start, "Pay bill", "Before noon", null));
		assertEquals(0, AgendaUsageManager.listEntries(1, 2));
		int id = found("AgendaUsageManager.onEntryFound 1 2 ");
		assertEquals("Pay bill", AgendaUsageManager.getSummary(id));
		assertEquals(start, AgendaUsageManager.getStartTime(id));
		assertEquals(0, AgendaUsageManager.updateEntry(id, start + 3600, "Pay the bill", null, null));
		// Null arguments leave those values as they were, so the title set by the previous update
		// survives this move.
		assertEquals(0, AgendaUsageManager.updateEntry(id, start + 7200, null, null, null));
		try (Cursor event = resolver.query(Uri.parse("content://com.android.calendar/events"), new String[] { "dtstart", "dtend", "title" }, null, null, null)) {
			event.moveToFirst();
			assertEquals((start + 7200) * 1000, event.getLong(0));
			// The end moves with the start at each move, so the event keeps its hour.
			assertEquals((start + 10800) * 1000, event.getLong(1));
			assertEquals("Pay the bill", event.getString(2));
		}
		assertEquals(start + 7200, AgendaUsageManager.getStartTime(id));
		// An unknown id gives 4 instead of 0, for updates and deletions alike.
		assertEquals(4, AgendaUsageManager.updateEntry(-1, start, null, null, null));
		assertEquals(0, AgendaUsageManager.deleteEntry(id));
		assertEquals(4, AgendaUsageManager.deleteEntry(-1));
		try (Cursor none = resolver.query(Uri.parse("content://com.android.calendar/events"), null, null, null, null)) {
			assertEquals(0, none.getCount());
		}
	}
}
