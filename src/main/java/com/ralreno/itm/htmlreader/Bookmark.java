/*
 * Plain holder for one stored bookmark row: its database rowid, page url and name, the index
 * marking the last-reading entry, and the scroll offsets and zoom scale to restore.
 */
package com.ralreno.itm.htmlreader;

public class Bookmark {
	public int rowid;//数据库的rowid
	public String urlString;
	public String nameString;
	public int index; //0-一个url只有一个最后阅读位置，其他>=1用于保存阅读位置
	public int x;
	public int y;
	public float scale;
	
	public Bookmark(){}
	public Bookmark(int rowid,String urlString,String nameString,int index,int x,int y, float scale)
	{
		this.rowid = rowid;
		this.urlString = urlString;
		this.nameString= nameString;
		this.index = index;
		this.x = x;
		this.y = y;
		this.scale = scale;
	}
}
