/*
 * Holds one row of a note list: ids, title, city, creator, creation and modification dates as
 * Longs, three String flags for image, top and essence, and Integer reply and read counts. Values
 * are stored exactly as set, and getXML returns null.
 */
package data.entity;

import java.io.Serializable;

public class NoteListORM extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2477727659571791432L;
	/**本地化序号**/
	private Integer SysID;
	/**心情编号**/
	private String  NoteID;
	/**区域编号**/
	private String  ForumID;
	/**心情标题**/
	private String  Title;
    /**城市编号**/
	private String  CityNo;
	/**城市名称**/
	private String CityName;
	/**创建人名称**/
	private String  Creater;
	/**创建日期**/
	private Long CreateDate;
	/**修改日期**/
	private Long  ModifyDate;
	/**是否有图片**/
	private String IsImage;
	/**是否置顶**/
	private String IsTop;
	/**是否精华**/
	private String  IsEssence;
	/**回复数量**/
	private Integer  ReplyNum;
	/**阅读数量**/
	private Integer  ReadNum;
	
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
	
	
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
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
	
	
	public String getCreater() {
		return Creater;
	}
	public void setCreater(String creater) {
		Creater = creater;
	}
	
	public Long getCreateDate() {
		return CreateDate;
	}
	public void setCreateDate(Long createdate) {
		CreateDate = createdate;
	}
	
	public Long getModifyDate() {
		return ModifyDate;
	}
	public void setModifyDate(Long modifydate) {
		ModifyDate = modifydate;
	}
	
	/**
	 * IsImage, IsTop and IsEssence are Strings, not booleans; this class does not define or check
	 * their values.
	 */
	public String getIsImage() {
		return IsImage;
	}
	public void setIsImage(String isImage) {
		IsImage = isImage;
	}
	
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
	 * Counts are Integer; a missing count reads back as null, not 0, and unboxing it throws
	 * NullPointerException.
	 */
	public Integer getReplyNum() {
		return ReplyNum;
	}
	public void setReplyNum(Integer replynum) {
		ReplyNum = replynum;
	}
	public Integer getReadNum() {
		return ReadNum;
	}
	public void setReadNum(Integer readNum) {
		ReadNum = readNum;
	}	
	
	
	/**
	 * Returns null; list rows are read-only data with no XML form here.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
