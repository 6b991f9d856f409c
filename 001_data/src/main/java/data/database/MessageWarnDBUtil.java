/*
 * Keeps site notices in a local table keyed by SysID, where the pair MSysID and MType identifies
 * one notice. update checks that pair with isexist and either refreshes Title and CreateDate in
 * place or falls back to insert; both paths set ReadState to 0, so a notice sent again shows as
 * unread. readState marks one row read, getMessageReadState reports whether any unread row
 * remains, and getList returns up to 50 rows with unread ones first. One static instance is
 * created on the first getInstance call and reused afterwards.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.MessageWarnORM;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：站内警告数据处理类
 */
public class MessageWarnDBUtil extends DBUtil {

    /**
     * Singleton set once; a later getInstance with another path still returns the first instance.
     */
    private static MessageWarnDBUtil service = null;
    public static final String TABLE_NAME = "MessageWarn";

    /**
     * 构造方法
     * @param context
     */
    public MessageWarnDBUtil(Context context, String pPath) {
        super(context, pPath);
    }

    /**
     * 得到单例的MessageWarnDBUtil
     *
     * @param pContext
     *            上线文对象
     * @return
     */
    public static MessageWarnDBUtil getInstance(Context pContext, String pPath) {
        if (service == null)
            service = new MessageWarnDBUtil(pContext, pPath);
        return service;
    }

    /**
     * 判断该消息是否已存在
     *
     * @return boolean
     */
    public boolean isexist(String MSysID, String MType) {
        // True when at least one row has this MSysID and MType; an aggregate count always yields
        // one row, so the else branch only closes the cursor.
        boolean bl = false;
        String sql = "select ifnull(count(SysID),0) as countNum from "
                + TABLE_NAME + " where MSysID = ? and MType = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{MSysID, MType});
        if (cursor.moveToFirst()) {
            int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            if (icountNum > 0) {
                bl = true;
            }
        } else {
            cursor.close();
        }
        return bl;
    }

    /*
     * 描述：插入
     */
    public boolean insert(MessageWarnORM dataORM) {
        // New notices always start unread with ReadState 0, whatever the entity holds; returns
        // true when no exception was thrown, and logs the message otherwise.
        boolean bl = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", dataORM.getMSysID());
            cv.put("MType", dataORM.getMType());
            cv.put("Title", dataORM.getTitle());
            cv.put("ReadState", 0);
            cv.put("CreateDate", dataORM.getCreateDate());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            db.close();
            bl = true;
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
            bl = false;
        }
        return bl;
    }

    /**
     * 更新，不存在时插入
     *
     * @return boolean
     */
    public boolean update(MessageWarnORM dataORM) {
        boolean bl = true;
        // The existing-row branch has no try block, so an update failure throws instead of
        // returning false, and a null getMSysID() also throws here.
        if (isexist(dataORM.getMSysID().toString(), dataORM.getMType())) {
            ContentValues cv = new ContentValues();
            cv.put("Title", dataORM.getTitle());
            // Setting ReadState back to 0 makes an updated notice count as unread again in
            // getMessageReadState.
            cv.put("ReadState", 0);
            cv.put("CreateDate", dataORM.getCreateDate());

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "MSysID = ? and MType = ?", new String[]{dataORM.getMSysID().toString(), dataORM.getMType()});
            db.close();
        } else bl = insert(dataORM);
        return bl;
    }

    /**
     * 根据SysID删除站内信息
     */
    public void delete(String sysid) {
        // Removes by the local SysID, not by MSysID.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, " SysID = ? ",
                new String[]{sysid});
        db.close();
    }

    /**
     * 更新消息状态为已读
     */
    public void readState(String sysid) {
        // Marks only the row with this SysID as read; other rows keep their state, and errors are
        // not caught.
        ContentValues cv = new ContentValues();
        cv.put("ReadState", 1);

        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, cv,
                " SysID = ? ", new String[]{sysid});
        db.close();

    }

    /**
     * 判断是否有未读消息
     */
    public boolean getMessageReadState() {
        boolean bl = false;
        // Yields a yes or no flag rather than the count: true when any row still has ReadState 0.
        String sql = "select ifnull(count(SysID),0) as countNum from " + TABLE_NAME + " where ReadState = 0";
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            if (icountNum > 0) {
                bl = true;
            }
        } else {
            cursor.close();
        }
        return bl;
    }

    /**
     * 获取站内消息
     *
     * @return 返回新消息
     */
    public List<MessageWarnORM> getList() {
        List<MessageWarnORM> mList = new ArrayList<>();
        // Unread rows (ReadState 0) sort before read ones and at most 50 rows are returned; the
        // SQL sets no order inside each group. Example: with 60 unread rows all 50 slots are
        // unread and no read row appears.
        String sql = "select * from " + TABLE_NAME + " order by ReadState asc  limit 0,50";
        Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[]{});
        if (cursor.moveToFirst()) {
            do {
                MessageWarnORM dataORM = new MessageWarnORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMSysID(cursor.getInt(cursor.getColumnIndex("MSysID")));
                dataORM.setMType(cursor.getString(cursor.getColumnIndex("MType")));
                dataORM.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }

}
