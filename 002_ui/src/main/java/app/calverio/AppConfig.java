/*
 * Holds one snapshot of the user's profile and app flags as plain fields, each with a getter and a
 * setter. GlobalApp.GetAppConfig builds a new instance from stored preferences on every call.
 * Nothing here persists or validates anything: setters only overwrite the field, and changed
 * values are not written back to storage.
 */
package app.calverio;

/**
 * Unset fields read as false for booleans and null for Strings. GetAppConfig sets every field, so
 * the strings it returns are empty rather than null when nothing is stored.
 */
public class AppConfig {
	private boolean IfOpenGuide; //   是否打开指南
	private boolean IfUserstatInfo; // 是否交费提示信息
	private boolean IfNewAPI; //是否新的接口
	/**
	 * GetAppConfig fills this from a preference key spelled GetMailUrl, with a built-in address as
	 * the default.
	 */
	private String GetMainUrl; //    主页面URL
    private String SysID; //    系统ID
    private String UserName; //    名称
    private String ShortName; //    简称
    private String Mobile; //    联系电话
    private String MemberNo; //会员编号
    private String MemberType; //会员类别
    private String MemberRank; //会员等级
    /**
     * Agent status is kept as text, not a boolean, exactly as stored from index 7 of the login
     * array in SaveLoginInfo.
     */
    private String IsAgent; //是否是代理
    private String IMState; //IM 状态
    private String IMPassword; // IM 密码
    /**
     * Filled from the separate LoginID argument of SaveLoginInfo, not from its array.
     */
    private String LoginID; //登陆ID

    /**
     * Accessor names drop the field's If prefix, except getIfNewAPI; getGetMainUrl keeps the
     * field's Get prefix.
     */
    public boolean getOpenGuide() {
        return this.IfOpenGuide;
    }

    public void setOpenGuide(boolean openGuide) {
        this.IfOpenGuide = openGuide;
    }
    
    public boolean getUserstatInfo() {
        return this.IfUserstatInfo;
    }

    public void setUserstatInfo(boolean userstatInfo) {
        this.IfUserstatInfo = userstatInfo;
    }
    
    public boolean getIfNewAPI() {
        return this.IfNewAPI;
    }

    public void setIfNewAPI(boolean ifNewAPI) {
        this.IfNewAPI = ifNewAPI;
    }

    public String getGetMainUrl() {
        return this.GetMainUrl;
    }

    public void setGetMainUrl(String getMainUrl) {
        this.GetMainUrl = getMainUrl;
    }
    
    public String getSysID() {
        return this.SysID;
    }

    public void setSysID(String sysID) {
        this.SysID = sysID;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        this.UserName = userName;
    }

    public String getShortName() {
        return ShortName;
    }

    public void setShortName(String shortName) {
        this.ShortName = shortName;
    }
    
    public String getMobile() {
        return this.Mobile;
    }

    public void setMobile(String mobile) {
        this.Mobile = mobile;
    }
    
    public String getMemberNo() {
        return this.MemberNo;
    }

    public void setMemberNo(String memberNo) {
        this.MemberNo = memberNo;
    }
    
    public String getMemberType() {
        return this.MemberType;
    }

    public void setMemberType(String memberType) {
        this.MemberType = memberType;
    }
    
    public String getMemberRank() {
        return this.MemberRank;
    }

    public void setMemberRank(String memberRank) {
        this.MemberRank = memberRank;
    }
    
    public String getIsAgent() {
        return this.IsAgent;
    }

    public void setIsAgent(String isAgent) {
        this.IsAgent = isAgent;
    }
    
    public String getIMState() {
        return this.IMState;
    }

    public void setIMState(String imState) {
        this.IMState = imState;
    }
    
    public String getIMPassword() {
        return this.IMPassword;
    }

    public void setIMPassword(String imPassword) {
        this.IMPassword = imPassword;
    }
    
    public String getLoginID() {
        return this.LoginID;
    }

    public void setLoginID(String loginID) {
        this.LoginID = loginID;
    }

}
