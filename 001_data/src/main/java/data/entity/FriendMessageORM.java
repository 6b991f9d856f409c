/*
 * Carries one chat message between the user and a friend. It holds ids (local row, numeric message
 * number, string message code, friend, sender, receiver), the text and an optional media path,
 * type, state and read flags, a message count, a Long creation date, a related id and a data type.
 * All values pass through unchecked accessors and getXML returns null.
 */
package data.entity;

import java.io.Serializable;

public class FriendMessageORM  extends BaseEntity implements Serializable{

	private static final long serialVersionUID = -2477727659571791442L;
	/**本地化序号**/
	private Integer SysID;
	/**消息序号**/
	private Integer MsgID;
	/**消息编号**/
	private String  MessageID;
	/**好友ID**/
	private Integer FriendID;
	/**好友名称**/
	private String  FriendName;
	/**发送者**/
	private Integer Sender;
	/**接收者**/
	private Integer Receiver;
	/**消息内容**/
	private String  FContext;
	/**文件路径**/
	private String MediaPath;
	/**消息类别**/
	private Integer MessageType;
	/**消息状态**/
	private Integer MessageState;
	/**读取状态**/
	private Integer ReadState;
	/**消息计数**/
	private Integer MessageNum;
	/**消息日期**/
	private Long CreateDate;
	/**相关序号**/
	private Integer RelateID;
	/**数据类别**/
	private Integer DataType;


	
	public Integer getSysID() {
		return SysID;
	}

	public void setSysID(Integer sysID) {
		SysID = sysID;
	}

	/**
	 * MsgID is an Integer number while MessageID below is a free String; the two are stored
	 * separately and nothing here keeps them in step.
	 */
	public Integer getMsgID() {
		return MsgID;
	}

	public void setMsgID(Integer msgID) {
		MsgID = msgID;
	}

	public String getMessageID() {
		return MessageID;
	}

	public void setMessageID(String messageID) {
		MessageID = messageID;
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

	/**
	 * Sender and Receiver are Integer ids; if unset, the getter returns null and unboxing it to
	 * int in a caller throws NullPointerException.
	 */
	public Integer getSender() {
		return Sender;
	}

	public void setSender(Integer sender) {
		Sender = sender;
	}

	public Integer getReceiver() {
		return Receiver;
	}

	public void setReceiver(Integer receiver) {
		Receiver = receiver;
	}

	public String getFContext() {
		return FContext;
	}

	public void setFContext(String fContext) {
		FContext = fContext;
	}
	

	public String getMediaPath() {
		return MediaPath;
	}

	public void setMediaPath(String mediaPath) {
		MediaPath = mediaPath;
	}

	public Integer getMessageType() {
		return MessageType;
	}

	public void setMessageType(Integer messageType) {
		MessageType = messageType;
	}

	public Integer getMessageState() {
		return MessageState;
	}

	public void setMessageState(Integer messageState) {
		MessageState = messageState;
	}

	public Integer getReadState() {
		return ReadState;
	}

	public void setReadState(Integer readState) {
		ReadState = readState;
	}
	
	public Integer getMessageNum() {
		return MessageNum;
	}

	public void setMessageNum(Integer messageNum) {
		MessageNum = messageNum;
	}
	
	/**
	 * Date kept as a Long; this class does no formatting or unit conversion on it.
	 */
	public Long getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(Long createdate) {
		CreateDate = createdate;
	}
	

	public Integer getRelateID() {
		return RelateID;
	}

	public void setRelateID(Integer relateID) {
		RelateID = relateID;
	}

	public Integer getDataType() {
		return DataType;
	}

	public void setDataType(Integer dataType) {
		DataType = dataType;
	}

	
	/**
	 * Returns null; messages are not serialized to XML here.
	 */
	@Override
	public String getXML() {
		return null;
	}

}
