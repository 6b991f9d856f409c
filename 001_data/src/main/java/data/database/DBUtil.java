/*
 * Defines the local SQLite schema of seventeen tables: createDatabase builds them in one fixed
 * sequence and dropDatabase removes them in the same sequence. onCreate runs only the creation
 * path, while onUpgrade runs drop and then create, so a change to the version constant rebuilds
 * every table empty. Both constructors pass the same file name and version to the superclass and
 * differ only in the directory argument. Table-specific subclasses such as DownCategoryDBUtil
 * extend this class to reach the database and to share getInsertDBID.
 */
package data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.calverio.GlobalApp;

import com.zaldevel.commutils.SQLiteHelper;

public class DBUtil extends SQLiteHelper {

    /**
     * Passed to the superclass as the schema version; onUpgrade receives the old and new values,
     * so raising this number, say from 50 to 51, routes the next open through the
     * drop-and-recreate path.
     */
    private static final int DATABASE_VERSION = 50;


    /**
     * Uses GlobalApp.SDcardCommDir as the directory argument; the file name and version match the
     * other constructor, so both describe the same schema.
     */
    public DBUtil(Context context) {
        super(context, GlobalApp.SDcardCommDir, "forum_data.db", null, DATABASE_VERSION);
    }

    /**
     * Same file name and version as the default constructor, but the caller's dbFullPath is the
     * directory argument, so a copy of forum_data.db elsewhere gets an identical schema.
     */
    public DBUtil(Context context, String dbFullPath) {
        super(context, dbFullPath, "forum_data.db", null, DATABASE_VERSION);
    }

    public void setClearDB() {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the create path runs here; each CREATE TABLE lacks IF NOT EXISTS, so executing it
        // against a database that already holds these tables would raise an SQL error.
        createDatabase(db);
    }

    /**
     * No table declares a foreign key to another, so the creation sequence carries no dependency
     * and tables can be added in any position.
     */
    private void createDatabase(SQLiteDatabase locdb) {                 // 创建数据库及其表

        createTable_BootAppCache(locdb);                                // 应用缓存
        createTable_ContactTag(locdb);                                  // 手机通讯录标记
        createTable_Section(locdb);                                     // 我的栏目
        createTable_SectionList(locdb);                                 // 栏目列表
        createTable_CityList(locdb);                                    // 城市列表
        createTable_NoteAdd(locdb);                                     // 发帖存草稿
        createTable_NoteList(locdb);                                    // 帖子列表
        createTable_Note(locdb);                                        // 帖子
        createTable_ReplyNote(locdb);                                   // 回复帖子
        createTable_ReplyNoteAdd(locdb);                                // 回复存草稿
        createTable_DownCategory(locdb);                                // 下载类型
        createTable_MyFriend(locdb);                                    // 我的好友
        createTable_ChatFriend(locdb);                                  // 聊天好友
        createTable_AddFriend(locdb);                                   // 新加好友
        createTable_MessageWarn(locdb);                                 // 消息提醒
        createTable_PushMessage(locdb);                                 // 推送消息(未读)
        createTable_FriendMessage(locdb);                               // 聊天记录
    }

    /**
     * Every drop uses IF EXISTS, so this succeeds even when some tables were never created, which
     * lets onUpgrade call it against any earlier schema.
     */
    private void dropDatabase(SQLiteDatabase locdb) {                           // 删除数据库的的所有表

        dropTable_BootAppCache(locdb);
        dropTable_ContactTag(locdb);
        dropTable_Section(locdb);
        dropTable_SectionList(locdb);
        dropTable_CityList(locdb);
        dropTable_NoteAdd(locdb);
        dropTable_NoteList(locdb);
        dropTable_Note(locdb);
        dropTable_ReplyNote(locdb);
        dropTable_ReplyNoteAdd(locdb);
        dropTable_DownCategory(locdb);
        dropTable_MyFriend(locdb);
        dropTable_ChatFriend(locdb);
        dropTable_AddFriend(locdb);
        dropTable_MessageWarn(locdb);
        dropTable_PushMessage(locdb);
        dropTable_FriendMessage(locdb);
    }

