/*
 * Tracks connectivity through the shared BaseApplication.MobileNetState and a cache file whose
 * modification time records the last live check that found a connection. getCacheNetState trusts
 * the cached state while that file is younger than 5 minutes on wifi or 10 on mobile; otherwise it
 * re-queries ConnectivityManager through getNetwork, which overwrites MobileNetState.
 * getCurrentNetInfo refreshes the file through setNetCache whenever it sees wifi or mobile
 * connected or connecting.
 */
package com.zaldevel.commutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.zaldevel.baseclass.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class NetworkUtils {
	
	
	/** 网络类型：无网络 */
	public static final int NETWORN_NONE = 0;
	/** 网络类型：WIFI */
	public static final int NETWORN_WIFI = 1;
	/** 网络类型：MOBILE */
	public static final int NETWORN_MOBILE = 2;
	
	/** WIFI网络缓存状态的有效时间,5分钟=300000毫秒 */
	private static final int CONFIG_CACHE_WIFI_TIMEOUT = 300000;
	/** 手机网络缓存状态的有效时间,10分钟=600000毫秒 */
	private static final int CONFIG_CACHE_MOBILE_TIMEOUT = 600000;

	public static boolean getCacheWifiState() {
		boolean connected = false;
		if (getCacheNetState()) {
			if (BaseApplication.MobileNetState == NETWORN_WIFI)
				connected = true;
		}
		return connected;
	}

	public static boolean getCacheNetState() {
		boolean connected = false;
		// A cached state of NONE is never trusted, so the connection is always checked live.
		if (BaseApplication.MobileNetState != NETWORN_NONE) {
			File InfoFile = new File(BaseApplication.SDcardCommDir+ "/Cache/NetCache");
			// If the cache file is missing, the nonzero cached state is taken as connected without
			// a live check.
			if (InfoFile.exists() && InfoFile.isFile()) {
				long ageMs = System.currentTimeMillis() - InfoFile.lastModified();
				// A negative age means the clock is now earlier than the file time, so the cache
				// cannot be judged and is re-queried.
				if (ageMs < 0) {
					connected = getNetwork();
				}else {
					// Example: a file 6 minutes old is 360000 ms, which is more than the 300000 ms
					// wifi limit, so wifi re-queries; on mobile the same age is under 600000 ms
					// and is trusted.
					if (BaseApplication.MobileNetState == NETWORN_WIFI && ageMs > CONFIG_CACHE_WIFI_TIMEOUT) {
						connected = getNetwork();
					} else if (BaseApplication.MobileNetState == NETWORN_MOBILE && ageMs > CONFIG_CACHE_MOBILE_TIMEOUT) {
						connected = getNetwork();
					} else {
						try {
							if (FileUtils.readTextFile(InfoFile).equals(null))
								connected = getNetwork();
							else
								connected = true;
						} catch (IOException e) {
							// A read failure leaves connected false without updating
							// MobileNetState.
							e.printStackTrace();
						}
					}
				}

			} else
				connected = true;
		} else
			connected = getNetwork();

		return connected;
	}
	
	/**
	 * 获取当前网络信息
	 * 
	 * @return 网络标识
	 */
	public static int getCurrentNetInfo() {
		// Stays NETWORN_NONE when neither type is up, or when a query throws, for example when
		// getNetworkInfo returns null on a device without that radio.
		int netType = 0;
		try {
			ConnectivityManager ConnMag = (ConnectivityManager) BaseApplication.getInstance()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State wifiState = ConnMag.getNetworkInfo(
					ConnectivityManager.TYPE_WIFI).getState();
			// Wifi is checked first, so it wins when wifi and mobile are both up.
			if (wifiState == NetworkInfo.State.CONNECTED
					|| wifiState == NetworkInfo.State.CONNECTING) {
				setNetCache();
				netType = NETWORN_WIFI;
			} else {
				NetworkInfo.State mobileState = ConnMag.getNetworkInfo(
						ConnectivityManager.TYPE_MOBILE).getState();
				if (mobileState == NetworkInfo.State.CONNECTED
						|| mobileState == NetworkInfo.State.CONNECTING) {
					setNetCache();
					netType = NETWORN_MOBILE;
				}
			}
		} catch (Exception e) {
		}
		return netType;
	}
	
	/**
	 * The only path that writes MobileNetState in this class, so every live check also updates the
	 * shared state.
	 */
	private static boolean getNetwork() {
		boolean bNet = false;
		BaseApplication.MobileNetState = getCurrentNetInfo();
		if (BaseApplication.MobileNetState != NETWORN_NONE)
			bNet = true;
		return bNet;
	}

	private static void setNetCache() {
		// Without a common directory nothing is written, and the next getCacheNetState call finds
		// no file and reports connected.
		if (BaseApplication.SDcardCommDir != null) {
			File dir = new File(BaseApplication.SDcardCommDir + "/Cache");
			if (!dir.exists())
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					dir.mkdirs();
				}
			File InfoFile = new File(BaseApplication.SDcardCommDir + "/Cache/NetCache");
			// The text is only a readable stamp; freshness checks use the file's lastModified
			// time, not this content.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
			try {
				FileUtils.writeTextFile(InfoFile, sdf.format(new Date()));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
