/*
 * Holds the full detail of one note: ids, forum, title, body, image path, city, coordinates as
 * strings, creator, a Long date, String essence and top flags, and Integer counts of replies,
 * praises and comments plus the viewer's own praise and favourite markers. Unlike NoteAddORM, it
 * has no issue address or chosen image path, and getXML returns null, so it is used only to hold
 * data.
 */
package data.entity;

import java.io.Serializable;

public class NoteORM extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2477727659571791433L;
	/**本地化序号**/
	private Integer SysID;
	/**心情编号**/
	private String  NoteID;
	/**区域编号**/
	private String  ForumID;
	/**区域名称**/
	private String  ForumName;
	/**心情标题**/
	private String  Title;
	/**心情内容**/
	private String  FContext;
	/**图片路径**/
    private String  ImagePath;	
    /**城市编号**/
	private String  CityNo;
	/**城市名称**/
	private String CityName;
	/**纬度**/
	private String  Latitude;
	/**经度**/
	private String  Longitude;
	/**创建人名称**/
	private String  Creater;
	/**创建人**/
	private String  CreateID;
	/**创建日期**/
	private Long CreateDate;
	/**是否精华**/
	private String  IsEssence;
	/**是否置顶**/
	private String IsTop;
	/**回复数量**/
	private Integer  ReplyNum;
	/**支持数量**/
	private Integer  PraiseNum;
	
	//评论数量
	private Integer  CommentNum;
	
	//我支持
	private Integer  MyPraise;
	//我收藏
	private Integer  MyFavorit;
	
	public Integer getSysID() {
		return SysID;
	}
	public void setSysID(Integer sysid) {
		SysID = sysid;
	}
	public String getNoteID() {
		return NoteID;
	}
	public void setNoteID(String noteid) {
		NoteID = noteid;
	}
	public String getForumID() {
		return ForumID;
	}
	public void setForumID(String forumid) {
		ForumID = forumid;
	}
	
	public String getForumName() {
		return ForumName;
	}
	public void setForumName(String forumname) {
		ForumName = forumname;
	}
	
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getFContext() {
		return FContext;
	}
	public void setFContext(String fcontext) {
		FContext = fcontext;
	}
	public String getImagePath() {
		return ImagePath;
	}
	public void setImagePath(String imagepath) {
		ImagePath = imagepath;
	}
	
	
	public String getCityNo() {
		return CityNo;
	}
	public void setCityNo(String cityno) {
		CityNo = cityno;
	}
	public String getCityName() {
		return CityName;
	}
	public void setCityName(String cityname) {
		CityName = cityname;
	}
	
	
	/**
	 * Latitude and Longitude are kept as text; no numeric parsing or range check happens here.
	 */
	public String getLatitude() {
		return Latitude;
	}
	public void setLatitude(String latitude) {
		Latitude = latitude;
	}
	public String getLongitude() {
		return Longitude;
	}
	public void setLongitude(String longitude) {
		Longitude = longitude;
	}
	public String getCreater() {
		return Creater;
	}
	public void setCreater(String creater) {
		Creater = creater;
	}
	
	public String getCreateID() {
		return CreateID;
	}
	public void setCreateID(String createid) {
		CreateID = createid;
	}
	
	
	public Long getCreateDate() {
		return CreateDate;
	}
	public void setCreateDate(Long createdate) {
		CreateDate = createdate;
	}
	
	/**
	 * Flag stored as a String, in the same form as in NoteListORM.
	 */
	public String getIsEssence() {
		return IsEssence;
	}
	public void setIsEssence(String isEssence) {
		IsEssence = isEssence;
	}
	
	public String getIsTop() {
		return IsTop;
	}
	public void setIsTop(String isTop) {
		IsTop = isTop;
	}
	
	/**
	 * Reply, praise and comment counts are separate Integer fields; nothing here derives one from
	 * another or keeps them non-negative.
	 */
	public Integer getReplyNum() {
		return ReplyNum;
	}
	public void setReplyNum(Integer replynum) {
		ReplyNum = replynum;
	}
	public Integer getPraiseNum() {
		return PraiseNum;
	}
	public void setPraiseNum(Integer praisenum) {
		PraiseNum = praisenum;
	}

	
	public Integer getCommentNum() {
		return CommentNum;
	}
	public void setCommentNum(Integer commentnum) {
		CommentNum = commentnum;
	}
	
	/**
	 * MyPraise and MyFavorit are Integer markers for the current viewer, not counts; their meaning
	 * is fixed by whoever fills them.
	 */
	public Integer getMyPraise() {
		return MyPraise;
	}
	public void setMyPraise(Integer myPraise) {
		MyPraise = myPraise;
	}
	public Integer getMyFavorit() {
		return MyFavorit;
	}
	public void setMyFavorit(Integer myFavorit) {
		MyFavorit = myFavorit;
	}

	/**
	 * Returns null; note details are not serialized here.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
