/*
 * Stores product categories in the ProductClass table as a tree: rows with ParentID '0' are top
 * level, and other rows name their parent's ClassID. Rows are added with insert, isExists reports
 * whether any row is present, and reads return the top level with child counts, the children of
 * one category, one category by id, or an id by name. Every value returned is a String keyed by
 * its column name, and one shared instance serves all callers.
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
 * 商品分类数据对象
 */
public class ClassDBUtil extends DBUtil {
	/**
	 * Private, unlike the other table-name constants; the child-count subquery in getParentClass
	 * spells the table name out literally, so changing this constant alone leaves that subquery
	 * reading ProductClass.
	 */
	private static final String TABLE_NAME   ="ProductClass";    				//表名

	/**
	 * Created on the first getInstance call and reused afterwards, so contexts passed on later
	 * calls are ignored.
	 */
	private static ClassDBUtil service = null;  									//实例化数据对象

    /**
     * 构造函数
     * @param pContext 上下文
     */
    public ClassDBUtil(Context pContext) {
        super(pContext);
    }

    /**
     * 取得商品分类对象
     * @param pContext 上下文
     * @return 实例化对象
     */
    public static ClassDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new ClassDBUtil(pContext);
        }
        return service;
    }
    
    /**
     * 判断商品分类数据是否存在
     * @return Boolean
     */
    public boolean isExists() {				
    	boolean isExists = false;
    	
    	String sql = "select ClassID from "+TABLE_NAME;
        String[] params = new String[] { };
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        // The first row is enough to answer; an empty table returns false.
        if(cursor.moveToFirst()) {
        	isExists = true;
        }
        cursor.close();
        return isExists;
    }
    
    /**
     * 根据商品分类名称获取商品分类ID
     * @param pName 分类名称
     * @return 商品分类ID
     */
    public Integer getIdByName(String pName) {
    	Integer id = null;
    	// Matches ClassName exactly; with duplicate names the first row returned wins, and null
    	// comes back when nothing matches.
    	String sql = "select ClassID from "+TABLE_NAME+" where ClassName = ? ";
        String[] params = new String[] { pName };
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        if(cursor.moveToFirst()) {
        	id = cursor.getInt(cursor.getColumnIndex("ClassID"));
        }
        cursor.close();
        return id;
    }
    
    /**
     * 根据商品分类ID获取商品分类
     * @param ClassID 商品分类ID
     * @return Map<String, String> 商品分类
     */
    public Map<String, String> get(String ClassID){
		Map<String, String> item = null;
    	
    	String sql = "select * from "+TABLE_NAME+" where ClassID = ?";
        String[] params = new String[] { ClassID };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        // Returns null when no row matches; all four columns are read as strings, ClassID and
        // ParentID included.
        if (cursor.moveToFirst()) {
        	item = new HashMap<String, String>();
        	item.put("ClassID", cursor.getString(cursor.getColumnIndex("ClassID")));
        	item.put("ClassName", cursor.getString(cursor.getColumnIndex("ClassName")));
        	item.put("ParentID", cursor.getString(cursor.getColumnIndex("ParentID")));
        	item.put("Remark", cursor.getString(cursor.getColumnIndex("Remark")));
        }
        cursor.close();
		return item;
    }
    
    /**
     * 获取一级商品分类
     * @return 一级分类列表（含子分类数量Count）
     */
    public List<Map<String, String>> getParentClass(){
    	List<Map<String, String>> list=new ArrayList<Map<String, String>>();

    	// The correlated subquery counts rows whose ParentID equals each top-level row's ClassID;
    	// a top row with ClassID 3 and two rows whose ParentID is 3 gets Count 2, and one with no
    	// children gets 0.
    	String sql = "select t.ClassID,t.ClassName,t.ParentID,t.Remark,(select count(ClassID) from ProductClass where ParentID = t.ClassID ) as Count from " + TABLE_NAME + " t where t.ParentID = '0' order by t.ClassID";
        String[] params = new String[] { };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            Map<String, String> item=new HashMap<String, String>();
            item.put("ClassID",cursor.getString(cursor.getColumnIndex("ClassID")));
            item.put("ClassName",cursor.getString(cursor.getColumnIndex("ClassName")));
            item.put("ParentID",cursor.getString(cursor.getColumnIndex("ParentID")));
            item.put("Remark",cursor.getString(cursor.getColumnIndex("Remark")));
            // Count is read as a string, so a count of 2 arrives as "2" and callers must parse it
            // if they need a number.
            item.put("Count",cursor.getString(cursor.getColumnIndex("Count")));
            list.add(item);
        }
        cursor.close();
        return list;
    }
    
    /**
     * 获取子级商品分类
     * @param ParentID 父级ID
     * @return 返回子级分类列表
     */
    public List<Map<String, String>> getClassByParent(String ParentID){
    	List<Map<String, String>> list=new ArrayList<Map<String, String>>();

    	// Only direct children are returned; passing "0" yields the top-level rows, but without
    	// the Count field that getParentClass adds.
    	String sql = "select * from "+TABLE_NAME+" where ParentID = ? order by ClassID";
        String[] params = new String[] { ParentID };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("ClassID",cursor.getString(cursor.getColumnIndex("ClassID")));
            item.put("ClassName",cursor.getString(cursor.getColumnIndex("ClassName")));
            item.put("ParentID",cursor.getString(cursor.getColumnIndex("ParentID")));
            item.put("Remark",cursor.getString(cursor.getColumnIndex("Remark")));
            list.add(item);
        }
        cursor.close();
        return list;
    }

    /**
     * 插入商品分类数据
     * @param pClass 商品分类数据
     * @return 数据库ID
     */
    public int insert(Map<String, String> pClass) {
        int rowId=0;
        try{
            ContentValues cv = new ContentValues();
            // Keys are the column names, matching the maps returned by get and getClassByParent.
            cv.put("ClassID", pClass.get("ClassID"));
            cv.put("ClassName", pClass.get("ClassName"));
            cv.put("ParentID", pClass.get("ParentID"));
            cv.put("Remark", pClass.get("Remark"));

            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);

            Cursor cursor = db.rawQuery("select last_insert_rowid() from "+ TABLE_NAME, null);
            // The inner finally closes the cursor even if reading the id throws; the outer catch
            // then still turns that failure into a result of 0.
            try {
                if(cursor.moveToFirst()) {
                    rowId=cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
            db.close();
        }catch(Exception ex){
            rowId=0;
        }
        return rowId;
    }
}
