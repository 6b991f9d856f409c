/*
 * Caches forum sections in the Section table, keyed by the string ForumID. isexist counts the rows
 * for a ForumID. update uses it to rewrite an existing section's fields or falls back to insert,
 * and both stamp UpdateTime with the current time in milliseconds. The two modify overloads change
 * only the content, and optionally the image, of a section. get reads one section back, and
 * getInstance gives all callers one shared object.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.entity.SectionORM;

import java.util.Date;

public class SectionDBUtil extends DBUtil {
	private static SectionDBUtil service = null;
	private final static String TABLE_NAME = "Section";
	
    public SectionDBUtil(Context context) {
        super(context);   
    }
    
	/**
	 * The first call creates the instance; later calls return it and ignore their context.
	 */
	public static SectionDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new SectionDBUtil(pContext);
        }
        return service;
    }
	
	/**
	 * isexist 判断编号为ForumID数据实体是否存在
	 * 
	 * @param ForumID
	 *            版块ID
	 * @return true存在，false不存在
	 */
	public boolean isexist(String ForumID) {
		boolean res = false;
		int iID = 0;
		// Counting SysID within the ForumID filter yields one row holding 0 when the section is
		// absent, so the method answers false in that case.
		String sql = "select ifnull(count(SysID),0) as countNum from "+ TABLE_NAME +" where ForumID = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(ForumID) });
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
	 * 
	 * @return 成功时为ForumID，失败时为"0"
	 */
	public String insert(SectionORM sectionsORM){
		// "0" is the failure value; it stays when an exception is thrown or when insert reports
		// failure.
		String rev = "0";
		try {
			ContentValues cv = new ContentValues();  
			cv.put("ForumID", sectionsORM.getForumID());  
			cv.put("ForumName", sectionsORM.getForumName());
			cv.put("ImagePath", sectionsORM.getImagePath());
			cv.put("FContext", sectionsORM.getFContext());
			cv.put("ForumType", sectionsORM.getForumType());
			cv.put("ForumAdmin", sectionsORM.getForumAdmin());
			cv.put("ForumAdminName", sectionsORM.getForumAdminName());
			// UpdateTime holds the current time as milliseconds since the Unix epoch, taken from
			// Date.getTime.
			cv.put("UpdateTime", (new Date()).getTime());  	
			SQLiteDatabase db = getWritableDatabase();
			long rowId = db.insert(TABLE_NAME, null, cv);
			db.close();
			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written,
			// so only a real row id leads to the ForumID being returned.
			if (rowId != -1)
				rev = sectionsORM.getForumID();
		} catch (Exception e) {
			
		}
		return rev;
	}
	
	/**
	 * delete 从数据库表中删除编号为ForumID的数据实体
	 * 
	 * @param forumid
	 *            版块ID
	 */
	public void delete(String forumid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, " ForumID = ? ", new String[] { forumid });
		db.close();
	}
	
	/**
	 * update 从数据库表中更新编号为ForumID的数据实体，不存在时插入
	 * 
	 * @param sectionsORM
	 *            SectionORM数据实体
	 * @return ForumID
	 */
	public String update(SectionORM sectionsORM){
		String rev = "0";
		// An existing section keeps its SysID and ForumID while the other stored fields and
		// UpdateTime are replaced. Otherwise the result is whatever insert returns, the ForumID or
		// "0".
		if (isexist(sectionsORM.getForumID())) {
			ContentValues cv = new ContentValues();
			cv.put("ForumName", sectionsORM.getForumName());
			cv.put("ImagePath", sectionsORM.getImagePath());
			cv.put("FContext", sectionsORM.getFContext());
			cv.put("ForumType", sectionsORM.getForumType());
			cv.put("ForumAdmin", sectionsORM.getForumAdmin());
			cv.put("ForumAdminName", sectionsORM.getForumAdminName());
			cv.put("UpdateTime", (new Date()).getTime());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "ForumID = ?", new String[]{sectionsORM.getForumID()});
			db.close();
			rev = sectionsORM.getForumID();
		} else {
			rev = insert(sectionsORM);
		}
		return rev;
	}
	
	/**
	 * modify 更新编号为ForumID的版块的内容和图片
	 * 
	 * @param forumid
	 *            版块ID
	 * @return ForumID
	 */
	public String modify(String forumid,String fcontext,String Imagepath) {
		// Overwrites ImagePath and FContext of every row with this ForumID and refreshes
		// UpdateTime; when no row matches, nothing changes, yet forumid is still returned.
		ContentValues cv = new ContentValues();
		cv.put("ImagePath", Imagepath);			
		cv.put("FContext", fcontext);		
		cv.put("UpdateTime", (new Date()).getTime());
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, cv, "ForumID = ?", new String[]{forumid});
		db.close();
		return forumid;
	}
	
	/**
	 * modify 更新编号为ForumID的版块的内容
	 * 
	 * @param forumid
	 *            版块ID
	 * @return ForumID
	 */
	public String modify(String forumid,String fcontext) {
		// Works like the three-argument form but leaves ImagePath as stored.
		ContentValues cv = new ContentValues();				
		cv.put("FContext", fcontext);		
		cv.put("UpdateTime", (new Date()).getTime());
		SQLiteDatabase db = getWritableDatabase();
		db.update(TABLE_NAME, cv, "ForumID = ?", new String[]{forumid});
		db.close();
		return forumid;
	}
	
	/**
	 * get 从数据库中获取一个版块
	 * 
	 * @return SectionORM数据实体，不存在时为null
	 */
	public SectionORM get(String forumid) {
		SectionORM sectionsORM = null;
		String sql = "select * from " + TABLE_NAME + " where ForumID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { forumid });
		// Only the first row for the ForumID is read; the method returns null when there is none.
		if (cursor.moveToFirst()) {
			sectionsORM = new SectionORM();
			sectionsORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			sectionsORM.setForumID(cursor.getString(cursor.getColumnIndex("ForumID")));
			sectionsORM.setForumName(cursor.getString(cursor.getColumnIndex("ForumName")));
			sectionsORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
			sectionsORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
			sectionsORM.setForumType(cursor.getString(cursor.getColumnIndex("ForumType")));
			sectionsORM.setForumAdmin(cursor.getString(cursor.getColumnIndex("ForumAdmin")));
			sectionsORM.setForumAdminName(cursor.getString(cursor.getColumnIndex("ForumAdminName")));
			sectionsORM.setUpdateTime(cursor.getLong(cursor.getColumnIndex("UpdateTime")));
		}
		cursor.close();

		return sectionsORM;
	}
}
