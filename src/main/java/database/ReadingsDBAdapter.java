/*
 * Records phone usage in a local SQLite database through Android's SQLiteOpenHelper and answers
 * sums, counts and lookups over it. There are five tables: calls, data traffic, SMS, per-UID byte
 * counts, and UID-to-package names. The constructor fetches the one shared helper and opens the
 * database, so every instance works on the same static connection. Inserts go through
 * ContentValues. Plain lookups use bound parameters. Totals are built as SQL text from the range
 * values plus clauses added by the QueryString overloads, then run through a compiled statement
 * that returns a single number or string. Transactions must be called in the order
 * beginTransaction, setTransactionSuccessful, endTransaction on that shared connection.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

/**
 * Every instance reads and writes the same static helper and connection, so closing through one
 * instance affects all of them.
 */
public class ReadingsDBAdapter {

    /**
     * Column names shared by the create statements, the indices and every query; renaming one
     * changes the schema, so it also needs a DATABASE_VERSION bump.
     */
    public static final String KEY_ROWID = "_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    public static final String KEY_NUMBER = "tel";
    public static final String KEY_DURATION = "duration";
    public static final String KEY_IN_BYTES = "in_bytes";
    public static final String KEY_OUT_BYTES = "out_bytes";
    public static final String KEY_LENGTH = "length";
    public static final String KEY_MINUTE = "minute";
    public static final String KEY_HOUR = "hour";
    public static final String KEY_DAY_OF_WEEK = "day_of_week";
    public static final String KEY_DAY_OF_MONTH = "day_of_month";
    public static final String KEY_MONTH = "month";
    public static final String KEY_YEAR = "year";
    public static final String KEY_UID = "uid";
    public static final String KEY_PACKAGE = "package";
    public static final String KEY_APP_NAME = "app_name";
    public static final String KEY_BYTES = "bytes";

    /**
     * Used as a constant projected column in the existence checks: only the number of rows
     * returned matters, not this value.
     */
    public static final String ONE = "1";
    public static final String TWO = "2";
    
    /**
     * Log tag used when onUpgrade rebuilds the tables.
     */
    private static final String TAG = "ReadingsDB";

    /**
     * Set by DatabaseHelper.getInstance on first use and never replaced afterwards, so the Context
     * passed by the first constructor call is the one the helper keeps.
     */
    private static DatabaseHelper DBHelper;
    /**
     * Stays null until open() runs; the constructor opens it when it is null or closed.
     */
    private static SQLiteDatabase db;

    /**
     * File name handed to SQLiteOpenHelper; each constructed adapter opens this same database.
     */
    public static final String DATABASE_NAME = "Readings";
    private static final String TABLE_CALLS = "Calls";
    private static final String TABLE_DATA = "Data";
    private static final String TABLE_SMS = "SMS";
    private static final String TABLE_UID_DATA = "UIDData";
    private static final String TABLE_UID_PACKAGES = "UIDPackages";
    /**
     * Raising this value makes the helper call onUpgrade on the next open, which drops all five
     * tables and their rows.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Database creation sql statement
     */
    private static final String TABLE_CREATE_CALLS =
        "create table if not exists " + TABLE_CALLS + " (_id integer primary key autoincrement, "
        + KEY_DATE + " integer not null, " + KEY_NAME + " text, " + KEY_NUMBER + " text not null, " 
        + KEY_DURATION + " integer not null, " + KEY_TYPE + " integer not null, " 
        + KEY_MINUTE + " integer, " + KEY_HOUR + " integer, " + KEY_DAY_OF_WEEK + " integer, " 
        + KEY_DAY_OF_MONTH + " integer, " + KEY_MONTH + " integer, " + KEY_YEAR + " integer);";

    /**
     * Each table also stores the minute, hour, weekday, day of month, month and year next to the
     * timestamp, so queries can filter by these parts without date arithmetic in SQL.
     */
    private static final String TABLE_CREATE_DATA =
        "create table if not exists " + TABLE_DATA + " (_id integer primary key autoincrement, "
        + KEY_DATE + " integer not null, " + KEY_IN_BYTES + " integer not null, " 
        + KEY_OUT_BYTES + " integer not null, " + KEY_TYPE + " integer not null, " 
        + KEY_MINUTE + " integer, " + KEY_HOUR + " integer, " + KEY_DAY_OF_WEEK + " integer, " 
        + KEY_DAY_OF_MONTH + " integer, " + KEY_MONTH + " integer, " + KEY_YEAR + " integer);";

    /**
     * Same layout as the call table, with the message length in place of the call duration.
     */
    private static final String TABLE_CREATE_SMS =
        "create table if not exists " + TABLE_SMS + " (_id integer primary key autoincrement, "
        + KEY_DATE + " integer not null, " + KEY_NAME + " text, " + KEY_NUMBER + " text not null, " 
        + KEY_LENGTH + " integer not null, " + KEY_TYPE + " integer not null, "
        + KEY_MINUTE + " integer, " + KEY_HOUR + " integer, " + KEY_DAY_OF_WEEK + " integer, " 
        + KEY_DAY_OF_MONTH + " integer, " + KEY_MONTH + " integer, " + KEY_YEAR + " integer);";

    /**
     * One row per UID sample, storing its byte count and the same date-part columns as the other
     * tables.
     */
    private static final String TABLE_CREATE_UID_DATA =
        "create table if not exists " + TABLE_UID_DATA + " (_id integer primary key autoincrement, "
        + KEY_UID + " integer not null, " + KEY_DATE + " integer not null, " 
        + KEY_BYTES + " integer not null, " + KEY_TYPE + " integer not null, " 
        + KEY_MINUTE + " integer, " + KEY_HOUR + " integer, " + KEY_DAY_OF_WEEK + " integer, " 
        + KEY_DAY_OF_MONTH + " integer, " + KEY_MONTH + " integer, " + KEY_YEAR + " integer);";

