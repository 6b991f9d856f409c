/*
 * Stores locally composed notes in the NoteAdd table and reads them back, with NoteID as the key
 * for every query and update. insert writes a new row with DataState "0". updateSysID or
 * updateDataState later set DataState to "1" on the same NoteID, and get reads the row back into a
 * NoteAddORM. isexist and delete also match on NoteID, so every method assumes a NoteID identifies
 * one draft. Callers normally share the single instance handed out by getInstance.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.NoteAddORM;

public class NoteAddDBUtil extends DBUtil {

	private static final String TABLE_NAME = "NoteAdd";
	/**
	 * Shared instance built lazily by getInstance; it stays null until the first call.
	 */
	private static NoteAddDBUtil service = null;

	public NoteAddDBUtil(Context context) {
		super(context);
	}

	/**
	 * Only the first call's Context is used to build the instance; later calls return that
	 * instance and ignore their argument.
	 */
	public static NoteAddDBUtil getInstance(Context pContext) {
		if (service == null) {
			service = new NoteAddDBUtil(pContext);
		}
		return service;
	}

	public boolean isexist(String noteid) {
		boolean isreturn = false;
		// count(SysID) counts only rows whose SysID is not NULL. A row with a matching NoteID but
		// a NULL SysID therefore leaves the result false.
		String sql = "select ifnull(count(SysID),0) as countNum from NoteAdd where NoteID = ?";
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(noteid) });
		// An aggregate query yields one row even when nothing matches, so the else branch exists
		// only to close the cursor.
		if (cursor.moveToFirst()) {
			int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
			if (icountNum > 0) {
				isreturn = true;
			}
		} else {
			cursor.close();
		}
		return isreturn;
	}

	public boolean insert(NoteAddORM noteORM) {
		// The result reflects only whether an exception was thrown. SysID is not put here, so its
		// value comes from the table definition.
		boolean isreturn = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("NoteID", noteORM.getNoteID());
			cv.put("ForumID", noteORM.getForumID());
			cv.put("ForumName", noteORM.getForumName());
			cv.put("Title", noteORM.getTitle());
			cv.put("FContext", noteORM.getFContext());
			cv.put("ImagePath", noteORM.getImagePath());
			cv.put("ChoosePath", noteORM.getChoosePath());
			cv.put("CityNo", noteORM.getCityNo());
			cv.put("CityName", noteORM.getCityName());
			cv.put("Latitude", noteORM.getLatitude());
			cv.put("Longitude", noteORM.getLongitude());
			cv.put("IssueAddr", noteORM.getIssueAddr());
			// Every new row starts at DataState "0", and the two update methods below move it to
			// "1".
			cv.put("DataState", "0");
			cv.put("Creater", noteORM.getCreater());
			cv.put("CreateID", noteORM.getCreateID());
			cv.put("CreateDate", noteORM.getCreateDate());
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			db.close();
		} catch (Exception ex) {
			isreturn = false;
			CommFunClass.LogE(ex.getMessage());
		}
		return isreturn;
	}

	public void delete(String noteid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, " NoteID = ? ", new String[] { noteid });
		db.close();
	}
	
	/**
	 * Sets DataState "1" and SysID on every row with this NoteID and returns noteid unchanged. If
	 * no row matches, nothing changes and the same noteid is still returned.
	 */
	public String updateSysID(String noteid, String sysid) {
		ContentValues cv = new ContentValues();
		cv.put("DataState", "1");
		cv.put("SysID", sysid);
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, cv, "NoteID = ?", new String[] { noteid });
		db.close();
		return noteid;
	}

	/**
	 * Works like updateSysID but leaves SysID as it is.
	 */
	public String updateDataState(String noteid) {
		ContentValues cv = new ContentValues();
		cv.put("DataState", "1");
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, cv, "NoteID = ?", new String[] { noteid });
		db.close();
		return noteid;
	}

	public NoteAddORM get(String noteid) {
		NoteAddORM noteORM = null;
		String sql = "select * from " + TABLE_NAME + " where NoteID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { noteid });
		// Only the first matching row is read. When nothing matches, the method returns null.
		if (cursor.moveToFirst()) {
			noteORM = new NoteAddORM();
			noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			noteORM.setNoteID(cursor.getString(cursor.getColumnIndex("NoteID")));
			noteORM.setForumID(cursor.getString(cursor.getColumnIndex("ForumID")));
			noteORM.setForumName(cursor.getString(cursor.getColumnIndex("ForumName")));
			noteORM.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
			noteORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
			noteORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
			noteORM.setChoosePath(cursor.getString(cursor.getColumnIndex("ChoosePath")));
			noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
			noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			noteORM.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
			noteORM.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
			noteORM.setIssueAddr(cursor.getString(cursor.getColumnIndex("IssueAddr")));
			noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
			noteORM.setCreateID(cursor.getString(cursor.getColumnIndex("CreateID")));
			noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
		}
		cursor.close();
		return noteORM;
	}
}
