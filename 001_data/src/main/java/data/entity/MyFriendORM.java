/*
 * Holds one friend of the user: local row number, user number, friend id, short name, signature
 * and a Long date, all stored as set with no validation.
 */
package data.entity;

import java.io.Serializable;

/**
 * 我的好友实体
 *
 */
public class MyFriendORM  extends BaseEntity implements Serializable{
	

	private static final long serialVersionUID = -2477727659571791441L;
	/**本地化序号**/
	private Integer SysID;
	/**用户序号**/
	private Integer MSysID;
	/**好友ID**/
	private Integer FriendID;
	/**好友名称**/
	private String  ShortName;
	/**个性签名**/
	private String Signature;
	/**消息日期**/
	private Long CreateDate;
	

	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysid) {
		SysID = sysid;
	}

	public Integer getMSysID() {
		return MSysID;
	}

	public void setMSysID(Integer msysid) {
		MSysID = msysid;
	}

	public Integer getFriendID() {
		return FriendID;
	}

	public void setFriendID(Integer friendid) {
		FriendID = friendid;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortName) {
		ShortName = shortName;
	}
	
	public String getSignature() {
		return Signature;
	}

	public void setSignature(String signature) {
		Signature = signature;
	}
	
	public Long getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Long createdate) {
		CreateDate = createdate;
	}

	/**
	 * Returns null; friend rows produce no XML.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
