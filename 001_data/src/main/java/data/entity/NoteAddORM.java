/*
 * Collects the fields of a new mood note and turns them into an HTTP request payload. Callers fill
 * the fields through the setters, then call getXML, which URL-encodes the free-text fields in
 * UTF-8, hands a name-to-value map to CommFunClass.getHttpRequestXML and strips every '#' from the
 * result.
 */
package data.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class NoteAddORM extends BaseEntity implements Serializable{
	
	/**
	 *心情记录实体对象
	 */
	private static final long serialVersionUID = -2477727659571791431L;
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
    /**选择图片路径**/
    private String  ChoosePath;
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
	/**创建地址**/
	private String  IssueAddr;
	/**创建人**/
	private String  CreateID;
	/**创建日期**/
	private Long  CreateDate;

	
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
	
	public String getChoosePath() {
		return ChoosePath;
	}
	public void setChoosePath(String choosepath) {
		ChoosePath = choosepath;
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
	public String getIssueAddr() {
		return IssueAddr;
	}
	public void setIssueAddr(String issueaddr) {
		IssueAddr = issueaddr;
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
	 * Only twelve fields go into the request; SysID, ForumName, ChoosePath and CityName are never
	 * sent. CityNo is sent under the key "IssueCity".
	 */
	@Override
	public String getXML() {
		Map<String, String> map=new HashMap<String, String>();
	    try {
			map.put("NoteID", this.NoteID);
			map.put("ForumID", this.ForumID);
			// URLEncoder.encode throws NullPointerException on a null string, so Title, FContext,
			// ImagePath, IssueAddr and Creater must be set before calling. It also turns spaces
			// into '+', e.g. "a b" becomes "a+b".
			map.put("Title",URLEncoder.encode(this.Title,"utf-8"));
			map.put("FContext",URLEncoder.encode(this.FContext,"utf-8"));
			map.put("IssueCity",this.CityNo);
			map.put("ImagePath",URLEncoder.encode(this.ImagePath,"utf-8"));
			map.put("Latitude", this.Latitude);
			map.put("Longitude", this.Longitude);
			map.put("IssueAddr",URLEncoder.encode(this.IssueAddr,"utf-8"));
			// The Long date is first formatted as "yyyy-MM-dd HH:mm:ss" by CommFunClass and then
			// URL-encoded, so its space and colons arrive as '+' and %3A.
			map.put("CreateDate",URLEncoder.encode(CommFunClass.getDateFarmat(this.CreateDate, "yyyy-MM-dd HH:mm:ss"),"utf-8"));
			map.put("CreateID", this.CreateID);
			map.put("Creater",URLEncoder.encode(this.Creater,"utf-8"));	
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported by the Java platform, so this branch is not reached in
			// practice; if it were, the map would be sent with only the keys put so far.
			e.printStackTrace();
		}
		// The map holds both raw and encoded values; only the encoded ones are escaped.
		String xml= CommFunClass.getHttpRequestXML(map);
		// 去掉编码后与未编码的 '#'
		while(xml.indexOf("%23")!=-1){
			xml=xml.replace("%23", "");
		}
		// Removes literal '#' left in the unencoded values such as NoteID or CreateID.
		while(xml.indexOf("#")!=-1){
			xml=xml.replace("#", "");
		}
		return xml;
	}

}
