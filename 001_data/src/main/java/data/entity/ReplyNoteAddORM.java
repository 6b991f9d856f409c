/*
 * Holds a reply being posted to a note and turns it into the request string the server expects.
 * Callers fill the fields through the setters, then call getXML. getXML copies a subset of the
 * fields into a map and URL-encodes the free-text and date values. It then serializes the map with
 * CommFunClass.getHttpRequestXML and strips every '#' and '%23' from the result. SysID, ChoosePath
 * and CityName are carried on the object but never sent.
 */
package data.entity;

import com.zaldevel.commutils.CommFunClass;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 跟帖对像
 */
public class ReplyNoteAddORM extends BaseEntity implements Serializable {
	
	/**
	 * Fixed so that serialized copies stay readable while the field layout is unchanged; the other
	 * entities use neighbouring values.
	 */
	private static final long serialVersionUID = -2477727659571791431L;
	/**
	 * 主键
	 */
	private Integer SysID;
	/**
	 * 跟帖ID
	 */
	private String ReplyID;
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
	 * 选择的路径
	 */
	private String ChoosePath;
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
	 * 发表位置
	 */
	private String IssueAddr;
	
	/**
	 * 发表人ID
	 */
	private String CreateID;
	
	/**
	 * 发表日期
	 */
	private Long CreateDate;
	
	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysid) {
		SysID = sysid;
	}

	public String getReplyID() {
		return ReplyID;
	}

	public void setReplyID(String replyid) {
		this.ReplyID = replyid;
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
	
	public String getChoosePath() {
		return ChoosePath;
	}

	public void setChoosePath(String choosepath) {
		this.ChoosePath = choosepath;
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

	public String getIssueAddr() {
		return IssueAddr;
	}

	public void setIssueAddr(String issueaddr) {
		this.IssueAddr = issueaddr;
	}
	
	public String getCreateID() {
		return CreateID;
	}

	public void setCreateID(String createid) {
		this.CreateID = createid;
	}

	public Long getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Long createdate) {
		this.CreateDate = createdate;
	}


	@Override
	public String getXML() {
		// NoteID, FContext, ImagePath, IssueAddr, CreateDate and Creater must be non-null.
		// NoteID.toString() and URLEncoder.encode throw NullPointerException on null, and only
		// UnsupportedEncodingException is caught.
		Map<String, String> map = new HashMap<String, String>();
		try {
			map.put("ReplyID", this.ReplyID);
			map.put("NoteID", this.NoteID.toString());
			map.put("FContext", URLEncoder.encode(this.FContext,"utf-8"));
			// The city number is sent under the key IssueCity; every other key matches its field
			// name.
			map.put("IssueCity",this.CityNo);
			map.put("ImagePath", URLEncoder.encode(this.ImagePath,"utf-8"));
			map.put("Latitude", this.Latitude);
			map.put("Longitude", this.Longitude);
			map.put("IssueAddr", URLEncoder.encode(this.IssueAddr,"utf-8"));
			
			// The timestamp is formatted as yyyy-MM-dd HH:mm:ss before encoding, so its space
			// becomes '+' and each colon becomes '%3A' in the sent value.
			map.put("CreateDate", URLEncoder.encode(CommFunClass.getDateFarmat(this.CreateDate, "yyyy-MM-dd HH:mm:ss"),"utf-8"));
			map.put("CreateID", this.CreateID);
			
			map.put("Creater", URLEncoder.encode(this.Creater,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always available, so this branch is not expected to run; if it did, the
			// partly filled map would still be serialized below.
			e.printStackTrace();
		}
		// 去掉所有 # 及其编码 %23
		String xml = CommFunClass.getHttpRequestXML(map);
		// Loops because one removal can form a new match: '%%2323' becomes '%23' after the first
		// pass and empty after the second. Encoded fields carry a typed '#' as '%23', so this pass
		// is what takes it out of them.
		while((xml.indexOf("%23") != -1)){
			xml = xml.replace("%23", "");
		}
		// Removes a raw '#' from the fields that were not URL-encoded, such as ReplyID or
		// Latitude.
		while((xml.indexOf("#") != -1)){
			xml = xml.replace("#", "");
		}
		 
		return xml;
	}
	
}
