/*
 * Caches full notes in the Note table and reads them back as NoteORM objects. Writes are keyed by
 * NoteID: update and updateMyFavorit first call isexist, then either change selected columns of
 * the existing row or fall back to insert for the whole object, so a note needs no prior insert.
 * Reads by get and getTitle are keyed by SysID instead. getReply joins a ReplyNote row to its
 * parent Note through ReplyNote.NoteID = Note.SysID.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.NoteORM;

public class NoteDBUtil extends DBUtil {

	private static final String TABLE_NAME = "Note";
	private static NoteDBUtil service = null;

	public NoteDBUtil(Context context) {
		super(context);
	}

	public static NoteDBUtil getInstance(Context pContext) {
		if (service == null) {
			service = new NoteDBUtil(pContext);
		}
		return service;
	}

	/**
	 * Matches on NoteID, and count(SysID) counts only rows whose SysID is not NULL; the result is
	 * true when at least one such row exists.
	 */
	public boolean isexist(String NoteID) {
		boolean isreturn = false;
		String sql = "select ifnull(count(SysID),0) as countNum from " + TABLE_NAME + " where NoteID = ?";
		Cursor cursor = getReadableDatabase().rawQuery(sql, new String[] { String.valueOf(NoteID) });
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
	 * SysID is written explicitly from the object, together with the counters and the per-user
	 * flags MyPraise and MyFavorit. The method returns false only when an exception is thrown.
	 */
	public boolean insert(NoteORM noteORM) {
		boolean isreturn = true;
		try {
			ContentValues cv = new ContentValues();
			cv.put("SysID", noteORM.getSysID());
			cv.put("NoteID", noteORM.getNoteID());
			cv.put("ForumID", noteORM.getForumID());
			cv.put("ForumName", noteORM.getForumName());
			cv.put("Title", noteORM.getTitle());
			cv.put("FContext", noteORM.getFContext());
			cv.put("ImagePath", noteORM.getImagePath());
			cv.put("CityNo", noteORM.getCityNo());
			cv.put("CityName", noteORM.getCityName());
			cv.put("Latitude", noteORM.getLatitude());
			cv.put("Longitude", noteORM.getLongitude());
			cv.put("Creater", noteORM.getCreater());
			cv.put("CreateID", noteORM.getCreateID());
			cv.put("CreateDate", noteORM.getCreateDate());
			cv.put("IsEssence", noteORM.getIsEssence());
			cv.put("IsTop", noteORM.getIsTop());
			cv.put("ReplyNum", noteORM.getReplyNum());
			cv.put("PraiseNum", noteORM.getPraiseNum());
			cv.put("CommentNum", noteORM.getCommentNum());
			cv.put("MyPraise", noteORM.getMyPraise());
			cv.put("MyFavorit", noteORM.getMyFavorit());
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
	 * An upsert limited to the favourite flag. An existing NoteID gets only MyFavorit changed,
	 * which keeps its counters and content. A missing NoteID is inserted in full, so the flag is
	 * stored either way. The update path returns true whatever the number of rows affected.
	 */
	public boolean updateMyFavorit(NoteORM noteORM) {
		boolean isreturn = true;
		if (isexist(noteORM.getNoteID())) {
			ContentValues cv = new ContentValues();
			cv.put("MyFavorit", noteORM.getMyFavorit());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "NoteID = ?", new String[] { noteORM.getNoteID() });
			db.close();
		} else {
			isreturn = insert(noteORM);
		}
		return isreturn;
	}

	/**
	 * On an existing NoteID this refreshes only the values that change after posting: the essence
	 * and top flags, the reply, praise and comment counts, MyPraise and MyFavorit. Title, content,
	 * images, location and creator keep the values first inserted. A missing note is inserted in
	 * full.
	 */
	public boolean update(NoteORM noteORM) {
		boolean isreturn = true;
		if (isexist(noteORM.getNoteID())) {
			ContentValues cv = new ContentValues();
			cv.put("IsEssence", noteORM.getIsEssence());
			cv.put("IsTop", noteORM.getIsTop());
			cv.put("ReplyNum", noteORM.getReplyNum());
			cv.put("PraiseNum", noteORM.getPraiseNum());
			cv.put("CommentNum", noteORM.getCommentNum());
			cv.put("MyPraise", noteORM.getMyPraise());
			cv.put("MyFavorit", noteORM.getMyFavorit());
			SQLiteDatabase db = getWritableDatabase();
			db.update(TABLE_NAME, cv, "NoteID = ?", new String[] { noteORM.getNoteID() });
			db.close();
		} else {
			isreturn = insert(noteORM);
		}
		return isreturn;
	}

	/**
	 * Looked up by SysID, not NoteID. Returns "" when no row matches, and otherwise whatever Title
	 * holds, including null.
	 */
	public String getTitle(String sysid) {
		String sReturn = "";
		
		String sql = "select Title from " + TABLE_NAME + " where SysID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { sysid });
		if (cursor.moveToFirst()) {
			sReturn = cursor.getString(cursor.getColumnIndex("Title"));
		}
		cursor.close();
		return sReturn;
	}
	
	/**
	 * Keyed by SysID. Returns null when nothing matches and reads only the first row.
	 */
	public NoteORM get(String sysid) {
		NoteORM noteORM = null;
		String sql = "select * from " + TABLE_NAME + " where SysID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { sysid });
		if (cursor.moveToFirst()) {
			noteORM = new NoteORM();
			noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			noteORM.setNoteID(cursor.getString(cursor.getColumnIndex("NoteID")));
			noteORM.setForumID(cursor.getString(cursor.getColumnIndex("ForumID")));
			noteORM.setForumName(cursor.getString(cursor.getColumnIndex("ForumName")));
			noteORM.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
			noteORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
			noteORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
			noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
			noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			noteORM.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
			noteORM.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
			noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
			noteORM.setCreateID(cursor.getString(cursor.getColumnIndex("CreateID")));
			noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
			noteORM.setIsEssence(cursor.getString(cursor.getColumnIndex("IsEssence")));
			noteORM.setIsTop(cursor.getString(cursor.getColumnIndex("IsTop")));
			noteORM.setReplyNum(cursor.getInt(cursor.getColumnIndex("ReplyNum")));
			noteORM.setPraiseNum(cursor.getInt(cursor.getColumnIndex("PraiseNum")));
			noteORM.setCommentNum(cursor.getInt(cursor.getColumnIndex("CommentNum")));
			noteORM.setMyPraise(cursor.getInt(cursor.getColumnIndex("MyPraise")));
			noteORM.setMyFavorit(cursor.getInt(cursor.getColumnIndex("MyFavorit")));
		}
		cursor.close();
		return noteORM;
	}

	public NoteORM getReply(String sysid) {
		NoteORM noteORM = null;
		// rn.* supplies the reply's own columns, while Note adds only the forum, title, reply
		// count, essence and top flags, and MyFavorit. Note.NoteID is aliased to bNoteID because
		// rn.* already has a NoteID column, and that column holds the parent's SysID.
		String sql = "select rn.*,nt.ForumID,nt.ForumName,nt.Title,nt.ReplyNum,nt.IsEssence,nt.IsTop,nt.NoteID as bNoteID,nt.MyFavorit from ReplyNote rn"
				+ " inner join Note nt on rn.NoteID= nt.SysID"
				+ " where rn.SysID=? ";
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(sql, new String[] { sysid });
		// A reply with no matching Note row is dropped by the inner join, so the method then
		// returns null.
		if (cursor.moveToFirst()) {
			noteORM = new NoteORM();
			// SysID and every column not picked from Note, such as FContext, ImagePath, PraiseNum
			// and MyPraise, are read from the ReplyNote row. ReplyNote must have columns with
			// these names, or getColumnIndex finds none.
			noteORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
			// The object carries the parent note's NoteID from the alias while its SysID is the
			// reply's own.
			noteORM.setNoteID(cursor.getString(cursor.getColumnIndex("bNoteID")));
			noteORM.setForumID(cursor.getString(cursor.getColumnIndex("ForumID")));
			noteORM.setForumName(cursor.getString(cursor.getColumnIndex("ForumName")));
			noteORM.setTitle(cursor.getString(cursor.getColumnIndex("Title")));
			noteORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
			noteORM.setImagePath(cursor.getString(cursor.getColumnIndex("ImagePath")));
			noteORM.setCityNo(cursor.getString(cursor.getColumnIndex("CityNo")));
			noteORM.setCityName(cursor.getString(cursor.getColumnIndex("CityName")));
			noteORM.setLatitude(cursor.getString(cursor.getColumnIndex("Latitude")));
			noteORM.setLongitude(cursor.getString(cursor.getColumnIndex("Longitude")));
			noteORM.setCreater(cursor.getString(cursor.getColumnIndex("Creater")));
			noteORM.setCreateID(cursor.getString(cursor.getColumnIndex("CreateID")));
			noteORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
			noteORM.setIsEssence(cursor.getString(cursor.getColumnIndex("IsEssence")));
			noteORM.setIsTop(cursor.getString(cursor.getColumnIndex("IsTop")));
			noteORM.setReplyNum(cursor.getInt(cursor.getColumnIndex("ReplyNum")));
			noteORM.setPraiseNum(cursor.getInt(cursor.getColumnIndex("PraiseNum")));
			noteORM.setCommentNum(cursor.getInt(cursor.getColumnIndex("CommentNum")));
			noteORM.setMyPraise(cursor.getInt(cursor.getColumnIndex("MyPraise")));
			noteORM.setMyFavorit(cursor.getInt(cursor.getColumnIndex("MyFavorit")));
		}
		cursor.close();
		return noteORM;
	}
}
