/*
 * SQLiteOpenHelper for a local database named pushSqlite at version 1, shared as a lazily built
 * singleton. getInstance builds it from DpnsMqttManager's context, onCreate makes the single push
 * table on first open, and relase closes the helper and clears the singleton so the next
 * getInstance opens a fresh one.
 */
package com.bravivan.dpns.utils.sqlite;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravivan.dpns.DpnsMqttManager;

public class PushSqlite extends SQLiteOpenHelper{
    private static PushSqlite pushSqlite;

    public PushSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public PushSqlite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public PushSqlite(Context context) {
        super(context, "pushSqlite", null, 1);
    }

    /**
     * The outer check skips the lock once the helper exists; the inner check stops two threads
     * that both saw null from building two helpers.
     */
    public static PushSqlite getInstance() {
        if (pushSqlite == null) {
            synchronized (PushSqlite.class) {
                if (pushSqlite == null) {
                    pushSqlite = new PushSqlite(DpnsMqttManager.getInstance().getContext());
                }
            }
        }
        return pushSqlite;
    }

    /**
     * 注意，一定要调用该方法，防止数据库泄漏
     */
    public static void relase() {
        if (pushSqlite != null) {
            pushSqlite.close();
            pushSqlite = null;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No primary key or uniqueness constraint is declared, so the same msgId can be inserted
        // repeatedly; the table name is quoted in square brackets.
        String createTablSql = "CREATE TABLE IF NOT EXISTS [" + PushTableColum.TABLE + "] (" +
                PushTableColum.MSG_ID + " varchar," +
                PushTableColum.RECEIVE_TIME + " varchar," +
                PushTableColum.MSG_TYPE + " varchar," +
                PushTableColum.TOPIC + " varchar," +
                PushTableColum.MSG_DATA + " blob);";
        db.execSQL(createTablSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
