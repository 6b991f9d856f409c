/*
 * Defines the SQLite schema of the jz_data.db file as fourteen tables, each built by its own
 * createTable_ method and removed by a matching dropTable_ method. onCreate runs createDatabase on
 * a new file. onUpgrade runs dropDatabase and then createDatabase, so a version change rebuilds
 * every table empty instead of moving rows across. Every table starts with an autoincrementing
 * SysID key, and several also carry an MSysID column that the helper subclasses in this package
 * filter on. getInsertDBID is shared by those subclasses to read back the key of the row they have
 * just inserted.
 */
package data.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zaldevel.baseclass.BaseApplication;
import com.zaldevel.commutils.SQLiteHelper;

public class DBUtil extends SQLiteHelper {
    /**
     * Schema version passed to SQLiteHelper together with the file name. onUpgrade below rebuilds
     * every table from scratch, so schema changes belong in the createTable_ methods and are not
     * written as a migration.
     */
    private final static int DATABASE_VERSION = 5;

    /**
     * Places jz_data.db under BaseApplication.SDcardCommDir; each helper subclass shown here calls
     * this constructor.
     */
    public DBUtil(Context context) {
        super(context, BaseApplication.SDcardCommDir, "jz_data.db",
                null, DATABASE_VERSION);
    }

