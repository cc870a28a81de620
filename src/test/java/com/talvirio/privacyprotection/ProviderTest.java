/*
 * Checks GuardProvider through the application's ContentResolver once it is registered under its
 * authority: an insert, update, query and delete round trip on pricontacts, an empty query on each
 * harass table, and an unknown path that throws.
 */
package com.talvirio.privacyprotection;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.talvirio.privacyprotection.provider.GuardProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** GuardProvider's operations on its tables. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
	private static final Uri CONTACTS = Uri.parse("content://com.talvirio.privacyprotection/pricontacts");
	private ContentResolver resolver;

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(GuardProvider.class, "com.talvirio.privacyprotection");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@Test
	public void insertQueryUpdateDelete() {
		ContentValues values = new ContentValues();
		values.put("number", "13800000000");
		values.put("name", "Ann");
		Uri row = resolver.insert(CONTACTS, values);
		// Insert answers with the table URI plus an id segment, and an id of -1 is refused.
		assertTrue(row.toString().startsWith(CONTACTS + "/"));
		assertFalse(row.toString().endsWith("/-1"));

		ContentValues rename = new ContentValues();
		rename.put("name", "Bob");
		// update returns the number of rows changed, which is one for the single matching contact.
		assertEquals(1, resolver.update(CONTACTS, rename, "number=?", new String[] { "13800000000" }));
		Cursor c = resolver.query(CONTACTS, null, "number=?", new String[] { "13800000000" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("Bob", c.getString(c.getColumnIndex("name")));
		c.close();
		// the requested columns, in their order
		c = resolver.query(CONTACTS, new String[] { "name", "number" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Bob", c.getString(0));
		assertEquals("13800000000", c.getString(1));
		c.close();

		// A null selection deletes every row, and the count returned is the one row inserted
		// above.
		assertEquals(1, resolver.delete(CONTACTS, null, null));
		c = resolver.query(CONTACTS, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void harassTablesAreServed() {
		for (String table : new String[] { "harassblack", "harasswhite", "harasskeyword", "harasssms", "harasscall" }) {
			Uri uri = Uri.parse("content://com.talvirio.privacyprotection/" + table);
			// Each table must exist even when it is empty: the query gives a cursor with no rows
			// instead of throwing.
			Cursor c = resolver.query(uri, null, null, null, null);
			assertEquals(0, c.getCount());
			c.close();
		}
	}

	@Test
	public void unknownUriThrows() {
		try {
			// An unmapped path must make query throw IllegalArgumentException; if it returns,
			// fail() is reached, and the empty catch is the passing case.
			resolver.query(Uri.parse("content://com.talvirio.privacyprotection/unknown"), null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
