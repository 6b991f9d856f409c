/*
 * Holds one friend-request record as a mutable bean: a local row number, the user and friend
 * numbers, the friend's name, a read-state integer and a remark. Every field is read and written
 * through plain getters and setters with no checks, so any of them may be null.
 */
package data.entity;

import java.io.Serializable;

/**
 * 实体对象
 *
 */
public class AddFriendORM extends BaseEntity implements Serializable{
	
	/**
	 * Fixed stream version; a stream written with a different value for this class fails to
	 * deserialize into it.
	 */
	private static final long serialVersionUID = -2477727659571791461L;
	
	/**本地化序号**/
	private Integer SysID;
	/**用户序号**/
	private Integer MSysID;
	/**好友序号**/
	private Integer FriendID;
	/**好友名称**/
	private String  FriendName;
	/**读取状态**/
	private Integer ReadState;
	/**备注**/
	private String  Remark;

	
	public Integer getSysID() {
		return SysID;
	}
	public void setSysID(Integer sysID) {
		SysID = sysID;
	}
	public Integer getMSysID() {
		return MSysID;
	}
	public void setMSysID(Integer mSysID) {
		MSysID = mSysID;
	}
	public Integer getFriendID() {
		return FriendID;
	}
	public void setFriendID(Integer friendID) {
		FriendID = friendID;
	}
	public String getFriendName() {
		return FriendName;
	}
	public void setFriendName(String friendName) {
		FriendName = friendName;
	}
	public Integer getReadState() {
		return ReadState;
	}
	public void setReadState(Integer readState) {
		ReadState = readState;
	}
	public String getRemark() {
		return Remark;
	}
	public void setRemark(String remark) {
		Remark = remark;
	}
	/**
	 * Returns null, so this entity produces no XML through the BaseEntity contract.
	 */
	@Override
	public String getXML() {
		return null;
	}


}
