/*
 * Stores reading positions in a private SQLite database named "db", in a bookmarks table keyed by
 * page url. Each url can have one last-reading row with i = 0, plus any number of named bookmarks
 * with i >= 1. addBookmark keeps a single i = 0 row by deleting the old one before inserting.
 * Every method catches exceptions and reports failure as false or null instead of throwing. The
 * static curBookmark is how BookmarkActivity hands a chosen bookmark to HtmlReaderActivity.
 * Callers create one instance per activity and call close() when done.
 */
package com.ralreno.itm.htmlreader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.ArrayList;

public class BookmarksManager
{
	private SQLiteDatabase database;
	private DataCursorFactory dataCursorFactory;
	private static final String BOOKMARKS_TABLE_NAME_STRING = "bookmarks";
	private Context context;
	public static Bookmark curBookmark = new Bookmark();
	
	public BookmarksManager(Context context)
	{
		this.context = context;
		try
		{
			dataCursorFactory = new DataCursorFactory();
			database = context.openOrCreateDatabase("db",Context.MODE_PRIVATE,null);
			// Column i holds Bookmark.index. rowid is not declared because SQLite supplies it
			// implicitly, and the getters read it separately.
			database.execSQL("create table if not exists " + BOOKMARKS_TABLE_NAME_STRING + " (url text,name text,i numeric,x numeric,y numeric,scale float)");
		}
		catch(Exception e)
		{
		}
	}
	
	private class DataCursorFactory implements SQLiteDatabase.CursorFactory
	{
		@Override
		public Cursor newCursor(SQLiteDatabase db,
				SQLiteCursorDriver masterQuery, String editTable,
				SQLiteQuery query)
		{
			return null;
		}
	}
	
	
	//添加书签，如果index=0,则说明是最后阅读位置，需要覆盖原来的
	public boolean addBookmark(String url,String name, int index,int x,int y,float scale)
	{
		boolean result = false;
		try
		{
			Bookmark bookmark = getBookmark(url);
			// getBookmark is non-null only when an i = 0 row exists for this url.
			if(bookmark != null)
			{
				if(index == 0)
				{
					String sqlString = "delete from bookmarks where url=? AND i=0";
					database.execSQL(sqlString, new Object[]{url});
					// After the delete, getBookmark finds no i = 0 row, so this second call goes
					// straight to the insert branch and recurses only once.
					addBookmark(url,name,index,x,y,scale);
				}
				else
				{
					// Rows with i >= 1 are always appended, so the same url can hold several named
					// bookmarks.
					String sqlString = "insert into " + BOOKMARKS_TABLE_NAME_STRING + " values( ?,?,?,?,?,? );";
					database.execSQL(sqlString, new Object[]{url, name, index, x, y, scale});
				}
			}
			else
			{
				String sqlString = "insert into " + BOOKMARKS_TABLE_NAME_STRING + " values( ?,?,?,?,?,? );";
				database.execSQL(sqlString, new Object[]{url, name, index, x, y, scale});
			}
			result = true;
		}
		catch (Exception e)
		{
		}
		return result;
	}
	
	//使用默认书签名添加书签
	public boolean addBookmark(String url,int index, int x,int y,float scale)
	{
		return addBookmark(url,"bookmark",index, x,y,scale);
	}
	
	public boolean removeBookmarkByUrlAndRowid(String url, int rowid)
	{
		boolean result = false;
		try
		{
			// rowid is SQLite's implicit row id, the same value the getters put into
			// Bookmark.rowid.
			String sqlString = "delete from bookmarks where url=? AND rowid=?";
			database.execSQL(sqlString, new Object[]{url, rowid});
			result = true;			
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public boolean removeAllBookmarkByUrl(String url)
	{
		boolean result = false;
		try
		{
			String sqlString = "delete from bookmarks where url=?";
			database.execSQL(sqlString, new Object[]{url});
			result = true;			
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	public boolean updateBookmark(String url, int x, int y, float scale)
	{
		boolean result = false;
		try
		{
			// Only the i = 0 row changes. If the url has none, no row is updated, but true is
			// still returned because nothing threw.
			String sqlString = "update bookmarks SET x=? ,y=? ,scale=? where url=? AND i=0";
			database.execSQL(sqlString, new Object[]{x, y, scale, url});
			result = true;
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	//返回该url的最后阅读位置书签（index=0），没有则返回null
	public Bookmark getBookmark(String url)
	{
		Bookmark bookmark = null;
		try
		{
			Cursor cursor = database.query("bookmarks", null, "url=?", new String[]{url}, null, null, null);
			// The second cursor runs the same filter for rowid only; the loop pairs row n of each
			// cursor, moving both forward together.
			Cursor cursor2 = database.query("bookmarks", new String[]{"rowid"}, "url=?", new String[]{url}, null, null, null);
			if(cursor.moveToFirst() && cursor2.moveToFirst())
			{
				do
				{
					bookmark = new Bookmark();
					bookmark.urlString = url;
					bookmark.rowid = cursor2.getInt(cursor2.getColumnIndex("rowid"));
					bookmark.nameString= cursor.getString(cursor.getColumnIndex("name"));
					bookmark.index = cursor.getInt(cursor.getColumnIndex("i"));
					bookmark.x = cursor.getInt(cursor.getColumnIndex("x"));
					bookmark.y = cursor.getInt(cursor.getColumnIndex("y"));
					bookmark.scale = (float)cursor.getDouble(cursor.getColumnIndex("scale"));
					// Returns the first row with i = 0 and skips named bookmarks. If the loop ends
					// without one, bookmark is reset to null below.
					if(bookmark.index == 0)
					{
						// The early return closes both cursors itself, because the closes after
						// the loop are skipped.
						cursor.close();
						cursor2.close();
						return bookmark;
					}
				}while(cursor.moveToNext()&&cursor2.moveToNext());
				bookmark = null;
			}
			cursor.close();
			cursor2.close();
		}
		catch(Exception e)
		{
			bookmark = null;
		}
		return bookmark;
	}

	public ArrayList<Bookmark> getBookmarks(String url)
	{
		ArrayList<Bookmark> bookmarks = new ArrayList<Bookmark>();
		try
		{
			Cursor cursor = database.query("bookmarks", null, "url=?", new String[]{url}, null, null, null);
			Cursor cursor2 = database.query("bookmarks", new String[]{"rowid"}, "url=?", new String[]{url}, null, null, null);
			// An empty result gives null rather than an empty list, and callers test for null.
			if(cursor.moveToFirst() && cursor2.moveToFirst())
			{
				do
				{
					Bookmark bookmark = new Bookmark();
					bookmark.urlString = url;
					bookmark.rowid = cursor2.getInt(cursor2.getColumnIndex("rowid"));
					bookmark.nameString= cursor.getString(cursor.getColumnIndex("name"));
					bookmark.index = cursor.getInt(cursor.getColumnIndex("i"));
					bookmark.x = cursor.getInt(cursor.getColumnIndex("x"));
					bookmark.y = cursor.getInt(cursor.getColumnIndex("y"));
					bookmark.scale = (float)cursor.getDouble(cursor.getColumnIndex("scale"));
					bookmarks.add(bookmark);
				}while(cursor.moveToNext()&&cursor2.moveToNext());				
			}
			else
			{
				bookmarks = null;
			}
			cursor.close();
			cursor2.close();
		}
		catch(Exception e)
		{
			bookmarks = null;
		}		
		return bookmarks;
	}
	
	public void close()
	{
		database.close();
	}
	
}
