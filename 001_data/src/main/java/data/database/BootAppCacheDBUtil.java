/*
 * Keeps a queue of pending requests in the BootAppCache table; each row holds request XML, a
 * request URL, file URLs and a delete flag. insert adds a row with RunCount 0 and can broadcast an
 * intent to start processing. get returns the oldest row not yet run, or else the oldest row
 * marked as run more than a minute ago. update marks a row as run and stamps LastDate, and delete
 * removes the row. A row claimed with update but never deleted therefore comes back from get once
 * sixty seconds have passed.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calverio.GlobalApp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * BootAppCache数据库
 *
 */
public class BootAppCacheDBUtil extends DBUtil {
	private static BootAppCacheDBUtil service = null;

	public static final String TABLE_NAME = "BootAppCache";

	public BootAppCacheDBUtil(Context context) {
		super(context);
	}

	public static BootAppCacheDBUtil getInstance(Context pContext) {
		if (service == null)
			service = new BootAppCacheDBUtil(pContext);

		return service;
	}
	
	/**
	 * Returns null when neither query finds a row. In the map, SysID is stored as a string and
	 * IsDelFile as an int.
	 */
	public Map<String, Object> get() {
		Map<String, Object> map = null;

		String sql = "select * from BootAppCache where RunCount = 0  ORDER BY CreateDate limit 0,1";

		Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			map = new HashMap<String, Object>();
			map.put("SysID", cursor.getString(cursor.getColumnIndex("SysID")));
			map.put("RequestXml", cursor.getString(cursor.getColumnIndex("RequestXml")));
			map.put("RequestUrl", cursor.getString(cursor.getColumnIndex("RequestUrl")));
			map.put("FileUrl", cursor.getString(cursor.getColumnIndex("FileUrl")));
			map.put("OssFileUrl", cursor.getString(cursor.getColumnIndex("OssFileUrl")));
			map.put("IsDelFile", cursor.getInt(cursor.getColumnIndex("IsDelFile")));
		} else {
			// 有一分钟没处理过的
			long diffTime = 1000 * 60;
			// Sets the cutoff for stale claims. If currentTime is 1,000,000 ms, lastTime is
			// 940,000, so only rows whose LastDate is below 940,000 qualify.
			long currentTime = System.currentTimeMillis();
			long lastTime = currentTime - diffTime;

			sql = "select * from BootAppCache where RunCount = 1 and LastDate < " + lastTime + "  ORDER BY CreateDate limit 0,1";

			// The first cursor is closed before the variable is reused for the second query.
			cursor.close();
			cursor = this.getWritableDatabase().rawQuery(sql, null);
			if (cursor.moveToFirst()) {
				map = new HashMap<String, Object>();
				map.put("SysID", cursor.getString(cursor.getColumnIndex("SysID")));
				map.put("RequestXml", cursor.getString(cursor.getColumnIndex("RequestXml")));
				map.put("RequestUrl", cursor.getString(cursor.getColumnIndex("RequestUrl")));
				map.put("FileUrl", cursor.getString(cursor.getColumnIndex("FileUrl")));
				map.put("OssFileUrl", cursor.getString(cursor.getColumnIndex("OssFileUrl")));
				map.put("IsDelFile", cursor.getInt(cursor.getColumnIndex("IsDelFile")));
			}
		}
		cursor.close();
		return map;
	}

	/**
	 * Counts every row, whatever its RunCount.
	 */
	public int getCount() {
		int count = 0;
		String sql = "select count(SysID) as sumNum from " + BootAppCacheDBUtil.TABLE_NAME;
		Cursor cursor = this.getWritableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst())
			count = cursor.getInt(0);
		cursor.close();

		return count;
	}

	// 删除某条缓存记录
	public void delete(String SysID) {
		SQLiteDatabase db = this.getWritableDatabase();

		String where = " SysID = ?";
		String[] value = new String[] { SysID };
		db.delete(BootAppCacheDBUtil.TABLE_NAME, where, value);
	}

	// 标记某条缓存记录已运行
	public void update(String SysID) {
		// Claims a row. RunCount 1 keeps it out of get's first query, and LastDate in epoch
		// milliseconds starts the one-minute wait for the retry query. Exceptions are swallowed.
		try {
			ContentValues cv = new ContentValues();
			cv.put("RunCount", 1);
			cv.put("LastDate", new Date().getTime());

			SQLiteDatabase db = this.getWritableDatabase();
			String where = " SysID = ?";
			String[] value = new String[] { SysID };
			db.update(BootAppCacheDBUtil.TABLE_NAME, cv, where, value);
		} catch (Exception e) {

		}
	}

	/**
	 * 新增一条
	 * 
	 * @param requestXml
	 * @param reqeustUrl
	 * @param fileUrl
	 * @param isDelFile
	 * @param isRunBootCache 是否及时运行BootCache服务
	 * @return 返回新增记录的id，失败返回0
	 */
	public int insert(String requestXml, String reqeustUrl, String fileUrl, String ossFileUrl, Integer isDelFile, boolean isRunBootCache) {
		// CreateDate sets the queue order used by get. LastDate is set now as well, but it only
		// matters once update sets RunCount to 1.
		int rowId = 0;

		try {
			ContentValues cv = new ContentValues();
			cv.put("RunCount", 0);
			cv.put("LastDate", new Date().getTime());
			cv.put("RequestXml", requestXml);
			cv.put("RequestUrl", reqeustUrl);
			cv.put("FileUrl", fileUrl);
			cv.put("OssFileUrl", ossFileUrl);
			cv.put("IsDelFile", isDelFile);
			cv.put("CreateDate", new Date().getTime());

			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(BootAppCacheDBUtil.TABLE_NAME, null, cv);
			// last_insert_rowid() is the same on every row of this select, so the first row gives
			// the id just inserted on this connection. rowId stays 0 if nothing comes back.
			String sql = "select last_insert_rowid() from " + BootAppCacheDBUtil.TABLE_NAME;
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
				rowId = cursor.getInt(0);
			cursor.close();

			// Sends a broadcast with the action android.intent.action.bootAppCache through
			// GlobalApp. Any exception in this block, including one from the broadcast, makes the
			// method return 0.
			if (isRunBootCache) {
				//启动缓存服务
				GlobalApp gApp = GlobalApp.getGlobalApp();
				final Intent intentBootCache = new Intent("android.intent.action.bootAppCache");
				gApp.sendBroadcast(intentBootCache);
			}
		} catch (Exception e) {
			rowId = 0;
		}

		return rowId;
	}
}
