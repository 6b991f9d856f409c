/*
 * Constants shared across the app: the database file name, app-defined broadcast action strings,
 * and activity request codes. The request codes are grouped by source: 1000x for camera capture,
 * 2000x for gallery pick and 3000x for crop. The last digit names the target screen, so 5 means
 * head icon in 10005, 20005 and 30005.
 */
package app.calverio;

import com.zaldevel.baseclass.BaseConstants;

/**
 * 静态的常量
 * 
 */
public class GlobalConstants extends BaseConstants {
	// 数据库名
	public static final String DATABSE_NAME = "forum_data.db";
	//广播
	public static final String Broadcast_runService = "android.intent.action.runService";//后台运行服务
	/**
	 * These actions use the android.intent.action prefix but are app-defined, so senders and
	 * receivers must use these exact strings.
	 */
	public static final String Broadcast_BootAppCache = "android.intent.action.bootAppCache";//启动应用缓存
	public static final String Broadcast_getAddFriend = "android.intent.action.getAddFriend";//跳转到添加好友界面
	
	// 照片获取【摄像头拍摄】
	public static final int Activity_Result_SelectPic_Tack_CreateSection = 10001;//新建区块【拍摄】
	/**
	 * Camera code for posting a note; its gallery counterpart, 20002, differs only in the leading
	 * digit.
	 */
	public static final int Activity_Result_SelectPic_Tack_IssueNote = 10002;//发表笔记【拍摄】
	public static final int Activity_Result_SelectPic_Tack_ReplyNote = 10003;//笔记回复【拍摄】
	public static final int Activity_Result_SelectPic_Tack_FriendMessage = 10004;//好友留言【拍摄】
	public static final int Activity_Result_SelectPic_Tack_HeadIcon = 10005;//更换头像【拍摄】
	// 照片获取【选择图片】
	public static final int Activity_Result_SelectPic_Pick_CreateSection = 20001;//新建区块【选择图片】
	public static final int Activity_Result_SelectPic_Pick_IssueNote = 20002;//发表笔记【选择图片】
	public static final int Activity_Result_SelectPic_Pick_ReplyNote = 20003;//笔记回复【选择图片】
	public static final int Activity_Result_SelectPic_Pick_FriendMessage = 20004;//好友留言【选择图片】
	public static final int Activity_Result_SelectPic_Pick_HeadIcon = 20005;//更换头像【选择图片】
	// 照片获取【剪裁】
	public static final int Activity_Result_SelectPic_Crop_CreateSection = 30001;//新建区块【剪裁】
	/**
	 * Crop codes exist only for create-section (30001) and head-icon (30005), and they keep the
	 * same last digit as the matching capture and pick codes.
	 */
	public static final int Activity_Result_SelectPic_Crop_HeadIcon= 30005;//更换头像【剪裁】
	
	//设置联系人的别名返回标识
	public static final int Activity_Result_SetAliasName = 800100;
}
