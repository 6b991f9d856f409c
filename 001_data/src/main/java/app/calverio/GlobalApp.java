/*
 * Application subclass that sets up shared app state. onCreate stores the static instance, sends
 * the background-service broadcast, schedules a city-table fill when that table is empty, and
 * starts the chat helper. The location callback writes into currentLocation and uses the city
 * table to map a city name to its number and short name. Login and server settings are read and
 * written in another package's shared preferences file through createPackageContext. Exceptions
 * there are caught, so callers get defaults or empty values instead of errors.
 */
package app.calverio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.easemob.applib.ZhappHXSDKHelper;
import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.CommFunClass;
import com.zaldevel.commutils.SerializableLocation;
import com.zaldevel.locsdk.RGetLocInterface;

import data.database.CityListDBUtil;
import data.entity.CityListORM;

import java.util.Date;

/**
 * 运行实例
 * 
 * 1. onCreate() 方法进行初始化操作
 */
public class GlobalApp extends BaseApplication {
	private static final String Share_AppConfig_GetForumUrl = "Map_Share_AppConfig_GetForumUrl";
	private static final String Share_AppConfig_GetDownloadUrl = "Map_Share_AppConfig_GetDownloadUrl";
	private static final String Share_AppConfig_GetFriendUrl = "Map_Share_AppConfig_GetFriendUrl";
	private static final String Share_AppConfig_SysID = "Map_Share_AppConfig_SysID";
	private static final String Share_AppConfig_Mobile = "Map_Share_AppConfig_Mobile";
	private static final String Share_AppConfig_MemberNo = "Map_Share_AppConfig_MemberNo";
	private static final String Share_AppConfig_UserName = "Map_Share_AppConfig_UserName";
	private static final String Share_AppConfig_ShortName = "Map_Share_AppConfig_ShortName";
	private static final String Share_AppConfig_IMState = "Map_Share_AppConfig_IMState";
	private static final String Share_AppConfig_IMPassword = "Map_Share_AppConfig_IMPassword";
	private static final String Share_AppConfig_MemberRank = "Map_Share_AppConfig_MemberRank";
	private static final String Share_AppConfig_MemberType = "Map_Share_AppConfig_MemberType";
	private static final String Share_AppConfig_City = "Map_Share_AppConfig_City";
	/**
	 * Flags passed to getSharedPreferences for the other package's file so the values can be
	 * shared across processes.
	 */
	@SuppressLint("InlinedApi")
	private static int Share_Mode = Context.MODE_MULTI_PROCESS
			| Context.MODE_WORLD_WRITEABLE;// 多进程访问设置

	// 运行实例
	private static GlobalApp mInstance = null;

	/**
	 * Returns null until onCreate has run, so static callers such as ForumConfig must not run
	 * earlier.
	 */
	public static GlobalApp getGlobalApp() {
		return mInstance;
	}

	// 聊天服务
	public static ZhappHXSDKHelper hxSDKHelper = new ZhappHXSDKHelper();

	// 当前位置
	public SerializableLocation currentLocation = new SerializableLocation();

	@Override
	public void onCreate() {
		super.onCreate();

		// 运行实例
		mInstance = this;
		// 默认后台进程服务
		Intent intentRunService = new Intent(
				GlobalConstants.Broadcast_runService);
		// The action string is GlobalConstants.Broadcast_runService, and only receivers registered
		// for that exact action get it.
		sendBroadcast(intentRunService);

		// 更新城市数据，如果当前的城市数据为空
		if (!CityListDBUtil.getInstance(mInstance).isexist()) {
			// The Handler is created on the thread running onCreate, so the fill runs on that
			// thread's looper about 2000 ms later, not on a worker thread.
			Handler updateCityhandler = new Handler();
			updateCityhandler.postDelayed(updateCity, 2000);
		}

		// 启动环信服务
		hxSDKHelper.onInit(mInstance);
		hxSDKHelper.notifyForRecevingEvents();
	}

	/*
	 * 后台扫描城市并更新
	 */
	Runnable updateCity = new Runnable() {
		@Override
		public void run() {
			// Inserts city rows using the app's ContentResolver; it is posted only when isexist()
			// reported no data at startup.
			CityListDBUtil.getInstance(mInstance).batInsert(
					mInstance.getContentResolver());
		}
	};

