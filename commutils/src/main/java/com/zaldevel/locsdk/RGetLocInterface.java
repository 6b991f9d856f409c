/*
 * Callback with the same location signature as GetLocInterface, declared as its own type.
 */
package com.zaldevel.locsdk;

public interface RGetLocInterface {
	/*
	 * 入口参数：网络坐标系下的纬度、经度，城编码，城名称，详细地址字符串
	 * 
	 * 出口参数：无
	 */
	public void onGetBaiduLoc(double Latitude, double Longitude, String CityNo,
			String CityName, String AddStr);
}
