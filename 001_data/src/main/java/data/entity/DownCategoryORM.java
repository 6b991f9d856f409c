/*
 * Holds one document category: local row number, name, description text and an Integer download
 * count, exposed through unchecked getters and setters.
 */
package data.entity;

import java.io.Serializable;

public class DownCategoryORM extends BaseEntity implements Serializable{
	/**
	 * 文档分类ORM 映射实体
	 */
	private static final long serialVersionUID = -2477727659571791500L;

	/**本地化序号**/
	private Integer SysID;
	// 文档分类名称
	private String  Name;
	// 文档分类描述
	private String  FContext;
	// 下载次数
	private Integer DownloadNum;
	
	public Integer getSysID() {
		return SysID;
	}
	public void setSysID(Integer sysid) {
		SysID = sysid;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getFContext() {
		return FContext;
	}
	public void setFContext(String fcontext) {
		FContext = fcontext;
	}
	public Integer getDownloadNum() {
		return DownloadNum;
	}
	public void setDownloadNum(Integer downloadnum) {
		DownloadNum = downloadnum;
	}
	
	/**
	 * Returns null; categories are not turned into XML here.
	 */
	@Override
	public String getXML() {
		return null;
	}
	
}
