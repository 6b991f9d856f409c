package data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.commutils.CommFunClass;

import data.entity.FriendMessageORM;

import java.util.ArrayList;
import java.util.List;

/**
 * 描述：聊天记录数据处理类
 */
public class FriendMessageDBUtil extends DBUtil {

    /**
     * Shared singleton, set by whichever getInstance overload runs first and never reset, so later
     * calls return that instance even if they pass a different context or path.
     */
    private static FriendMessageDBUtil service = null;
    public static final String TABLE_NAME = "FriendMessage";

    /**
     * 构造方法
     *
     */
    public FriendMessageDBUtil(Context context) {
        super(context);
    }

    /**
     * 得到单例的FriendMessageDBUtil
     *
     * @param pContext 上线文对象
     */
    public static FriendMessageDBUtil getInstance(Context pContext) {
        if (service == null) {
            service = new FriendMessageDBUtil(pContext);
        }
        return service;
    }

    /**
     * Passes an explicit database path to DBUtil; callers going through getInstance only get this
     * constructor if no instance exists yet.
     */
    public FriendMessageDBUtil(Context context, String pPath) {
        super(context, pPath);
    }

    /**
     * Path-taking variant of getInstance; it shares the same field, so whichever overload runs
     * first decides whether a path is used at all.
     */
    public static FriendMessageDBUtil getInstance(Context pContext, String pPath) {
        if (service == null) {
            service = new FriendMessageDBUtil(pContext, pPath);
        }
        return service;
    }

