package com.zaldevel.commutils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * An SQLiteOpenHelper look-alike whose database file lives in a chosen folder (dirPath/dbName),
 * or in the context's database folder when dirPath is null. Opening runs onCreate on a new file
 * and onUpgrade when the stored version differs from the one given here.
 * <p>
 * Callers close the database after each use, so getWritableDatabase/getReadableDatabase return
 * the open instance while it is open and open the file again once it has been closed.
 */
public abstract class SQLiteHelper {

    private final Context mContext;
    private final String mDirPath;
    private final String mName;
    private final SQLiteDatabase.CursorFactory mFactory;
    private final int mVersion;
    private SQLiteDatabase mDatabase;

    public SQLiteHelper(Context context, String dirPath, String dbName,
            SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        mContext = context;
        mDirPath = dirPath;
        mName = dbName;
        mFactory = factory;
        mVersion = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        File file = mDirPath == null ? mContext.getDatabasePath(mName) : new File(mDirPath, mName);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), mFactory);
        try {
            int version = db.getVersion();
            if (version != mVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, mVersion);
                    }
                    db.setVersion(mVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        mDatabase = db;
        return db;
    }

    /** The same database as getWritableDatabase (the file is always opened for writing). */
    public synchronized SQLiteDatabase getReadableDatabase() {
        return getWritableDatabase();
    }
}
