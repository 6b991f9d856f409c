/*
 * Keeps replies written on the device in the ReplyNoteAdd table, keyed by the string ReplyID.
 * insert stores a reply with DataState "0". updateSysID and updateDataState later set DataState to
 * "1", and updateSysID also records the SysID value passed in. get reads one row back by ReplyID.
 * All callers share one instance from getInstance, and each write opens the inherited writable
 * database and closes it when done.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.ReplyNoteAddORM;

public class ReplyNoteAddDBUtil extends DBUtil {
	private static ReplyNoteAddDBUtil service = null;
	private final static String TABLE_NAME = "ReplyNoteAdd";
	
    public ReplyNoteAddDBUtil(Context context) {
        super(context);   
    }
    
	/**
	 * Creates the instance on the first call only; every later call returns that same object and
	 * ignores the context it is given.
	 */
	public static ReplyNoteAddDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new ReplyNoteAddDBUtil(pContext);
        }
        return service;
    }
	
	/**
	 * insert 向数据库表中插入一行数据
	 * @return true插入成功，false插入失败
	 */
	public boolean insert(ReplyNoteAddORM dataORM) {
		// Becomes true only after the insert call returns; any exception thrown while building the
		// values or writing is logged through CommFunClass.LogE and leaves it false.
		boolean rev = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("ReplyID", dataORM.getReplyID());
			cv.put("NoteID", dataORM.getNoteID());
			cv.put("FContext", dataORM.getFContext());
			cv.put("ImagePath", dataORM.getImagePath());
			cv.put("ChoosePath", dataORM.getChoosePath());
			cv.put("CityNo", dataORM.getCityNo());
			cv.put("CityName", dataORM.getCityName());
			cv.put("Latitude", dataORM.getLatitude());
			cv.put("Longitude", dataORM.getLongitude());
			cv.put("IssueAddr", dataORM.getIssueAddr());
			// New rows always start in state "0", whatever the entity holds; the two update
			// methods below move a row to "1".
			cv.put("DataState", "0");
			cv.put("Creater", dataORM.getCreater());
			cv.put("CreateID", dataORM.getCreateID());
			cv.put("CreateDate", dataORM.getCreateDate());
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			db.close();
			rev = true;
		} catch (Exception e) {
			CommFunClass.LogE(e.getMessage());
		}	
		
		return rev;
	}
	
	public String updateSysID(String replyid,String sysid) {		
		ContentValues cv = new ContentValues();
		cv.put("DataState", "1");
		cv.put("SysID", sysid);
		SQLiteDatabase db = getWritableDatabase();
		// Every row whose ReplyID equals replyid is changed; when none match, nothing changes and
		// replyid is still returned.
		db.update(TABLE_NAME, cv, "ReplyID = ?", new String[]{replyid});
		db.close();
		return replyid;
	}
	
	public String updateDataState(String replyid) {		
		ContentValues cv = new ContentValues();
		cv.put("DataState", "1");
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, cv, "ReplyID = ?", new String[]{replyid});
		db.close();
		return replyid;
	}
	
	/**
	 * get 从数据库中获取一条待发送的回复
	 * @return ReplyNoteAddORM数据实体，不存在时为null
	 */
	public ReplyNoteAddORM get(String replyid) {
		ReplyNoteAddORM noteORM = null;
		String sql = "select * from " + TABLE_NAME + " where ReplyID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { replyid });

		// Only the first matching row is read, and the method returns null when no row has this
		// ReplyID. DataState is not copied into the entity.
		if (cursor.moveToFirst()) {
			noteORM = new ReplyNoteAddORM();
			noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			noteORM.setNoteID(cursor.getInt(cursor.getColumnIndex("NoteID")));
			noteORM.setReplyID(cursor.getString(cursor.getColumnIndex("ReplyID")));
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
