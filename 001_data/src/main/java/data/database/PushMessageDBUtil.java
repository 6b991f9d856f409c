/*
 * Appends push messages to the PushMessage table and returns the id of each new row. Its single
 * insert method is reached through the shared instance from getInstance.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.entity.PushMessageORM;

public class PushMessageDBUtil extends DBUtil {

	private static final String TABLE_NAME = "PushMessage";
	private static PushMessageDBUtil service = null;

	public PushMessageDBUtil(Context context) {
		super(context);
	}

	public static PushMessageDBUtil getInstance(Context pContext) {
		if (service == null) {
			service = new PushMessageDBUtil(pContext);
		}
		return service;
	}

	public int insert(PushMessageORM dataORM) {
		int rowId = 0;
		try {
			ContentValues cv = new ContentValues();
			cv.put("PushType", dataORM.getPushType());
			cv.put("FContext", dataORM.getFContext());
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			// last_insert_rowid() is tracked per connection, so it must run on db before close.
			// The from clause repeats that same value on every row, so reading the first row is
			// enough.
			Cursor cursor = db.rawQuery("select last_insert_rowid() from PushMessage", null);
			if (cursor.moveToFirst()) {
				rowId = cursor.getInt(0);
			}
			cursor.close();
			db.close();
		} catch (Exception ex) {
			// Any exception gives 0.
			rowId = 0;
		}
		return rowId;
	}
}
