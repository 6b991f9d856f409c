/*
 * Stores the signed-in user's profile and app flags in one SharedPreferences file and rebuilds
 * them as an AppConfig on request. Every method opens that same file by name on each call. Writers
 * do their own edit and blocking commit for each key, and readers supply a default for any missing
 * key. onCreate stores the instance that getGlobalApp returns and then sends the run-service
 * broadcast. SaveLoginInfo fills the profile keys and ClearLoginInfo blanks some of them; setCity,
 * setMessage and the two Save flag methods change single keys in between.
 */
package app.calverio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zaldevel.baseclass.BaseApplication;

public class GlobalApp extends BaseApplication {
	/**
	 * Set only in onCreate, so getGlobalApp returns null until the platform has created this
	 * Application.
	 */
	private static GlobalApp mInstance = null;
	private static final String Share_AppConfig_Tag = "com.zaldevel.jzplatform_preferences";    //  共享参数标识
    /**
     * Share_Mode ORs MODE_PRIVATE with MODE_MULTI_PROCESS, and the annotation silences the lint
     * check on it. Methods that pass MODE_PRIVATE alone still open the same file, because the file
     * is chosen by name.
     */
    @SuppressLint("InlinedApi")
	private static int Share_Mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;  // 共享标识模式
    private static final String Share_AppConfig_IfOpenGuide = "Map_Share_AppConfig_IfOpenGuide";    //  是否开启指南页面
	private static final String Share_AppConfig_UserstatInfo = "Map_Share_AppConfig_UserstatInfo"; // 是否交费提示信息
	private static final String Share_AppConfig_NewAPI = "Map_Share_AppConfig_NewAPI";    //  是否打开新接口
	/**
	 * The key string says Mail, but it holds the value for AppConfig's GetMainUrl. Renaming the
	 * string would leave values already stored under the old key unread.
	 */
	private static final String Share_AppConfig_GetMailUrl = "Map_Share_AppConfig_GetMailUrl";    //  主页面URL
	private static final String Share_AppConfig_SysID = "Map_Share_AppConfig_SysID";    //  SID
	private static final String Share_AppConfig_UserName = "Map_Share_AppConfig_UserName";    //  名称
	private static final String Share_AppConfig_Mobile = "Map_Share_AppConfig_Mobile";    //  联系电话
	private static final String Share_AppConfig_MemberNo = "Map_Share_AppConfig_MemberNo";    //  会员编号
	private static final String Share_AppConfig_MemberRank = "Map_Share_AppConfig_MemberRank";    //  会员等级
	private static final String Share_AppConfig_MemberType = "Map_Share_AppConfig_MemberType";    //  会员类别
	private static final String Share_AppConfig_ShortName = "Map_Share_AppConfig_ShortName";    //  简称
	private static final String Share_AppConfig_IsAgent = "Map_Share_AppConfig_IsAgent";    //  是否是代理
	private static final String Share_AppConfig_IMState = "Map_Share_AppConfig_IMState";    //  IM 状态
	private static final String Share_AppConfig_IMPassword = "Map_Share_AppConfig_IMPassword";    //  IM 密码
	private static final String Share_AppConfig_LoginId = "Map_Share_AppConfig_LoginId";    //  LoginId
	/**
	 * The City key is written by SaveLoginInfo and setCity and read only by getCity, never by
	 * GetAppConfig.
	 */
	private static final String Share_AppConfig_City = "Map_Share_AppConfig_City";
	private static final String Share_AppConfig_MessageWarn = "Map_Share_AppConfig_MessageWarn";    //  是否消息提醒
	public static GlobalApp getGlobalApp() { 
		return mInstance;
	}

