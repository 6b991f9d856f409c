/*
 * Keeps per-forum note summaries in the NoteList table, keyed by SysID. update is an upsert: it
 * asks isexist whether the SysID is present, then rewrites only the fields that change over time,
 * or calls insert to write the full summary. getList reads back at most 50 summaries for one forum
 * in display order, and delete removes rows by SysID.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.NoteListORM;

import java.util.ArrayList;
import java.util.List;

public class NoteListDBUtil extends DBUtil {

	private static final String TABLE_NAME = "NoteList";
	private static NoteListDBUtil service = null;

	public NoteListDBUtil(Context context) {
		super(context);
	}

	public static NoteListDBUtil getInstance(Context pContext) {
		if (service == null) {
			service = new NoteListDBUtil(pContext);
		}
		return service;
	}

	public boolean isexist(String sysid) {
		boolean isreturn = false;
		// count(NoteID) counts only rows for this SysID whose NoteID is not NULL.
		String sql = "select ifnull(count(NoteID),0) as countNum from " + TABLE_NAME + " where SysID = ?";
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(sysid) });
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

	/**
	 * Returns false only if an exception is thrown.
	 */
	public boolean insert(NoteListORM noteORM) {
		boolean isreturn = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("SysID", noteORM.getSysID());
			cv.put("NoteID", noteORM.getNoteID());
			cv.put("ForumID", noteORM.getForumID());
			cv.put("Title", noteORM.getTitle());
			cv.put("CityNo", noteORM.getCityNo());
			cv.put("CityName", noteORM.getCityName());
			cv.put("IsImage", noteORM.getIsImage());
			cv.put("IsEssence", noteORM.getIsEssence());
			cv.put("IsTop", noteORM.getIsTop());
			cv.put("ReplyNum", noteORM.getReplyNum());
			cv.put("ReadNum", noteORM.getReadNum());
			cv.put("Creater", noteORM.getCreater());
			cv.put("CreateDate", noteORM.getCreateDate());
			cv.put("ModifyDate", noteORM.getModifyDate());
			SQLiteDatabase db = getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			db.close();
		} catch (Exception ex) {
			isreturn = false;
			CommFunClass.LogE(ex.getMessage());
		}
		return isreturn;
	}

	/**
	 * getSysID() is converted with toString, so a null SysID throws before any query runs. An
	 * existing row gets only IsEssence, IsTop, ReplyNum, ReadNum and ModifyDate, while title, city
	 * and creator keep their first values. The result of insert is ignored.
	 */
	public void update(NoteListORM noteORM) {
		if (isexist(noteORM.getSysID().toString())) {
			ContentValues cv = new ContentValues();
			cv.put("IsEssence", noteORM.getIsEssence());
			cv.put("IsTop", noteORM.getIsTop());
			cv.put("ReplyNum", noteORM.getReplyNum());
			cv.put("ReadNum", noteORM.getReadNum());
			cv.put("ModifyDate", noteORM.getModifyDate());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "SysID = ?", new String[] { noteORM.getSysID().toString() });
			db.close();
		} else {
			insert(noteORM);
		}
	}

	public void delete(String sysid) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(TABLE_NAME, " SysID = ? ", new String[] { sysid });
		db.close();
	}

	public List<NoteListORM> getList(String forumid) {
		List<NoteListORM> mList = new ArrayList<NoteListORM>();
		// Pinned rows come first, then essence rows, then the most recently modified. "limit 0,50"
		// means offset 0 and at most 50 rows, so notes beyond the first 50 in this order are not
		// returned.
		String sql = "select * from " + TABLE_NAME + " where ForumID = ? order by IsTop desc,IsEssence desc,ModifyDate desc limit 0,50";
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(forumid) });
		// When no rows match, the method returns an empty list, never null.
		if (cursor.moveToFirst()) {
			do {
				NoteListORM noteORM = new NoteListORM();
				noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
				noteORM.setNoteID(cursor.getString(cursor.getColumnIndex("NoteID")));
				noteORM.setForumID(cursor.getString(cursor.getColumnIndex("ForumID")));
				noteORM.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
				noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
				noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
				noteORM.setReplyNum(cursor.getInt(cursor.getColumnIndex("ReplyNum")));
				noteORM.setReadNum(cursor.getInt(cursor.getColumnIndex("ReadNum")));
				noteORM.setIsImage(cursor.getString(cursor.getColumnIndex("IsImage")));
				noteORM.setIsEssence(cursor.getString(cursor.getColumnIndex("IsEssence")));
				noteORM.setIsTop(cursor.getString(cursor.getColumnIndex("IsTop")));
				noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
				noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
				noteORM.setModifyDate(cursor.getLong(cursor.getColumnIndex("ModifyDate")));
				mList.add(noteORM);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return mList;
	}
}
