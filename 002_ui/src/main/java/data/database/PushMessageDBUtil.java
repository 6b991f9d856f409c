/*
 * Keeps received push messages in the PushMessage table, each with a read flag. insertPushmessage
 * saves a new message as unread, and getPushCount counts unread messages of type '1'. getPushsList
 * returns up to 100 messages of one type as maps. update marks a type's unread messages as read,
 * which lowers the count for type '1'. delete removes one message by SysID.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageDBUtil extends DBUtil {

    private static final String TABLE_NAME = "PushMessage";
    private static PushMessageDBUtil service =null;

    public PushMessageDBUtil(Context pContext) {
        super(pContext);
    }

    /**
     * Same lazy single instance as the other table helpers; the context from the first call is
     * kept.
     */
    public static PushMessageDBUtil getInstance(Context pContext) {
        if(service==null){
            service = new PushMessageDBUtil(pContext);
        }
        return  service;
    }

    public int insertPushmessage(String sTitle, String sContext, String sPushTime, String sPushType) {
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("Title", sTitle);
            cv.put("Context", sContext);
            cv.put("PState", "0");  //0代表为读，1为已读
            cv.put("PType", sPushType);
            cv.put("PushTime", sPushTime);
            // CreateTime is a formatted timestamp string taken now, while PushTime is stored
            // exactly as the caller passes it.
            cv.put("CreateTime", CommFunClass.getDateFarmat("yyyy-MM-dd HH:mm:ss"));

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // Read before the database is closed; any exception along the way returns 0 instead of
            // a row id.
            Cursor cursor = db.rawQuery("select last_insert_rowid() from " + TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            rowId = 0;
        }
        return rowId;
    }

    //获取未读取的数量
    public int getPushCount(){
        // Only type '1' is counted, whatever types other messages have; with no matches the count
        // is 0.
        String sql ="select ifnull(count(SysID),0) as countNum from PushMessage where PState='0' and PType = '1'";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            return count;
        }
        cursor.close();
        return 0;
    }

    //按类型获取推送消息列表
    public List<Map<String, Object>> getPushsList(String ptype){
        List<Map<String, Object>> mPushs = new ArrayList<Map<String, Object>>();
        // Sorted by PushTime descending and capped at 100 rows, so older messages beyond that are
        // not returned; map keys are lowercase.
        String sql ="select * from PushMessage where PType = ? order by pushtime desc limit 100";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(ptype)});
        // An empty result leaves the list empty rather than null.
        if (cursor.moveToFirst()) {
            do {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("sysid",cursor.getString(cursor.getColumnIndex("SysID")));
                map.put("title",cursor.getString(cursor.getColumnIndex("Title")));
                map.put("context",cursor.getString(cursor.getColumnIndex("Context")));
                map.put("pushtime",cursor.getString(cursor.getColumnIndex("PushTime")));
                map.put("pstate",cursor.getString(cursor.getColumnIndex("PState")));
                mPushs.add(map);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return mPushs;
    }

    public boolean update(String ptype) {
        boolean isBool = false;
        try {  //0代表为读，1为已读
            // Only rows still at '0' are touched; the method returns true whenever no exception
            // occurs, even if no row changed.
            getWritableDatabase().execSQL("update PushMessage set PState='1' where PState='0' and PType=?", new Object[]{String.valueOf(ptype)});
            getWritableDatabase().close();
            isBool = true;
        }catch(Exception e){}
        return isBool;
    }

    public boolean delete(String sysid) {
        boolean isBool = false;
        try {
            getWritableDatabase().execSQL("delete from PushMessage where SysID = ?", new Object[]{sysid});
            getWritableDatabase().close();
            isBool = true;
        }catch(Exception e){}
        return isBool;

    }
}
