/*
 * Holds one city row with its id, long and short names, and longitude and latitude. All five
 * fields are strings, so coordinates are kept as text and never parsed or range-checked here.
 */
package data.entity;

import java.io.Serializable;

public class CityListORM extends BaseEntity implements Serializable {
	/**
	 * 城市信息表  ORM 实体映射类
	 */
	private static final long serialVersionUID = -2477727659571791431L;

	// CityID
	private String  Id;
	// 城市名称-长名
	private String  LongName;
	// 城市名称-短名
	private String  ShortName;
	// 城市坐标-经度
	private String  Lng;
	// 城市坐标-纬度
	private String  Lat;

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getLongName() {
		return LongName;
	}

	public void setLongName(String longname) {
		LongName = longname;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortname) {
		ShortName = shortname;
	}

	public String getLng() {
		return Lng;
	}

	public void setLng(String lng) {
		Lng = lng;
	}

	public String getLat() {
		return Lat;
	}

	public void setLat(String lat) {
		Lat = lat;
	}

	/**
	 * Returns null; city rows have no XML form in this type.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
