/*
 * Holds a reply as read back, with its praise and comment counters and the current user's praise
 * flag, in plain fields with getters and setters. Unlike ReplyNoteAddORM, it has no ReplyID,
 * ChoosePath or IssueAddr. Its getXML returns null, so it produces no request string.
 */
package data.entity;

import java.io.Serializable;

/**
 * 跟帖对像
 */
public class ReplyNoteORM extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = -2477727659571791434L;
	/**
	 * 主键
	 */
	private Integer SysID;
	/**
	 * 日志ID
	 */
	private Integer NoteID;
	/**
	 * 正文
	 */
	private String FContext;
	/**
	 * 图片路径
	 */
	private String ImagePath;
	/**
	 * 发表城市编号
	 */
	private String CityNo;
	/**
	 * 发表城市名称
	 */
	private String CityName;
	/**
	 * 纬度
	 */
	private String Latitude;
	/**
	 * 经度
	 */
	private String Longitude;
	/**
	 * 谁发表
	 */
	private String Creater;
	
	/**
	 * The poster's ID, kept as a String alongside Creater.
	 */
	private String CreateID;
	
	/**
	 * 发表日期
	 */
	private Long CreateDate;
	/**
	 * 赞的数目
	 */
	private Integer PraiseNum;
	/**
	 * 跟帖数
	 */
	private Integer CommentNum;
	/**
	 * 是否我赞过
	 */
	private Integer MyPraise;
			
	
	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysid) {
		SysID = sysid;
	}


	public Integer getNoteID() {
		return NoteID;
	}

	public void setNoteID(Integer noteid) {
		NoteID = noteid;
	}

	public String getFContext() {
		return FContext;
	}

	public void setFContext(String fcontext) {
		this.FContext = fcontext;
	}

	public String getImagePath() {
		return ImagePath;
	}

	public void setImagePath(String imagepath) {
		this.ImagePath = imagepath;
	}
	

	public String getCityNo() {
		return CityNo;
	}

	public void setCityNo(String cityno) {
		this.CityNo = cityno;
	}

	public String getCityName() {
		return CityName;
	}

	public void setCityName(String cityname) {
		this.CityName = cityname;
	}

	public String getLatitude() {
		return Latitude;
	}

	public void setLatitude(String latitude) {
		this.Latitude = latitude;
	}

	public String getLongitude() {
		return Longitude;
	}

	public void setLongitude(String longitude) {
		this.Longitude = longitude;
	}

	public String getCreater() {
		return Creater;
	}

	public void setCreater(String creater) {
		this.Creater = creater;
	}
	
	public String getCreateID() {
		return CreateID;
	}

	public void setCreateID(String createid) {
		this.CreateID = createid;
	}

	/**
	 * CreateDate is a Long here; ReplyNoteAddORM formats its own Long CreateDate with
	 * getDateFarmat before sending.
	 */
	public Long getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Long createdate) {
		this.CreateDate = createdate;
	}
	
	public Integer getPraiseNum() {
		return PraiseNum;
	}

	public void setPraiseNum(Integer praisenum) {
		this.PraiseNum = praisenum;
	}
	
	public Integer getCommentNum() {
		return CommentNum;
	}

	public void setCommentNum(Integer commentnum) {
		this.CommentNum = commentnum;
	}
	
	/**
	 * MyPraise is an Integer rather than a boolean, so callers compare its value and must handle
	 * null, which it holds until setMyPraise is called.
	 */
	public Integer getMyPraise() {
		return MyPraise;
	}

	public void setMyPraise(Integer mypraise) {
		this.MyPraise = mypraise;
	}

	@Override
	public String getXML() {
		
		// No request string is built for this type, so callers of getXML get null.
		return null;
	}
}