    /**
     * 判断消息是否存在，存在时返回SysID，否则返回0
     */
    public int isexist(String MsgID) {
        // Returns the SysID of the first row whose MsgID matches, or 0 when none does; ifnull
        // turns a null SysID into 0 and values at or below 0 are also reported as 0, so 0 means
        // absent. Example: a stored row with SysID 17 and MsgID m1 makes isexist("m1") return 17.
        int sysid = 0;
        String sql = "select ifnull(SysID,0) as SysID from "
                + TABLE_NAME + " where MsgID = ?";
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{MsgID});
        // Each branch closes the cursor, and the value is read before the close because getInt
        // needs the cursor still open.
        if (cursor.moveToFirst()) {
            sysid = cursor.getInt(cursor.getColumnIndex("SysID"));
            cursor.close();
            if (sysid <= 0)
                sysid = 0;
        } else
            cursor.close();
        return sysid;
    }

    /*
     * 描述：插入
     */
    public int insertServer(FriendMessageORM dataORM) {
        // Inserts a message received from the server, storing the entity's MsgID and a fixed
        // MessageID literal instead of the entity's MessageID, and returns the new row's SysID or
        // 0 if any step throws.
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MsgID", dataORM.getMsgID());
            cv.put("MessageID", "1111111111");
            cv.put("FriendID", dataORM.getFriendID());
            cv.put("FriendName", dataORM.getFriendName());
            cv.put("Sender", dataORM.getSender());
            cv.put("Receiver", dataORM.getReceiver());
            cv.put("FContext", dataORM.getFContext());
            cv.put("MediaPath", dataORM.getMediaPath());
            cv.put("MessageType", dataORM.getMessageType());
            cv.put("MessageState", dataORM.getMessageState());
            cv.put("ReadState", dataORM.getReadState());
            cv.put("MessageNum", dataORM.getMessageNum());
            cv.put("RelateID", dataORM.getRelateID());
            cv.put("CreateDate", dataORM.getCreateDate());
            cv.put("DataType", dataORM.getDataType());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // 查询最新插入的一行的Id，lastInsertRowId为sqlite3的函数
            Cursor cursor = db.rawQuery(
                    "select last_insert_rowid() from " + TABLE_NAME, null);
            // last_insert_rowid() yields the same value on every row of this select, so reading
            // only the first row is enough; an empty result leaves rowId at 0.
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);// 取得ID
            }
            cursor.close();
            // The database is closed after every write here and in the other writers, so each call
            // obtains it again through getWritableDatabase.
            db.close();
        } catch (Exception e) {
            // Any failure, such as a null entity, is reported as 0, the same value isexist uses
            // for not found.
            rowId = 0;
        }
        return rowId;
    }

    /**
     * 消息不存在时插入，返回SysID
     *
     * @return int
     */
    public int updateServer(FriendMessageORM dataORM) {
        // Never changes an existing row: it returns the SysID already stored for the MsgID, or
        // inserts and returns the new SysID. Example: a first call with MsgID a inserts and
        // returns, say, 5; a second call with a finds 5 and returns it without inserting.
        int isexist = 0;
        try {
            isexist = isexist(dataORM.getMsgID().toString());
            if (isexist == 0)
                isexist = insertServer(dataORM);
        } catch (Exception e) {
            // Reached when getMsgID() is null, because the toString call throws, or when the
            // lookup fails; the caller then gets 0.
            isexist = 0;
        }
        return isexist;
    }

    /**
     * 插入
     *
     * @return int
     */
    public int insert(FriendMessageORM dataORM) {
        // Same as insertServer except that it stores the entity's own MessageID and leaves the
        // MsgID column out of the insert.
        int rowId = 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("Sender", dataORM.getSender());
            cv.put("MessageID", dataORM.getMessageID());
            cv.put("FriendID", dataORM.getFriendID());
            cv.put("FriendName", dataORM.getFriendName());
            cv.put("Receiver", dataORM.getReceiver());
            cv.put("FContext", dataORM.getFContext());
            cv.put("MediaPath", dataORM.getMediaPath());
            cv.put("MessageType", dataORM.getMessageType());
            cv.put("MessageState", dataORM.getMessageState());
            cv.put("ReadState", dataORM.getReadState());
            cv.put("MessageNum", dataORM.getMessageNum());
            cv.put("RelateID", dataORM.getRelateID());
            cv.put("CreateDate", dataORM.getCreateDate());
            cv.put("DataType", dataORM.getDataType());

            SQLiteDatabase db = getWritableDatabase();
            db.insert(TABLE_NAME, null, cv);
            // 查询最新插入的一行的Id，lastInsertRowId为sqlite3的函数
            Cursor cursor = db.rawQuery(
                    "select last_insert_rowid() from " + TABLE_NAME, null);
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);// 取得ID
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            rowId = 0;
        }
        return rowId;
    }

    /*
    发送消息成功修改状态
     */
    public boolean updatePostDataSuccess(String SysID) {
        // Sets MessageState 1 and MessageNum 1 only on a row whose ReadState is 1; the result is
        // true whenever no exception is thrown, even if no row matched.
        boolean bl = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MessageState","1");
            cv.put("MessageNum","1");
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "SysID = ? and ReadState = 1 ", new String[]{SysID});
            db.close();
        } catch (Exception e) {
            bl = false;
        }
        return bl;
    }

    /*
    播放音频成功修改状态
     */
    public boolean updateAudioDataSuccess(String SysID) {
        // Sets ReadState to 0 for the row with this SysID, with no condition on its current value;
        // returns false only on an exception.
        boolean bl = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ReadState","0");
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "SysID = ?", new String[]{SysID});
            db.close();
        } catch (Exception e) {
            bl = false;
        }
        return bl;
    }

    /*
    接收消息，进入该页面，未读时把状态改为已读
    Sender接收字段
     */
    public boolean updateReadDataState(String Sender) {
        // Flips ReadState from 0 to 1 for every row sent by this Sender, across all receivers;
        // getList calls it with the friend's ID after loading a page.
        boolean bl = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("ReadState","1");
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "Sender = ? and ReadState = 0", new String[]{Sender});
            db.close();
        } catch (Exception e) {
            bl = false;
        }
        return bl;
    }

    /*
    好友名称已知或改变时，当前用户与该好友的聊天记录都用这个名称
     */
    public boolean updateFriendName(String RelateID, String FriendID, String FriendName) {
        // Rewrites FriendName on all rows that share both RelateID and FriendID, so one call
        // renames the whole stored conversation with that friend.
        boolean bl = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("FriendName", FriendName);
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "RelateID = ? and FriendID = ?", new String[]{RelateID, FriendID});
            db.close();
        } catch (Exception e) {
            bl = false;
        }
        return bl;
    }

    /*
    发送消息不成功修改状态
     */
    public boolean updatePostDataFail(String SysID) {
        // Sets MessageNum to 3 for the row and leaves MessageState as it was.
        boolean bl = true;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MessageNum","3");
            SQLiteDatabase db = getWritableDatabase();
            db.update(TABLE_NAME, cv,
                    "SysID = ?", new String[]{SysID});
            db.close();
        } catch (Exception e) {
            bl = false;
        }
        return bl;
    }

    public void delete(String SysID) {
        // Unlike the setters, delete has no try block, so database errors reach the caller.
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, " SysID = ? ",
                new String[]{SysID});
        db.close();
    }

    /**
     * 获取即时消息列表
     */
    public List<FriendMessageORM> getList(String selfID, String friendID, long lastGetTime, int pageSize) {
        // Loads one page of the conversation between selfID and friendID: messages sent in either
        // direction with CreateDate below lastGetTime, limited to the newest pageSize rows,
        // returned oldest-first.
        List<FriendMessageORM> mList = new ArrayList<>();
        String selfWhere = "Sender = ? and Receiver = ?";
        String friendWhere = "Sender = ? and Receiver = ?";
        // The four placeholders bind in order as selfID to friendID, then friendID to selfID,
        // matching the args array; lastGetTime and pageSize are concatenated into the SQL text
        // instead of bound.
        String sql = "select * from " + TABLE_NAME + " " +
                "where (( " + selfWhere + " ) or (" + friendWhere + ")) and CreateDate < '" + lastGetTime + "' " +
                "order by CreateDate desc limit 0," + pageSize;
        CommFunClass.LogE(sql);
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{selfID, friendID, friendID, selfID});
        // Walking the cursor from last to first reverses the descending sort. Example: messages at
        // CreateDate 10, 20, 30 and 40 with lastGetTime 35 and pageSize 2 select 30 and 20, and
        // the list comes out as [20, 30].
        if (cursor.moveToLast()) {
            do {
                FriendMessageORM dataORM = new FriendMessageORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMessageID(cursor.getString(cursor.getColumnIndex("MessageID")));
                dataORM.setSender(cursor.getInt(cursor.getColumnIndex("Sender")));
                dataORM.setReceiver(cursor.getInt(cursor.getColumnIndex("Receiver")));
                dataORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
                dataORM.setMediaPath(cursor.getString(cursor.getColumnIndex("MediaPath")));
                dataORM.setMessageType(cursor.getInt(cursor.getColumnIndex("MessageType")));
                dataORM.setMessageState(cursor.getInt(cursor.getColumnIndex("MessageState")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setMessageNum(cursor.getInt(cursor.getColumnIndex("MessageNum")));
                dataORM.setRelateID(cursor.getInt(cursor.getColumnIndex("RelateID")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                dataORM.setDataType(cursor.getInt(cursor.getColumnIndex("DataType")));
                mList.add(dataORM);
            } while (cursor.moveToPrevious());
        }
        cursor.close();
        // Runs after the cursor is closed and marks every unread message from friendID as read,
        // including ones outside the returned page; its boolean result is ignored.
        updateReadDataState(friendID);
        return mList;
    }

    /**
     * 获取更多即时消息列表
     */
    public List<FriendMessageORM> getMoreList(String selfID, String friendID, long lastGetTime, int pageSize) {
        // Same query as getList, but the cursor is read forward so the page stays newest-first,
        // and read states are not changed. With the data from getList's example it returns [30,
        // 20].
        List<FriendMessageORM> mList = new ArrayList<>();
        String selfWhere = "Sender = ? and Receiver = ?";
        String friendWhere = "Sender = ? and Receiver = ?";
        String sql = "select * from " + TABLE_NAME + " " +
                "where (( " + selfWhere + " ) or (" + friendWhere + ")) and CreateDate < '" + lastGetTime + "' " +
                "order by CreateDate desc limit 0," + pageSize;
        CommFunClass.LogE(sql);
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{selfID, friendID, friendID, selfID});
        if (cursor.moveToFirst()) {
            do {
                FriendMessageORM dataORM = new FriendMessageORM();
                dataORM.setSysID(cursor.getInt(cursor.getColumnIndex("SysID")));
                dataORM.setMessageID(cursor.getString(cursor.getColumnIndex("MessageID")));
                dataORM.setSender(cursor.getInt(cursor.getColumnIndex("Sender")));
                dataORM.setReceiver(cursor.getInt(cursor.getColumnIndex("Receiver")));
                dataORM.setFContext(cursor.getString(cursor.getColumnIndex("FContext")));
                dataORM.setMediaPath(cursor.getString(cursor.getColumnIndex("MediaPath")));
                dataORM.setMessageType(cursor.getInt(cursor.getColumnIndex("MessageType")));
                dataORM.setMessageState(cursor.getInt(cursor.getColumnIndex("MessageState")));
                dataORM.setReadState(cursor.getInt(cursor.getColumnIndex("ReadState")));
                dataORM.setMessageNum(cursor.getInt(cursor.getColumnIndex("MessageNum")));
                dataORM.setRelateID(cursor.getInt(cursor.getColumnIndex("RelateID")));
                dataORM.setCreateDate(cursor.getLong(cursor.getColumnIndex("CreateDate")));
                dataORM.setDataType(cursor.getInt(cursor.getColumnIndex("DataType")));
                mList.add(dataORM);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return mList;
    }

}
