/*
 * Runs HtmlReaderActivity and BookmarkActivity under Robolectric on the real BookmarksManager
 * database. Menu items 0, 1 and 2 of the reader open the add-bookmark dialog, open the bookmark
 * list and save-and-leave. Items 2 and 3 of the list remove all rows and go back. The list is
 * built from the intent the reader recorded. Its result is fed back by hand so the reader can
 * scroll to the chosen row. Each test sets up its database rows before calling open(), so the
 * reader sees them at start.
 */
package com.ralreno.itm.htmlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralreno.itm.hbunicom.zhidao.R;

/** The reader and its bookmark list, as Android starts them, on the real database. */
@RunWith(RobolectricTestRunner.class)
public class HtmlReaderActivityTest {
	private static final String URL = "http://127.0.0.1/book/chapter1.html";
	private BookmarksManager db;
	private HtmlReaderActivity reader;
	private WebView webView;

	@Before
	public void openDatabase() {
		db = new BookmarksManager(RuntimeEnvironment.getApplication());
	}

	private void open(String url) {
		// The URL travels in the "url" extra, which is the only input the reader is started with.
		reader = Robolectric.buildActivity(HtmlReaderActivity.class, new Intent().putExtra("url", url)).setup().get();
		webView = (WebView) content(reader);
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	@Test
	public void openLoadsThePageAndKeepsLinksInTheView() {
		open(URL);
		assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
		// Links go through shouldOverrideUrlLoading and load in this same WebView. The progress
		// indicator is the window's standard circular progress view, so it is found by its
		// platform id.
		assertTrue(webView.getSettings().getBuiltInZoomControls());
		client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/book/chapter2.html");
		assertEquals("http://127.0.0.1/book/chapter2.html", shadowOf(webView).getLastLoadedUrl());
		View progress = reader.getWindow().getDecorView().findViewById(
				reader.getResources().getIdentifier("progress_circular", "id", "android"));
		// The indicator is shown from page start until page finish, and the window title then
		// takes the page title.
		client().onPageStarted(webView, webView.getUrl(), null);
		assertTrue(progress.isShown());
		client().onPageFinished(webView, webView.getUrl());
		assertFalse(progress.isShown());
		assertEquals(webView.getTitle(), shadowOf(reader.getWindow()).getTitle());
	}

	@Test
	public void restoresTheLastReadingPositionWhenThePageFinishes() {
		// An unnamed index-0 row acts as the saved reading position: x 30 and y 400 are applied
		// once onPageFinished fires for that same URL.
		db.addBookmark(URL, 0, 30, 400, 1.5f);
		open(URL);
		client().onPageFinished(webView, URL);
		assertEquals(30, webView.getScrollX());
		assertEquals(400, webView.getScrollY());

		// A followed link opens at the top of its own page.
		client().shouldOverrideUrlLoading(webView, "http://127.0.0.1/book/chapter2.html");
		// Scrolls back to the top first, so the check below shows the saved position is not
		// applied to a different URL.
		webView.scrollTo(0, 0);
		client().onPageFinished(webView, "http://127.0.0.1/book/chapter2.html");
		assertEquals(0, webView.getScrollY());
	}

	@Test
	public void addBookmarkStoresTheScrollOnOkAndNothingOnCancel() {
		open(URL);
		webView.scrollTo(0, 250);
		AlertDialog dialog = addBookmarkDialog();
		((EditText) shadowOf(dialog).getView()).setText("第一章");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Dialog button handling is posted to the main looper, so it must be idled before the
		// database shows the row.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<Bookmark> rows = db.getBookmarks(URL);
		assertEquals(1, rows.size());
		assertEquals("第一章", rows.get(0).nameString);
		// A bookmark added through the dialog is stored with index 1 and the current scroll y of
		// 250.
		assertEquals(1, rows.get(0).index);
		assertEquals(250, rows.get(0).y);

		addBookmarkDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.getBookmarks(URL).size());
	}