    /**
     * oldVersion and newVersion are ignored. Any version change drops all seventeen tables and
     * recreates them empty, so cached data, drafts and friend lists are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping must come first because the CREATE statements have no IF NOT EXISTS; reversing
        // the two calls would fail on the first table that already exists.
        dropDatabase(db);
        createDatabase(db);
    }

    // 应用缓存表
    private void createTable_BootAppCache(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SysID values from being reused after rows are deleted; LastDate
        // declared LONG and CreateDate declared NUMBER both receive NUMERIC affinity in SQLite, so
        // whole-number values are stored as integers.
        String sql = "CREATE TABLE  BootAppCache" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", RunCount INTEGER" +
                ",LastDate LONG" +
                ",RequestXml TEXT" +
                ",RequestUrl TEXT" +
                ",FileUrl TEXT" +
                ",OssFileUrl TEXT" +
                ",IsDelFile INTEGER" +
                ",CreateDate NUMBER" +
                ")";
        // Any SQL error thrown by execSQL here propagates out of onCreate or onUpgrade, and the
        // remaining tables are then not created.
        db.execSQL(sql);
    }

    // 删除应用缓存表
    private void dropTable_BootAppCache(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  BootAppCache");
    }

    // 手机通讯录标记表
    private void createTable_ContactTag(SQLiteDatabase db) {
        String sql = "CREATE TABLE  ContactTag" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", Mobile TEXT" +
                ",SendTag TEXT" +
                ")";
        db.execSQL(sql);
    }

    // 删除手机通讯录标记表
    private void dropTable_ContactTag(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  ContactTag");
    }

    // 我的栏目表
    private void createTable_Section(SQLiteDatabase db) {
        // UpdateTime is declared LONG, which SQLite treats with NUMERIC affinity, so whole-number
        // timestamps come back as integers.
        String sql = "CREATE TABLE  Section" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", ForumID TEXT" +
                ",ForumName TEXT" +
                ",ImagePath TEXT" +
                ",FContext TEXT" +
                ",ForumType TEXT" +
                ",ForumAdmin TEXT" +
                ",ForumAdminName TEXT" +
                ",UpdateTime LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_Section(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  Section");
    }

    // 栏目列表
    private void createTable_SectionList(SQLiteDatabase db) {
        // SysID is INTEGER PRIMARY KEY without AUTOINCREMENT, so it aliases the rowid and callers
        // may supply their own value; DATETIME also maps to NUMERIC affinity.
        String sql = "CREATE TABLE  SectionList" +
                " (SysID INTEGER PRIMARY KEY" +
                ", Name TEXT" +
                ",ImagePath TEXT" +
                ",ForumType TEXT" +
                ",DaynoteNum TEXT" +
                ",ConcernNum TEXT" +
                ",SectionType TEXT" +
                ",CreateDate DATETIME" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_SectionList(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  SectionList");
    }

    // 城市列表
    private void createTable_CityList(SQLiteDatabase db) {
        // Lng and Lat are TEXT, so coordinates are stored and compared in SQL as strings; Id is
        // either supplied or assigned as the rowid.
        String sql = "CREATE TABLE  CityList" +
                " (Id INTEGER PRIMARY KEY" +
                ", LongName TEXT" +
                ",ShortName TEXT" +
                ",Lng TEXT" +
                ",Lat TEXT" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_CityList(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  CityList");
    }


    // 发帖存草稿-----------------------------------------------------------------------------------
    private void createTable_NoteAdd(SQLiteDatabase db) {
        // NoteID TEXT is the primary key, so drafts are keyed by note id and a second insert with
        // the same NoteID violates uniqueness; SysID here is an ordinary integer column, not the
        // rowid.
        String sql = "CREATE TABLE  NoteAdd" +
                " (SysID INTEGER " +
                ",NoteID TEXT PRIMARY KEY" +
                ",ForumID TEXT" +
                ",ForumName TEXT" +
                ",Title TEXT" +
                ",FContext TEXT" +
                ",ImagePath TEXT" +
                ",ChoosePath TEXT" +
                ",CityNo TEXT" +
                ",CityName TEXT" +
                ",Latitude TEXT" +
                ",Longitude TEXT" +
                ",IssueAddr TEXT" +
                ",DataState TEXT" +
                ",Creater TEXT" +
                ",CreateID TEXT" +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_NoteAdd(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  NoteAdd");
    }

    // 帖子------------------------------------------------------------------------------------------------------------------------
    private void createTable_Note(SQLiteDatabase db) {
        // Unlike NoteAdd, SysID is the rowid key and NoteID is an ordinary column, so several rows
        // may share one NoteID.
        String sql = "CREATE TABLE  Note" +
                " (SysID INTEGER PRIMARY KEY" +
                ",NoteID TEXT" +
                ",ForumID TEXT" +
                ",ForumName TEXT" +
                ",Title TEXT" +
                ",FContext TEXT" +
                ",ImagePath TEXT" +
                ",CityNo TEXT" +
                ",CityName TEXT" +
                ",Latitude TEXT" +
                ",Longitude TEXT" +
                ",IsEssence TEXT" +
                ",IsTop TEXT" +
                ",ReplyNum INTEGER" +
                ",PraiseNum INTEGER" +
                ",CommentNum INTEGER" +
                ",MyPraise INTEGER" +
                ",MyFavorit INTEGER" +
                ",Creater TEXT" +
                ",CreateID TEXT" +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_Note(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  Note");
    }

    // 帖子列表------------------------------------------------------------------------------------------------------------------------
    private void createTable_NoteList(SQLiteDatabase db) {
        String sql = "CREATE TABLE  NoteList" +
                " (SysID INTEGER PRIMARY KEY" +
                ",NoteID TEXT" +
                ",ForumID TEXT" +
                ",Title TEXT" +
                ",CityNo TEXT" +
                ",CityName TEXT" +
                ",IsImage TEXT" +
                ",IsEssence TEXT" +
                ",IsTop TEXT" +
                ",ReadNum INTEGER" +
                ",ReplyNum INTEGER" +
                ",Creater TEXT" +
                ",CreateDate LONG" +
                ",ModifyDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_NoteList(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  NoteList");
    }

    // 帖子的回复表------------------------------------------------------------------------------------------------------------------------
    private void createTable_ReplyNote(SQLiteDatabase db) {
        // NoteID is INTEGER here while Note and NoteList store it as TEXT, so a numeric string
        // such as "42" is kept in this table as the integer 42.
        String sql = "CREATE TABLE  ReplyNote" +
                " (SysID INTEGER PRIMARY KEY" +
                ",NoteID INTEGER" +
                ",FContext TEXT" +
                ",ImagePath TEXT" +
                ",CityNo TEXT" +
                ",CityName TEXT" +
                ",Latitude TEXT" +
                ",Longitude TEXT" +
                ",PraiseNum INTEGER" +
                ",CommentNum INTEGER" +
                ",MyPraise INTEGER" +
                ",Creater TEXT" +
                ",CreateID TEXT" +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_ReplyNote(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  ReplyNote");
    }


    // 回复存草稿-----------------------------------------------------------------------------------
    private void createTable_ReplyNoteAdd(SQLiteDatabase db) {
        // ReplyID TEXT is the primary key, mirroring NoteAdd: at most one draft row per reply id,
        // with SysID as a plain column.
        String sql = "CREATE TABLE  ReplyNoteAdd" +
                " (SysID INTEGER " +
                ",ReplyID TEXT PRIMARY KEY" +
                ",NoteID TEXT" +
                ",FContext TEXT" +
                ",ImagePath TEXT" +
                ",ChoosePath TEXT" +
                ",CityNo TEXT" +
                ",CityName TEXT" +
                ",Latitude TEXT" +
                ",Longitude TEXT" +
                ",IssueAddr TEXT" +
                ",DataState TEXT" +
                ",Creater TEXT" +
                ",CreateID TEXT" +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_ReplyNoteAdd(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  ReplyNoteAdd");
    }

    // 下载类型列表------------------------------------------------------------------------------------------------------------------------
    private void createTable_DownCategory(SQLiteDatabase db) {
        // SysID has no AUTOINCREMENT; DownCategoryDBUtil.insert writes the entity's SysID
        // explicitly, so ids come from the caller.
        String sql = "CREATE TABLE  DownCategory" +
                " (SysID INTEGER PRIMARY KEY" +
                ", Name TEXT" +
                ",FContext TEXT" +
                ",DownloadNum INTEGER" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_DownCategory(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  DownCategory");
    }

    // 表 我的好友
    private void createTable_MyFriend(SQLiteDatabase db) {
        // No uniqueness is declared on MSysID or FriendID, so the same pair may be stored more
        // than once beside the autoincrement SysID.
        String sql = "CREATE TABLE  MyFriend" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT " +
                ",MSysID INTEGER " +
                ",FriendID INTEGER " +
                ",ShortName TEXT" +
                ",Signature TEXT" +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_MyFriend(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  MyFriend");
    }

    // 表 聊天好友
    private void createTable_ChatFriend(SQLiteDatabase db) {
        String sql = "CREATE TABLE  ChatFriend" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT " +
                ",FriendID INTEGER " +
                ",ShortName TEXT" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_ChatFriend(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  ChatFriend");
    }

    // 表 新加好友
    private void createTable_AddFriend(SQLiteDatabase db) {
        String sql = "CREATE TABLE  AddFriend" +
                " (SysID INTEGER PRIMARY KEY" +
                ", MSysID INTEGER " +
                ",FriendID INTEGER " +
                ",FriendName TEXT" +
                ",ReadState INTEGER " +
                ",Remark TEXT" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_AddFriend(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  AddFriend");
    }

    // 表 消息提醒
    private void createTable_MessageWarn(SQLiteDatabase db) {
        // ReadState is an INTEGER flag here as in AddFriend and FriendMessage, so read status is
        // filtered numerically.
        String sql = "CREATE TABLE  MessageWarn" +
                " (SysID INTEGER PRIMARY KEY" +
                ", MSysID INTEGER " +
                ",MType TEXT " +
                ",Title TEXT " +
                ",ReadState INTEGER " +
                ",CreateDate LONG" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_MessageWarn(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  MessageWarn");
    }

    // 表 推送消息(未读)
    private void createTable_PushMessage(SQLiteDatabase db) {
        String sql = "CREATE TABLE  PushMessage" +
                " (SysID INTEGER PRIMARY KEY" +
                ", PushType TEXT" +
                ",FContext TEXT" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_PushMessage(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  PushMessage");
    }

    // 表 聊天记录
    private void createTable_FriendMessage(SQLiteDatabase db) {
        // Carries both MsgID INTEGER and MessageID TEXT with no uniqueness on either; only the
        // local SysID autoincrements.
        String sql = "CREATE TABLE  FriendMessage" +
                " (SysID INTEGER PRIMARY KEY AUTOINCREMENT" +
                ", MsgID INTEGER" +
                ",MessageID TEXT" +
                ",FriendID INTEGER" +
                ",FriendName TEXT" +
                ",Sender INTEGER" +
                ",Receiver INTEGER" +
                ",FContext TEXT" +
                ",MediaPath TEXT" +
                ",MessageType INTEGER" +
                ",MessageState INTEGER" +
                ",ReadState INTEGER" +
                ",MessageNum INTEGER" +
                ",RelateID INTEGER" +
                ",CreateDate LONG" +
                ",DataType INTEGER" +
                ")";
        db.execSQL(sql);
    }

    private void dropTable_FriendMessage(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS  FriendMessage");
    }

    // 通过游标获取最后插入记录的id
    public int getInsertDBID(SQLiteDatabase locdb, String table_name) {
        // last_insert_rowid() belongs to the connection, not the table, so this returns the rowid
        // of the latest insert on locdb into any table; the FROM clause yields one row per row of
        // table_name and only the first is read, so it must run on the connection that did the
        // insert.
        Cursor cursor = locdb.rawQuery("select last_insert_rowid() from " + table_name, null);
        int rowId = 0;
        try {
            // An empty table_name produces no row, so the method then returns 0.
            if (cursor.moveToFirst()) {
                rowId = cursor.getInt(0);
            }
        } finally {
            // Closed in finally so the cursor is released even if getInt throws.
            cursor.close();
        }
        return rowId;
    }
}
