/*
 * Stores and reads photo paths for products in the ProductPhoto table. insert writes a list of
 * paths for one product and flags the first as the desktop photo. getList returns the paths with
 * that photo first, and delete removes every photo row for a product. ProductDBUtil's list query
 * reads the same flag to pick each product's cover image.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProPhotoDBUtil  extends DBUtil {
    private static final String TABLE_NAME = "ProductPhoto";
    private static ProPhotoDBUtil service =null;

    public ProPhotoDBUtil(Context context) {
        super(context);
    }

    /**
     * Lazily creates one shared instance, built with the context from the first call; later
     * contexts are ignored.
     */
    public static ProPhotoDBUtil getInstance(Context pContext) {
        if(service==null){
            service = new ProPhotoDBUtil(pContext);
        }
        return  service;
    }

    public List<String> getList(String ProductID) {
        List<String> photoList = new ArrayList<String>();
        // IsDeskTop DESC puts the row flagged '1' ahead of the '0' rows.
        String sql = "select PhotoPath from ProductPhoto where ProductID=?  ORDER BY IsDeskTop DESC";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{ProductID});
        while (cursor.moveToNext()) {
            photoList.add(cursor.getString(cursor.getColumnIndex("PhotoPath")));
        }
        cursor.close();
        return photoList;
    }

    public void insert(List<String> phoneList,String ProductID) {
        if (phoneList==null){
            return;
        }
        if (phoneList.size()<=0){
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        for(int i=0;i<phoneList.size();i++){
            ContentValues cv = new ContentValues();
            cv.put("ProductID", ProductID);
            cv.put("PhotoPath", phoneList.get(i));
            // Only index 0 gets '1', so for paths [a, b, c] getList later returns a first.
            cv.put("IsDeskTop", (i==0) ? "1" : "0");
            cv.put("CreateDate",new Date().getTime());
            db.insert(TABLE_NAME, null, cv);
        }
        db.close();
    }
    /**
     * 删除照片
     */
    public void delete(String ProductID) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, " ProductID=? ", new String[]{ProductID});
        db.close();
    }
}
