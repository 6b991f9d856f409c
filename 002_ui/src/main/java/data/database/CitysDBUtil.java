/*
 * Keeps a city table (Citys) and answers lookups against it: an existence check, lookup by full or
 * short name, by id, by parent id, a top-level list and a keyword search. Rows form two tiers that
 * the queries rely on: Level 1 rows are the top level, and Level 2 rows point to their parent
 * through Parentid. Each method that returns rows builds a map with upper-case keys (ID, AREANAME,
 * PARENTID, SHORTNAME, LNG, LAT, LEVEL, SORT, FIRST, PYM) holding Integer, Double or String values
 * by column, while insert takes the same keys with String values. One shared instance serves all
 * callers through either getInstance overload.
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
 * 城市数据对象
 */
public class CitysDBUtil extends DBUtil{
	public static final String TABLE_NAME   ="Citys";		//表名

    /**
     * Shared by both getInstance overloads: whichever runs first fixes the context and path, and
     * every later call returns that instance regardless of its arguments.
     */
    private static CitysDBUtil service = null;							//实例化数据对象

    /**
     * 构造函数
     * @param pContext 上下文
     */
	public CitysDBUtil(Context pContext) {
		super(pContext);
	}

    /**
     * 取得实例化对象
     * @param pContext 上下文
     * @return 城市数据对象
     */
    public static CitysDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new CitysDBUtil(pContext);
        }
        return service;
    }

    /**
     * 构造函数
     * @param pContext 上下文
     * @param pPath 数据库路径
     */
    public CitysDBUtil(Context pContext, String pPath) {
        super(pContext, pPath);
    }

    /**
     * 获取CitysDBUtil对象
     * @param pContext 上下文
     * @param pPath 数据库路径
     * @return 城市数据对象
     */
    public static CitysDBUtil getInstance(Context pContext, String pPath) {
        // If an instance already exists, even one made by the one-argument overload, pPath is not
        // used at all.
        if (service == null) {
            service = new CitysDBUtil(pContext, pPath);
        }
        return service;
    }


    /**
     * 判断城市数据是否存在
     * @return Boolean
     */
    public boolean isExists() {				
    	boolean isExists = false;
    	
    	String sql = "select Id from "+TABLE_NAME;		//获取城市数据ID
        String[] params = new String[] { };
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        // Only whether any row exists matters, so the first row settles the check; an empty table
        // gives false.
        if(cursor.moveToFirst()) {
        	isExists = true;
        }
        cursor.close();
        return isExists;
    }
    
    /**
     * 通过城市名称或简称获取城市数据
     * @param pShortname 城市名称或简称
     * @return 包含城市数据的Map对象
     */
    public Map<String, Object> getCityByName(String pShortname) {
    	
    	Map<String, Object> item = new HashMap<String, Object>();
    	
    	// The same value is tested against both the full and the short name; if several rows
    	// match, only the first one returned is used.
    	String sql = "select * from "+TABLE_NAME+" where Areaname = ? or Shortname = ? ";
        String[] params = new String[] { pShortname, pShortname };
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        // On no match the method returns an empty map rather than null, so callers must test for a
        // key such as ID; get returns null in the same case.
        if(cursor.moveToFirst()) {
        	item.put("ID", cursor.getInt(cursor.getColumnIndex("Id")));
        	item.put("AREANAME", cursor.getString(cursor.getColumnIndex("Areaname")));
        	item.put("PARENTID", cursor.getInt(cursor.getColumnIndex("Parentid")));
        	item.put("SHORTNAME", cursor.getString(cursor.getColumnIndex("Shortname")));
        	item.put("LNG", cursor.getDouble(cursor.getColumnIndex("Lng")));
        	item.put("LAT", cursor.getDouble(cursor.getColumnIndex("Lat")));
        	item.put("LEVEL", cursor.getInt(cursor.getColumnIndex("Level")));
        	item.put("SORT", cursor.getInt(cursor.getColumnIndex("Sort")));
        	item.put("FIRST", cursor.getString(cursor.getColumnIndex("First")));
        	item.put("PYM", cursor.getString(cursor.getColumnIndex("Pym")));
        }
        cursor.close();
        return item;
    }
    
    /**
     * 使用城市名称或简称获取城市id
     * @param pShortName 城市名称或简称
     * @return 城市ID
     */
    public Integer getIdByName(String pShortName) {
    	// Stays null when no city matches, so a caller unboxing the result to int must check for
    	// null first.
    	Integer id = null;
    	String sql = "select Id from "+TABLE_NAME+" where Areaname = ? or Shortname = ? ";
        String[] params = new String[] { pShortName, pShortName };
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        if(cursor.moveToFirst()) {
        	id = cursor.getInt(cursor.getColumnIndex("Id"));
        }
        cursor.close();
        return id;
    }
    
    /**
     * 获取省级城市数据列表
     * @return 城市列表
     */
    public List<Map<String, Object>> getParent(){
		List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();

    	// Level 1 selects the top-level rows; ordering by First and then Sort groups them by First
    	// and orders them by Sort within each group.
    	String sql = "select * from "+TABLE_NAME+" where Level = 1  order by First,Sort";
        String[] params = new String[] {  };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("ID", cursor.getInt(cursor.getColumnIndex("Id")));
        	item.put("AREANAME", cursor.getString(cursor.getColumnIndex("Areaname")));
        	item.put("PARENTID", cursor.getInt(cursor.getColumnIndex("Parentid")));
        	item.put("SHORTNAME", cursor.getString(cursor.getColumnIndex("Shortname")));
        	item.put("LNG", cursor.getDouble(cursor.getColumnIndex("Lng")));
        	item.put("LAT", cursor.getDouble(cursor.getColumnIndex("Lat")));
        	item.put("LEVEL", cursor.getInt(cursor.getColumnIndex("Level")));
        	item.put("SORT", cursor.getInt(cursor.getColumnIndex("Sort")));
        	item.put("FIRST", cursor.getString(cursor.getColumnIndex("First")));
        	item.put("PYM", cursor.getString(cursor.getColumnIndex("Pym")));
        	list.add(item);
        }
        cursor.close();
        
        return list;
    }
    
    /**
     * 通过ParentID获取城市列表
     * @param ParentID 父级城市ID
     * @return 城市列表
     */
    public List<Map<String, Object>> getByParent(String ParentID){
    	List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();

    	// Only Level 2 rows are returned, so rows at any other level with this Parentid are left
    	// out; ParentID is bound as text.
    	String sql = "select * from "+TABLE_NAME+" where Level = 2 and Parentid = ?  order by First,Sort";
        String[] params = new String[] { ParentID };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("ID", cursor.getInt(cursor.getColumnIndex("Id")));
        	item.put("AREANAME", cursor.getString(cursor.getColumnIndex("Areaname")));
        	item.put("PARENTID", cursor.getInt(cursor.getColumnIndex("Parentid")));
        	item.put("SHORTNAME", cursor.getString(cursor.getColumnIndex("Shortname")));
        	item.put("LNG", cursor.getDouble(cursor.getColumnIndex("Lng")));
        	item.put("LAT", cursor.getDouble(cursor.getColumnIndex("Lat")));
        	item.put("LEVEL", cursor.getInt(cursor.getColumnIndex("Level")));
        	item.put("SORT", cursor.getInt(cursor.getColumnIndex("Sort")));
        	item.put("FIRST", cursor.getString(cursor.getColumnIndex("First")));
        	item.put("PYM", cursor.getString(cursor.getColumnIndex("Pym")));
            list.add(item);
        }
        cursor.close();

        return list;
    }

    /**
     * 通过城市ID获取城市信息
     * @param ID 城市ID
     * @return Map<String, Object> 城市数据
     */
    public Map<String, Object> get(String ID){
    	// Null stays the result when no row has this Id, unlike getCityByName, which returns an
    	// empty map.
    	Map<String, Object> item = null;
    	
    	String sql = "select * from "+TABLE_NAME+" where Id = ?";
        String[] params = new String[] { ID };

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        if (cursor.moveToFirst()) {
        	item = new HashMap<String, Object>();
        	item.put("ID", cursor.getInt(cursor.getColumnIndex("Id")));
        	item.put("AREANAME", cursor.getString(cursor.getColumnIndex("Areaname")));
        	item.put("PARENTID", cursor.getInt(cursor.getColumnIndex("Parentid")));
        	item.put("SHORTNAME", cursor.getString(cursor.getColumnIndex("Shortname")));
        	item.put("LNG", cursor.getDouble(cursor.getColumnIndex("Lng")));
        	item.put("LAT", cursor.getDouble(cursor.getColumnIndex("Lat")));
        	item.put("LEVEL", cursor.getInt(cursor.getColumnIndex("Level")));
        	item.put("SORT", cursor.getInt(cursor.getColumnIndex("Sort")));
        	item.put("FIRST", cursor.getString(cursor.getColumnIndex("First")));
        	item.put("PYM", cursor.getString(cursor.getColumnIndex("Pym")));
        }

        cursor.close();
		return item;
    }

    /**
     * 通过拼音码、城市简称或名称模糊查询城市列表（不含省级）
     * @param str 查询关键字
     * @return 城市列表
     */
    public List<Map<String, Object>> getList(String str){
		List<Map<String, Object>> list=new ArrayList<Map<String, Object>>();

    	// Level > 1 leaves out the top-level rows, so search results hold only the lower-level
    	// rows.
    	String sql = "select * from "+TABLE_NAME+" where Level > 1 and (Pym like ? or Shortname like ? or Areaname like ?) order by First,Sort";
        // Each of the three patterns wraps the keyword in %, so a keyword "an" becomes "%an%" and
        // matches any Pym, Shortname or Areaname containing it; an empty keyword gives "%%", which
        // matches every non-null value, and a null keyword becomes the literal text null inside
        // the patterns.
        String[] params = new String[] { "%"+str+"%" ,"%"+str+"%","%"+str+"%"};

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(sql, params);
        while (cursor.moveToNext()) {
        	Map<String, Object> item = new HashMap<String, Object>();
        	item.put("ID", cursor.getInt(cursor.getColumnIndex("Id")));
        	item.put("AREANAME", cursor.getString(cursor.getColumnIndex("Areaname")));
        	item.put("PARENTID", cursor.getInt(cursor.getColumnIndex("Parentid")));
        	item.put("SHORTNAME", cursor.getString(cursor.getColumnIndex("Shortname")));
        	item.put("LNG", cursor.getDouble(cursor.getColumnIndex("Lng")));
        	item.put("LAT", cursor.getDouble(cursor.getColumnIndex("Lat")));
        	item.put("LEVEL", cursor.getInt(cursor.getColumnIndex("Level")));
        	item.put("SORT", cursor.getInt(cursor.getColumnIndex("Sort")));
        	item.put("FIRST", cursor.getString(cursor.getColumnIndex("First")));
        	item.put("PYM", cursor.getString(cursor.getColumnIndex("Pym")));
            list.add(item);
        }
        
        cursor.close();

        return list;
    }

    /**
     * 城市数据插入数据库
     * @param pCity 城市数据Map对象
     * @return 数据库城市ID
     */
    public int insert(Map<String, String> pCity) {
        int rowId=0;
        try{
            ContentValues cv = new ContentValues();
            // The keys are the upper-case names used by the read methods, so a map from get or
            // getList has matching keys, but insert expects String values; Id is taken from the
            // map and stored as given.
            cv.put("Id", pCity.get("ID"));
            cv.put("Areaname", pCity.get("AREANAME"));
            cv.put("Parentid", pCity.get("PARENTID"));
            cv.put("Shortname", pCity.get("SHORTNAME"));
            cv.put("Lng", pCity.get("LNG"));
            cv.put("Lat", pCity.get("LAT"));
            cv.put("Level", pCity.get("LEVEL"));
            cv.put("Sort", pCity.get("SORT"));
            cv.put("First", pCity.get("FIRST"));
            cv.put("Pym", pCity.get("PYM"));

            SQLiteDatabase db = this.getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);

            // As in the other inserts, last_insert_rowid() repeats once per table row and only the
            // first value is taken.
            Cursor cursor = db.rawQuery("select last_insert_rowid() from "+ TABLE_NAME, null);
            if(cursor.moveToFirst()) {
                rowId=cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }catch(Exception ex){
            rowId=0;
        }
        return rowId;
    }
}