    /**
     * Uses the same file name and version as the other constructor, but takes the caller's path
     * argument in place of BaseApplication.SDcardCommDir.
     */
    public DBUtil(Context context, String path) {
        super(context, path, "jz_data.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDatabase(db);
    }




    /**
     * Runs each CREATE TABLE in turn. No statement references another table, so the order is free.
     * The list must stay in step with dropDatabase, because a table that is created here but never
     * dropped already exists on upgrade, and its CREATE statement has no IF NOT EXISTS.
     */
    private void createDatabase(SQLiteDatabase locdb) {
        createTable_plugin(locdb);
        createTable_Smswords(locdb);
        createTable_PushMessage(locdb);
        createTable_ContactTag(locdb);
        createTable_EtpInfo(locdb);
        createTable_Photo(locdb);
        createTable_Intelligence(locdb);
        createTable_RequestCache(locdb);
        createTable_PersonalInfo(locdb);
        createTable_Citys(locdb);
        createTable_Product(locdb);
        createTable_ProductClass(locdb);
        createTable_ProductPhoto(locdb);
        createTable_Advertise(locdb);
    }

    /**
     * Each drop uses IF EXISTS, so this succeeds even on a file where some of the tables were
     * never created.
     */
    private void dropDatabase(SQLiteDatabase locdb) {
        dropTable_plugin(locdb);
        dropTable_Smswords(locdb);
        dropTable_PushMessage(locdb);
        dropTable_ContactTag(locdb);
        dropTable_EtpInfo(locdb);
        dropTable_Photo(locdb);
        dropTable_Intelligence(locdb);
        dropTable_RequestCache(locdb);
        dropTable_PersonalInfo(locdb);
        dropTable_Citys(locdb);
        dropTable_Product(locdb);
        dropTable_ProductClass(locdb);
        dropTable_ProductPhoto(locdb);
        dropTable_Advertise(locdb);
    }

    private void createTable_plugin(SQLiteDatabase db) {
        // AUTOINCREMENT on the INTEGER PRIMARY KEY makes SQLite hand out SysID values that are
        // never reused after a row is deleted; every table here follows the same pattern.
        String sql = "CREATE TABLE  PluginInfo (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "AppName TEXT," + "DownUrl TEXT," + "DownID TEXT," + "VerName TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_plugin(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  PluginInfo";
        db.execSQL(sql);
    }

    private void createTable_Smswords(SQLiteDatabase db) {
        String sql = "CREATE TABLE  Smswords (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "SContent TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_Smswords(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  Smswords";
        db.execSQL(sql);
    }

    private void createTable_PushMessage(SQLiteDatabase db) {
        // DATETIME is not a native SQLite type. Under SQLite's affinity rules such columns get
        // NUMERIC affinity, as do the NUMBER and LONG columns further down.
        String sql = "CREATE TABLE  PushMessage (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "Title TEXT," + "Context TEXT,"
                + "PState TEXT," + "PType TEXT," + "PushTime DATETIME," + "CreateTime DATETIME)";
        db.execSQL(sql);
    }

    private void dropTable_PushMessage(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  PushMessage";
        db.execSQL(sql);
    }

    private void createTable_ContactTag(SQLiteDatabase db) {
        String sql = "CREATE TABLE  ContactTag (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "Mobile TEXT,"
                + "SendTag TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_ContactTag(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  ContactTag";
        db.execSQL(sql);
    }

    private void createTable_PersonalInfo(SQLiteDatabase db) {
        // PersonalInfoDBUtil looks rows up and deletes them by MSysID, and writes a millisecond
        // timestamp into ModifyDate.
        String sql = "CREATE TABLE  PersonalInfo (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "MSysID INTEGER,"
                + "XB TEXT," + "CSNY TEXT," + "GXQM TEXT," + "ZY TEXT," + "GS TEXT," + "BYYX TEXT," + "PHONE TEXT,"
                + "MOBILE TEXT," + "QQ TEXT," + "XX TEXT," + "XQAH TEXT," + "GRSM TEXT," + "SZCS INTEGER,"
                + "ModifyDate NUMBER)";
        db.execSQL(sql);

    }

    private void dropTable_PersonalInfo(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  PersonalInfo";
        db.execSQL(sql);
    }

    private void createTable_EtpInfo(SQLiteDatabase db) {
        // EtpInfoDBUtil reads and writes each of these columns by its name string, so renaming one
        // here without changing those strings breaks get, insert and update at run time.
        String sql = "CREATE TABLE  EtpInfo (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "MSysID INTEGER,"
                 + "EtpTypeMc TEXT," + "EtpTypeDm TEXT," + "Intelligence TEXT,"
                + "EtpRegCapital TEXT," + "EtpRegYear TEXT," + "EtpEngage TEXT," + "EtpMainPage TEXT,"
                + "EtpWeixin TEXT," + "Phone TEXT," + "Mobile TEXT," + "Address TEXT," + "eContext TEXT,"
                + "SZCS INTEGER," + "ModifyDate NUMBER)";
        db.execSQL(sql);
    }

    private void dropTable_EtpInfo(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  EtpInfo";
        db.execSQL(sql);
    }

    private void createTable_Citys(SQLiteDatabase db) {
        // Id and Parentid are plain integer columns kept apart from the SysID key; nothing here
        // requires a Parentid to match an existing Id.
        String sql = "CREATE TABLE  Citys (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "Id INTEGER,"
                + "Areaname TEXT," + "Parentid INTEGER," + "Shortname TEXT," + "Lng NUMBER,"
                + "Lat NUMBER," + "Level INTEGER," + "Sort INTEGER," + "First TEXT," + "Pym TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_Citys(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  Citys";
        db.execSQL(sql);
    }


    private void createTable_Photo(SQLiteDatabase db) {
        // PhotoDBUtil stores IsDeskTop as the text "1" or "0" and sorts on it as text.
        String sql = "CREATE TABLE  Photo (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "MSysID INTEGER,"
                + "PhotoPath TEXT," + "IsDeskTop TEXT," + "CreateDate NUMBER)";
        db.execSQL(sql);
    }

    private void dropTable_Photo(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  Photo";
        db.execSQL(sql);
    }

    private void createTable_Intelligence(SQLiteDatabase db) {
        // Holds one row per IgePath, grouped by MSysID, as written by IntelligenceDBUtil.insert.
        String sql = "CREATE TABLE  Intelligence (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "MSysID INTEGER,"
                + "IgePath TEXT," + "CreateDate NUMBER)";
        db.execSQL(sql);
    }

    private void dropTable_Intelligence(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  Intelligence";
        db.execSQL(sql);
    }


    private void createTable_RequestCache(SQLiteDatabase db){
        String sql = "CREATE TABLE  RequestCache (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "RunCount INTEGER,"
                + "LastDate LONG," + "RequestXml TEXT," + "RequestUrl TEXT,"
                + "FileUrl TEXT," + "OssFileUrl TEXT," + "IsDelFile INTEGER," + "CreateDate NUMBER)";
        db.execSQL(sql);
    }

    private void dropTable_RequestCache(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  RequestCache";
        db.execSQL(sql);
    }

    private void createTable_Product(SQLiteDatabase db) {
        // ProductID and ClassID are TEXT here and in ProductClass and ProductPhoto, so any join
        // between these tables compares strings.
        String sql = "CREATE TABLE  Product (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "ProductType INTEGER,"
                + "ProductID TEXT," + "ProductName TEXT," + "ClassID TEXT," + "ProductPrice TEXT," + "ProductBrand TEXT," + "ProductUnit TEXT,"
                + "ValidTime NUMBER," + "Remark TEXT," + "PublishDate TEXT," + "MSysID INTEGER)";
        db.execSQL(sql);
    }

    private void dropTable_Product(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  Product";
        db.execSQL(sql);
    }

    private void createTable_ProductClass(SQLiteDatabase db){
        String sql = "CREATE TABLE  ProductClass (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "ClassID TEXT,"
                + "ClassName TEXT," + "ParentID TEXT," + "Remark TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_ProductClass(SQLiteDatabase db){
        String sql = "DROP TABLE IF EXISTS  ProductClass";
        db.execSQL(sql);
    }


    private void createTable_Advertise(SQLiteDatabase db){
        String sql = "CREATE TABLE  Advertise (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "AdType NUMBER,"
                + "AdUrl TEXT," + "Seq NUMBER," + "PhotoName TEXT)";
        db.execSQL(sql);
    }

    private void dropTable_Advertise(SQLiteDatabase db)
    {
        String sql = "DROP TABLE IF EXISTS  Advertise";
        db.execSQL(sql);
    }

    private void createTable_ProductPhoto(SQLiteDatabase db) {
        String sql = "CREATE TABLE  ProductPhoto (" + "SysID INTEGER PRIMARY KEY AUTOINCREMENT, " + "ProductID TEXT,"
                + "PhotoPath TEXT," + "IsDeskTop TEXT," + "CreateDate NUMBER)";
        db.execSQL(sql);
    }

    private void dropTable_ProductPhoto(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS  ProductPhoto";
        db.execSQL(sql);
    }


    /**
     * Evaluates last_insert_rowid() once for each row of Table_Name and keeps the first result, so
     * the table name only decides whether any row comes back. On an empty table the cursor is
     * empty and 0 is returned. last_insert_rowid() reports the most recent insert on this
     * connection, so call this on the same SQLiteDatabase right after the insert. Example: an
     * insert that produced SysID 7 makes this return 7.
     */
    public int getInsertDBID(SQLiteDatabase locdb, String Table_Name) {
        String sql = "select last_insert_rowid() from " + Table_Name;
        Cursor cursor = locdb.rawQuery(sql, null);
        int rowId = 0;
        if (cursor.moveToFirst()) {
            rowId = cursor.getInt(0);
        }
        // Only the cursor is closed here; the database stays open, and the caller closes it.
        cursor.close();
        return rowId;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are dropped before being recreated because the CREATE statements lack IF NOT
        // EXISTS. oldVersion and newVersion are ignored, so any upgrade wipes all stored data.
        dropDatabase(db);
        createDatabase(db);
    }

    public void setClearDB() {

    }
}
