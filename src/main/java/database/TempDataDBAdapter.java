/*
 * Keeps the last traffic counter readings in three tables: per uid, per uid on Wi-Fi, and
 * whole-interface rows keyed by type. Every instance writes through one static helper and one
 * static writable handle, so a transaction begun through one instance also covers writes made
 * through any other instance on the same thread. Rows are added with insert in the uid tables and
 * with replace in the interface table, and are read back through getValue, which gives 0 for a
 * missing row. A second insert of a stored uid fails on the primary key and returns -1, so
 * UIDExists or WifiUIDExists decides between insert and update.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Adapter over its own SQLite file holding the last traffic counter values seen, as pairs (pre,
 * cur): per uid, per uid for Wi-Fi, and for the whole mobile interface under keys 1 (received) and
 * 2 (sent). pre is the value already recorded into Readings, cur the latest one not yet recorded.
 * Like ReadingsDBAdapter the helper and the handle are static and shared by every instance; the
 * handle is opened by the constructor. Missing rows read 0.
 */
public class TempDataDBAdapter {

    public static final String KEY_UID = "uid";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PRE = "pre";
    public static final String KEY_CUR = "cur";

    /**
     * Static, so the Context passed on the first getInstance call fixes the helper for the
     * process, and later constructors reuse it.
     */
    private static DatabaseHelper DBHelper;
    /**
     * Shared handle, reopened by the constructor only when it is null or has been closed, so
     * creating many adapters does not reopen the file each time.
     */
    private static SQLiteDatabase db;

    public static final String DATABASE_NAME = "TempData";
    private static final String TABLE_UID = "UIDData";
    private static final String TABLE_DATA = "Data";
    private static final String TABLE_WIFI_UID = "WifiUIDData";
    public static final int DATABASE_VERSION = 1;

    private static final String TABLE_CREATE_UID =
        "create table if not exists " + TABLE_UID + " (" + KEY_UID + " integer primary key, "
        + KEY_PRE + " integer not null, " + KEY_CUR + " integer not null);";

    private static final String TABLE_CREATE_DATA =
        "create table if not exists " + TABLE_DATA + " (" + KEY_TYPE + " integer primary key, "
        + KEY_PRE + " integer not null, " + KEY_CUR + " integer not null);";

    private static final String TABLE_CREATE_WIFI_UID =
        "create table if not exists " + TABLE_WIFI_UID + " (" + KEY_UID + " integer primary key, "
        + KEY_PRE + " integer not null, " + KEY_CUR + " integer not null);";

    public TempDataDBAdapter(Context ctx) {
        TempDataDBAdapter.DBHelper = DatabaseHelper.getInstance(ctx);
        if (db == null || !db.isOpen())
            TempDataDBAdapter.db = DBHelper.getWritableDatabase();
    }

    /**
     * Calls must run in the order beginTransaction, then setTransactionSuccessful once every write
     * has worked, then endTransaction in a finally block. Ending without the middle call rolls
     * back every write made since the begin. Returns this so the call can be chained after the
     * constructor.
     */
    public TempDataDBAdapter beginTransaction() {
        TempDataDBAdapter.db.beginTransaction();
        return this;
    }

    public void setTransactionSuccessful() {
        TempDataDBAdapter.db.setTransactionSuccessful();
    }

    public void endTransaction() {
        TempDataDBAdapter.db.endTransaction();
    }

    private static ContentValues values(String idColumn, int id, long pre, long cur) {
        ContentValues cv = new ContentValues();
        cv.put(idColumn, id);
        cv.put(KEY_PRE, pre);
        cv.put(KEY_CUR, cur);
        return cv;
    }

    /**
     * uid and type are primary keys, so the count is only ever 0 or 1; the cursor is closed before
     * the result is returned.
     */
    private static boolean exists(String table, String idColumn, int id) {
        Cursor c = db.query(table, new String[] { idColumn }, idColumn + " = ?", new String[] { Integer.toString(id) }, null, null, null);
        boolean exist = c.getCount() > 0;
        c.close();
        return exist;
    }

