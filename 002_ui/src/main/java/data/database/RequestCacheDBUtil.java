/*
 * Holds queued outgoing requests in the RequestCache table so they can be sent later and retried.
 * insert queues a request with RunCount 0 and can broadcast an intent to start processing. get
 * hands out the oldest waiting request, update marks it as started with RunCount 1 and the current
 * time, and delete removes it. A request has to be claimed with update after get, or get keeps
 * returning the same row. A claimed row is handed out again once it is over a minute old and no
 * unstarted row is waiting.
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

public class RequestCacheDBUtil extends DBUtil {

    public static final String TABLE_NAME = "RequestCache";
    private static RequestCacheDBUtil service =null;

    public RequestCacheDBUtil(Context context) {
        super(context);
    }

    public static RequestCacheDBUtil getInstance(Context pContext) {
        if(service==null){
            service = new RequestCacheDBUtil(pContext);
        }
        return  service;
    }

    public Map<String, Object> get() {
        Map<String, Object> map = null;
        // Unstarted rows come first, oldest CreateDate first; limit 0,1 returns a single row.
        String sql = "select * from RequestCache where RunCount = 0  ORDER BY CreateDate limit 0,1";
        Cursor cursor = getWritableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            map = new HashMap<String, Object>();
            map.put("SysID", cursor.getString(cursor.getColumnIndex("SysID")));
            map.put("RequestXml", cursor.getString(cursor.getColumnIndex("RequestXml")));
            map.put("RequestUrl", cursor.getString(cursor.getColumnIndex("RequestUrl")));
            map.put("FileUrl", cursor.getString(cursor.getColumnIndex("FileUrl")));
            map.put("OssFileUrl", cursor.getString(cursor.getColumnIndex("OssFileUrl")));
            map.put("IsDelFile", cursor.getInt(cursor.getColumnIndex("IsDelFile")));
        } else {
            // 已执行过一次且超过一分钟未完成的请求重新取出
            long diffTime = (1000 * 60);
            long currentTime = System.currentTimeMillis();
            // Example: if now is 1,000,000 ms, lastTime is 940,000, so a row claimed at 930,000 is
            // picked but one claimed at 950,000 is not.
            long lastTime = currentTime - diffTime;

            // update never moves RunCount past 1, so a request that is never deleted is handed out
            // again every minute.
            sql = "select * from RequestCache where RunCount = 1 and LastDate < " + lastTime + "  ORDER BY CreateDate limit 0,1";
            cursor.close();
            cursor = getWritableDatabase().rawQuery(sql, null);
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

    public int getCount() {
        // Counts every queued row, whether started or not.
        String sql = "select count(SysID) as sumNum from RequestCache";
        Cursor cursor = getWritableDatabase().rawQuery(sql, null);
        try {
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    public void delete(String SysID) {
        SQLiteDatabase db = getWritableDatabase();
        // Removing the row is the only way shown here to take a request out of get's results.
        db.delete(TABLE_NAME, " SysID = ?", new String[]{SysID});
    }

    //更新时间和次数
    public void update(String SysID) {
        try {
            ContentValues cv = new ContentValues();
            // Setting RunCount to 1 and LastDate to now starts the one-minute window that get
            // checks; any failure is silently ignored.
            cv.put("RunCount", 1);
            cv.put("LastDate",new Date().getTime());
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv, " SysID = ?", new String[]{SysID});
        }catch (Exception e){
        }
    }

    //新增
    public int insert (String requestXml, String reqeustUrl, String fileUrl, String ossFileUrl,Integer isDelFile,boolean isRunBootCache) {
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("RunCount", 0);
            // LastDate is filled with the current time even though get only compares it for
            // RunCount 1 rows.
            cv.put("LastDate",new Date().getTime());
            cv.put("RequestXml", requestXml);
            cv.put("RequestUrl", reqeustUrl);
            cv.put("FileUrl", fileUrl);
            cv.put("OssFileUrl", ossFileUrl);
            cv.put("IsDelFile",isDelFile);
            cv.put("CreateDate",new Date().getTime());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            Cursor cursor = db.rawQuery("select last_insert_rowid() from " + TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);
            }
            cursor.close();
            // The broadcast is sent after the row is stored, so the new row already exists when
            // the intent goes out; if sending throws, the method returns 0 although the row was
            // inserted.
            if(isRunBootCache){
                GlobalApp gApp = GlobalApp.getGlobalApp();
                //发送广播
                Intent intentBootCache = new Intent("android.intent.action.jzBootAppCache");
                gApp.sendBroadcast(intentBootCache);
            }
        } catch (Exception e) {
            rowId = 0;
        }
        return rowId;
    }
}