    /**
     * Maps a UID to a package and a display name. Nothing here enforces one row per UID or per
     * package, so the lookups below read only the first matching row.
     */
    private static final String TABLE_CREATE_UID_PACKAGES =
        "create table if not exists " + TABLE_UID_PACKAGES + " (_id integer primary key autoincrement, "
        + KEY_UID + " integer not null, " + KEY_PACKAGE + " text not null, " 
        + KEY_APP_NAME + " text not null);";

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx the Context within which to work
     */
    public ReadingsDBAdapter(Context ctx) {
        // getInstance hands back the helper created on the first call, so only the first Context
        // reaches SQLiteOpenHelper.
        ReadingsDBAdapter.DBHelper = DatabaseHelper.getInstance(ctx);
        // isOpen is false both before the first open and after close, so a new adapter reopens the
        // connection that an earlier close shut.
        if (!isOpen()) open();
    }

    /**
     * Open the database. If it cannot be opened, try to create a new instance
     * of the database. If it cannot be created, throw an exception to signal
     * the failure
     * 
     * @return this (self reference, allowing this to be chained in an
     *         initialisation call)
     * @throws SQLException if the database could be neither opened or created
     */
    public ReadingsDBAdapter open() throws SQLException {
	// getWritableDatabase runs onCreate for a new file or onUpgrade on a version change before
	// returning, so the tables exist before the index statements below run.
	ReadingsDBAdapter.db = DBHelper.getWritableDatabase();

        // Create indices
        db.execSQL("Create Index if not exists CALL_NAME_NUMBER_IDX ON " + TABLE_CALLS + "(" + KEY_NAME + ", " + KEY_NUMBER + ");");
	// The "if not exists" clauses let these statements run on every open without error; they must
	// follow table creation because they name the tables.
	db.execSQL("Create Index if not exists CALL_ALL_IDX ON " + TABLE_CALLS + "(" + KEY_ROWID + ", " + KEY_DATE + ", " + KEY_NAME + ", " + KEY_NUMBER + ", " + KEY_DURATION + ", " + KEY_TYPE + ");");
	db.execSQL("Create Index if not exists CALL_DURATION_IDX ON " + TABLE_CALLS + "(" + KEY_DURATION + ");");

	// Both data indices start with the row id and date, followed by either the incoming or the
	// outgoing byte count.
	db.execSQL("Create Index if not exists DATA_ROW_DATE_INBYTES_IDX ON " + TABLE_DATA + "(" + KEY_ROWID + ", " + KEY_DATE + ", " + KEY_IN_BYTES + ");");
	db.execSQL("Create Index if not exists DATA_ROW_DATE_OUTBYTES_IDX ON " + TABLE_DATA + "(" + KEY_ROWID + ", " + KEY_DATE + ", " + KEY_OUT_BYTES + ");");

	// SMS indices mirror the call indices, with length in place of duration.
	db.execSQL("Create Index if not exists SMS_NAME_NUMBER_IDX ON " + TABLE_SMS + "(" + KEY_NAME + ", " + KEY_NUMBER + ");");
	db.execSQL("Create Index if not exists SMS_ALL_IDX ON " + TABLE_SMS + "(" + KEY_ROWID + ", " + KEY_DATE + ", " + KEY_NAME + ", " + KEY_NUMBER + ", " + KEY_LENGTH + ", " + KEY_TYPE + ");");
	// Returning this allows open() to be chained after the constructor.
	return this;
    }

    /**
     * Closing the helper closes the shared connection. The db field still points at the closed
     * object, so every query fails until a constructor or open() runs again.
     */
    public void close() {
        DBHelper.close();
    }

    /**
     * Returns this so a batch of inserts can be chained. setTransactionSuccessful and then
     * endTransaction must follow on the same thread, or the inserts are rolled back.
     */
    public ReadingsDBAdapter beginTransaction() {
        ReadingsDBAdapter.db.beginTransaction();
        return this;
    }

    /**
     * Marks the open transaction for commit; the commit itself happens in endTransaction.
     */
    public void setTransactionSuccessful() {
        ReadingsDBAdapter.db.setTransactionSuccessful();
    }

    /**
     * Commits if setTransactionSuccessful was called since beginTransaction, and rolls back
     * otherwise.
     */
    public void endTransaction() {
        ReadingsDBAdapter.db.endTransaction();
    }

    /**
     * Reports false instead of throwing when no connection has been opened yet.
     */
    public boolean isOpen() {
        boolean b = false;
	try{
	    // A null db throws NullPointerException here, which the catch turns into false.
	    b = ReadingsDBAdapter.db.isOpen();
        } catch (Exception e) {}
	return b;
    }

    // Doubles single quotes so a value can be embedded in a quoted SQL literal
    private static String escapeQuotes(String value) {
        // Null comes back as null, and string concatenation then places the four letters null
        // inside the quotes.
        if (value == null) return null;
        // Example: O'Brien becomes O''Brien, which SQLite reads inside quotes as the original
        // single apostrophe.
        return value.replace("'", "''");
    }

    /**
     * Inserts a call record.
     * 
     * @return rowId or -1 if failed
     */
    public long insertCall(long date, String name, String tel, long duration, int type, int min, int hour, int weekday, int monthday, int month, int year) {
        // The split date fields are supplied by the caller and are not derived from date here, so
        // they must describe the same moment for the date-part queries to agree with the range
        // queries.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_NAME, name);
        // The number column is declared not null, so a null tel makes the insert fail and return
        // -1.
        initialValues.put(KEY_NUMBER, tel);
        initialValues.put(KEY_DURATION, duration);
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_MINUTE, min);
        initialValues.put(KEY_HOUR, hour);
        initialValues.put(KEY_DAY_OF_WEEK, weekday);
        initialValues.put(KEY_DAY_OF_MONTH, monthday);
        initialValues.put(KEY_MONTH, month);
        initialValues.put(KEY_YEAR, year);

