/*
 * Holds one row of the user's chat overview: friend id and name, signature, last message date,
 * read state and message type. It has no local row number field, so rows are identified only by
 * FriendID if at all.
 */
package data.entity;

import java.io.Serializable;

public class MyChatORM extends BaseEntity implements Serializable{
	
	private static final long serialVersionUID = -2477727659571791442L;
	/**好友ID**/
	private Integer FriendID;
	/**好友名称**/
	private String  FriendName;
	/**个性签名**/
	private String Signature;
	/**消息日期**/
	private Long CreateDate;
	/**读取状态**/
	private Integer ReadState;
	/**消息类别**/
	private Integer MessageType;
	

	public Integer getFriendID() {
		return FriendID;
	}

	public void setFriendID(Integer friendid) {
		FriendID = friendid;
	}

	public String getFriendName() {
		return FriendName;
	}

	public void setFriendName(String friendName) {
		FriendName = friendName;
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
	 * Integer read state; a null return means it was never set.
	 */
	public Integer getReadState() {
		return ReadState;
	}

	public void setReadState(Integer readState) {
		ReadState = readState;
	}
	
	public Integer getMessageType() {
		return MessageType;
	}

	public void setMessageType(Integer messageType) {
		MessageType = messageType;
	}
	
	/**
	 * Returns null; chat overview rows give no XML.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
