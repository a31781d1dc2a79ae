/*
 * Shows the url from the launching intent in a zoomable WebView and restores the last reading
 * position for it: the scale before loading and the scroll offset once the page finishes. The
 * curBookmark field is a one-shot scroll target that ReaderWebViewClient.onPageFinished applies
 * and then clears. The menu saves named bookmarks, opens BookmarkActivity for the current page
 * and, on its result, scrolls to the static BookmarksManager.curBookmark. Leaving through Back, by
 * key or menu, first saves the current offset and scale as the url's i = 0 bookmark, then closes
 * the database and clears the WebView cache.
 */
package com.ralreno.itm.htmlreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.ralreno.itm.hbunicom.zhidao.R;

public class HtmlReaderActivity extends Activity {
	private static HtmlReaderActivity instance = new HtmlReaderActivity();
	public static final int REQUESTCODE_BOOKMARK = 11;
	private WebView webView;
	private BookmarksManager bookmarksManager;
	private Bookmark curBookmark;

	private final static int MENUITEM_ADDBOOKMARK = 0;
	private final static int MENUITEM_BOOKMARK = 1;
	private final static int MENUITEM_BACK = 2;
	
	public static HtmlReaderActivity getInstance()
	{
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which init calls.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		String url = this.getIntent().getExtras().getString("url");
		init(url);
	}
	
	private void init(String url)
	{
		webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new ReaderWebViewClient(this));
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);		
		webSettings.setSupportZoom(true);
		
	    webView.loadUrl(url);
	    bookmarksManager = new BookmarksManager(this);
	    // curBookmark is set after loadUrl, but WebViewClient callbacks arrive later on the main
	    // thread, so onPageFinished already sees it.
	    curBookmark = getLastReadingPosition(webView, url);
	}

	private void initWithBookmark(String url, Bookmark bookmark)
	{
		webView = new WebView(this);
		webView.setWebViewClient(new ReaderWebViewClient(this));
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);		
		webSettings.setSupportZoom(true);
	    webView.loadUrl(url);	   
	    curBookmark = bookmark;
	    // setInitialScale takes a percentage, so a saved scale of 1.5 becomes 150.
	    webView.setInitialScale((int)(100*bookmark.scale));
	    setContentView(webView);
	}
	
	private class ReaderWebViewClient extends WebViewClient 
    {
		private Context context;
		
		public ReaderWebViewClient(Context context)
		{
			this.context = context;
		}
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
        	// Loads every followed link in this same WebView instead of handing it to another app.
        	view.loadUrl(url);
            return super.shouldOverrideUrlLoading(view, url);
        }
        
        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			setProgressBarIndeterminateVisibility(true);
			super.onPageStarted(view, url, favicon);
		}
        
        @Override
		public void onPageFinished(WebView view, String url)
		{	
			String titleString = view.getTitle();
			HtmlReaderActivity.this.getWindow().setTitle(titleString);
			if(HtmlReaderActivity.this.curBookmark!=null)
			{
				// Scrolling is done after the load so the saved offset refers to the laid-out
				// page, and only once: pages reached by links open at their own top.
				view.scrollTo(HtmlReaderActivity.this.curBookmark.x, HtmlReaderActivity.this.curBookmark.y);
				HtmlReaderActivity.this.curBookmark = null;
			}
			HtmlReaderActivity.this.setProgressBarIndeterminateVisibility(false);
		}
    }
	
	public boolean 	onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENUITEM_ADDBOOKMARK, 0, "添加书签").setIcon(R.drawable.bookmark_add);
 		menu.add(1, MENUITEM_BOOKMARK, 0, "书签列表").setIcon(R.drawable.bookmark);
 		menu.add(2, MENUITEM_BACK, 0, getString(R.string.menu_back)).setIcon(R.drawable.back);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		super.onOptionsItemSelected(item);
		switch (item.getItemId())
		{
			case MENUITEM_ADDBOOKMARK: 
			{
				AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);
				aBuilder.setTitle("输入书签名");
				final EditText editText = new EditText(this);
				editText.setText("书签");
				aBuilder.setView(editText);
				aBuilder.setCancelable(true);
				aBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						String newBookmarkNameString = editText.getText().toString();
						// Index 1 marks a named bookmark, so addBookmark appends it and never
						// replaces the last-reading row.
						addNewBookmark(newBookmarkNameString,1);
						dialog.dismiss();
						Toast.makeText(HtmlReaderActivity.this, "书签添加成功", Toast.LENGTH_SHORT).show();
					}
				});
				aBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int which)
					{
						dialog.dismiss();
					}
				});
				aBuilder.show();
		    	break;
			}
			case MENUITEM_BOOKMARK: 
			{
				Intent intent = new Intent();
				intent.setClass(HtmlReaderActivity.this,BookmarkActivity.class);
				// Passes the page currently shown, which may differ from the starting url after
				// links are followed, so the list shows that page's bookmarks.
				intent.putExtra("url", webView.getUrl());
				HtmlReaderActivity.this.startActivityForResult(intent, REQUESTCODE_BOOKMARK);
				break;
			}
			case MENUITEM_BACK:
			{
				// Saves before closing the database, because saving needs it open.
				saveLastReadingPosition();
				bookmarksManager.close();
				webView.clearCache(true);
		    	finish();
		    	break;
			}
		}
		return true;
	}
	
	//获取上次阅读位置，即书签0
	private Bookmark getLastReadingPosition(WebView view, String url)
	{
		Bookmark bookmark = bookmarksManager.getBookmark(url);
		if(bookmark != null)
		{
			// Turns the stored zoom factor into the percentage setInitialScale expects, for
			// example 2.0 becomes 200.
			view.setInitialScale((int)(100*bookmark.scale));
		}
		return bookmark;
	}
	
	//保存上次阅读位置到书签0
	private void saveLastReadingPosition()
	{
		// Index 0 makes addBookmark replace any earlier last-reading row for this url.
		addNewBookmark("最后一次阅读书签",0);
	}
	
	//添加新书签，如果index=0，则覆盖
	private void addNewBookmark(String name,int index)
	{
		String urlString = webView.getUrl();
		int x = webView.getScrollX();
		int y = webView.getScrollY();
		// getScale gives the current zoom factor, which is stored and later multiplied by 100 for
		// setInitialScale.
		float scale = webView.getScale();
		bookmarksManager.addBookmark(urlString, name, index, x,y,scale);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{   
			saveLastReadingPosition();
			bookmarksManager.close();
			webView.clearCache(true);
			finish();
		    result = false;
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
		// Also reached without Back, e.g. on rotation, so the database is closed here too.
		bookmarksManager.close();
		super.onDestroy();
	}
	
	//书签列表角色返回值处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Switches on resultCode, so a list closed with Back, which sets no result, leaves the
		// page where it is.
		switch (resultCode)
		{
			case BookmarkActivity.RESULTCODE_BOOKMARK:
			{
				Bookmark bookmark = BookmarksManager.curBookmark;
				data.getExtras().getString("url");
				if(bookmark != null)
				{
					// Scrolls the page already loaded without reloading it; that page is the url
					// the list was opened for.
					webView.scrollTo(bookmark.x, bookmark.y);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
