/*
 * Maps PersonalInfo entities to the PersonalInfo table, following the same pattern as the EtpInfo
 * helper: rows are found and deleted by the MSysID string and updated by SysID. update sends an
 * unsaved entity to insert, which returns the new key from getInsertDBID. Both write paths stamp
 * ModifyDate with the current time and close the database afterwards.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.entity.PersonalInfo;

import java.util.Date;

public class PersonalInfoDBUtil extends DBUtil {
    /**
     * Created by the first getInstance call and reused afterwards; later Context arguments are
     * ignored.
     */
    private static PersonalInfoDBUtil service = null;
    private static final String TABLE_NAME = "PersonalInfo";

    public PersonalInfoDBUtil(Context context) {
        super(context);
    }

    public static PersonalInfoDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new PersonalInfoDBUtil(pContext);
        }

        return service;
    }

    public PersonalInfo get(String mSysid) {
        PersonalInfo Info = null;
        // Msysid matches the MSysID column because SQLite ignores case in column names.
        String sql = "select * from " + TABLE_NAME + " where Msysid=? ";
        Cursor cursor = getWritableDatabase().rawQuery(sql,
                new String[] { mSysid });
        // Reads only the first match; with no matching row, null is returned.
        if (cursor.moveToFirst()) {
            Info = new PersonalInfo();
            // Taken from the argument rather than from the row.
            Info.setmSysID(mSysid);
            Info.setSysID(cursor.getInt(cursor
                    .getColumnIndex("SysID")));
            Info.setXb(cursor.getString(cursor
                    .getColumnIndex("XB")));
            Info.setCsny(cursor.getString(cursor
                    .getColumnIndex("CSNY")));
            Info.setGxqm(cursor.getString(cursor
                    .getColumnIndex("GXQM")));
            Info.setZy(cursor.getString(cursor.getColumnIndex("ZY")));
            Info.setGs(cursor.getString(cursor.getColumnIndex("GS")));
            Info.setByyx(cursor.getString(cursor
                    .getColumnIndex("BYYX")));
            Info.setPhone(cursor.getString(cursor
                    .getColumnIndex("PHONE")));
            Info.setMobile(cursor.getString(cursor
                    .getColumnIndex("MOBILE")));
            Info.setQq(cursor.getString(cursor.getColumnIndex("QQ")));
            Info.setXx(cursor.getString(cursor.getColumnIndex("XX")));
            Info.setXqah(cursor.getString(cursor
                    .getColumnIndex("XQAH")));
            Info.setGrsm(cursor.getString(cursor
                    .getColumnIndex("GRSM")));
            Info.setModifyDate(cursor.getLong(cursor
                    .getColumnIndex("ModifyDate")));
            // SZCS is stored as INTEGER and read with getString, so SQLite returns it as decimal
            // text.
            Info.setSzcs(cursor.getString(cursor
                    .getColumnIndex("SZCS")));
        }
        cursor.close();
        return Info;
    }

    public int update(PersonalInfo personalInfo) {
        int rowId = 0;
        // SysID null or 0 means no row exists yet, so this becomes an insert and returns the new
        // key.
        if (personalInfo.getSysID() == null || personalInfo.getSysID() == 0) {
            rowId = insert(personalInfo);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", personalInfo.getmSysID());
            cv.put("XB", personalInfo.getXb());
            cv.put("CSNY", personalInfo.getCsny());
            cv.put("GXQM", personalInfo.getGxqm());
            cv.put("ZY", personalInfo.getZy());
            cv.put("GS", personalInfo.getGs());
            cv.put("BYYX", personalInfo.getByyx());
            cv.put("PHONE", personalInfo.getPhone());
            cv.put("MOBILE", personalInfo.getMobile());
            cv.put("QQ", personalInfo.getQq());
            cv.put("XX", personalInfo.getXx());
            cv.put("XQAH", personalInfo.getXqah());
            cv.put("GRSM", personalInfo.getGrsm());
            cv.put("SZCS",personalInfo.getSzcs());
            // ModifyDate is overwritten with the current millisecond time rather than taken from
            // the entity.
            cv.put("ModifyDate", new Date().getTime());
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv, "SysID = ?",
                    new String[] { personalInfo.getSysID().toString() });
            db.close();
            // Returns the entity's SysID even when no row had that key.
            rowId = personalInfo.getSysID();
        }
        return rowId;
    }

    public void delete(String mSysid) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes all rows for this MSysID.
        db.delete(TABLE_NAME, " Msysid=? ",
                new String[] { mSysid });
        db.close();
    }

    public int insert(PersonalInfo personalInfo) {
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", personalInfo.getmSysID());
            cv.put("XB", personalInfo.getXb());
            cv.put("CSNY", personalInfo.getCsny());
            cv.put("GXQM", personalInfo.getGxqm());
            cv.put("ZY", personalInfo.getZy());
            cv.put("GS", personalInfo.getGs());
            cv.put("BYYX", personalInfo.getByyx());
            cv.put("PHONE", personalInfo.getPhone());
            cv.put("MOBILE", personalInfo.getMobile());
            cv.put("QQ", personalInfo.getQq());
            cv.put("XX", personalInfo.getXx());
            cv.put("XQAH", personalInfo.getXqah());
            cv.put("GRSM", personalInfo.getGrsm());
            cv.put("SZCS", personalInfo.getSzcs());
            cv.put("ModifyDate", new Date().getTime());
            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // Must run on this connection before it closes so that last_insert_rowid() refers to
            // the row just added.
            rowId = getInsertDBID(db, TABLE_NAME);
            db.close();
        } catch (Exception ex) {
            // Any exception along the way, including a null entity, makes the method return 0.
            rowId = 0;
        }
        return rowId;
    }


}
