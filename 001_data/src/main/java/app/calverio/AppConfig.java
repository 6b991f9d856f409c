/*
 * Plain holder for the login and server settings that GlobalApp.GetAppConfig reads from another
 * package's shared preferences. Every field is a String with a getter and setter that store and
 * return it unchanged, and nothing here validates or saves values.
 */
package app.calverio;

/**
 * 系统配置信息
 * 
 */
public class AppConfig {
	/**
	 * Fields stay null until a setter runs, and GetAppConfig leaves all of them null if opening
	 * the other package's preferences throws before its first setter.
	 */
	private String GetForumUrl;
	private String GetDownloadUrl;
	private String GetFriendUrl;
	private String SysID;
	private String UserName;
	/**
	 * GetAppConfig falls back to the stored UserName when no ShortName key exists, so the two can
	 * be equal without ShortName ever being saved.
	 */
	private String ShortName;
	private String Mobile;
	private String MemberNo;
	private String IMState;// 聊天服务注册信息
	private String IMPassword;// 聊天服务注册密码

	public String getGetForumUrl() {
		return GetForumUrl;
	}

	public void setGetForumUrl(String value) {
		GetForumUrl = value;
	}

	public String getGetDownloadUrl() {
		return GetDownloadUrl;
	}

	public void setGetDownloadUrl(String value) {
		GetDownloadUrl = value;
	}

	public String getGetFriendUrl() {
		return GetFriendUrl;
	}

	public void setGetFriendUrl(String value) {
		GetFriendUrl = value;
	}

	public String getSysID() {
		return SysID;
	}

	public void setSysID(String value) {
		SysID = value;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String value) {
		UserName = value;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String value) {
		ShortName = value;
	}

	public String getMobile() {
		return Mobile;
	}

	public void setMobile(String value) {
		Mobile = value;
	}

	public String getMemberNo() {
		return MemberNo;
	}

	public void setMemberNo(String value) {
		MemberNo = value;
	}

	public String getIMState() {
		return IMState;
	}

	public void setIMState(String value) {
		IMState = value;
	}

	public String getIMPassword() {
		return IMPassword;
	}

	public void setIMPassword(String value) {
		IMPassword = value;
	}
}
