// Stand-in for SQLCipher's SQLiteDatabase (net.zetetic:android-database-sqlcipher). The served AAR
// needs its native library, which this host lacks, so this hands each call on to a plain
// android.database.sqlite.SQLiteDatabase. NOT ENCRYPTED: the password given to
// SQLiteOpenHelper.getWritableDatabase is accepted and not used, so the file is stored in clear.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /** SQLCipher loads its native library here; android.database.sqlite needs nothing loaded. */
    public static void loadLibs(Context context) {
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }
}
