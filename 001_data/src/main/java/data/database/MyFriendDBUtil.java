/*
 * Keeps the current user's friend list in a local table, where MSysID is the owning user and
 * FriendID the friend. Writes go through insert directly or through updateFriend and
 * updateMsgFriend, which first check the MSysID and FriendID pair with isexist; updateFriend then
 * overwrites ShortName and Signature, while updateMsgFriend leaves an existing row alone. Reads
 * return up to 100 friends of one owner, optionally filtered by a substring search, and
 * getFriendName looks up a single alias by FriendID. One static instance is created on the first
 * getInstance call and reused.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.MyFriendORM;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：好友列表数据处理类
 */
public class MyFriendDBUtil extends DBUtil {

    /**
     * Shared singleton, created on the first getInstance call and never replaced.
     */
    private static MyFriendDBUtil service = null;
    private static final String TABLE_NAME = "MyFriend";

    /**
     * 构造方法
     *
     */
    public MyFriendDBUtil(Context context) {
        super(context);
    }

    /**
     * 得到单例的MyFriendDBUtil
     *
     * @param pContext 上线文对象
     */
    public static MyFriendDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new MyFriendDBUtil(pContext);
        }
        return service;
    }

    /**
     * 判断好友记录是否已存在
     *
     * @return boolean
     */
    public boolean isexist(String MSysID, String FriendID) {
        // True when a row for this owner and friend exists; ifFriend runs the same count but takes
        // its parameters in the opposite order.
        boolean bl = false;
        String sql = "select ifnull(count(SysID),0) as countNum from "
                + TABLE_NAME + " where MSysID = ? and FriendID = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{MSysID, FriendID});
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
     * 删除数据
     */
    public void delete() {
        try {
            // Clears the table for every MSysID. Errors are logged, but the caller cannot tell
            // whether rows were removed.
            getWritableDatabase().execSQL("delete from " + TABLE_NAME);
            getWritableDatabase().close();
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
        }
    }

    /**
     * 删除某个好友
     */
    public void deleteFriend(String FriendID,String MSysID) {
        // Removes the friend only for the given owner; the parameters come as FriendID then
        // MSysID, matching the bind array, and errors are logged rather than thrown.
        try {
            getWritableDatabase().execSQL("delete from " + TABLE_NAME + " where FriendID = ? and MSysID = ?",
                    new Object[]{FriendID, MSysID});
            getWritableDatabase().close();
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
        }
    }

    /**
     * 判断是否是好友
     */
    public boolean ifFriend (String FriendID,String MSysID) {
        // Same count as isexist with arguments FriendID then MSysID, so passing them in isexist's
        // order silently checks a different pair.
        boolean bl = false;
        String sql = "select ifnull(count(SysID),0) as countNum from " + TABLE_NAME +
                " where FriendID = ? and MSysID = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{FriendID, MSysID});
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
    public boolean insert(MyFriendORM dataORM) {
        // Does not check for an existing pair itself; updateFriend and updateMsgFriend call it
        // only after isexist reports none. Returns true unless an exception was logged.
        boolean bl = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", dataORM.getMSysID());
            cv.put("FriendID", dataORM.getFriendID());
            cv.put("ShortName", dataORM.getShortName());
            cv.put("Signature", dataORM.getSignature());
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
    public boolean updateFriend(MyFriendORM dataORM) {
        boolean bl = true;
        // On an existing pair only ShortName and Signature change and CreateDate keeps its first
        // value; this branch has no try block and always reports true.
        if (isexist(dataORM.getMSysID().toString(), dataORM.getFriendID().toString())) {
            ContentValues cv = new ContentValues();
            cv.put("ShortName", dataORM.getShortName());
            cv.put("Signature", dataORM.getSignature());

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "MSysID = ? and FriendID = ?", new String[]{dataORM.getMSysID().toString(), dataORM.getFriendID().toString()});
            db.close();
        } else
            bl = insert(dataORM);
        return bl;
    }

    /**
     * 更新好友备注名
     */
    public void updateShortName(String mSysID, String mFriendID, String mAliasName) {
        // Changes only the alias for one owner and friend pair; no row is created if the pair is
        // missing, and errors are not caught.
        ContentValues cv = new ContentValues();
        cv.put("ShortName", mAliasName);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, cv,
                "MSysID = ? and FriendID = ?", new String[]{mSysID, mFriendID});
        db.close();
    }

    /**
     * 好友状态更新，不改变好友的Signature(消息列表会使用该信息)
     *
     * @return boolean
     */
    public boolean updateMsgFriend(MyFriendORM dataORM) {
        // Returns true for an existing pair without writing anything, otherwise the result of
        // insert.
        boolean bl = true;
        if (isexist(dataORM.getMSysID().toString(), dataORM.getFriendID().toString())) {
            // 已存在时不做修改
        } else
            bl = insert(dataORM);
        return bl;
    }

    /**
     * 获取好友备注名
     *
     * @return 备注名，没有时为空字符串
     */
    public String getFriendName(String friendid) {
        // Matches on FriendID alone, so when several owners have the same friend, the first row
        // SQLite returns decides the name. Returns an empty string when no row matches or any
        // exception occurs.
        String sReturn = "";
        try {
            String sql = "select ShortName from " + TABLE_NAME + " where FriendID = ? ";
            Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{friendid});
            if (cursor.moveToFirst())
                sReturn = cursor.getString(cursor.getColumnIndex("ShortName"));
            cursor.close();
        } catch (Exception e) {
        }
        return sReturn;
    }

    /*
    获取所有朋友
     */

    public List<MyFriendORM> getList(String userid) {
        // Returns at most 100 friends of the given owner; the sort is on MSysID, which is equal on
        // every selected row, so it leaves the order among them to SQLite.
        List<MyFriendORM> mList = new ArrayList<>();
        String sql = "select * from " + TABLE_NAME + " where MSysID = ?"
                + " order by MSysID asc limit 0,100";
        Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[]{userid});
        if (cursor.moveToFirst()) {
            do {
                MyFriendORM dataORM = new MyFriendORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMSysID(cursor.getInt(cursor.getColumnIndex("MSysID")));
                dataORM.setFriendID(cursor.getInt(cursor.getColumnIndex("FriendID")));
                dataORM.setShortName(cursor.getString(cursor.getColumnIndex("ShortName")));
                dataORM.setSignature(cursor.getString(cursor.getColumnIndex("Signature")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }

    /*
    按条件搜索朋友
     */
    public List<MyFriendORM> getList(String userid, String search) {
        // The search text is wrapped in % on both sides so it matches anywhere in the field.
        // Example: search li becomes %li% and matches a ShortName containing li; any % or _ in the
        // search text also acts as a wildcard.
        String wheretext = "%" + search + "%";
        String where = "FriendID like ? or Signature like ? or ShortName like ?";
        List<MyFriendORM> mList = new ArrayList<>();
        // The OR group is parenthesized so the MSysID filter applies to all three alternatives;
        // without it a match on Signature or ShortName would return other owners' rows.
        String sql = "select * from " + TABLE_NAME + " where MSysID = ? and (" + where + ")"
                + " limit 0,100";
        Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[]{userid, wheretext, wheretext, wheretext});
        if (cursor.moveToFirst()) {
            do {
                MyFriendORM dataORM = new MyFriendORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMSysID(cursor.getInt(cursor.getColumnIndex("MSysID")));
                dataORM.setFriendID(cursor.getInt(cursor.getColumnIndex("FriendID")));
                dataORM.setShortName(cursor.getString(cursor.getColumnIndex("ShortName")));
                dataORM.setSignature(cursor.getString(cursor.getColumnIndex("Signature")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }

}