	/**
	 * 获取位置
	 */
	public RGetLocInterface getLocatiionData = new RGetLocInterface() {
		// 百度地图的位置回传
		@Override
		public void onGetBaiduLoc(double Latitude, double Longitude,
				String CityNo, String CityName, String AddStr) {
			// With an empty city name, coordinates drop to 0 and placeholder names are used. The
			// lookup still uses that empty name, and on a match it writes the placeholder number
			// "100000".
			if (CommFunClass.IsEmpty(CityName)) {
				currentLocation.setLatitude(0);
				currentLocation.setLongitude(0);
				currentLocation.setLongName("未知城市");
				currentLocation.setAddress("未知地址");
				CityListORM cityORM = CityListDBUtil.getInstance(mInstance).get(
						CityName);
				if (cityORM != null) {
					currentLocation.setCityNo("100000");
					currentLocation.setShortName("未知");
				}
			} else {
				currentLocation.setLatitude(Latitude);
				currentLocation.setLongitude(Longitude);
				currentLocation.setLongName(CityName);
				currentLocation.setAddress(AddStr);
				CityListORM cityORM = CityListDBUtil.getInstance(mInstance).get(
						CityName);
				// With no matching city row, CityNo and ShortName keep whatever values the
				// previous callback left.
				if (cityORM != null) {
					currentLocation.setCityNo(cityORM.getId());
					currentLocation.setShortName(cityORM.getShortName());
				}
			}

			// The timestamp is set in both branches, so it records the time of the last callback,
			// not the last successful lookup.
			currentLocation.setLastupdatetime(new Date());
		}
	};

	// 返回系统配置信息
	public AppConfig GetAppConfig() {
		// On any exception the partly filled object is still returned. If createPackageContext
		// fails, for example because the package is missing, every field stays null.
		AppConfig pConfig = new AppConfig();
		try {
			Context loginContext = createPackageContext("com.zaldevel.jzplatform",
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences share = loginContext.getSharedPreferences(
					"com.zaldevel.jzplatform_preferences", Share_Mode);
			// 服务地址
			pConfig.setGetForumUrl(share.getString(Share_AppConfig_GetForumUrl,
					"http://forum.example/index.php/Admin/AppItfForum"));
			pConfig.setGetDownloadUrl(share.getString(
					Share_AppConfig_GetDownloadUrl,
					"http://forum.example/index.php/Admin/AppItfDownload"));
			pConfig.setGetFriendUrl(share.getString(
					Share_AppConfig_GetFriendUrl,
					"http://forum.example/index.php/Admin/AppItfFriend"));
			pConfig.setSysID(share.getString(Share_AppConfig_SysID, ""));
			pConfig.setMobile(share.getString(Share_AppConfig_Mobile, ""));
			pConfig.setMemberNo(share.getString(Share_AppConfig_MemberNo, ""));
			pConfig.setUserName(share.getString(Share_AppConfig_UserName, ""));
			// 如果ShortName 为没有定义，则默认为UserName
			pConfig.setShortName(share.getString(Share_AppConfig_ShortName,
					pConfig.getUserName()));
			pConfig.setIMState(share.getString(Share_AppConfig_IMState, ""));
			pConfig.setIMPassword(share.getString(
					Share_AppConfig_IMPassword, ""));
		} catch (Exception e) {
			Log.e("testlog", e.getMessage());
		}
		return pConfig;
	}

	// 保存登录信息
	public void SaveLoginInfo(String[] slLoginInfo) {
		try {
			Context loginContext = createPackageContext("com.zaldevel.jzplatform",
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences share = loginContext.getSharedPreferences(
					"com.zaldevel.jzplatform_preferences", Share_Mode);
			SharedPreferences.Editor editor = share.edit();
			// 用户标识
			editor.putString(Share_AppConfig_SysID, slLoginInfo[0]);
			// 用户名
			editor.putString(Share_AppConfig_UserName, slLoginInfo[1]);
			// 手机
			editor.putString(Share_AppConfig_Mobile, slLoginInfo[2]);
			// 会员号
			editor.putString(Share_AppConfig_MemberNo, slLoginInfo[3]);
			// 会员等级
			editor.putString(Share_AppConfig_MemberRank, slLoginInfo[4]);
			// 会员类型
			editor.putString(Share_AppConfig_MemberType, slLoginInfo[5]);
			// commit is synchronous and returns false when the write fails; the failure is only
			// logged.
			if (!editor.commit()) {
				Log.e("testlog", "SaveLoginInfo commit failed");
			}
		} catch (Exception e) {
			Log.e("testlog", e.getMessage());
		}
	}

	// 缺省城市标识
	public String getCity() {
		// Returns "" both when the key is absent and when the other package cannot be opened,
		// because the exception is swallowed without logging.
		String result = "";
		try {
			Context loginContext = createPackageContext("com.zaldevel.jzplatform",
					Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences share = loginContext.getSharedPreferences(
					"com.zaldevel.jzplatform_preferences", Share_Mode);
			result = share.getString(Share_AppConfig_City, "");
		} catch (Exception e) {
		}
		return result;
	}
}
