/*
 * Exposes the RequestCache SQLite table through a ContentProvider. Each call gets the database
 * from the RequestCacheDBUtil singleton using the global application context. Query, update and
 * delete match the URI against a whole-table pattern or a table-plus-numeric-id pattern and run
 * the matching SQLite call. In the id case the call restricts to that SysID and ANDs in any caller
 * selection. Delete, update and a successful insert notify the content resolver so observers can
 * refresh.
 */
package data.shareprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.calverio.GlobalApp;

import data.database.RequestCacheDBUtil;
import data.shareprovider.RequestCaches.RequestCache;

import java.util.HashMap;

public class RequestCacheContentProvider extends ContentProvider
{
	private ContentResolver resolver;
	private static final UriMatcher Urimatcher;
	private static final int REQUESTCACHE = 1;
	private static final int REQUESTCACHE_ID = 2;
	
	static
	{
		Urimatcher = new UriMatcher(UriMatcher.NO_MATCH);
		Urimatcher.addURI(RequestCaches.AUTHORITY, "requestcache", REQUESTCACHE);
		Urimatcher.addURI(RequestCaches.AUTHORITY, "requestcache/#", REQUESTCACHE_ID);
	}

	private static HashMap<String, String> requestcache;
	static
	{
		requestcache = new HashMap<String, String>();
		requestcache.put(RequestCache._ID, RequestCache._ID);
		requestcache.put(RequestCache.RequestXML, RequestCache.RequestXML);
		requestcache.put(RequestCache.RequestURL, RequestCache.RequestURL);
		requestcache.put(RequestCache.FileURL, RequestCache.FileURL);
		requestcache.put(RequestCache.OssFileUrl, RequestCache.OssFileUrl);
		requestcache.put(RequestCache.IsDelFile, RequestCache.IsDelFile);
		requestcache.put(RequestCache.CreateDate, RequestCache.CreateDate);
	}

	@Override
	public boolean onCreate()
	{
		// No database is opened here; each operation fetches the database from RequestCacheDBUtil
		// when it runs.
		return true;
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder)
	{
		 Cursor cursor=null;   
		SQLiteDatabase sqlitedb =  RequestCacheDBUtil.getInstance(GlobalApp.getGlobalApp()).getReadableDatabase();
		switch (Urimatcher.match(uri))
		{
			case REQUESTCACHE:
				cursor = sqlitedb.query("RequestCache", projection, selection, selectionArgs, null, null, sortOrder);
				break;
			case REQUESTCACHE_ID: //匹配Uri成功
				// Segment 0 is "requestcache" and segment 1 the id, so .../requestcache/7 with
				// selection "IsDelFile=0" gives the clause "RequestCache.SysID=7 and IsDelFile=0";
				// selectionArgs still bind only to placeholders in the caller's selection.
				String Id = uri.getPathSegments().get(1);//获取id值
				String where = "RequestCache.SysID=" + Id;	
	            if (selection != null && !"".equals(selection.trim())) 
	            	where = where + " and " + selection; 
	            cursor = sqlitedb.query("RequestCache", projection, where, selectionArgs, null, null, sortOrder);
				break;
			default:
				throw new IllegalArgumentException("this is Unknown Uri："+uri);//其他Uri根据需要添加处理
		}
        return cursor;
	}
	@Override
	public String getType(Uri uri)
	{
		 return null;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		 //获取数据库delete方法返回的行的个数。当执行数据库操作后，需要调用内容解析器的notifyChange方法发出通知
		int count = 0;
		SQLiteDatabase sqlitedb = RequestCacheDBUtil.getInstance(GlobalApp.getGlobalApp()).getWritableDatabase();
		// Stored in the field and used after the switch to send the change notification.
		resolver = getContext().getContentResolver();//获取内容解析器 
		String Id = null;
		switch (Urimatcher.match(uri))
		{
			case REQUESTCACHE:
				count = sqlitedb.delete("RequestCache", selection, selectionArgs);
				break;
			case REQUESTCACHE_ID:
				Id = uri.getPathSegments().get(1);//获取id值
				// For .../requestcache/7 with selection "IsDelFile=1" the clause becomes "SysID=7
				// and (IsDelFile=1)"; with an empty selection it is just "SysID=7".
				count = sqlitedb.delete("RequestCache", "SysID=" + Id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ')' : ""), selectionArgs); 
		  		break;
			default:
				throw new IllegalArgumentException("this is Unknown Uri："+uri);//其他Uri根据需要添加处理
		}
		// Sent with the caller's URI whether or not any row was deleted.
		resolver.notifyChange(uri, null);//发出内容改变通知
		return count;
	}
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		long rowId = -1;
		Uri newtmpuri = null;
		SQLiteDatabase sqlitedb = RequestCacheDBUtil.getInstance(GlobalApp.getGlobalApp()).getWritableDatabase();
		ContentResolver resolver = getContext().getContentResolver();//获取内容解析器 
		// The URI is not matched here, so any URI inserts into RequestCache; passing RequestXML as
		// the null-column hack lets an empty ContentValues still insert a row with RequestXml
		// null.
		rowId = sqlitedb.insert("RequestCache", RequestCache.RequestXML, values);
		// SQLiteDatabase.insert returns -1 on error, in which case null is returned and no
		// notification is sent.
		if(rowId > 0)
		{
			// Appending row id 12 to the table URI gives .../requestcache/12, which matches
			// REQUESTCACHE_ID for later query, update or delete calls.
			newtmpuri = ContentUris.withAppendedId(uri, rowId);
			resolver.notifyChange(newtmpuri, null);
		}
		return newtmpuri;
	}
	@Override
	public int update(Uri uri, ContentValues values, String selection,String[] selectionArgs)
	{
		int count = 0;
		SQLiteDatabase sqlitedb = RequestCacheDBUtil.getInstance(GlobalApp.getGlobalApp()).getWritableDatabase();
		resolver = getContext().getContentResolver();//获取内容解析器 
		String Id = null;
		switch (Urimatcher.match(uri))
		{
			case REQUESTCACHE:
				count = sqlitedb.update("RequestCache", values, selection, selectionArgs);
				break;
			case REQUESTCACHE_ID:
				Id = uri.getPathSegments().get(1);//获取id值
				// The id clause is built the same way as in delete, e.g. "SysID=7 and
				// (IsDelFile=1)".
				count = sqlitedb.update("RequestCache", values, "SysID=" + Id + (!TextUtils.isEmpty(selection) ? " and (" + selection + ')' : ""), selectionArgs); 
		  		break;
			default:
				throw new IllegalArgumentException("this is Unknown Uri："+uri);//其他Uri根据需要添加处理
		}
		resolver.notifyChange(uri, null);//发出内容改变通知
		return count;
	}
}
