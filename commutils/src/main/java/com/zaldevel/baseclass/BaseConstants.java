/*
 * Shared constants for the app, grouped by use: server URLs, server folder codes, activity request
 * codes, broadcast actions, error and return codes, location commands, template open keys, file
 * name prefixes, package names and the local folder name. Nothing here computes a value; the other
 * classes read these fields directly.
 */
package com.zaldevel.baseclass;

public class BaseConstants {	
	//服务器地址
	public static final String App_HomePage = "http://app.example/";
	/**
	 * The URLs ending in %s.html hold one format placeholder, which must be filled with a value,
	 * for example by String.format, before the URL is used.
	 */
	public static final String App_AppItfUrl = "http://app.example/index.php/Admin/AppItf";
	public static final String App_NewsUrl = "http://app.example/index.php/Admin/AppWeb/shownews/pid/%s.html";
	public static final String App_SrateMentUrl = "http://app.example/index.php/Admin/AppWeb/appstatement/pid/%s.html";
	public static final String App_ShareUrl = "http://app.example/index.php/Home/Share/index/pid/%s.html";
	public static final String App_EwmWebURL = "http://link.example/ewm";
	
	//服务器文件夹代号值 根据网址路径注明来区分文件夹路径拼接
	public static final String FriendHeads = "friend/heads";
	public static final String FriendMsg = "friend/msgs";
	public static final String ForumNote = "forum/notes";
	public static final String ForumLogo = "forum/flogo";
	public static final String MCenterHead = "mcenter/heads";
	
	//ActivityResult标识
	public static final int Activity_Result_OpenWelcome = 999000;
	/**
	 * All of these are 999xxx values, which lie outside BaseImageActivity's camera, album and crop
	 * ranges (10001 to 39999), so its onActivityResult passes them on to super. They are not in
	 * numeric order, but each value must stay distinct from the others.
	 */
	public static final int Activity_Result_HiddenProgress = 999100;
	public static final int Activity_Result_EwmPhoto = 999101;
	public static final int Activity_Result_EwmUrl = 999102; 
	public static final int Activity_Result_Contact = 999105;
	public static final int Activity_Result_EwmValue = 999103; 
	public static final int Activity_Result_Shake = 999104;
	public static final int Activity_Result_Video = 999106;
	public static final int Activity_Result_Audio = 999107;
	
	//广播
	public static final String Broadcast_loginIM = "android.intent.action.loginIM";
	/**
	 * Action strings for broadcast intents; a sender and its receiver must use the same value for
	 * the broadcast to reach it.
	 */
	public static final String Broadcast_logoutIM = "android.intent.action.logoutIM";
	public static final String Broadcast_Otherlogin = "android.intent.action.Otherlogin";
	public static final String Broadcast_MessageShow = "android.intent.action.MessageShow";
	public static final String Broadcast_MessageClose = "android.intent.action.MessageClose";
		
	//错误提示
	public static final int Msg_Http_NetError = -1;
	/**
	 * These error codes are negative, so none of them can be mistaken for Return_Failure (0) or
	 * Return_Succeed (1).
	 */
	public static final int Msg_Http_TextError = -2;
	public static final int Msg_Http_Exception = -3;
	public static final int Msg_Http_ReturnError = -4;	
	
	//定位
	public static final String Location_setStopLoc = "setStopLoc";
	public static final String Location_getOnce = "getOnce";
	public static final String Location_getMoreOnce = "getMoreOnce";
	
	//返回值定义
	public final static int Return_Failure = 0;
	public final static int Return_Succeed = 1;	
	
	//系统模板打开标识	
	public static final String Open_ZaldevelEtpinfo = "Zaldevel_EditEtpinfo";
	public static final String Open_ZaldevelPrlinfo = "Zaldevel_EditPrlinfo";
	public static final String Open_ZaldevelAgent= "Zaldevel_AgentManage";
	public static final String Open_ZaldevelReceive = "Zaldevel_ReceiveInvite";
	public static final String Open_ZaldevelProSearch = "Zaldevel_ProSearch";
	public static final String Open_ZaldevelProductMore = "Zaldevel_ProductMore";
	public static final String Open_ZaldevelEtpSearch= "Zaldevel_EtpSearch";
	public static final String Open_ZaldevelPrlSearch= "Zaldevel_PslSearch";
	public static final String Open_ZaldevelLogin = "Zaldevel_ShowLogin";
	public static final String Open_ZaldevelMyDynamic = "Zaldevel_MyDynamic";
	public static final String Open_ZaldevelOpenURL = "Zaldevel_ShowOpenURL";
	//论坛模板打开标识
	public static final String Open_ZaldevelForum = "Forum_MainForum";
	public static final String Open_ZaldevelMyMessage = "Forum_MyMessage";
	public static final String Open_ZaldevelFriend = "Forum_MyFriend";
	public static final String Open_ZaldevelEWM = "Forum_EWM";
	public static final String Open_ZaldevelMyBrowse = "Forum_MyBrowse";
	public static final String Open_ZaldevelMyFavorite = "Forum_MyFavorite";
	public static final String Open_ZaldevelMyShop = "Forum_MyShop";
	public static final String Open_ZaldevelChat = "Forum_MyChat";
	public static final String Open_ZaldevelShownote = "Forum_Shownotelist";
	public static final String Open_ZaldevelShowFriend = "Forum_ShowFriend";
		
	//文件标识
	public static final String File_Jpg = "jpg_";
	/**
	 * These are prefixes that end in an underscore, not file extensions.
	 */
	public static final String File_Mp3 = "mp3_";
	public static final String File_Mp4 = "mp4_";
	
	//包名
	public static final String JzPackageName = "com.zaldevel.jzplatform";
	public static final String ForumPackageName = "com.zaldevel.forum";
		
	public static final int MemberStart = 12000;
	public static final int MemberEnd = 14001;
	
	//文件目录
	public static final String App_CommDir = "ex999";	
	
}
