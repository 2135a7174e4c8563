/*
 * Wraps the private SQLite file service_desk.db for tables described by SqliteTable objects. Each
 * SqliteTable supplies a create statement, name, columns and values, and every method concatenates
 * them into SQL run on one open handle.
 */
package com.ixlanor.helpdesk.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlanor.helpdesk.ServiceDeskApplication;
import com.ixlanor.helpdesk.listener.SqliteTable;

public class PersistenceManager extends SQLiteOpenHelper implements DatabaseErrorHandler {
    private static final String TAG = "PersistenceManager";
    private static final String DATABASE_NAME = "service_desk.db";
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db;
    private Context mContext;

    public PersistenceManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = ServiceDeskApplication.getInstance().getApplicationContext();

        // The handle is opened directly through the context instead of getWritableDatabase, so
        // onCreate and onUpgrade aren't reached this way.
        db = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public void onCorruption(SQLiteDatabase dbObj) {

    }

    public void create(SqliteTable table) {
        db.execSQL(table.getCreateTable());
    }

    public void delete(String tableName) {
        db.execSQL("DELETE FROM " + tableName);
    }

    /**
     * getColumns must supply its own parentheses, since only a space separates it from the table
     * name.
     */
    public void insert(SqliteTable table) {
        db.execSQL("INSERT INTO " + table.getTableName() + " " + table.getColumns() + " VALUES(" +
                table.getValues() + ");");
    }

    /**
     * Returns an open Cursor over every row; the caller must close it.
     */
    public Cursor select(String tableName) {
        return db.rawQuery("SELECT * FROM " + tableName, null);
    }

    public Cursor query(String sql) {
        return db.rawQuery(sql, null);
    }
}
