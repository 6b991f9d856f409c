package data.database;

import android.content.Context;
import android.database.Cursor;

import data.entity.MyChatORM;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：聊天列表数据处理类
 */
public class MyChatDBUtil extends DBUtil {

    private static MyChatDBUtil service = null;
    /**
     * Reads the same "FriendMessage" table that FriendMessageDBUtil writes.
     */
    private static final String TABLE_NAME = "FriendMessage";

    /**
     * 构造方法
     *
     */
    public MyChatDBUtil(Context context) {
        super(context);
    }

    /**
     * 得到单例的MyChatDBUtil
     *
     * @param pContext 上线文对象
     */
    public static MyChatDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new MyChatDBUtil(pContext);
        }
        return service;
    }

    /**
     * 获取聊天列表，每个好友取最新一条消息
     *
     * @return 聊天列表
     */
    public List<MyChatORM> getList(String userid) {
        List<MyChatORM> mList = new ArrayList<>();
        // The subquery keeps one row per friend, with the latest CreateDate and the lowest
        // ReadState. With values 0 and 1, that is 0 if any message is still 0. Joining back on
        // FriendID and CreateDate fetches the text and type of that latest message. If two
        // messages share the latest CreateDate, the friend appears twice. The limit of 100 applies
        // to the groups before the join and before the outer sort.
        String sql = "select mFM.*,sFM.FContext,sFM.MessageType from (" +
                "select FriendID,FriendName,max(CreateDate) as CreateDate,min(ReadState) as ReadState from " + TABLE_NAME + " " +
                "where RelateID = ? group by FriendID,FriendName limit 0,100) as mFM, " + TABLE_NAME + " as sFM " +
                " where mFM.FriendID = sFM.FriendID and mFM.CreateDate = sFM.CreateDate " +
                "order by mFM.ReadState asc, mFM.CreateDate desc";

        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{userid});
        if (cursor.moveToFirst()) {
            do {
                MyChatORM dataORM = new MyChatORM();
                dataORM.setFriendID(cursor.getInt(cursor.getColumnIndex("FriendID")));
                dataORM.setFriendName(cursor.getString(cursor.getColumnIndex("FriendName")));
                dataORM.setSignature(cursor.getString(cursor.getColumnIndex("FContext")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setMessageType(cursor.getInt(cursor.getColumnIndex("MessageType")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }

    /**
     * 获取未读聊天数量
     *
     * @return int，查询无结果时为-1
     */
    public int getNoReadChat(String userid) {
        // count() always returns a row, so -1 is not reached in practice. The value counts
        // messages, not distinct chats.
        int count = -1;
        String sql = "select ifnull(count(SysID),0) as countNum from "
                + TABLE_NAME + " where RelateID = ? and ReadState = 0 ";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{userid});
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("countNum"));
            cursor.close();
        } else
            cursor.close();
        return count;
    }

}
