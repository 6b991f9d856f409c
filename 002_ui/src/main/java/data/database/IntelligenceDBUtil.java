/*
 * Keeps a list of IgePath strings for each MSysID in the Intelligence table. insert adds one row
 * per string, getList reads them back, and delete removes the whole set. A shared instance comes
 * from getInstance.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntelligenceDBUtil extends DBUtil {
    private static IntelligenceDBUtil service = null;
    private static final String TABLE_NAME = "Intelligence";

    public IntelligenceDBUtil(Context context) {
        super(context);
    }

    public static IntelligenceDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new IntelligenceDBUtil(pContext);
        }

        return service;
    }

    public List<String> getList(String mSysid) {
        List<String> photoList = new ArrayList<String>();
        String sql = "select IgePath from " + TABLE_NAME
                + " where Msysid=? ";
        Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[] { mSysid });
        // With no ORDER BY, paths come back in whatever order SQLite scans them. An unknown mSysid
        // gives an empty list, not null.
        while (cursor.moveToNext()) {
            photoList.add(cursor.getString(cursor
                    .getColumnIndex("IgePath")));
        }
        cursor.close();
        return photoList;
    }

    public void insert(List<String>photoList, String mSysid) {
        // A null or empty list returns without opening the database.
        if (photoList != null && photoList.size() > 0) {
            SQLiteDatabase db = getWritableDatabase();
            // Rows already stored for mSysid are kept, so inserting the same list twice stores
            // each path twice. No transaction wraps the loop, so each insert commits on its own.
            for (int i = 0; i < photoList.size(); i++) {
                ContentValues cv = new ContentValues();
                cv.put("MSysID", mSysid);
                cv.put("IgePath", photoList.get(i));
                cv.put("CreateDate", new Date().getTime());
                db.insert(TABLE_NAME, null, cv);
            }
            db.close();
        }
    }

    public void delete(String mSysid) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, " Msysid=? ",
                new String[] { mSysid });
        db.close();
    }


}
