/*
 * Holds one notice entry: local row number, title text, a String message type, a related numeric
 * id, a read-state integer and a Long creation date. MType is text here, while the chat entities
 * keep their message type as an Integer.
 */
package data.entity;

import java.io.Serializable;

public class MessageWarnORM extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2477727659571791461L;
	/**本地化序号**/
	private Integer SysID;
	/**消息内容**/
	private String  Title;
	/**消息类别**/
	private String  MType;
	/**消息序号**/
	private Integer MSysID;
	/**读取状态**/
	private Integer ReadState;
	/**消息日期**/
	private Long CreateDate;
	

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
	
	public String getMType() {
		return MType;
	}

	public void setMType(String mType) {
		MType = mType;
	}

	public Integer getMSysID() {
		return MSysID;
	}

	public void setMSysID(Integer msysid) {
		MSysID = msysid;
	}

	public Integer getReadState() {
		return ReadState;
	}

	public void setReadState(Integer readState) {
		ReadState = readState;
	}

	public Long getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Long createdate) {
		CreateDate = createdate;
	}
	
	/**
	 * Returns null; notices have no XML form.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