        return db.insert(TABLE_CALLS, null, initialValues);
    }

    /**
     * Stores one sample of incoming and outgoing byte counts. The return value is the new row id,
     * or -1 when SQLiteDatabase.insert fails.
     */
    public long insertData(long date, long inBytes, long outBytes, int type, int min, int hour, int weekday, int monthday, int month, int year) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_IN_BYTES, inBytes);
        initialValues.put(KEY_OUT_BYTES, outBytes);
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_MINUTE, min);
        initialValues.put(KEY_HOUR, hour);
        initialValues.put(KEY_DAY_OF_WEEK, weekday);
        initialValues.put(KEY_DAY_OF_MONTH, monthday);
        initialValues.put(KEY_MONTH, month);
        initialValues.put(KEY_YEAR, year);

        return db.insert(TABLE_DATA, null, initialValues);
    }

    /**
     * Same pattern as insertCall. Length is stored in the column that the SMS queries select but
     * never sum.
     */
    public long insertSMS(long date, String name, String tel, int length, int type, int min, int hour, int weekday, int monthday, int month, int year) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_NUMBER, tel);
        initialValues.put(KEY_LENGTH, length);
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_MINUTE, min);
        initialValues.put(KEY_HOUR, hour);
        initialValues.put(KEY_DAY_OF_WEEK, weekday);
        initialValues.put(KEY_DAY_OF_MONTH, monthday);
        initialValues.put(KEY_MONTH, month);
        initialValues.put(KEY_YEAR, year);

        return db.insert(TABLE_SMS, null, initialValues);
    }

    /**
     * Stores one byte count for a UID. getUIDDataSumByDate later adds these rows up within a date
     * range.
     */
    public long insertUIDData(int uid, long date, long bytes, int type, int min, int hour, int weekday, int monthday, int month, int year) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_UID, uid);
        initialValues.put(KEY_DATE, date);
        initialValues.put(KEY_BYTES, bytes);
        initialValues.put(KEY_TYPE, type);
        initialValues.put(KEY_MINUTE, min);
        initialValues.put(KEY_HOUR, hour);
        initialValues.put(KEY_DAY_OF_WEEK, weekday);
        initialValues.put(KEY_DAY_OF_MONTH, monthday);
        initialValues.put(KEY_MONTH, month);
        initialValues.put(KEY_YEAR, year);

        return db.insert(TABLE_UID_DATA, null, initialValues);
    }

    /**
     * The package and app name columns are not null, so a null value makes this return -1. Calling
     * it twice for the same package adds a second row rather than replacing the first.
     */
    public long insertUIDPackage(int uid, String pkg, String appName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_UID, uid);
        initialValues.put(KEY_PACKAGE, pkg);
        initialValues.put(KEY_APP_NAME, appName);

        return db.insert(TABLE_UID_PACKAGES, null, initialValues);
    }

    /**
     * Moves every row with this package to the given UID. The result is the number of rows
     * changed, which is 0 when the package is unknown.
     */
    public long updateUIDPackage(int uid, String pkg) {
        ContentValues cv = new ContentValues();
	cv.put(KEY_UID, uid);
	// The package name is written into a quoted literal, with quotes doubled by escapeQuotes,
	// instead of being passed as a bound argument.
	return db.update(TABLE_UID_PACKAGES, cv, KEY_PACKAGE + " = '" + escapeQuotes(pkg) + "'", null);
    }

    /**
     * Delete the call with the given rowId
     * 
     * @param rowId id of call to delete
     * @return true if deleted, false otherwise
     */
    public boolean deleteCall(long rowId) {

        // True only when at least one row matched the id.
        return db.delete(TABLE_CALLS, KEY_ROWID + " = ?", new String[] { Long.toString(rowId) }) > 0;
    }

    public boolean deleteCallsByDate(long date) {

        // Strict less-than: a call whose date equals the cut-off is kept.
        return db.delete(TABLE_CALLS, KEY_DATE + " < ?", new String[] { Long.toString(date) }) > 0;
    }

    public boolean deleteAllCalls() {

        // A null where clause removes every row in the table.
        return db.delete(TABLE_CALLS, null, null) > 0;
    }

    public boolean deleteData(long rowId) {

        return db.delete(TABLE_DATA, KEY_ROWID + " = ?", new String[] { Long.toString(rowId) }) > 0;
    }

    public boolean deleteDataByDate(long date) {

        return db.delete(TABLE_DATA, KEY_DATE + " < ?", new String[] { Long.toString(date) }) > 0;
    }

    public boolean deleteAllData() {
        return db.delete(TABLE_DATA, null, null) > 0;
    }

    public boolean deleteSMS(long rowId) {

        return db.delete(TABLE_SMS, KEY_ROWID + " = ?", new String[] { Long.toString(rowId) }) > 0;
    }

    public boolean deleteSMSByDate(long date) {

        return db.delete(TABLE_SMS, KEY_DATE + " < ?", new String[] { Long.toString(date) }) > 0;
    }

    public boolean deleteAllSMS() {
        return db.delete(TABLE_SMS, null, null) > 0;
    }

    public boolean deleteUIDData(int uid) {
        // Removes every sample stored for this UID, whatever its date.
        return db.delete(TABLE_UID_DATA, KEY_UID + " = ?", new String[] { Integer.toString(uid)} ) > 0;
    }

    public boolean deleteUIDDataByDate(long date) {
        // Same strict less-than rule as the other ByDate deletes.
        return db.delete(TABLE_UID_DATA, KEY_DATE + " < ?", new String[] {Long.toString(date) }) > 0;
    }

    public boolean deleteAllUID() {
        return db.delete(TABLE_UID_DATA, null, null) > 0;
    }

    public boolean deleteUIDPackages(int uid) {
	// Removes every package mapping for the UID, so UIDExists returns false for it afterwards.
	return db.delete(TABLE_UID_PACKAGES, KEY_UID + " = ?", new String[] { Integer.toString(uid) }) > 0;
    }

    /**
     * Appends a NOT LIKE clause on the number for each excluded pattern
     */
    private String QueryString(String Query, List<String> NFilter) {
        // A null list leaves the query unchanged. Each pattern adds its own AND clause, so a
        // number has to avoid every pattern to stay in the result.
        String temp;
        if (NFilter != null) {
            int lim = NFilter.size();
            for (int i = 0; i < lim; i++) {
                // The regex "\\*#" matches the literal two characters *#, which become the SQL
                // wildcard %. Example: "*#123" becomes "%123", which excludes every number ending
                // in 123. The surrounding whitespace is trimmed first.
                temp = NFilter.get(i).trim().replaceAll("\\*#", "%");
                // Quotes are doubled after the wildcard swap, so an apostrophe in a pattern stays
                // inside the literal.
                temp = "'" + escapeQuotes(temp) + "'";
                // The clause begins with AND, so the query passed in must already end inside a
                // WHERE clause.
                Query += (" AND (" + KEY_NUMBER + " NOT LIKE " + temp + ")");
            }
        }
        return Query;
    }

    private String QueryString(String Query, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
        int start, end;
        // NEnd is read whenever NStart is set, so the two must be supplied together; the same
        // holds for WStart and WEnd.
        if (NStart != null) {
            start = NStart.get(Calendar.HOUR_OF_DAY);
            end = NEnd.get(Calendar.HOUR_OF_DAY);
            // Keeps only rows whose hour is below the NStart hour and at or above the NEnd hour.
            // Example: NStart at 20h and NEnd at 8h keep hours 8 through 19.
            Query += (" AND (" + KEY_HOUR + " < " + start + " AND " + KEY_HOUR + " >= " + end + ")");
        }
        // The weekday column is compared with Calendar constants, so rows must store
        // Calendar.DAY_OF_WEEK numbering (Sunday 1 to Saturday 7).
        if (WStart != null) {
            start = WStart.get(Calendar.HOUR_OF_DAY);
            end = WEnd.get(Calendar.HOUR_OF_DAY);
            // Keeps Friday rows before the WStart hour, Monday rows at or after the WEnd hour, and
            // every Tuesday to Thursday row. Saturday and Sunday rows never match. Example with
            // WStart 18 and WEnd 6: Friday 17h stays, Friday 19h drops, Monday 5h drops, Monday 7h
            // stays.
            Query += (" AND ((" + KEY_DAY_OF_WEEK + " = " + Calendar.FRIDAY + " AND " + KEY_HOUR + " < " + start
                + ") OR (" + KEY_DAY_OF_WEEK + " = " + Calendar.MONDAY + " AND " + KEY_HOUR + " >= " + end + ") OR ("
                + KEY_DAY_OF_WEEK + " <= " + Calendar.THURSDAY + " AND " + KEY_DAY_OF_WEEK + " >= " + Calendar.TUESDAY + "))");
        }
        return Query;
    }

    /**
     * Applies the number-pattern clauses first, then the same hour and weekend clauses as the
     * overload above. The two copies must be changed together.
     */
    private String QueryString(String Query, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
        int start, end;
        // The patterns are applied first, so the time clauses are appended after the NOT LIKE
        // clauses.
        String temp = QueryString(Query, NFilter);
        if (NStart != null) {
            start = NStart.get(Calendar.HOUR_OF_DAY);
            end = NEnd.get(Calendar.HOUR_OF_DAY);
            temp += (" AND (" + KEY_HOUR + " < " + start + " AND " + KEY_HOUR + " >= " + end + ")");
        }
        if (WStart != null) {
            start = WStart.get(Calendar.HOUR_OF_DAY);
            end = WEnd.get(Calendar.HOUR_OF_DAY);
            temp += (" AND ((" + KEY_DAY_OF_WEEK + " = " + Calendar.FRIDAY + " AND " + KEY_HOUR + " < " + start
                + ") OR (" + KEY_DAY_OF_WEEK + " = " + Calendar.MONDAY + " AND " + KEY_HOUR + " >= " + end + ") OR ("
                + KEY_DAY_OF_WEEK + " <= " + Calendar.THURSDAY + " AND " + KEY_DAY_OF_WEEK + " >= " + Calendar.TUESDAY + "))");
        }
        return temp;
    }

    public Cursor getAllCallsByDate(long start, long end) {
        // Returns distinct name and number pairs of calls whose date lies within the inclusive
        // range, leaving out calls with zero duration.
        return db.query(true, TABLE_CALLS, new String[] { KEY_NAME, KEY_NUMBER }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_DURATION + " > ?", new String[] { Long.toString(start), Long.toString(end), "0" }, null, null, null, null);
    }

    public Cursor getAllCallsByExcluded(long start, long end, boolean onlyOut, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
        // Unlike the query() calls, this text carries start and end as numbers, and the clauses
        // added below extend the same WHERE.
        String Query = "SELECT DISTINCT t." + KEY_NAME + ", t." + KEY_NUMBER + " FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end;
        Cursor c = null;
        // Type 2 is the value getOutCallByDate selects, so this restricts the result to those
        // rows.
        if (onlyOut == true) Query += (" AND " + KEY_TYPE + " = 2");
        // Adds the number, hour and weekend clauses; every null filter argument adds nothing.
        Query = QueryString(Query, NFilter, NStart, NEnd, WStart, WEnd);
        try {
            // c stays null only if rawQuery throws the caught exception; callers must close the
            // cursor they receive.
            c = db.rawQuery(Query, null);
        } catch (SQLiteDoneException s) {}
        return c;
    }

    public Cursor getInCallByDate(long start, long end) {
        // Both bounds are inclusive, and the type is bound as the string "1" while other queries
        // compare it against the number 1.
        return db.query(TABLE_CALLS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_DURATION, KEY_TYPE }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_TYPE + " = ?", new String[] { Long.toString(start), Long.toString(end), "1" }, null, null, null);
    }

    public Cursor getOutCallByDate(long start, long end) {
        return db.query(TABLE_CALLS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_DURATION, KEY_TYPE }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_TYPE + " = ?", new String[] { Long.toString(start), Long.toString(end), "2" }, null, null, null);
    }
    
    public long getInCallSumByDate(long start, long end) {
	// An aggregate without GROUP BY always returns exactly one row. The row holds NULL when no
	// call matches, so the caught exception does not fire for these sums.
	SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_DURATION + ") FROM " + TABLE_CALLS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 1;");
        long sum = 0;
        try {
            // The statement is closed in finally, whether the query succeeds or throws.
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return sum;
    }

    public long getOutCallSumByDate(long start, long end) {
	// Same as the sum above but for type 2 rows.
	SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_DURATION + ") FROM " + TABLE_CALLS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 2;");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return sum;
    }

    /**
     * Total inbound duration over an inclusive date range, with optional rounding up to whole
     * pulses and the same exclusion filters as getAllCallsByExcluded.
     */
    public long getInCallSumByExcluded(int pulse, long start, long end, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
	String Statement;
        if (pulse > 0) {
            // Pulse billing counts each started pulse as the pulse in seconds using integer
            // division. Example with pulse 60: duration 95 gives 95 % 60 = 35 > 0, so
            // (1 + 1) * 60 = 120. Duration 120 gives 2 * 60 = 120. With pulse 30, duration 95
            // gives (3 + 1) * 30 = 120.
            Statement = "SELECT Sum(" +
                          "CASE WHEN (t." + KEY_DURATION + " % " + pulse + ") > 0 " +
                            "THEN ((t." + KEY_DURATION + " / " + pulse + ") + 1) * " + pulse + " " +
                            "ELSE ((t." + KEY_DURATION + " / " + pulse + ") * " + pulse + ") " +
                          "END" +
                        ") FROM " + TABLE_CALLS + " t WHERE " +
                            KEY_DATE + " >= " + start + " AND " +
                            KEY_DATE + " <= " + end + " AND " +
                            KEY_TYPE + " = 1";
        } else {
            // With a pulse of zero or below, raw durations are summed with no rounding.
            Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 1";
        }
        // Filters are appended before the semicolon, because anything added after it would not
        // belong to the statement.
        Statement = QueryString(Statement, NFilter, NStart, NEnd, WStart, WEnd);
        Statement += ";";
        // The statement is compiled from the finished text, so any change to the SQL above has to
        // happen before this line.
        SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
	    sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Outbound counterpart of getInCallSumByExcluded: same pulse rounding and filters, with type
     * 2.
     */
    public long getOutCallSumByExcluded(int pulse, long start, long end, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
	String Statement;
        // Each call is rounded up to whole pulses before summing, so the total can exceed the raw
        // duration sum by up to pulse minus one second per call.
        if (pulse > 0) {
            Statement = "SELECT Sum(" +
                          "CASE WHEN (t." + KEY_DURATION + " % " + pulse + ") > 0 " +
                            "THEN ((t." + KEY_DURATION + " / " + pulse + ") + 1) * " + pulse + " " +
                            "ELSE ((t." + KEY_DURATION + " / " + pulse + ") * " + pulse + ") " +
                          "END" +
                        ") FROM " + TABLE_CALLS + " t WHERE " +
                            KEY_DATE + " >= " + start + " AND " +
                            KEY_DATE + " <= " + end + " AND " +
                            KEY_TYPE + " = 2";
        } else {
            Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 2";
        }
        Statement = QueryString(Statement, NFilter, NStart, NEnd, WStart, WEnd);
        Statement += ";";
        SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
	    sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Selects one calendar day through the stored date-part columns instead of a timestamp range;
     * start is the day of month, and month and year must use the same numbering the inserts
     * stored.
     */
    public long getOutCallSumByExcludedByDate(int pulse, long start, long month, long year, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
	String Statement;
        if (pulse > 0) {
            Statement = "SELECT Sum(" +
                          "CASE WHEN (t." + KEY_DURATION + " % " + pulse + ") > 0 " +
                            "THEN ((t." + KEY_DURATION + " / " + pulse + ") + 1) * " + pulse + " " +
                            "ELSE ((t." + KEY_DURATION + " / " + pulse + ") * " + pulse + ") " +
                          "END" +
                        ") FROM " + TABLE_CALLS + " t WHERE " +
                            KEY_DAY_OF_MONTH + " = " + start + " AND " +
                            KEY_MONTH + " = " + month + " AND " +
                            KEY_YEAR + " = " + year + " AND " +
                            KEY_TYPE + " = 2";
        } else {
            // Unrounded variant used when pulse is zero or below.
            Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DAY_OF_MONTH + " = " + start + " AND " + KEY_MONTH + " = " + month + " AND " + KEY_YEAR + " = " + year + " AND " + KEY_TYPE + " = 2";
        }
        Statement = QueryString(Statement, NFilter, NStart, NEnd, WStart, WEnd);
        Statement += ";";
        SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Same day-based total as getOutCallSumByExcludedByDate, but with no type clause, so calls of
     * every type are summed. Pulse is a long here, which the text concatenation accepts in the
     * same way.
     */
    public long getCallSumByExcludedByDate(long pulse, long start, long month, long year, List<String> NFilter, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
	String Statement;
        if (pulse > 0) {
            Statement = "SELECT Sum(" +
                          "CASE WHEN (t." + KEY_DURATION + " % " + pulse + ") > 0 " +
                            "THEN ((t." + KEY_DURATION + " / " + pulse + ") + 1) * " + pulse + " " +
                            "ELSE ((t." + KEY_DURATION + " / " + pulse + ") * " + pulse + ") " +
                          "END" +
                        ") FROM " + TABLE_CALLS + " t WHERE " +
                            KEY_DAY_OF_MONTH + " = " + start + " AND " +
                            KEY_MONTH + " = " + month + " AND " +
                            KEY_YEAR + " = " + year;
        } else {
            // Unrounded total for every call type on the given day.
            Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DAY_OF_MONTH + " = " + start + " AND " + KEY_MONTH + " = " + month + " AND " + KEY_YEAR + " = " + year;
        }
        Statement = QueryString(Statement, NFilter, NStart, NEnd, WStart, WEnd);
        Statement += ";";
        SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Sums raw durations for an exact name match within the inclusive range, over every call type
     * and without pulse rounding.
     */
    public long getCallDurationByName(String name, long start, long end) {

	// The name is embedded in quotes with apostrophes doubled, so a name containing an apostrophe
	// still parses.
	String Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NAME + " = '" + escapeQuotes(name) + "';";
	SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Same as getCallDurationByName but matches the stored number exactly; the NOT LIKE patterns
     * are not applied.
     */
    public long getCallDurationByNumber(String number, long start, long end) {

	String Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NUMBER + " = '" + escapeQuotes(number) + "';";
	SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Per-number total with optional pulse rounding. It takes no pattern list, because the exact
     * number match already limits the rows.
     */
    public long getCallDurationByNumberExcluded(int pulse, long start, long end, boolean onlyOut, String number, Calendar NStart, Calendar NEnd, Calendar WStart, Calendar WEnd) {
	String Statement;
        if (pulse > 0) {
            Statement = "SELECT Sum(" +
                          "CASE WHEN (t." + KEY_DURATION + " % " + pulse + ") > 0 " +
                            "THEN ((t." + KEY_DURATION + " / " + pulse + ") + 1) * " + pulse + " " +
                            "ELSE ((t." + KEY_DURATION + " / " + pulse + ") * " + pulse + ") " +
                          "END" +
                        ") FROM " + TABLE_CALLS + " t WHERE " +
                            KEY_DATE + " >= " + start + " AND " +
                            KEY_DATE + " <= " + end + " AND " +
                            KEY_NUMBER + " = '" + escapeQuotes(number) + "'";
        } else {
            Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NUMBER + " = '" + escapeQuotes(number) + "'";
        }
        // The type clause is added before the time filters, and all of them are joined with AND,
        // so the order of the clauses does not change the result.
        if (onlyOut == true) Statement += (" AND " + KEY_TYPE + " = 2");
        // Uses the overload without a pattern list, so only the hour and weekend clauses are
        // added.
        Statement = QueryString(Statement, NStart, NEnd, WStart, WEnd);
        Statement += ";";
        SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
	    sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Like getCallDurationByName, restricted to type 1 rows.
     */
    public long getInCallDurationByName(String name, long start, long end) {

	String Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NAME + " = '" + escapeQuotes(name) + "' AND " + KEY_TYPE + " = 1;";
	SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Like getCallDurationByNumber, restricted to type 2 rows.
     */
    public long getOutCallDurationByNumber(String number, long start, long end){

	String Statement = "SELECT Sum(t." + KEY_DURATION + ") FROM " + TABLE_CALLS + " t WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NUMBER + " = '" + escapeQuotes(number) + "' AND " + KEY_TYPE + " = 2;";
	SQLiteStatement sStatement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = sStatement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sStatement.close(); }
	return sum;
    }

    /**
     * Returns every call row with this exact name, with no date limit; the caller owns and must
     * close the cursor.
     */
    public Cursor getCallByName(String name) {
        return db.query(TABLE_CALLS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_DURATION, KEY_TYPE }, KEY_NAME + " = ?", new String[] { name }, null, null, null);
    }

    public Cursor getCallByNumber(String tel) {
        return db.query(TABLE_CALLS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_DURATION, KEY_TYPE }, KEY_NUMBER + " = ?", new String[] { tel }, null, null, null);
    }

    /**
     * Returns the rows in the inclusive range with only their incoming byte column;
     * getOutDataByDate is the outgoing counterpart.
     */
    public Cursor getInDataByDate(long start, long end) {
        return db.query(TABLE_DATA, new String[] { KEY_ROWID, KEY_DATE, KEY_IN_BYTES }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ?", new String[] { Long.toString(start), Long.toString(end) }, null, null, null);
    }

    public Cursor getOutDataByDate(long start, long end) {
        return db.query(TABLE_DATA, new String[] { KEY_ROWID, KEY_DATE, KEY_OUT_BYTES }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ?", new String[] { Long.toString(start), Long.toString(end) }, null, null, null);
    }

    /**
     * Sums incoming bytes over the inclusive range as a single aggregate row.
     */
    public long getInDataSumByDate(long start, long end) {
	SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_IN_BYTES + ") FROM " + TABLE_DATA + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + ";");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return sum;
    }

    public long getOutDataSumByDate(long start, long end) {
	SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_OUT_BYTES + ") FROM " + TABLE_DATA + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + ";");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return sum;
    }

    /**
     * Combines both directions for one calendar day, found through the stored day, month and year
     * columns.
     */
    public long getDataSumByDate(long day, long month, long year) {
	// If either Sum is NULL the addition yields NULL, which happens for a day with no rows.
	SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_IN_BYTES + ") + Sum(" + KEY_OUT_BYTES + ") FROM " + TABLE_DATA + " WHERE " + KEY_DAY_OF_MONTH + " = " + day + " AND " + KEY_MONTH + " = " + month + " AND " + KEY_YEAR + " = " + year + ";");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return sum;
    }

    /**
     * Distinct name and number pairs for messages in the range. Unlike getAllCallsByDate, it has
     * no length condition.
     */
    public Cursor getAllSMSByDate(long start, long end) {
        return db.query(true, TABLE_SMS, new String[] { KEY_NAME, KEY_NUMBER }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ?", new String[] { Long.toString(start), Long.toString(end) }, null, null, null, null);
    }

    /**
     * SMS variant of getAllCallsByExcluded: it applies only the number patterns, not the hour or
     * weekend filters.
     */
    public Cursor getAllSMSByExcluded(long start, long end, boolean onlyOut, List<String> NFilter) {
        String Query = "SELECT DISTINCT " + KEY_NAME + ", " + KEY_NUMBER + " FROM " + TABLE_SMS + " WHERE " +
                    KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end;
        Cursor c = null;
        if (onlyOut == true) Query += (" AND " + KEY_TYPE + " = 2");
        // A null NFilter leaves only the date and optional type clauses.
        Query = QueryString(Query, NFilter);
        try {
            c = db.rawQuery(Query, null);
        } catch (SQLiteDoneException s) {}
        return c;
    }

    public Cursor getInSMSByDate(long start, long end) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_TYPE + " = ?", new String[] { Long.toString(start), Long.toString(end), "1" }, null, null, null);
    }

    public Cursor getOutSMSByDate(long start, long end) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_TYPE + " = ?", new String[] { Long.toString(start), Long.toString(end), "2" }, null, null, null);
    }

    /**
     * Count(*) always yields one row, so sum gets the count, which is 0 when no message matches.
     */
    public int getInSMSCountByDate(long start, long end) {
	SQLiteStatement statement = db.compileStatement("SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 1;");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	// The long count is narrowed to int, which is exact while fewer than 2^31 rows match.
	return (int)sum;
    }

    public int getOutSMSCountByDate(long start, long end) {
	SQLiteStatement statement = db.compileStatement("SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 2;");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return (int)sum;
    }

    /**
     * Counts type 1 messages in the range whose number matches none of the excluded patterns.
     */
    public int getInSMSCountByExcluded(long start, long end, List<String> NFilter) {
        String Query = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 1";
        Query = QueryString(Query, NFilter);
        Query += ";";
        SQLiteStatement sQuery = db.compileStatement(Query);
        long sum = 0;
        try {
            sum = sQuery.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sQuery.close(); }
	return (int)sum;
    }

    public int getOutSMSCountByExcluded(long start, long end, List<String> NFilter) {
        String Query = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_TYPE + " = 2";
        Query = QueryString(Query, NFilter);
        Query += ";";
        SQLiteStatement sQuery = db.compileStatement(Query);
        long sum = 0;
        try {
            sum = sQuery.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sQuery.close(); }
	return (int)sum;
    }

    /**
     * Counts type 2 messages on one calendar day selected through the date-part columns, after the
     * pattern exclusions.
     */
    public int getOutSMSCountByExcludedByDate(long start, long month, long year, List<String> NFilter) {
        String Query = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DAY_OF_MONTH + " = " + start + " AND " + KEY_MONTH + " = " + month + " AND " + KEY_YEAR + " = " + year + " AND " + KEY_TYPE + " = 2";
        Query = QueryString(Query, NFilter);
        Query += ";";
        SQLiteStatement sQuery = db.compileStatement(Query);
        long sum = 0;
        try {
            sum = sQuery.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sQuery.close(); }
	return (int)sum;
    }

    /**
     * Same day-based count without a type clause, so every message on that day is counted.
     */
    public int getSMSCountByExcludedByDate(long start, long month, long year, List<String> NFilter) {
        String Query = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DAY_OF_MONTH + " = " + start + " AND " + KEY_MONTH + " = " + month + " AND " + KEY_YEAR + " = " + year;
        Query = QueryString(Query, NFilter);
        Query += ";";
        SQLiteStatement sQuery = db.compileStatement(Query);
        long sum = 0;
        try {
            sum = sQuery.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sQuery.close(); }
	return (int)sum;
    }

    public Cursor getSMSByName(String name) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NAME + " = ?", new String[] { name }, null, null, null);
    }

    /**
     * Counts messages in the inclusive range whose name equals the argument exactly.
     */
    public int getSMSCountByName(String name, long start, long end) {
	
        String Statement = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NAME + " = '" + escapeQuotes(name) + "';";
	SQLiteStatement statement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return (int)sum;
    }

    public Cursor getSMSByNumber(String tel) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NUMBER + " = ?", new String[] { tel }, null, null, null);
    }

    public int getSMSCountByNumber(String number, long start, long end) {

        String Statement = "SELECT Count(*) FROM " + TABLE_SMS + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_NUMBER + " = '" + escapeQuotes(number) + "';";
	SQLiteStatement statement = db.compileStatement(Statement);
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return (int)sum;
    }

    /**
     * Counts messages for one exact number; onlyOut adds the type 2 clause. No pattern or time
     * filters are applied.
     */
    public int getSMSCountByNumberExcluded(String number, long start, long end, boolean onlyOut) {
	String Query = "SELECT Count(*) FROM " + TABLE_SMS +
                " WHERE " + KEY_DATE + " >= " + start + " AND " +
                            KEY_DATE + " <= " + end + " AND " +
                            KEY_NUMBER + " = '" + escapeQuotes(number) + "'";
        if (onlyOut == true) Query += (" AND " + KEY_TYPE + " = 2");
        Query += ";";
	SQLiteStatement sQuery = db.compileStatement(Query);
        long sum = 0;
        try {
            sum = sQuery.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { sQuery.close(); }
	return (int)sum;
    }

    /**
     * Bound parameters are used here, so the name needs no quote escaping.
     */
    public Cursor getInSMSByName(String name) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NAME + " = ? AND " + KEY_TYPE + " = ?", new String[] { name, "1" }, null, null, null);
    }

    public Cursor getOutSMSByName(String name) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NAME + " = ? AND " + KEY_TYPE + " = ?", new String[] { name, "2" }, null, null, null);
    }

    public Cursor getInSMSByNumber(String tel) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NUMBER + " = ? AND " + KEY_TYPE + " = ?", new String[] { tel, "1" }, null, null, null);
    }

    public Cursor getOutSMSByNumber(String tel) {
        return db.query(TABLE_SMS, new String[] { KEY_ROWID, KEY_DATE, KEY_NAME, KEY_NUMBER, KEY_LENGTH, KEY_TYPE }, KEY_NUMBER + " = ? AND " + KEY_TYPE + " = ?", new String[] { tel, "2" }, null, null, null);
    }

    /**
     * Returns the UID, date and byte columns of one UID's samples within the inclusive range.
     */
    public Cursor getUIDDataByDate(int uid, long start, long end) {
        return db.query(TABLE_UID_DATA, new String[] { KEY_UID, KEY_DATE, KEY_BYTES }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ? AND " + KEY_UID + " = ?", new String[] { Long.toString(start), Long.toString(end), Integer.toString(uid) }, null, null, null);
    }

    /**
     * Returns each distinct UID that has at least one sample in the range, with one row per UID.
     */
    public Cursor getAllUIDDataByDate(long start, long end) {
        return db.query(true, TABLE_UID_DATA, new String[] { KEY_UID }, KEY_DATE + " >= ? AND " + KEY_DATE + " <= ?", new String[] { Long.toString(start), Long.toString(end) }, null, null, null, null);
    }

    /**
     * Aggregate sum of a single UID's bytes over the inclusive range.
     */
    public long getUIDDataSumByDate(int uid, long start, long end) {
        SQLiteStatement statement = db.compileStatement("SELECT Sum(" + KEY_BYTES + ") FROM " + TABLE_UID_DATA + " WHERE " + KEY_DATE + " >= " + start + " AND " + KEY_DATE + " <= " + end + " AND " + KEY_UID + " = " + uid + ";");
        long sum = 0;
        try {
            sum = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
        return sum;
    }

    /**
     * Returns the UID of the first row read for this package, or -1 when no row matches, because
     * an empty result throws SQLiteDoneException and uid keeps its default.
     */
    public long getUIDByPackage(String pkg) {
	SQLiteStatement statement = db.compileStatement("SELECT DISTINCT " + KEY_UID + " FROM " + TABLE_UID_PACKAGES + " WHERE " + KEY_PACKAGE + " = '" + escapeQuotes(pkg) + "';");
        long uid = -1;
        try {
            // simpleQueryForLong reads the first column of the first row, so when several UIDs
            // share the package only one of them is returned.
            uid = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return uid;
    }

    /**
     * Returns the text "-1" when the UID has no mapping, which mirrors the -1 of getUIDByPackage.
     */
    public String getPackageByUID(int uid) {
	SQLiteStatement statement = db.compileStatement("SELECT DISTINCT " + KEY_PACKAGE + " FROM " + TABLE_UID_PACKAGES + " WHERE " + KEY_UID + " = " + uid + ";");
        String packageName = "-1";
        try {
            packageName = statement.simpleQueryForString();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return packageName;
    }

    /**
     * Same lookup and same "-1" fallback as getPackageByUID, reading the app name column instead.
     */
    public String getAppNameByUID(int uid) {
	SQLiteStatement statement = db.compileStatement("SELECT DISTINCT " + KEY_APP_NAME + " FROM " + TABLE_UID_PACKAGES + " WHERE " + KEY_UID + " = " + uid + ";");
        String appName = "-1";
        try {
            appName = statement.simpleQueryForString();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return appName;
    }

    /**
     * DISTINCT over a constant column collapses every match into at most one row, so the count is
     * 0 or 1.
     */
    public boolean UIDExists(int uid) {
	Cursor c = db.query(true, TABLE_UID_PACKAGES, new String[] { ONE }, KEY_UID + " = ?", new String[] { Integer.toString(uid) }, null, null, null, null);
	boolean exist = false;
	if (c.getCount() > 0) exist = true;
	// The cursor is closed here because it exists only for the count.
	c.close();
	return exist;
    }

    /**
     * Checks for any UID below 0, while getSpecialUID only looks below -49. For a stored UID such
     * as -10, this returns true but getSpecialUID still returns its default of 1.
     */
    public boolean SpecialUIDExists() {
	Cursor c = db.query(true, TABLE_UID_PACKAGES, new String[] { ONE }, KEY_UID + " < ?", new String[] { Integer.toString(0) }, null, null, null, null);
	boolean exist = false;
	if (c.getCount() > 0) exist = true;
	c.close();
	return exist;
    }

    /**
     * Returns the first UID found below -49, or 1 when there is none.
     */
    public long getSpecialUID() {
	SQLiteStatement statement = db.compileStatement("SELECT DISTINCT " + KEY_UID + " FROM " + TABLE_UID_PACKAGES + " WHERE " + KEY_UID + " < -49;");
        long special = 1;
        try {
            special = statement.simpleQueryForLong();
        } catch (SQLiteDoneException s) {} finally { statement.close(); }
	return special;
    }

    /**
     * Same constant-column existence check as UIDExists, matching the package name through a bound
     * parameter.
     */
    public boolean UIDPackageExists(String pkg) {
	Cursor c = db.query(true, TABLE_UID_PACKAGES, new String[] { TWO }, KEY_PACKAGE + " = ?", new String[] { pkg }, null, null, null, null);
	boolean exist = false;
	if (c.getCount() > 0) exist = true;
	c.close();
	return exist;
    }

    /**
     * Creates the five tables on first open and rebuilds them when the version changes. The outer
     * class reaches it only through getInstance.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Synchronized so that concurrent first calls cannot build two helpers; it stores the
         * result in the outer static field, which the constructor then assigns again.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if(DBHelper == null)
                DBHelper = new DatabaseHelper(context);
            return DBHelper;
        }

        /**
         * Runs only when the database file has no schema yet. Indices are left to open(), which
         * runs after this.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE_CALLS);
            db.execSQL(TABLE_CREATE_DATA);
            db.execSQL(TABLE_CREATE_SMS);
            db.execSQL(TABLE_CREATE_UID_DATA);
            db.execSQL(TABLE_CREATE_UID_PACKAGES);
        }

        /**
         * Discards every stored record rather than migrating it: each table is dropped and then
         * recreated empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion);
            // Dropping a table also drops its indices; open() creates them again right after
            // getWritableDatabase returns.
            db.execSQL("drop table if exists " + TABLE_CALLS);
            db.execSQL("drop table if exists " + TABLE_DATA);
            db.execSQL("drop table if exists " + TABLE_SMS);
            db.execSQL("drop table if exists " + TABLE_UID_DATA);
            db.execSQL("drop table if exists " + TABLE_UID_PACKAGES);
            // Rebuilds the tables with the current create statements, so the new schema matches a
            // fresh install.
            onCreate(db);
        }
    }
}
