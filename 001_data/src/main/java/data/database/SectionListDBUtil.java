/*
 * Caches section list entries in the SectionList table, where SysID is kept as a string and
 * SectionType sorts entries into groups. update and updateConcern both call isexist first. update
 * rewrites the counters, image and type of a known entry or inserts a new one, while updateConcern
 * changes only the type and does nothing for an unknown id. getList reads up to 50 entries of one
 * type, and the delete methods remove one entry, every entry of type "1", or all rows. getInstance
 * gives all callers one shared object.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import data.entity.SectionListORM;

import java.util.ArrayList;
import java.util.List;

public class SectionListDBUtil extends DBUtil {
	private static SectionListDBUtil service = null;
	private final static String TABLE_NAME = "SectionList";
	
    public SectionListDBUtil(Context context) {
        super(context);   
    }
    
	/**
	 * Built on the first call only; later calls return that object whatever context they pass.
	 */
	public static SectionListDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new SectionListDBUtil(pContext);
        }
        return service;
    }
	
	/**
	 * isexist 判断编号为SysID数据实体是否存在
	 * 
	 * @param sysid
	 *            顺序ID
	 * @return true存在，false不存在
	 */
	public boolean isexist(String sysid) {
		boolean res = false;
		// SysID = NULL never matches a row
		if (sysid == null)
			return res;
		int iID = 0;
		// count gives one row even with no match, so countNum is 0 and the answer is false; any
		// positive count gives true.
		String sql = "select ifnull(count(SysID),0) as countNum from "+ TABLE_NAME +" where SysID = ?";
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { sysid });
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
	 */
	public void insert(SectionListORM sectionsORM){
		// Nothing is returned; an exception thrown while building or writing the row is caught and
		// ends the method.
		try {
			ContentValues cv = new ContentValues();  
			cv.put("SysID", sectionsORM.getSysID());  
			cv.put("Name", sectionsORM.getName());
			cv.put("ImagePath", sectionsORM.getImagePath());
			cv.put("ForumType", sectionsORM.getForumType());
			cv.put("DaynoteNum", sectionsORM.getDaynoteNum());
			cv.put("ConcernNum", sectionsORM.getConcernNum());
			cv.put("CreateDate", sectionsORM.getCreateDate());
			cv.put("SectionType", sectionsORM.getSectionType());  	
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			db.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * delete 从数据库表中删除编号为SysID的数据实体
	 * 
	 * @param sysid
	 *            顺序ID
	 */
	public boolean delete(String sysid) {
		boolean res = false;
		try {
			SQLiteDatabase db = getWritableDatabase();		
			String sql = "delete from "+ TABLE_NAME +" where SysID = ?";
			// execSQL binds sysid to the placeholder; res becomes true once the statement runs,
			// even if no row had that SysID.
			db.execSQL(sql, new Object[] { sysid });
			db.close();
			res = true;
		} catch (Exception e) {
			
		}
		return res;
	}
	
	/**
	 * deleteMain 从数据库表中删除主类目
	 */
	public boolean deleteMain() {
		boolean res = false;
		try {
			SQLiteDatabase db = getWritableDatabase();		
			// Removes only the rows whose SectionType is the text '1'; rows of any other type
			// stay.
			String sql = "delete from "+ TABLE_NAME +" where SectionType = '1'";
			db.execSQL(sql);
			db.close();
			res = true;
		} catch (Exception e) {
			
		}
		return res;
	}
	
	/**
	 * deleteAll 从数据库表中删除所有数据
	 */
	public boolean deleteAll() {
		boolean res = false;
		try {
			SQLiteDatabase db = getWritableDatabase();		
			// Without a WHERE clause every row of the table is removed; res is true once the
			// statement completes.
			String sql = "delete from "+ TABLE_NAME;
			db.execSQL(sql);
			db.close();
			res = true;
		} catch (Exception e) {
			
		}
		return res;
	}
	
	/**
	 * update 从数据库表中更新编号为SysID的数据实体，不存在时插入
	 * 
	 * @param sectionsORM
	 *            SectionListORM数据实体
	 */
	public void update(SectionListORM sectionsORM){
		// For an existing entry, Name, ForumType and CreateDate are left as stored; only the
		// image, the two counters and SectionType change.
		if (isexist(sectionsORM.getSysID())) {
			ContentValues cv = new ContentValues();
			cv.put("ImagePath", sectionsORM.getImagePath());
			cv.put("DaynoteNum", sectionsORM.getDaynoteNum());
			cv.put("ConcernNum", sectionsORM.getConcernNum());
			cv.put("SectionType", sectionsORM.getSectionType());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "SysID = ?", new String[]{sectionsORM.getSysID()});
			db.close();
		} else {
			insert(sectionsORM);
		}
	}
	
	/**
	 * updateConcern 更新编号为SysID的数据实体的SectionType
	 * 
	 * @param SysID
	 *            顺序ID
	 */
	public void updateConcern(String SysID,String SectionType) {
		// An unknown or null SysID makes isexist false, so nothing is written and no row is
		// inserted.
		if (isexist(SysID)) {
			ContentValues cv = new ContentValues();
			cv.put("SectionType", SectionType);
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "SysID = ?", new String[]{SysID});
			db.close();
		}
	}
	
	/**
	 * getList 获取指定类型的版块列表，最多50条
	 * 
	 * @param SectionType
	 *            版块类型
	 * @return List<SectionListORM> 数据列表
	 */
	public List<SectionListORM> getList(String SectionType) {
		List<SectionListORM> mList = new ArrayList<SectionListORM>();
		// "limit 0,50" skips no rows and returns at most 50; with no ORDER BY, the order is
		// whatever SQLite returns.
		String sql = "select * from "+ TABLE_NAME +" where SectionType = ? limit 0,50";
		SQLiteDatabase db = getReadableDatabase();
		// String.valueOf turns a null SectionType into the text "null", so a null type matches
		// only rows that store that text.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(SectionType) });
		if (cursor.moveToFirst()) {
			do {
				SectionListORM sectionORM = new SectionListORM();
				sectionORM.setSysID(cursor.getString(cursor.getColumnIndex("SysID")));
				sectionORM.setName(cursor.getString(cursor.getColumnIndex("Name")));
				sectionORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
				sectionORM.setForumType(cursor.getString(cursor.getColumnIndex("ForumType")));
				sectionORM.setDaynoteNum(cursor.getString(cursor.getColumnIndex("DaynoteNum")));
				sectionORM.setConcernNum(cursor.getString(cursor.getColumnIndex("ConcernNum")));
				sectionORM.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
				sectionORM.setSectionType(cursor.getString(cursor.getColumnIndex("SectionType")));
				mList.add(sectionORM);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return mList;
	}
	
}
