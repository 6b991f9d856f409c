/*
 * Holds one entry of the chat friend list: a local row number, the friend number and a short
 * display name, set and read through unchecked accessors.
 */
package data.entity;

import java.io.Serializable;

/**
 * 聊天的好友列表
 *
 */
public class ChatFriendORM  extends BaseEntity implements Serializable{
	

	private static final long serialVersionUID = -2477727659571791461L;
	/**本地化序号**/
	private Integer SysID;
	/**好友序号**/
	private Integer FriendID;
	/**好友名称**/
	private String  ShortName;	
	
	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysID) {
		SysID = sysID;
	}

	public Integer getFriendID() {
		return FriendID;
	}

	public void setFriendID(Integer friendID) {
		FriendID = friendID;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortName) {
		ShortName = shortName;
	}

	/**
	 * Returns null; no XML form is built for chat list entries.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
