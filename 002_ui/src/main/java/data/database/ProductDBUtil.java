/*
 * Reads and writes product rows in the Product table. Each row is tied to a merchant by MSysID and
 * keyed by the SysID row id. Listing joins in the cover photo from ProductPhoto, and the detail
 * lookup maps one row into a ProductInfo. update falls back to insert when the ProductInfo has no
 * SysID yet, so both save paths return the row's SysID. Deletes work either per ProductID or per
 * merchant.
 */
package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.entity.ProductInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDBUtil extends DBUtil {

    private static final String TABLE_NAME = "Product";
    private static ProductDBUtil service =null;

    public ProductDBUtil(Context context) {
        super(context);
    }

    /**
     * Same lazy single instance as the other table helpers; the context from the first call is
     * kept.
     */
    public static ProductDBUtil getInstance(Context pContext) {
        if(service==null){
            service = new ProductDBUtil(pContext);
        }
        return  service;
    }

    public List<Map<String, String>> listByMSysID(String mSysid) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // For each product, the subquery takes at most one photo flagged IsDeskTop '1', so a
        // product without such a photo gets a null PhotoPath; the newest SysID comes first.
        String sql = "select t.SysID,t.ProductID,t.ProductName,t.ProductPrice,t.ProductUnit,t.ProductType,(select PhotoPath from ProductPhoto where ProductID = t.ProductID and IsDeskTop ='1' limit 1) as PhotoPath,t.PublishDate from Product t where t.MSysID = ? order by t.SysID desc";

        Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{mSysid});
        Map<String, String> map;
        while (cursor.moveToNext()) {
            map = new HashMap<String, String>();
            map.put("SysID", cursor.getString(cursor.getColumnIndex("SysID")));
            map.put("ProductID", cursor.getString(cursor.getColumnIndex("ProductID")));
            map.put("ProductName", cursor.getString(cursor.getColumnIndex("ProductName")));
            map.put("ProductPrice", cursor.getString(cursor.getColumnIndex("ProductPrice")));
            map.put("ProductUnit", cursor.getString(cursor.getColumnIndex("ProductUnit")));
            map.put("ProductType", cursor.getString(cursor.getColumnIndex("ProductType")));
            map.put("PhotoPath", cursor.getString(cursor.getColumnIndex("PhotoPath")));
            map.put("PublishDate", cursor.getString(cursor.getColumnIndex("PublishDate")));
            list.add(map);
        }
        cursor.close();
        // Callers get null, not an empty list, when the merchant has no products.
        if(list.size() <= 0 ){
            list = null;
        }
        return list;
    }

    /**
     * 商品详情
     */
    public ProductInfo get(String Sysid) {
        // Stays null when no row matches, so callers must check for null.
        ProductInfo info = null;
        String sql = "select * from Product where Sysid=? ";
        Cursor cursor = getWritableDatabase().rawQuery(sql, new String[]{Sysid});
        // Only the first matching row is mapped; ValidTime is read as a long and SysID as an int.
        if (cursor.moveToFirst()) {
            info = new ProductInfo();
            info.setmSysID(cursor.getString(cursor.getColumnIndex("MSysID")));
            info.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
            info.setProductType(cursor.getString(cursor.getColumnIndex("ProductType")));
            info.setProductID(cursor.getString(cursor.getColumnIndex("ProductID")));
            info.setProductName(cursor.getString(cursor.getColumnIndex("ProductName")));
            info.setClassID(cursor.getString(cursor.getColumnIndex("ClassID")));
            info.setProductPrice(cursor.getString(cursor.getColumnIndex("ProductPrice")));
            info.setProductBrand(cursor.getString(cursor.getColumnIndex("ProductBrand")));
            info.setProductUnit(cursor.getString(cursor.getColumnIndex("ProductUnit")));
            info.setValidTime(cursor.getLong(cursor.getColumnIndex("ValidTime")));
            info.setRemark(cursor.getString(cursor.getColumnIndex("Remark")));
            info.setPublishDate(cursor.getString(cursor.getColumnIndex("PublishDate")));
        }
        cursor.close();
        return info;
    }

    public void updateAllPublishDate(String mSysID)  {
        // Stores the current day as a yyyy-MM-dd string on every product of the merchant, in the
        // same text column that listByMSysID returns.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //这里定义时间的显示格式
        String publishDate = sdf.format(new Date()); //调用format方法格式化时间
        ContentValues cv = new ContentValues();
        cv.put("PublishDate",publishDate);
        SQLiteDatabase db = getWritableDatabase();
        db.update(TABLE_NAME, cv, "MSysID = ?", new String[]{mSysID});
        db.close();
    }

    //更新商家商品信息
    public int update(ProductInfo info) {
        int rowId = 0;
        // A SysID of null or 0 means the product has no row yet, so it is inserted and the new row
        // id is returned. Otherwise the row with that SysID is overwritten with all eleven
        // columns, and the same SysID is returned even if no row matched.
        if((info.getSysID() != null) && (info.getSysID() != 0)) {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", info.getmSysID());
            cv.put("ProductType", info.getProductType());
            cv.put("ProductID", info.getProductID());
            cv.put("ProductName", info.getProductName());
            cv.put("ClassID", info.getClassID());
            cv.put("ProductPrice", info.getProductPrice());
            cv.put("ProductBrand", info.getProductBrand());
            cv.put("ProductUnit", info.getProductUnit());
            cv.put("ValidTime", info.getValidTime());
            cv.put("Remark", info.getRemark());
            cv.put("PublishDate", info.getPublishDate());
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv, "SysID = ?", new String[]{info.getSysID().toString()});
            db.close();
            rowId = info.getSysID();
        }else{
            rowId = insert(info);
        }
        return rowId;
    }

    public void delByProductID(String productID) {
        SQLiteDatabase db = getWritableDatabase();
        // Matches by the product code, not by SysID, so every row sharing that ProductID is
        // removed.
        db.delete(TABLE_NAME, " ProductID=? ", new String[]{productID});
        db.close();
    }

    public void delete(String mSysid) {
        SQLiteDatabase db = getWritableDatabase();
        // SQLite column names are case-insensitive, so Msysid matches the MSysID column and every
        // product of that merchant is removed.
        db.delete(TABLE_NAME, " Msysid=? ", new String[]{mSysid});
        db.close();
    }

    //新增商品
    public int insert (ProductInfo info) {
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MSysID", info.getmSysID());
            cv.put("ProductType", info.getProductType());
            cv.put("ProductID", info.getProductID());
            cv.put("ProductName", info.getProductName());
            cv.put("ClassID", info.getClassID());
            cv.put("ProductPrice", info.getProductPrice());
            cv.put("ProductBrand", info.getProductBrand());
            cv.put("ProductUnit", info.getProductUnit());
            cv.put("ValidTime", info.getValidTime());
            cv.put("Remark", info.getRemark());
            cv.put("PublishDate", info.getPublishDate());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // last_insert_rowid() reads the id given to this connection's latest insert, so it is
            // read before the database is closed.
            Cursor cursor = db.rawQuery("select last_insert_rowid() from " + TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            // Any exception yields 0, the same value that update treats as an unsaved SysID.
            rowId = 0;
        }
        return rowId;
    }
}
