/*
 * Reads and writes rows of the DownCategory table through the database connections inherited from
 * DBUtil, mapping each row to and from a DownCategoryORM over the columns SysID, Name, FContext
 * and DownloadNum. getInstance keeps one shared object in a static field, created on first call.
 * update checks isexist first and falls back to insert when the SysID is absent, giving upsert
 * behaviour. insert, update and delete each obtain a writable database, run one statement and
 * close it; the read methods close only their cursors.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.DownCategoryORM;

import java.util.ArrayList;
import java.util.List;

public class DownCategoryDBUtil extends DBUtil {

    private static final String TABLE_NAME = "DownCategory";

    /**
     * Assigned on the first getInstance call and reused afterwards, so later calls ignore their
     * Context argument.
     */
    private static DownCategoryDBUtil service = null;

    public static DownCategoryDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new DownCategoryDBUtil(pContext);
        }
        return service;
    }

    public DownCategoryDBUtil(Context context) {
        super(context);
    }

    // 获取类型名称
    public String getName(String sysid) {
        // Stays empty when no row has the given SysID.
        String sReturn = "";
        String sql = "select Name from " + TABLE_NAME + " where SysID=? ";
        Cursor cursor = super.getWritableDatabase().rawQuery(sql, new String[]{sysid});
        if (cursor.moveToFirst()) {
            sReturn = cursor.getString(cursor.getColumnIndex("Name"));
        }
        cursor.close();
        return sReturn;
    }

    // 记录是否存在
    public boolean isexist() {
        boolean exists = false;
        // count(SysID) counts the rowid values, which are never null, so an empty table yields
        // countNum 0 and the method returns false.
        String sql = "select ifnull(count(SysID),0) as countNum from " + TABLE_NAME;
        Cursor cursor = super.getReadableDatabase().rawQuery(sql, null);
        if (cursor.moveToFirst()) {
            int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            if (icountNum > 0) {
                exists = true;
            }
        } else {
            cursor.close();
        }
        return exists;
    }

    public boolean isexist(String SysID) {
        boolean exists = false;
        String sql = "select ifnull(count(SysID),0) as countNum from " + TABLE_NAME + " where SysID = ?";
        // String.valueOf turns a null SysID into the text "null", which matches no integer rowid,
        // so the result is false.
        Cursor cursor = super.getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(SysID)});
        if (cursor.moveToFirst()) {
            int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
            if (icountNum > 0) {
                exists = true;
            }
        } else {
            cursor.close();
        }
        return exists;
    }

    // 添加记录
    public boolean insert(DownCategoryORM dataORM) {
        boolean ok;
        try {
            ContentValues cv = new ContentValues();           // 创建一个ContentVlues对象
            // SysID is written explicitly, so the row keeps the entity's id rather than a
            // generated one.
            cv.put("SysID", dataORM.getSysID());
            cv.put("Name", dataORM.getName());
            cv.put("FContext", dataORM.getFContext());
            cv.put("DownloadNum", dataORM.getDownloadNum());

            SQLiteDatabase db = super.getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);                   // 插入ContentValues对象
            db.close();
            ok = true;
        } catch (Exception ex) {
            ok = false;
            CommFunClass.LogE(ex.getMessage());
        }
        return ok;
    }

    // 修改记录
    public boolean update(DownCategoryORM dataORM) {
        boolean ok = true;
        // getSysID() must be non-null here. Worked case: SysID 3 present means row 3 gets new
        // Name, FContext and DownloadNum and true is returned; absent means the result of insert
        // is returned.
        if (isexist(dataORM.getSysID().toString())) {      // 如果记录存在
            ContentValues cv = new ContentValues();           // 创建一个ContentVlues对象
            cv.put("Name", dataORM.getName());
            cv.put("FContext", dataORM.getFContext());
            cv.put("DownloadNum", dataORM.getDownloadNum());

            SQLiteDatabase db = super.getWritableDatabase();
            // SysID is left out of cv, so the key of the matched row never changes.
            db.update(TABLE_NAME, cv, "SysID = ?", new String[]{dataORM.getSysID().toString()});
            db.close();
        } else {                                           // 记录不存在插入
            ok = insert(dataORM);
        }
        return ok;
    }

    // 删除记录
    public void delete(String sysid) {
        SQLiteDatabase db = super.getWritableDatabase();
        // An id that is not present deletes nothing and raises no error.
        db.delete(TABLE_NAME, " SysID = ? ", new String[]{sysid});
        db.close();
    }

    // 获取列表
    public List<DownCategoryORM> getList() {
        List<DownCategoryORM> mList = new ArrayList<>();
        // No ORDER BY, so list order is whatever SQLite returns; an empty table gives an empty
        // list rather than null.
        String sql = "select * from " + TABLE_NAME;
        Cursor cursor = super.getReadableDatabase().rawQuery(sql, new String[]{});

        if (cursor.moveToFirst()) {
            do {
                DownCategoryORM dataORM = new DownCategoryORM();
                // Columns are looked up by name, so the order of columns returned by select * does
                // not matter.
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setName(cursor.getString(cursor.getColumnIndex("Name")));
                dataORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
                dataORM.setDownloadNum(cursor.getInt(cursor.getColumnIndex("DownloadNum")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }
}
