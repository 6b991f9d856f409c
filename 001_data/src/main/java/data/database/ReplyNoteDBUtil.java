/*
 * Caches replies to a note in the ReplyNote table, keyed by SysID and grouped by NoteID. isexist
 * counts the rows with a given SysID. update uses it to choose between rewriting only the praise
 * and comment counters of an existing row and inserting the whole entity through insert. get reads
 * one reply by SysID, getList reads every reply of one NoteID, and delete removes a reply by
 * SysID. Each write opens the inherited writable database and closes it afterwards, and
 * getInstance hands every caller one shared object.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.ReplyNoteORM;

import java.util.ArrayList;
import java.util.List;

public class ReplyNoteDBUtil extends DBUtil {
	private static ReplyNoteDBUtil service = null;
	private final static String TABLE_NAME = "ReplyNote";
	
    public ReplyNoteDBUtil(Context context) {
        super(context);   
    }
    
	/**
	 * Only the first call builds the instance; later calls return it unchanged, whatever context
	 * they pass.
	 */
	public static ReplyNoteDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new ReplyNoteDBUtil(pContext);
        }
        return service;
    }
	
	/**
	 * isexist 判断编号为SysID数据实体是否存在
	 * @param SysID 顺序ID
	 * @return true存在，false不存在
	 */
	public boolean isexist(String SysID) {
		boolean res = false;
		int iID = 0;
		// count returns one row even when nothing matches, so countNum reads 0 and the method
		// returns false; two rows with SysID "7", for example, give 2 and true.
		String sql = "select ifnull(count(SysID),0) as countNum from "+ TABLE_NAME +" where SysID = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(SysID) });
		if (cursor.moveToFirst()) {
			iID = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
			if (iID > 0)
				res = true;
		} else {
			cursor.close();
		}
		return res;
	}
	
	/**
	 * insert 向数据库表中插入一行数据
	 * @return true插入成功，false插入失败
	 */
	public boolean insert(ReplyNoteORM noteORM) {
		// Becomes true once the insert call returns; an exception thrown on the way is logged
		// through CommFunClass.LogE and the method returns false.
		boolean rev = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("SysID", noteORM.getSysID());
			cv.put("NoteID", noteORM.getNoteID());
			cv.put("FContext", noteORM.getFContext());
			cv.put("ImagePath", noteORM.getImagePath());
			cv.put("CityNo", noteORM.getCityNo());
			cv.put("CityName", noteORM.getCityName());
			cv.put("Latitude", noteORM.getLatitude());
			cv.put("Longitude", noteORM.getLongitude());
			cv.put("Creater", noteORM.getCreater());
			cv.put("CreateID", noteORM.getCreateID());
			cv.put("CreateDate", noteORM.getCreateDate());
			cv.put("PraiseNum", noteORM.getPraiseNum());
			cv.put("CommentNum", noteORM.getCommentNum());
			cv.put("MyPraise", noteORM.getMyPraise());
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			db.close();
			rev = true;
		} catch (Exception e) {
			CommFunClass.LogE(e.getMessage());
		}	
		
		return rev;
	}
	
	/**
	 * update 从数据库表中更新编号为SysID的数据实体，不存在时插入
	 * @param noteORM ReplyNoteORM数据实体
	 * @return true成功，false插入失败
	 */
	public boolean update(ReplyNoteORM noteORM) {	
		boolean rev = false;
		// SysID is appended to an empty string to get its text form, so 42 becomes "42", matching
		// the string parameter of isexist and the update arguments below.
		if (isexist(noteORM.getSysID()+"")){
			// For an existing row only PraiseNum, CommentNum and MyPraise are rewritten; the text,
			// image, place and creator columns keep their stored values.
			ContentValues cv = new ContentValues();
			cv.put("PraiseNum", noteORM.getPraiseNum());
			cv.put("CommentNum", noteORM.getCommentNum());
			cv.put("MyPraise", noteORM.getMyPraise());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "SysID = ?", new String[]{noteORM.getSysID()+""});
			db.close();
			rev = true;
		} else {
			// A missing row is stored in full, and the result of insert becomes the result here.
			rev = insert(noteORM);
		}
		
		return rev; 
	}
	
	/**
	 * delete 从数据库表中删除编号为SysID的数据实体
	 */
	public void delete(String sysid) {
		SQLiteDatabase db = getWritableDatabase();
		// Removes every row with this SysID; an id with no row deletes nothing.
		db.delete(TABLE_NAME, " SysID = ? ", new String[] { sysid });
		db.close();
	}
	
	/**
	 * get 从数据库中获取一条回复
	 * @return ReplyNoteORM数据实体，不存在时为null
	 */
	public ReplyNoteORM get(String sysid) {
		ReplyNoteORM noteORM = null;
		String sql = "select * from " + TABLE_NAME + " where SysID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { sysid });

		// Uses only the first row found for the SysID and returns null when there is none.
		if (cursor.moveToFirst()) {
			noteORM = new ReplyNoteORM();
			noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			noteORM.setNoteID(cursor.getInt(cursor.getColumnIndex("NoteID")));
			noteORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
			noteORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
			noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
			noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			noteORM.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
			noteORM.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
			noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
			noteORM.setCreateID(cursor.getString(cursor.getColumnIndex("CreateID")));
			noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
			noteORM.setPraiseNum(cursor.getInt(cursor.getColumnIndex("PraiseNum")));
			noteORM.setCommentNum(cursor.getInt(cursor.getColumnIndex("CommentNum")));
			noteORM.setMyPraise(cursor.getInt(cursor.getColumnIndex("MyPraise")));
		}

		cursor.close();

		return noteORM;
	}
	
	/**
	 * getList 获取某条帖子的回复列表
	 * @return List<ReplyNoteORM> 数据列表
	 */
	public List<ReplyNoteORM> getList(String noteid) {		
		List<ReplyNoteORM> mList = new ArrayList<ReplyNoteORM>();		
		// No ORDER BY is given, so the list follows the order SQLite returns; a NoteID with no
		// replies yields an empty list, never null.
		String sql = "select * from " + TABLE_NAME + " where NoteID =? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql,new String[] { noteid });
		// The do-while starts only after moveToFirst has placed the cursor on a row, so each row
		// is read once into a fresh entity.
		if (cursor.moveToFirst()){
			do {
				ReplyNoteORM noteORM = new ReplyNoteORM();
				noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
				noteORM.setNoteID(cursor.getInt(cursor.getColumnIndex("NoteID")));
				noteORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
				noteORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
				noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
				noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
				noteORM.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
				noteORM.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
				noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
				noteORM.setCreateID(cursor.getString(cursor.getColumnIndex("CreateID")));
				noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
				noteORM.setPraiseNum(cursor.getInt(cursor.getColumnIndex("PraiseNum")));
				noteORM.setCommentNum(cursor.getInt(cursor.getColumnIndex("CommentNum")));
				noteORM.setMyPraise(cursor.getInt(cursor.getColumnIndex("MyPraise")));
				mList.add(noteORM);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return mList;
	}
}