    public void onCreate() {
		super.onCreate();
		// Assigned before the broadcast below, so getGlobalApp is non-null by the time this method
		// returns.
		mInstance = this;
		/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
		 * 发送广播，运行启动服务   
		 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
		Intent intentJzRunService = new Intent(GlobalConstants.Broadcast_JzRunService);
		// The intent carries only the GlobalConstants.Broadcast_JzRunService action and no extras.
		sendBroadcast(intentJzRunService) ; 
 
    }
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 获取应用程序配置信息   
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
	public AppConfig GetAppConfig() { 
		// A new object is built on each call, so setters on the returned AppConfig change only
		// that object and never the stored values. Persist changes through the Save and set
		// methods of this class.
		AppConfig pConfig = new AppConfig();
	    SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
	    pConfig.setOpenGuide(share.getBoolean(Share_AppConfig_IfOpenGuide, false));
	    pConfig.setUserstatInfo(share.getBoolean(Share_AppConfig_UserstatInfo, false));
	    // The defaults are false for both earlier flags and true for the new-API flag. Every
	    // string field below defaults to empty, so a fresh install yields "" rather than null.
	    pConfig.setIfNewAPI(share.getBoolean(Share_AppConfig_NewAPI, true));
	    // Falls back to a built-in address when the key is absent; no method in this class writes
	    // this key.
	    pConfig.setGetMainUrl(share.getString(Share_AppConfig_GetMailUrl,"http://service.example/index.php/Admin/AppItf"));
	    pConfig.setSysID(share.getString(Share_AppConfig_SysID, ""));
	    pConfig.setUserName(share.getString(Share_AppConfig_UserName, ""));
	    pConfig.setMobile(share.getString(Share_AppConfig_Mobile, ""));
	    pConfig.setMemberNo(share.getString(Share_AppConfig_MemberNo, ""));
	    pConfig.setMemberRank(share.getString(Share_AppConfig_MemberRank, ""));
	    pConfig.setMemberType(share.getString(Share_AppConfig_MemberType, ""));
	    pConfig.setShortName(share.getString(Share_AppConfig_ShortName, ""));
	    pConfig.setIsAgent(share.getString(Share_AppConfig_IsAgent, ""));
	    pConfig.setIMState(share.getString(Share_AppConfig_IMState, ""));
	    pConfig.setIMPassword(share.getString(Share_AppConfig_IMPassword, ""));
	    pConfig.setLoginID(share.getString(Share_AppConfig_LoginId, ""));
	    return pConfig;
    }
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 保存登陆信息   
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
	public void SaveLoginInfo(String [] slLoginInfo,String LoginID) { 
	    // slLoginInfo needs at least 11 entries: indexes 0 to 9 go to profile keys and index 10
	    // goes to City. With a 5-entry array, indexes 0 to 4 are committed and index 5 throws
	    // ArrayIndexOutOfBoundsException. A null array throws NullPointerException.
	    SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
	    // Each key gets its own edit and blocking commit, so twelve writes happen in order. Index
	    // 4 is MemberType and index 5 is MemberRank, the reverse of GetAppConfig's read order.
	    share.edit().putString(Share_AppConfig_SysID, slLoginInfo[0]).commit();
	    share.edit().putString(Share_AppConfig_UserName, slLoginInfo[1]).commit();
	    share.edit().putString(Share_AppConfig_Mobile, slLoginInfo[2]).commit();
	    share.edit().putString(Share_AppConfig_MemberNo, slLoginInfo[3]).commit();
	    share.edit().putString(Share_AppConfig_MemberType, slLoginInfo[4]).commit();
	    share.edit().putString(Share_AppConfig_MemberRank, slLoginInfo[5]).commit();
	    share.edit().putString(Share_AppConfig_ShortName, slLoginInfo[6]).commit();
	    share.edit().putString(Share_AppConfig_IsAgent, slLoginInfo[7]).commit();
	    share.edit().putString(Share_AppConfig_IMState, slLoginInfo[8]).commit();
	    share.edit().putString(Share_AppConfig_IMPassword, slLoginInfo[9]).commit();
	    share.edit().putString(Share_AppConfig_City, slLoginInfo[10]).commit();
	    // LoginID comes from the separate parameter, not from the array.
	    share.edit().putString(Share_AppConfig_LoginId, LoginID).commit();
    }
	
    //修改登录信息中的昵称
    public void setUserName(String userName){
    	// Opens with MODE_PRIVATE alone rather than Share_Mode, as setShortName, setCity and
    	// setMessage also do; the file name, and so the stored data, is the same.
    	SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, MODE_PRIVATE);
    	// Changes only the stored value; an AppConfig already returned by GetAppConfig keeps the
    	// old name until it is fetched again.
    	share.edit().putString(Share_AppConfig_UserName, userName).commit();
    }
    
    public void setShortName(String shortName){
    	SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, MODE_PRIVATE);
    	share.edit().putString(Share_AppConfig_ShortName, shortName).commit();
    }

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 退出登陆后，清除登陆信息   
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
	public void ClearLoginInfo() { 
	    SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
	    // Writes empty strings instead of removing keys, so GetAppConfig returns "" for these six
	    // either way. ShortName, IsAgent, IMState, IMPassword, City and LoginId keep what
	    // SaveLoginInfo stored.
	    share.edit().putString(Share_AppConfig_SysID, "").commit();
	    share.edit().putString(Share_AppConfig_UserName, "").commit();
	    share.edit().putString(Share_AppConfig_Mobile, "").commit();
	    share.edit().putString(Share_AppConfig_MemberNo, "").commit();
	    share.edit().putString(Share_AppConfig_MemberRank, "").commit();
	    share.edit().putString(Share_AppConfig_MemberType, "").commit();
    }
    
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 保存是否展开了指南页面信息   
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
	public void SaveIfOpenGuide(boolean bIfOpenGuide) { 
	    SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
	    // Overwrites the flag that GetAppConfig passes to setOpenGuide, which defaults to false
	    // when never written.
	    share.edit().putBoolean(Share_AppConfig_IfOpenGuide, bIfOpenGuide).commit();
    }
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 保存是否展开了缴费提示信息   
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
	public void SaveIfUserstatInfo(boolean bIfUserstatInfo){
		SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag,Share_Mode);
		// Overwrites the flag that GetAppConfig passes to setUserstatInfo, which defaults to false
		// when never written.
		share.edit().putBoolean(Share_AppConfig_UserstatInfo, bIfUserstatInfo).commit();
	}
	
	//修改当前所在城市
    public void setCity(String cityCode){
    	SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, MODE_PRIVATE);
    	share.edit().putString(Share_AppConfig_City, cityCode).commit();
    }
    
	//获取当前所在地级市ID
    public String getCity(){
    	SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
		// Returns an empty string until SaveLoginInfo or setCity has stored a city.
		return share.getString(Share_AppConfig_City, "");
    }

	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  
	 * 优秀会员信息发布提醒
	 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *  */
    public void setMessage(Boolean message){
		SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, MODE_PRIVATE);
		// message is unboxed for putBoolean, so passing null throws NullPointerException.
		share.edit().putBoolean(Share_AppConfig_MessageWarn, message).commit();
	}
	public Boolean getMessage(){
		SharedPreferences share = getSharedPreferences(Share_AppConfig_Tag, Share_Mode);
		// A primitive read boxed on return, so never null; it is false when the key was never
		// written.
		return share.getBoolean(Share_AppConfig_MessageWarn, false);
	}


}