    // Reads one column of the row with this id, 0 when there is no such row
    private static long getValue(String table, String idColumn, String column, int id) {
        Cursor c = db.query(table, new String[] { column }, idColumn + " = ?", new String[] { Integer.toString(id) }, null, null, null);
        long value = 0;
        // moveToFirst is false on an empty cursor, so value keeps its 0; a uid that was never
        // stored reads 0 for both pre and cur.
        if (c.moveToFirst()) value = c.getLong(0);
        c.close();
        return value;
    }

    /**
     * True only when a row with this id existed and was rewritten; this never creates a row, so
     * for a missing id it returns false and nothing changes.
     */
    private static boolean update(String table, String idColumn, int id, long pre, long cur) {
        return db.update(table, values(idColumn, id, pre, cur), idColumn + " = ?", new String[] { Integer.toString(id) }) > 0;
    }

    /********************************** per uid **********************************/

    public boolean UIDExists(int uid) {
        return exists(TABLE_UID, KEY_UID, uid);
    }

    /**
     * Returns the new rowId, or -1 when the insert fails, for example because this uid is already
     * stored.
     */
    public long insertUIDData(int uid, long pre, long cur) {
        return db.insert(TABLE_UID, null, values(KEY_UID, uid, pre, cur));
    }

    public long getUIDPreValue(int uid) {
        return getValue(TABLE_UID, KEY_UID, KEY_PRE, uid);
    }

    public long getUIDCurValue(int uid) {
        return getValue(TABLE_UID, KEY_UID, KEY_CUR, uid);
    }

    public boolean updateUIDData(int uid, long pre, long cur) {
        return update(TABLE_UID, KEY_UID, uid, pre, cur);
    }

    /**
     * Every stored uid, in column 0.
     */
    public Cursor getAllUID() {
        // The caller owns the returned cursor and must close it; no ORDER BY is given, so the
        // order is whatever SQLite returns.
        return db.query(TABLE_UID, new String[] { KEY_UID }, null, null, null, null, null);
    }

    /****************************** whole interface ******************************/

    public long getPreValue(int key) {
        return getValue(TABLE_DATA, KEY_TYPE, KEY_PRE, key);
    }

    public long getCurValue(int key) {
        return getValue(TABLE_DATA, KEY_TYPE, KEY_CUR, key);
    }

    /**
     * Stores the pair under key, inserting the row when it is missing.
     */
    public long updateData(int key, long pre, long cur) {
        // replace deletes any row with the same primary key and then inserts, so the table holds
        // at most one row per key. Example: updateData(1, 500, 800) on an empty table adds (1,
        // 500, 800); a later updateData(1, 800, 950) leaves the single row (1, 800, 950). Returns
        // the rowId, or -1 on failure.
        return db.replace(TABLE_DATA, null, values(KEY_TYPE, key, pre, cur));
    }

    /******************************* per uid, Wi-Fi *******************************/

    public boolean WifiUIDExists(int uid) {
        return exists(TABLE_WIFI_UID, KEY_UID, uid);
    }

    /**
     * Same primary-key rule as insertUIDData: inserting a uid that is already stored returns -1.
     */
    public long insertWifiUIDData(int uid, long pre, long cur) {
        return db.insert(TABLE_WIFI_UID, null, values(KEY_UID, uid, pre, cur));
    }

    public boolean updateWifiUIDData(int uid, long pre, long cur) {
        return update(TABLE_WIFI_UID, KEY_UID, uid, pre, cur);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Assigns the outer class's static DBHelper, so this check and the constructor share one
         * helper. It is synchronized so that two threads creating adapters at the same moment
         * cannot build two helpers.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (DBHelper == null)
                DBHelper = new DatabaseHelper(context);
            return DBHelper;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; the "if not exists" clauses keep
            // a repeated run from failing.
            db.execSQL(TABLE_CREATE_UID);
            db.execSQL(TABLE_CREATE_DATA);
            db.execSQL(TABLE_CREATE_WIFI_UID);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
