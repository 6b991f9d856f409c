/*
 * Stores an ordered set of photo paths for each MSysID in the Photo table, flagging the first path
 * of each inserted list as the desktop photo. getList returns the flagged path ahead of the rest,
 * insert writes one row per path, and delete clears all of them for an MSysID.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoDBUtil extends DBUtil {
    private static PhotoDBUtil service = null;
    private static final String TABLE_NAME = "Photo";

    public PhotoDBUtil(Context context) {
        super(context);
    }

    public static PhotoDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new PhotoDBUtil(pContext);
        }

        return service;
    }

    public List<String> getList(String mSysid) {
        List<String> photoList = new ArrayList<String>();
        // the desktop photo (IsDeskTop = "1") comes first
        String sql = "select PhotoPath from "+TABLE_NAME+" where Msysid=?  ORDER BY IsDeskTop DESC";
        Cursor cursor = getReadableDatabase().rawQuery(sql,
                new String[] { mSysid });
        while (cursor.moveToNext()) {
            photoList.add(cursor.getString(cursor
                    .getColumnIndex("PhotoPath")));
        }
        cursor.close();
        return photoList;
    }

    public void insert(List<String>phoneList, String mSysid) {
         // A null or empty list writes nothing and opens no database.
         if (phoneList != null && phoneList.size() > 0) {
             SQLiteDatabase db = getWritableDatabase();
             for (int i = 0; i < phoneList.size(); i++) {
                 ContentValues cv = new ContentValues();
                 cv.put("MSysID", mSysid);
                 cv.put("PhotoPath", phoneList.get(i));
                 // Only index 0 gets "1": for [a, b, c], a is flagged and b and c get "0". Earlier
                 // rows for mSysid stay, so a second insert adds a second flagged photo unless
                 // delete runs first.
                 cv.put("IsDeskTop", i == 0 ? "1" : "0");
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
