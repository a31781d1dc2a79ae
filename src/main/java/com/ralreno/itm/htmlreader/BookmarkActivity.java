/*
 * Lists the bookmarks stored for the url in the launching intent, newest first, and lets the user
 * open, delete or clear them. Opening one does not pass the bookmark in the intent: it stores it
 * in the static BookmarksManager.curBookmark, returns RESULTCODE_BOOKMARK with the url, and
 * finishes so the caller can scroll to it. Because rows are shown in reverse, list position p maps
 * to bookmarks index size - p - 1 everywhere. The BookmarksManager opened in onCreate is closed in
 * onDestroy.
 */
package com.ralreno.itm.htmlreader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.ralreno.itm.hbunicom.zhidao.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BookmarkActivity extends Activity {
	public static final int RESULTCODE_BOOKMARK = 1;
	private String urlString;
	private ListView listView;
	private SimpleAdapter adapter;
	ArrayList<HashMap<String, Object>> data;
	private BookmarksManager bookmarksManager;
	private ArrayList<Bookmark> bookmarks;
	
	private final static int CONTEXTMENU_OPEN 		= 1;
	private final static int CONTEXTMENU_DELETE 		= 2;
	private final static int MENUITEM_REMOVE = 1;
	private final static int MENUITEM_REMOVEALL = 2;
	private final static int MENUITEM_BACK = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The launcher must supply a "url" extra, because getExtras() returns null when the intent
		// has no extras.
		urlString = getIntent().getExtras().getString("url");
		bookmarksManager = new BookmarksManager(this);
		listView = new ListView(this);
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);
				
		setContentView(listView);
		initListView();
	}
	
	private void initListView()
	{
		//设置listview背景色
		listView.setBackgroundColor(Color.BLACK);
		if(bookmarksManager != null)
		{
			data = new ArrayList<HashMap<String, Object>>();
			// getBookmarks returns null, not an empty list, both when the url has no rows and when
			// the query fails, which leads to the toast below.
			bookmarks = bookmarksManager.getBookmarks(urlString);
			if(bookmarks != null)
			{
				// Reverse order puts the newest row on top: stored [A, B, C] shows as C, B, A, and
				// tapping position 0 picks index 3 - 0 - 1 = 2, which is C.
				for(int i=bookmarks.size()-1; i>= 0 ; i--)
				{
					Bookmark bookmark = bookmarks.get(i);
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("name",bookmark.nameString);
					data.add(map);
				}
				adapter = new SimpleAdapter(
						this,
						data,
						R.layout.bookmarklistitem,
						new String[] {"name"},
						new int[] {R.id.bookmarklistitem_text});
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) 
					{
						// Only the url goes into the result intent; the caller reads the chosen
						// bookmark from the static field.
						BookmarksManager.curBookmark = bookmarks.get(bookmarks.size() - position - 1);
						Intent intent = new Intent();
						intent.putExtra("url", urlString);
						setResult(RESULTCODE_BOOKMARK, intent);
						finish();
					}
				});
				
				
				//响应listview的beforelongclick事件，弹出context menu之前
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id)
					{
						// Returning false leaves the long press unconsumed, so the registered
						// context menu still opens.
						return false;
					}
				});
			}
			else
			{
				Toast.makeText(this, getString(R.string.nobookmarks),Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean result;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Finishing without setResult leaves the result as RESULT_CANCELED, so the caller does
			// not scroll.
			finish();
			result = true;
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	@Override
	protected void onDestroy()
	{
		// The list's database is closed however the screen ends.
		bookmarksManager.close();
		super.onDestroy();
	}
	
	public boolean 	onCreateOptionsMenu (Menu menu)
	{
		int groupIdcounter = 0;
		// Each item gets its own group id, 0 and 1, from the post-incremented counter.
		menu.add(groupIdcounter++, MENUITEM_REMOVEALL, 0, getString(R.string.menu_removeall)).setIcon(R.drawable.bookmark_delete);
		menu.add(groupIdcounter++, MENUITEM_BACK, 0, getString(R.string.menu_back)).setIcon(R.drawable.back);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
		{
		case MENUITEM_REMOVEALL:
		{
			// The manager returns true unless the delete throws; clearing the adapter then empties
			// the visible list.
			if(bookmarksManager.removeAllBookmarkByUrl(urlString))
			{
				listView.setAdapter(null);
				Toast.makeText(this, getString(R.string.bookmark_removeall_success),Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.bookmark_removeall_fail),Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case MENUITEM_BACK:
		{
			finish();
			break;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		int groupidcounter = 0;
		menu.add(groupidcounter++, CONTEXTMENU_OPEN, 0, getString(R.string.menu_open));
		menu.add(groupidcounter++, CONTEXTMENU_DELETE, 0, getString(R.string.menu_remove));
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// info.position is the row's position in the list as shown, which is reversed relative to
		// bookmarks.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) 
		{
		case CONTEXTMENU_OPEN:
		{
			BookmarksManager.curBookmark = bookmarks.get(bookmarks.size() - info.position - 1);
			Intent intent = new Intent();
			intent.putExtra("url", urlString);
			setResult(RESULTCODE_BOOKMARK, intent);
			finish();
			break;
		}
		case CONTEXTMENU_DELETE:
		{
			// Deletes by rowid together with url, so only that one stored row is removed.
			int rowid = bookmarks.get(bookmarks.size() - info.position - 1).rowid;
			if(bookmarksManager.removeBookmarkByUrlAndRowid(urlString,rowid))
			{
				// 列表按倒序显示，需换算回bookmarks中的下标
				bookmarks.remove(bookmarks.size() - info.position - 1);
				// data is in display order, so it is indexed by the shown position directly.
				data.remove(info.position);
				adapter.notifyDataSetChanged();
				listView.postInvalidate();
				Toast.makeText(this, getString(R.string.bookmark_remove_success),Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, getString(R.string.bookmark_remove_fail),Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}
		return super.onContextItemSelected(item);
	}
	
}
