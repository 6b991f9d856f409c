/*
 * Stores and loads EtpInfo entities in the EtpInfo table. Lookups and deletes go by the MSysID
 * string, and updates go by SysID. update chooses between insert and update from the entity's
 * SysID, and insert returns the new SysID through getInsertDBID so a caller can keep it for later
 * updates. A shared instance comes from getInstance, and each write method opens the writable
 * database and closes it when done.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.entity.EtpInfo;

import java.util.Date;

public class EtpInfoDBUtil extends DBUtil {
    /**
     * Created by the first getInstance call and kept for the process; the Context passed to any
     * later call is ignored.
     */
    private static EtpInfoDBUtil service = null;
    private static final String TABLE_NAME = "EtpInfo";

    public EtpInfoDBUtil(Context context) {
        super(context);
    }

    public static EtpInfoDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new EtpInfoDBUtil(pContext);
        }

        return service;
    }

    public EtpInfo get(String mSysid) {
        EtpInfo etpInfo = null;
        // SQLite column names are case-insensitive, so Msysid matches the MSysID column.
        String sql = "select * from " + TABLE_NAME + " where Msysid=? ";
        Cursor cursor = getWritableDatabase().rawQuery(sql,
                new String[] { mSysid });
        // Only the first matching row is read; when nothing matches, the method returns null.
        if (cursor.moveToFirst()) {
            etpInfo = new EtpInfo();
            // mSysID is copied from the argument, not read from the row.
            etpInfo.setmSysID(mSysid);
            etpInfo.setSysID(cursor.getInt(cursor
                    .getColumnIndex("SysID")));
            etpInfo.setEtpTypeMc(cursor.getString(cursor
                    .getColumnIndex("EtpTypeMc")));
            etpInfo.setEtpTypeDm(cursor.getString(cursor
                    .getColumnIndex("EtpTypeDm")));
            etpInfo.setIntelligence(cursor.getString(cursor
                    .getColumnIndex("Intelligence")));
            etpInfo.setEtpRegCapital(cursor.getString(cursor
                    .getColumnIndex("EtpRegCapital")));
            etpInfo.setEtpRegYear(cursor.getString(cursor
                    .getColumnIndex("EtpRegYear")));
            etpInfo.setEtpEngage(cursor.getString(cursor
                    .getColumnIndex("EtpEngage")));
            etpInfo.setEtpMainPage(cursor.getString(cursor
                    .getColumnIndex("EtpMainPage")));
            etpInfo.setEtpWeixin(cursor.getString(cursor
                    .getColumnIndex("EtpWeixin")));
            etpInfo.setAddress(cursor.getString(cursor
                    .getColumnIndex("Address")));
            etpInfo.setPhone(cursor.getString(cursor
                    .getColumnIndex("Phone")));
            etpInfo.setMobile(cursor.getString(cursor
                    .getColumnIndex("Mobile")));
            etpInfo.seteContext(cursor.getString(cursor
                    .getColumnIndex("eContext")));
            etpInfo.setModifyDate(cursor.getLong(cursor
                    .getColumnIndex("ModifyDate")));
            // SZCS is an INTEGER column read with getString, which SQLite converts to decimal
            // text.
            etpInfo.setSzcs(cursor.getString(cursor
                    .getColumnIndex("SZCS")));
        }
        cursor.close();
        return etpInfo;
    }

    public int update(EtpInfo etpInfo) {
        int rowId = 0;
        // A null or zero SysID marks an entity that was never saved, so it is inserted and the new
        // key is returned instead.
        if (etpInfo.getSysID() == null || etpInfo.getSysID() == 0) {
            rowId = insert(etpInfo);
        } else {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", etpInfo.getmSysID());
            cv.put("EtpTypeMc", etpInfo.getEtpTypeMc());
            cv.put("EtpTypeDm", etpInfo.getEtpTypeDm());
            cv.put("Intelligence", etpInfo.getIntelligence());
            cv.put("EtpRegCapital", etpInfo.getEtpRegCapital());
            cv.put("EtpRegYear", etpInfo.getEtpRegYear());
            cv.put("EtpEngage", etpInfo.getEtpEngage());
            cv.put("EtpMainPage", etpInfo.getEtpMainPage());
            cv.put("EtpWeixin", etpInfo.getEtpWeixin());
            cv.put("Address", etpInfo.getAddress());
            cv.put("Phone", etpInfo.getPhone());
            cv.put("Mobile", etpInfo.getMobile());
            cv.put("eContext", etpInfo.geteContext());
            // ModifyDate always becomes the current time in milliseconds, whatever value the
            // entity carries.
            cv.put("ModifyDate", new Date().getTime());
            cv.put("SZCS", etpInfo.getSzcs());

            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv, "SysID = ?",
                    new String[] { etpInfo.getSysID().toString() });
            db.close();
            // Returns the existing SysID whether or not a row with that key was found to update.
            rowId = etpInfo.getSysID();
        }
        return rowId;
    }

    public void delete(String mSysid) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row for this MSysID, not only the first one.
        db.delete(TABLE_NAME, " Msysid=? ",
                new String[] { mSysid });
        db.close();
    }

    public int insert(EtpInfo etpInfo) {
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", etpInfo.getmSysID());
            cv.put("EtpTypeMc", etpInfo.getEtpTypeMc());
            cv.put("EtpTypeDm", etpInfo.getEtpTypeDm());
            cv.put("Intelligence", etpInfo.getIntelligence());
            cv.put("EtpRegCapital", etpInfo.getEtpRegCapital());
            cv.put("EtpRegYear", etpInfo.getEtpRegYear());
            cv.put("EtpEngage", etpInfo.getEtpEngage());
            cv.put("EtpMainPage", etpInfo.getEtpMainPage());
            cv.put("EtpWeixin", etpInfo.getEtpWeixin());
            cv.put("Address", etpInfo.getAddress());
            cv.put("Phone", etpInfo.getPhone());
            cv.put("Mobile", etpInfo.getMobile());
            cv.put("eContext", etpInfo.geteContext());
            cv.put("ModifyDate", new Date().getTime());
            cv.put("SZCS", etpInfo.getSzcs());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // Read on the same connection right after the insert, so last_insert_rowid() reports
            // this row.
            rowId = getInsertDBID(db, TABLE_NAME);
            db.close();
        } catch (Exception ex) {
            // Any exception, such as a null entity or a database that cannot be opened, leaves 0,
            // which is the same value update treats as unsaved.
            rowId = 0;
        }
        return rowId;
    }


}
