/*
 * Stores and reads advertisement rows in the Advertise table through one shared instance built on
 * DBUtil. Callers add rows one map at a time with insert, read them back per ad type ordered by
 * Seq with getList, and remove every row of a type with delete. Rows are passed around as string
 * maps whose keys match the column names.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 广告数据对象
 */
public class AdvertiseDBUtil extends DBUtil {
    public static final String TABLE_NAME   ="Advertise";		                                   //表名

    /**
     * Holds the single instance handed out by getInstance; it is created on the first call and
     * then reused, so a context passed on a later call is ignored.
     */
    private static AdvertiseDBUtil service = null;										           //实例化数据对象

    /**
     * 构造函数
     * @param pContext 上下文
     */
    public AdvertiseDBUtil(Context pContext) {
        super(pContext);
    }

    /**
     * 取得实例化对象
     * @param pContext 上下文
     * @return 实例化对象
     */
    public static AdvertiseDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new AdvertiseDBUtil(pContext);
        }
        return service;
    }

    /**
     * 根据【广告类型】获取【广告】列表
     * @param AdType 广告类型
     * @return 广告列表
     */
    public List<Map<String, String>> getList(String AdType){
        List<Map<String, String>> list=new ArrayList<Map<String,String>>();

        // Rows come back in ascending Seq; each returned map carries only AdUrl and PhotoName, not
        // AdType or Seq, and an unknown type gives an empty list.
        String sql = "select * from "+TABLE_NAME+" where AdType=? order by Seq";
        String[] params = new String[] { AdType };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            Map<String,String> item=new HashMap<String, String>();
            item.put("AdUrl",cursor.getString(cursor.getColumnIndex("AdUrl")));
            item.put("PhotoName",cursor.getString(cursor.getColumnIndex("PhotoName")));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * 删除广告
     * @param AdType 广告类型
     */
    public void delete(String AdType){
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row with the given type, so a type's ads can be replaced by deleting first
        // and then inserting the new rows.
        db.delete(TABLE_NAME, " AdType=? ", new String[]{ AdType });
        db.close();
    }

    /**
     * 插入广告数据
     * @param map 广告数据
     * @return 插入数据id
     */
    public int insert(Map<String, String> map) {
        int rowId=0;
        try{
            ContentValues cv = new ContentValues();
            cv.put("AdType", map.get("AdType"));
            cv.put("AdUrl", map.get("AdUrl"));
            cv.put("PhotoName", map.get("PhotoName"));
            cv.put("Seq", map.get("Seq"));

            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);

            // last_insert_rowid() gives the rowid of the latest insert on this connection;
            // selecting it from the table repeats that value once per row, so only the first row
            // is read.
            Cursor cursor = db.rawQuery("select last_insert_rowid() from "+ TABLE_NAME, null);
            if(cursor.moveToFirst()) {
                rowId=cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }
        catch(Exception ex){
            rowId=0;
        }
        return rowId;
    }
}
