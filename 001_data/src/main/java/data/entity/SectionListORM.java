/*
 * Holds one forum section as listed: its name, image, type, note and follower counts, creation
 * date and favourite type. All of these are Strings with plain getters and setters. Its getXML
 * returns null, so it is never serialized into a request.
 */
package data.entity;

import java.io.Serializable;

/**
 * 板块集合对像
 */
public class SectionListORM extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = -2477727659571791430L;
	/**
	 * 主键
	 */
	private String SysID;	
	/**
	 * 板块名称
	 */
	private String Name;
	/**
	 * 板块图片路径	
	 */
	private String ImagePath;
	/**
	 * 板块类型	
	 */
	private String ForumType;
	/**
	 * 板块内日志数
	 */
	private String DaynoteNum;
	/**
	 * 板块被关注数
	 */
	private String ConcernNum;
	/**
	 * 板块创建日期
	 */
	private String CreateDate;
	/**
	 * 板块收藏类型	
	 */
	private String SectionType;
	
	
	public String getSysID() {
		return SysID;
	}

	public void setSysID(String sysid) {
		this.SysID = sysid;
	}
	
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		this.Name = name;
	}	
	
	public String getImagePath() {
		return ImagePath;
	}

	public void setImagePath(String imagepath) {
		this.ImagePath = imagepath;
	}
	
	public String getForumType() {
		return ForumType;
	}

	public void setForumType(String forumtype) {
		this.ForumType = forumtype;
	}
	
	/**
	 * The counts are Strings, so any arithmetic or sorting on DaynoteNum or ConcernNum needs an
	 * explicit parse, and a non-numeric value only fails at that point.
	 */
	public String getDaynoteNum() {
		return DaynoteNum;
	}

	public void setDaynoteNum(String daynotenum) {
		this.DaynoteNum = daynotenum;
	}
	
	public String getConcernNum() {
		return ConcernNum;
	}

	public void setConcernNum(String concernnum) {
		this.ConcernNum = concernnum;
	}
	
	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createdate) {
		this.CreateDate = createdate;
	}
	
	public String getSectionType() {
		return SectionType;
	}

	public void setSectionType(String sectiontype) {
		this.SectionType = sectiontype;
	}

	@Override
	public String getXML() {
		
		return null;
	}

}
