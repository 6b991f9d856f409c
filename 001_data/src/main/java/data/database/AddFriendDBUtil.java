/*
 * Stores friend requests in the AddFriend table, keyed by the pair FriendID and MSysID, and tracks
 * a ReadState for each row. insert and update write 0, updateReadState moves one user's 0 rows to
 * 1, and updateAuditState sets a single row to 2. The read methods count one user's unread rows,
 * list all of that user's rows with the lowest ReadState first, or list only the rows below 2.
 * Callers share one instance through getInstance.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.AddFriendORM;

import java.util.ArrayList;
import java.util.List;

/**
 * AddFriend数据库操作类
 *
 */
public class AddFriendDBUtil extends DBUtil {

	/**
	 * Shared instance handed out by getInstance; it stays null until the first call.
	 */
	private static AddFriendDBUtil service = null;

	private static final String TABLE_NAME = "AddFriend";

    public AddFriendDBUtil(Context context) {
		super(context);
	}

	/**
	 * The first call creates the instance from its context, and every later call returns that same
	 * instance and ignores the context it passes.
	 */
	public static AddFriendDBUtil getInstance(Context pContext) {
		if (service == null)
			service = new AddFriendDBUtil(pContext);

		return service;
	}

    /**
     * 判断是否存在
     */
    public boolean isexist(String friendId, String msysId) {
        // Counts the rows that match both ids. count yields 0 when nothing matches, so the cursor
        // still has one row and the result is true only for a count of 1 or more.
        String sql = "select ifnull(count(SysID),0) as countNum from "
                + AddFriendDBUtil.TABLE_NAME + " where FriendID = ? and MSysID = ?";
        boolean isexist = false;
        Cursor cursor = this.getReadableDatabase().rawQuery(sql,
                new String[]{String.valueOf(friendId), String.valueOf(msysId)});
        if (cursor.moveToFirst()) {
            int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            isexist = icountNum > 0;
        } else
            cursor.close();

        return isexist;
    }

    /**
     * 插入一条
     */
    public boolean insert(AddFriendORM dataORM) {
        // True means every step ran without throwing. An exception is logged through
        // CommFunClass.LogE and leaves the result false.
        boolean isInsert = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", dataORM.getMSysID());
            cv.put("FriendID", dataORM.getFriendID());
            cv.put("FriendName", dataORM.getFriendName());
            // A new row always starts unread at 0, whatever ReadState the ORM holds.
            cv.put("ReadState", 0);
            cv.put("Remark", dataORM.getRemark());
            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(AddFriendDBUtil.TABLE_NAME, null, cv);
            db.close();
            isInsert = true;
        } catch (Exception e) {
            CommFunClass.LogE(e.getMessage());
        }

        return isInsert;
    }

    /**
     * 更新或插入一条
     */
    public boolean update(AddFriendORM dataORM) {
        // Upsert keyed on FriendID plus MSysID. An existing row is rewritten in full, which sets
        // ReadState back to 0; otherwise insert adds the row. The result is true on the update
        // path and insert's result on the other.
        boolean isUpdate = true;

        // toString is called on getFriendID and getMSysID, so both must be non-null.
        if (this.isexist(dataORM.getFriendID().toString(), dataORM.getMSysID().toString())) {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", dataORM.getMSysID());
            cv.put("FriendID", dataORM.getFriendID());
            cv.put("FriendName", dataORM.getFriendName());
            cv.put("ReadState", 0);
            cv.put("Remark", dataORM.getRemark());
            SQLiteDatabase db = this.getWritableDatabase();
            db.update(AddFriendDBUtil.TABLE_NAME, cv, "FriendID = ? and MSysID = ?",
                    new String[]{dataORM.getFriendID().toString(), dataORM.getMSysID().toString()});
            db.close();
        } else
            isUpdate = this.insert(dataORM);

        return isUpdate;
    }

    /**
     * 修改审核状态
     */
    public boolean updateAuditState(String sysId) {
        // Sets ReadState to 2 for the row with this SysID, which takes it out of getAuditList. The
        // result is false only if the statement throws, so an unknown SysID still gives true.
        boolean isUpdate = true;

        try {
            String sqlUpdate = "update " + AddFriendDBUtil.TABLE_NAME + " set ReadState= 2" + " where SysID = ?";
            this.getWritableDatabase().execSQL(sqlUpdate, new Object[]{sysId});
            this.getWritableDatabase().close();
        } catch (Exception e) {
            isUpdate = false;
        }

        return isUpdate;
    }

    /**
     * 更新已读状态
     */
    public boolean updateReadState(String mSysId) {
        boolean isUpdate = true;

        try {
            // The ReadState = 0 filter moves only unread rows to 1 and leaves rows already at 2
            // untouched.
            String sqlUpdate = "update " + AddFriendDBUtil.TABLE_NAME + " set ReadState= 1" + " where ReadState = 0 and MSysID = ?";
            this.getWritableDatabase().execSQL(sqlUpdate, new Object[]{mSysId});
            this.getWritableDatabase().close();
        } catch (Exception e) {
            isUpdate = false;
        }

        return isUpdate;
    }

    /**
     * 获取未读数量
     */
    public int getAddFriendNum(String msysId) {
        // Returns the number of this MSysID's rows still at ReadState 0, or 0 when the cursor has
        // no row.
        int countNum = 0;
        String sql = "select ifnull(count(SysID),0) as countNum from " + AddFriendDBUtil.TABLE_NAME
                + " where ReadState = 0 and MSysID = ?";
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(msysId)});
        if (cursor.moveToFirst()) {
            countNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            if (countNum <= 0)
                countNum = 0;
        } else
            cursor.close();

        return countNum;
    }

    /**
     * 取数据列表
     */
    public List<AddFriendORM> getList(String userid) {
        List<AddFriendORM> mList = new ArrayList<AddFriendORM>();

        // Ascending ReadState puts unread rows (0) first, then 1, then 2.
        String sql = "select * from " + AddFriendDBUtil.TABLE_NAME + " where MSysID = ? order by ReadState asc";
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(userid)});
        // Each cursor row becomes a new AddFriendORM. An empty result gives an empty list, not
        // null.
        if (cursor.moveToFirst()) {
            do {
                AddFriendORM dataORM = new AddFriendORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMSysID(cursor.getInt(cursor.getColumnIndex("MSysID")));
                dataORM.setFriendID(cursor.getInt(cursor.getColumnIndex("FriendID")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setFriendName(cursor.getString(cursor.getColumnIndex("FriendName")));
                dataORM.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return mList;
    }

    /**
     * 取数据列表
     */
    public List<AddFriendORM> getAuditList(String userid) {
        List<AddFriendORM> mList = new ArrayList<AddFriendORM>();

        // Uses the same mapping as getList but drops rows at 2, so only states 0 and 1 are
        // returned.
        String sql = "select * from " + AddFriendDBUtil.TABLE_NAME
                + " where ReadState < 2 and MSysID = ? order by ReadState asc";
        Cursor cursor = this.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(userid)});
        if (cursor.moveToFirst()) {
            do {
                AddFriendORM dataORM = new AddFriendORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMSysID(cursor.getInt(cursor.getColumnIndex("MSysID")));
                dataORM.setFriendID(cursor.getInt(cursor.getColumnIndex("FriendID")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setFriendName(cursor.getString(cursor.getColumnIndex("FriendName")));
                dataORM.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return mList;
    }
}
