package data.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zaldevel.commutils.CommFunClass;

import data.entity.CityListORM;

/**
 * CityList数据库操作类
 *
 */
public class CityListDBUtil extends DBUtil {

	private static CityListDBUtil service = null;

	private static final String TABLE_NAME = "CityList";

	public CityListDBUtil(Context context) {
		super(context);
	}

	public static CityListDBUtil getInstance(Context pContext) {
		if (service == null)
			service = new CityListDBUtil(pContext);

		return service;
	}

	// 判断是否存在
	public boolean isexist() {
		// True as soon as the table holds any row at all; it does not look for a particular city.
		boolean isexist = false;
		String sql = "select ifnull(count(Id),0) as countNum from " + CityListDBUtil.TABLE_NAME;
		Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);
		if (cursor.moveToFirst()) {
			int icountNum = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
			isexist = icountNum > 0;
		} else
			cursor.close();

		return isexist;
	}

	/**
	 * 插入一条
	 */
	public boolean insert(CityListORM dataORM) {
		// Id comes from the ORM rather than being generated. A failure is logged and leaves the
		// result false.
		boolean isInsert = false;
		try {
			ContentValues cv = new ContentValues();
			cv.put("Id", dataORM.getId());
			cv.put("LongName", dataORM.getLongName());
			cv.put("ShortName", dataORM.getShortName());
			cv.put("Lat", dataORM.getLat());
			cv.put("Lng", dataORM.getLng());

			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(CityListDBUtil.TABLE_NAME, null, cv);
			db.close();

			isInsert = true;
		} catch (Exception e) {
			CommFunClass.LogE(e.getMessage());
		}

		return isInsert;
	}

	/**
	 * 批量导入城市数据（使用provider）
	 */
	public boolean batInsert(ContentResolver resolver) {
		// Each row goes through insert, which catches its own errors, so a failing row does not
		// stop the loop. True means the whole cursor was read. Errors from the query itself are
		// logged with a "city:" prefix.
		boolean isInsert = false;

		try {
			Uri uri = Uri.parse("content://data.shareprovider.citys/city");
			// The provider columns Areaname and Shortname map to LongName and ShortName in the
			// table.
			Cursor cursor = resolver.query(uri, new String[] { "Id", "Areaname", "Shortname", "Lng", "Lat" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					CityListORM cityORM = new CityListORM();
					cityORM.setId(cursor.getString(cursor.getColumnIndex("Id")));
					cityORM.setLongName(cursor.getString(cursor.getColumnIndex("Areaname")));
					cityORM.setShortName(cursor.getString(cursor.getColumnIndex("Shortname")));
					cityORM.setLat(cursor.getString(cursor.getColumnIndex("Lat")));
					cityORM.setLng(cursor.getString(cursor.getColumnIndex("Lng")));
					this.insert(cityORM);
				} while (cursor.moveToNext());
			}
			cursor.close();

			isInsert = true;
		} catch (Exception e) {
			CommFunClass.addSyslog("city:" + e.getMessage());
		}

		return isInsert;
	}

	/**
	 * 通过名称获取城市信息
	 */
	public CityListORM get(String cityname) {
		// Matches LongName exactly. Returns null when the name is not found or the query throws.
		// Lat and Lng are left unset in this method.
		CityListORM cityORM = null;

		try {
			if (!CommFunClass.IsEmpty(cityname) && !cityname.equals("未知城市")) {
				String sql = "select * from " + CityListDBUtil.TABLE_NAME + " where LongName=? ";

				Cursor cursor = this.getWritableDatabase().rawQuery(sql, new String[] { cityname });
				if (cursor.moveToFirst()) {
					cityORM = new CityListORM();
					cityORM.setId(cursor.getString(cursor.getColumnIndex("Id")));
					cityORM.setLongName(cursor.getString(cursor.getColumnIndex("LongName")));
					cityORM.setShortName(cursor.getString(cursor.getColumnIndex("ShortName")));
				}
				cursor.close();
			} else {
				// Fallback for an empty name or 未知城市: a record with id 100000, built without a
				// query.
				cityORM = new CityListORM();
				cityORM.setId("100000");
				cityORM.setLongName("未知城市");
				cityORM.setShortName("未知");
			}
		} catch (Exception e) {

		}

		return cityORM;
	}

	/**
	 * 通过id返回城市信息
	 */
	public CityListORM getCityInfo(String cityno) {
		// Works like get but matches on id and also fills Lat and Lng. Returns null when the id is
		// not found.
		CityListORM cityORM = null;

		try {
			if (!CommFunClass.IsEmpty(cityno) && !cityno.equals("0")) {
				String sql = "select * from " + CityListDBUtil.TABLE_NAME + " where id=? ";

				Cursor cursor = this.getWritableDatabase().rawQuery(sql, new String[] { cityno });
				if (cursor.moveToFirst()) {
					cityORM = new CityListORM();
					cityORM.setId(cursor.getString(cursor.getColumnIndex("Id")));
					cityORM.setLongName(cursor.getString(cursor.getColumnIndex("LongName")));
					cityORM.setShortName(cursor.getString(cursor.getColumnIndex("ShortName")));
					cityORM.setLat(cursor.getString(cursor.getColumnIndex("Lat")));
					cityORM.setLng(cursor.getString(cursor.getColumnIndex("Lng")));
				}
				cursor.close();

			} else {
				// An empty id or "0" gets the fallback record, with both coordinates set to "0".
				cityORM = new CityListORM();
				cityORM.setId("100000");
				cityORM.setLongName("未知城市");
				cityORM.setShortName("未知");
				cityORM.setLat("0");
				cityORM.setLng("0");
			}
		} catch (Exception e) {

		}

		return cityORM;
	}

	/**
	 * 通过id返回城市名称
	 */
	public String getCityName(String cityid) {
		// Returns 未知 for empty input or id 100000, the id the fallback records use. Returns an
		// empty string when no row matches or the query fails.
		String sReturn = "";

		try {
			if (!CommFunClass.IsEmpty(cityid) && !cityid.equals("100000")) {
				String sql = "select ShortName from " + CityListDBUtil.TABLE_NAME + " where Id=? ";

				Cursor cursor = this.getWritableDatabase().rawQuery(sql, new String[] { cityid });
				if (cursor.moveToFirst())
					sReturn = cursor.getString(cursor.getColumnIndex("ShortName"));
				cursor.close();

			} else
				sReturn = "未知";
		} catch (Exception e) {

		}

		return sReturn;
	}

	/**
	 * 通过名称获取城市信息(使用share的provider)
	 */
	public CityListORM getResolver(ContentResolver resolver, String cityname) {
		// Follows the same rules as get but queries the provider with Areaname=?, so it does not
		// depend on the local table.
		CityListORM cityORM = null;

		try {
			if (!CommFunClass.IsEmpty(cityname) && !cityname.equals("未知城市")) {
				Uri uri = Uri.parse("content://data.shareprovider.citys/city");

				Cursor cursor = resolver.query(uri, new String[] { "Id", "Areaname", "Shortname" }, "Areaname=?", new String[] { cityname }, null);
				if (cursor.moveToFirst()) {
					cityORM = new CityListORM();
					cityORM.setId(cursor.getString(cursor.getColumnIndex("Id")));
					cityORM.setLongName(cursor.getString(cursor.getColumnIndex("Areaname")));
					cityORM.setShortName(cursor.getString(cursor.getColumnIndex("Shortname")));
				}
				cursor.close();
			} else {
				cityORM = new CityListORM();
				cityORM.setId("100000");
				cityORM.setLongName("未知城市");
				cityORM.setShortName("未知");
			}
		} catch (Exception e) {

		}

		return cityORM;
	}

	/**
	 * 通过id返回城市名称(使用provider)
	 */
	public String getResolverCityName(ContentResolver resolver, String cityid) {
		// Follows the same input rules as getCityName, with the provider queried by Id=?.
		String sReturn = "";

		try {
			if (!CommFunClass.IsEmpty(cityid) && !cityid.equals("100000")) {
				Uri uri = Uri.parse("content://data.shareprovider.citys/city");

				Cursor cursor = resolver.query(uri, new String[] { "Id", "Areaname", "Shortname" }, "Id=?", new String[] { cityid }, null);
				if (cursor.moveToFirst())
					sReturn = cursor.getString(cursor.getColumnIndex("ShortName"));

				cursor.close();
			} else
				sReturn = "未知";
		} catch (Exception e) {

		}

		return sReturn;
	}
}
