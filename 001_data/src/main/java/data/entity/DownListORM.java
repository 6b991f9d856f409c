/*
 * Holds one downloadable document row: local row number, title, file name, download count, creator
 * and creation date. Unlike the message and note entities, CreateDate here is a String, so no date
 * conversion happens in this class.
 */
package data.entity;

import java.io.Serializable;

public class DownListORM extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2477727659571791501L;
	/**本地化序号**/
	private Integer SysID;
	// 文档标题
	private String  Title;
	// 文档文件名
	private String  FileName;
	// 下载次数
	private Integer DownloadNum;
	// 创建人
	private String  Creater;
	// 创建时间
	private String  CreateDate;
	
	public Integer getSysID() {
		return SysID;
	}
	public void setSysID(Integer sysid) {
		SysID = sysid;
	}
	public String getTitle() {
		return Title;
	}
	public void setTitle(String title) {
		Title = title;
	}
	public String getFileName() {
		return FileName;
	}
	public void setFileName(String fileName) {
		FileName = fileName;
	}
	public Integer getDownloadNum() {
		return DownloadNum;
	}
	public void setDownloadNum(Integer downloadnum) {
		DownloadNum = downloadnum;
	}
	public String getCreater() {
		return Creater;
	}
	public void setCreater(String creater) {
		Creater = creater;
	}
	public String getCreateDate() {
		return CreateDate;
	}
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}
	
	/**
	 * Returns null; list rows give no XML.
	 */
	@Override
	public String getXML() {
		return null;
	}
	
}