	@Test
	public void bookmarkListShowsNewestFirstOrToastsWhenEmpty() {
		addTwoBookmarks();
		// Rows were added in the order 第一章 then 第二章, and the list shows the newest first.
		ListView list = (ListView) content(openBookmarkList());
		assertEquals(2, list.getCount());
		assertEquals("第二章", ((Map<?, ?>) list.getItemAtPosition(0)).get("name"));
		assertEquals("第一章", ((Map<?, ?>) list.getItemAtPosition(1)).get("name"));

		// Opening a URL with no rows replaces the reader; asking for the list then shows a toast
		// instead of a list.
		open("http://127.0.0.1/book/empty.html");
		openBookmarkList();
		assertEquals(reader.getString(R.string.nobookmarks), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowClickAndContextOpenScrollTheReaderToTheBookmark() {
		addTwoBookmarks();
		BookmarkActivity bookmarks = openBookmarkList();
		// Position 1 in the newest-first list is 第一章, so the reader must scroll to its y of 100.
		shadowOf((ListView) content(bookmarks)).performItemClick(1);
		returnToReader(bookmarks);
		assertEquals(100, webView.getScrollY());

		bookmarks = openBookmarkList();
		// Position 0 is 第二章, so opening it through the context menu scrolls the reader to 200.
		contextMenuItem(bookmarks, 0, bookmarks.getString(R.string.menu_open));
		returnToReader(bookmarks);
		assertEquals(200, webView.getScrollY());
	}

	@Test
	public void deleteOneAndRemoveAllKeepDatabaseAndListInStep() {
		addTwoBookmarks();
		BookmarkActivity bookmarks = openBookmarkList();
		ListView list = (ListView) content(bookmarks);
		// Removing position 0 deletes 第二章. The list adapter and the database must both drop it.
		contextMenuItem(bookmarks, 0, bookmarks.getString(R.string.menu_remove));
		assertEquals(bookmarks.getString(R.string.bookmark_remove_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, list.getCount());
		assertEquals("第一章", ((Map<?, ?>) list.getItemAtPosition(0)).get("name"));
		assertEquals("第一章", db.getBookmarks(URL).get(0).nameString);
		assertEquals(1, db.getBookmarks(URL).size());

		shadowOf(bookmarks).clickMenuItem(2);
		assertEquals(bookmarks.getString(R.string.bookmark_removeall_success), ShadowToast.getTextOfLatestToast());
		// After remove-all the list's adapter is cleared rather than left empty, and getBookmarks
		// returns null.
		assertNull(list.getAdapter());
		assertNull(db.getBookmarks(URL));
	}

	@Test
	public void backKeyAndBackMenuLeaveTheListCanceled() {
		addTwoBookmarks();
		webView.scrollTo(0, 50);
		BookmarkActivity bookmarks = openBookmarkList();
		// Both ways back must finish the list as cancelled. The reader then keeps its scroll of 50
		// and both rows stay.
		assertTrue(bookmarks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultCode());
		returnToReader(bookmarks);
		bookmarks = openBookmarkList();
		shadowOf(bookmarks).clickMenuItem(3);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bookmarks).getResultCode());
		returnToReader(bookmarks);
		assertEquals(50, webView.getScrollY());
		assertEquals(2, db.getBookmarks(URL).size());
	}

	@Test
	public void leavingSavesOneLastReadingRowThatReopeningRestores() {
		open(URL);
		webView.scrollTo(0, 300);
		// The back key finishes the reader and saves the current scroll as the reading row.
		reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(reader.isFinishing());
		assertEquals(300, db.getBookmark(URL).y);

		open(URL);
		webView.scrollTo(0, 600);
		assertTrue(shadowOf(reader).clickMenuItem(2));
		assertTrue(reader.isFinishing());
		// Still one row after a second save, so leaving replaces the reading row rather than
		// adding another.
		assertEquals(1, db.getBookmarks(URL).size());
		assertEquals(600, db.getBookmark(URL).y);

		open(URL);
		client().onPageFinished(webView, URL);
		assertEquals(600, webView.getScrollY());
	}

	private void addTwoBookmarks() {
		db.addBookmark(URL, "第一章", 1, 0, 100, 1f);
		db.addBookmark(URL, "第二章", 1, 0, 200, 1f);
		open(URL);
	}

	private static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void returnToReader(BookmarkActivity bookmarks) {
		assertTrue(bookmarks.isFinishing());
		// The list's own start intent is used so Robolectric can match the result to the reader's
		// pending request.
		shadowOf(reader).receiveResult(bookmarks.getIntent(), shadowOf(bookmarks).getResultCode(),
				shadowOf(bookmarks).getResultIntent());
	}

	/**
	 * The context menu appears as an AlertDialog under Robolectric. The item is found by its title
	 * so the test does not depend on the order of the menu items.
	 */
	private static void contextMenuItem(BookmarkActivity bookmarks, int position, String title) {
		ListView list = (ListView) content(bookmarks);
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int item = 0;
		while (!title.equals(menu.getAdapter().getItem(item).toString())) {
			item++;
		}
		menu.clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BookmarkActivity openBookmarkList() {
		assertTrue(shadowOf(reader).clickMenuItem(1));
		IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
		assertEquals(HtmlReaderActivity.REQUESTCODE_BOOKMARK, started.requestCode);
		// Robolectric only records the start request, so the list activity is built here from the
		// recorded intent.
		return Robolectric.buildActivity(BookmarkActivity.class, started.intent).setup().get();
	}

	private AlertDialog addBookmarkDialog() {
		assertTrue(shadowOf(reader).clickMenuItem(0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
