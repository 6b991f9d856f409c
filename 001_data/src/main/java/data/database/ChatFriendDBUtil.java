/*
 * Caches a short display name for each FriendID in the ChatFriend table. updateFriend writes a
 * name, updating the row when isexist finds the FriendID and inserting one otherwise.
 * getFriendName reads the name back, and delete clears the whole table.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.ChatFriendORM;

/**
 * ChatFriend数据库操作类
 *
 */
public class ChatFriendDBUtil extends DBUtil {

	private static ChatFriendDBUtil service = null;

	private static final String TABLE_NAME = "ChatFriend";

	public ChatFriendDBUtil(Context context) {
		super(context);
	}

	public static ChatFriendDBUtil getInstance(Context pContext) {
		if (service == null)
			service = new ChatFriendDBUtil(pContext);

		return service;
	}

	/**
	 * 判断是否存在
	 */
	public boolean isexist(String FriendID) {
		// True when at least one row has this FriendID.
		boolean isexist = false;
		String sql = "select ifnull(count(SysID),0) as countNum from " + ChatFriendDBUtil.TABLE_NAME + " where FriendID = ?";
		Cursor cursor = this.getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(FriendID) });
		if (cursor.moveToFirst()) {
			int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
			isexist = icountNum > 0;
		} else
			cursor.close();

		return isexist;
	}

	/**
	 * Removes every row; any error is ignored.
	 */
	public void delete() {
		try {
			String sqlUpdate = "delete from " + ChatFriendDBUtil.TABLE_NAME;
			this.getWritableDatabase().execSQL(sqlUpdate);
			this.getWritableDatabase().close();
		} catch (Exception e) {

		}
	}

	/**
	 * 插入一条
	 */
	public boolean insert(ChatFriendORM dataORM) {
		boolean isInsert = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("FriendID", dataORM.getFriendID());
			cv.put("ShortName", dataORM.getShortName());

			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(ChatFriendDBUtil.TABLE_NAME, null, cv);
			db.close();

			isInsert = true;
		} catch (Exception e) {
			CommFunClass.LogE(e.getMessage());
		}

		return isInsert;
	}

	/**
	 * 更新或插入一条数据（通过FriendID判断）
	 */
	public boolean updateFriend(ChatFriendORM dataORM) {
		// On an existing row only ShortName changes. The result is true on the update path and
		// insert's result otherwise. getFriendID must be non-null.
		boolean isUpdate = true;

		if (this.isexist(dataORM.getFriendID().toString())) {
			ContentValues cv = new ContentValues();
			cv.put("ShortName", dataORM.getShortName());
			SQLiteDatabase db = this.getWritableDatabase();
			db.update(ChatFriendDBUtil.TABLE_NAME, cv, "FriendID = ?", new String[] { dataORM.getFriendID().toString() });
			db.close();
		} else
			isUpdate = this.insert(dataORM);

		return isUpdate;
	}

	/**
	 * 通过id获取名称
	 */
	public String getFriendName(String friendid) {
		// Returns an empty string both when no row matches and when the query throws, so callers
		// cannot tell the two cases apart.
		String sReturn = "";

		try {
			String sql = "select ShortName from " + ChatFriendDBUtil.TABLE_NAME + " where FriendID = ? ";

			Cursor cursor = this.getWritableDatabase().rawQuery(sql, new String[] { friendid });
			if (cursor.moveToFirst())
				sReturn = cursor.getString(cursor.getColumnIndex("ShortName"));
			cursor.close();
		} catch (Exception e) {

		}

		return sReturn;
	}

}
