/*
 * Holds a forum section's details and builds the request string for sending one. getXML copies
 * ForumID, ForumName, ImagePath, FContext, ForumType and ForumAdmin into a map and URL-encodes
 * only the name and the description. It then serializes the map with
 * CommFunClass.getHttpRequestXML and strips every '#' and '%23'. SysID, ForumAdminName, IfConcern
 * and UpdateTime are carried but never sent.
 */
package data.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 板块对像
 */
public class SectionORM extends BaseEntity implements Serializable {
	
	private static final long serialVersionUID = -2477727659571791429L;
	/**
	 * 主键
	 */
	private Integer SysID;
	/**
	 * 板块ID
	 */
	private String ForumID;
	/**
	 * 板块名称
	 */
	private String ForumName;
	/**
	 * 图片
	 */
	private String ImagePath;
	
	/**
	 * 描述内容
	 */
	private String FContext;
	/**
	 * 板块类型
	 */
	private String ForumType;
	/**
	 * 版主
	 */
	private String ForumAdmin;
	/**
	 * 版主名称
	 */
	private String ForumAdminName;
	/**
	 * 是否关注（即收藏）
	 */
	private String IfConcern;
	/**
	 * 更新日期
	 */
	private Long UpdateTime;
	
	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysid) {
		SysID = sysid;
	}	
	
	public String getForumID() {
		return ForumID;
	}

	public void setForumID(String forumid) {
		this.ForumID = forumid;
	}
	
	public String getForumName() {
		return ForumName;
	}

	public void setForumName(String forumname) {
		this.ForumName = forumname;
	}
	
	public String getImagePath() {
		return ImagePath;
	}

	public void setImagePath(String imagepath) {
		this.ImagePath = imagepath;
	}
	
	public String getFContext() {
		return FContext;
	}

	public void setFContext(String fcontext) {
		this.FContext = fcontext;
	}

	public String getForumType() {
		return ForumType;
	}

	public void setForumType(String forumtype) {
		this.ForumType = forumtype;
	}
	
	public String getForumAdmin() {
		return ForumAdmin;
	}

	public void setForumAdmin(String forumadmin) {
		this.ForumAdmin = forumadmin;
	}
	
	public String getForumAdminName() {
		return ForumAdminName;
	}

	public void setForumAdminName(String forumadminname) {
		this.ForumAdminName = forumadminname;
	}
	
	/**
	 * IfConcern is a String, not a boolean, so callers compare its text.
	 */
	public String getIfConcern() {
		return IfConcern;
	}

	public void setIfConcern(String ifconcern) {
		this.IfConcern = ifconcern;
	}

	public Long getUpdateTime() {
		return UpdateTime;
	}

	public void setUpdateTime(Long updatetime) {
		this.UpdateTime = updatetime;
	}

	@Override
	public String getXML() {
		// ForumName and FContext must be non-null: URLEncoder.encode throws NullPointerException
		// on null, and only UnsupportedEncodingException is caught.
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("ForumID", this.ForumID);
			map.put("ForumName", URLEncoder.encode(this.ForumName,"utf-8"));
			// ImagePath goes out unencoded here, unlike in ReplyNoteAddORM, so a '#' in it is
			// removed in raw form by the second loop.
			map.put("ImagePath", this.ImagePath);
			map.put("FContext", URLEncoder.encode(this.FContext,"utf-8"));
			map.put("ForumType", this.ForumType);
			map.put("ForumAdmin", this.ForumAdmin);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 去掉所有 # 及其编码 %23
		String xml = CommFunClass.getHttpRequestXML(map);
		// Repeats until no '%23' is left, because one removal can join its neighbours into a new
		// '%23'. A '#' typed in the name or description arrives here as '%23'.
		while((xml.indexOf("%23") != -1)){
			xml = xml.replace("%23", "");
		}
		while((xml.indexOf("#") != -1)){
			xml = xml.replace("#", "");
		}
		 
		return xml;
	}

}
