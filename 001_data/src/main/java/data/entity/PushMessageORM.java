/*
 * Holds one pushed message: a local row number, a String push type and the message text, read and
 * written through unchecked accessors.
 */
package data.entity;

import java.io.Serializable;

public class PushMessageORM extends BaseEntity implements Serializable{
	/**
	 *推送消息实体对象
	 */
	private static final long serialVersionUID = -2477727659571791451L;
	/**本地化序号**/
	private Integer SysID;
	/**推送类别**/
	private String  PushType;	
	/**消息内容**/
	private String  FContext;
	
	
	public Integer getSysID() {
		return SysID;
	}
	public void setSysID(Integer sysid) {
		SysID = sysid;
	}
	public String getPushType() {
		return PushType;
	}
	public void setPushType(String pushType) {
		PushType = pushType;
	}
	public String getFContext() {
		return FContext;
	}
	public void setFContext(String fcontext) {
		FContext = fcontext;
	}
	/**
	 * Returns null; pushed messages give no XML.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
