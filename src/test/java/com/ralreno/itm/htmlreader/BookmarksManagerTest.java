/*
 * Checks the BookmarksManager rules on a fresh database. getBookmarks returns null when a URL has
 * no rows. Only a row added without a name, with index 0, counts as the reading position that
 * getBookmark returns. Rows stay separate per URL, and removing a row by its rowid removes only
 * that row.
 */
package com.ralreno.itm.htmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The BookmarksManager rules that the reader and the bookmark list rest on. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksManagerTest {
	private static final String URL = "http://127.0.0.1/book.html";

	@Test
	public void lookupsAndRemovalByRowid() {
		BookmarksManager db = new BookmarksManager(RuntimeEnvironment.getApplication());
		assertNull(db.getBookmarks(URL));
		// A named row with index 1; getBookmark still returns null, so named rows are never taken
		// as the reading position.
		db.addBookmark(URL, "甲", 1, 0, 10, 1f);
		assertNull(db.getBookmark(URL));
		db.addBookmark(URL, 0, 0, 20, 1f);
		db.addBookmark(URL, "乙", 1, 0, 30, 1f);
		db.addBookmark("http://127.0.0.1/other.html", 0, 0, 40, 1f);
		// Only the unnamed row at y 20 is returned; the other URL's row at y 40 does not
		// interfere.
		assertEquals(20, db.getBookmark(URL).y);
		assertEquals(0, db.getBookmark(URL).index);

		ArrayList<Bookmark> rows = db.getBookmarks(URL);
		assertEquals(3, rows.size());
		// Rows come back in insertion order here, so index 1 is the unnamed y 20 row; getBookmark
		// returning null afterwards confirms that.
		db.removeBookmarkByUrlAndRowid(URL, rows.get(1).rowid);
		rows = db.getBookmarks(URL);
		assertEquals(2, rows.size());
		assertEquals("甲", rows.get(0).nameString);
		assertEquals("乙", rows.get(1).nameString);
		assertNull(db.getBookmark(URL));
	}
}
