/*
 * A serializable holder for a located position: coordinates, city number, long and short place
 * names, detailed address and time of last fix, with only getters and setters.
 */
package com.zaldevel.commutils;

import java.io.Serializable;
import java.util.Date;

public class SerializableLocation  implements Serializable {
	/**
	 * As long as this value stays the same, stored instances remain readable across builds;
	 * changing it makes older serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = -2477727659571791422L;
	private double Latitude; // 纬度
	private double Longitude; // 经度
	private String CityNo; // 城市编号
	private String LongName; // 地址名称
	private String ShortName; // 短位置名称
	private String Address; // 详细的位置
	private Date Lastupdatetime; // 上次定位时间

	public double getLatitude() {
		return Latitude;
	}

	public void setLatitude(double latitude) {
		this.Latitude = latitude;
	}

	public double getLongitude() {
		return Longitude;
	}

	public void setLongitude(double longitude) {
		this.Longitude = longitude;
	}

	public String getCityNo() {
		return CityNo;
	}

	public void setCityNo(String cityno) {
		this.CityNo = cityno;
	}

	public String getLongName() {
		return LongName;
	}

	public void setLongName(String longname) {
		this.LongName = longname;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortname) {
		this.ShortName = shortname;
	}

	public void setAddress(String address) {
		this.Address = address;
	}

	public String getAddress() {
		return Address;
	}

	/**
	 * Stores the given Date reference as passed.
	 */
	public void setLastupdatetime(Date lastupdatetime) {
		this.Lastupdatetime = lastupdatetime;
	}

	public Date getLastupdatetime() {
		return Lastupdatetime;
	}

}
