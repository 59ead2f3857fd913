package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Adapter over its own SQLite file holding the numbers excluded from the totals, by type (1 calls,
 * 2 SMS). Unlike ReadingsDBAdapter each instance has its own helper, so close() ends only this
 * instance's handle. "*#" in a number is the wildcard ReadingsDBAdapter turns into "%".
 */
public class ExclusionsDBAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_NUMBER = "tel";
    public static final String KEY_TYPE = "type";

    public static final String DATABASE_NAME = "Exclusions";
    private static final String TABLE_NAME = "Numbers";
    public static final int DATABASE_VERSION = 1;

    private static final String TABLE_CREATE =
        "create table if not exists " + TABLE_NAME + " (_id integer primary key autoincrement, "
        + KEY_NUMBER + " text not null, " + KEY_TYPE + " integer not null);";

    private final DatabaseHelper DBHelper;
    private SQLiteDatabase db;

    public ExclusionsDBAdapter(Context ctx) {
        DBHelper = new DatabaseHelper(ctx);
    }

    public ExclusionsDBAdapter open() throws SQLException {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        DBHelper.close();
    }

    /**
     * @return rowId or -1 if failed
     */
    public long insertNumber(String tel, int type) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NUMBER, tel);
        initialValues.put(KEY_TYPE, type);
        return db.insert(TABLE_NAME, null, initialValues);
    }

    public boolean deleteNumber(String tel, int type) {
        return db.delete(TABLE_NAME, KEY_NUMBER + " = ? AND " + KEY_TYPE + " = ?", new String[] { tel, Integer.toString(type) }) > 0;
    }

    public boolean deleteNumbersByType(int type) {
        return db.delete(TABLE_NAME, KEY_TYPE + " = ?", new String[] { Integer.toString(type) }) > 0;
    }

    /**
     * The numbers of this type in the order they were added, columns _id and tel; empty, never
     * null, when there are none.
     */
    public Cursor getNumbers(int type) {
        return db.query(TABLE_NAME, new String[] { KEY_ROWID, KEY_NUMBER }, KEY_TYPE + " = ?", new String[] { Integer.toString(type) }, null, null, KEY_ROWID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
