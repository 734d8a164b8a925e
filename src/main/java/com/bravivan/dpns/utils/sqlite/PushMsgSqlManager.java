/*
 * Inserts PushMsg rows into the push table and checks whether a message id is already stored,
 * through the shared PushSqlite helper fetched once in the constructor. Exceptions are printed and
 * turned into default return values rather than rethrown.
 */
package com.bravivan.dpns.utils.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 数据库管理类
 */

public class PushMsgSqlManager {
    private PushSqlite pushSqlite;



    public PushMsgSqlManager() {
        if (pushSqlite == null) {
            pushSqlite = PushSqlite.getInstance();
        }

    }


    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when SQLite rejects the row;
     * returns 0 when there is no helper or an exception was caught.
     */
    public long insertPushMsg(PushMsg msg) {
        try {
            ContentValues values = new ContentValues();
            values.put(PushTableColum.MSG_ID, msg.getMsgId());
            values.put(PushTableColum.RECEIVE_TIME, msg.getReceiveTime());
            values.put(PushTableColum.MSG_DATA, msg.getMsgData());
            values.put(PushTableColum.MSG_TYPE, msg.getMsgType());
            values.put(PushTableColum.TOPIC, msg.getTopic());
            if (pushSqlite != null) {
                return pushSqlite.getWritableDatabase().insert(PushTableColum.TABLE, null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public boolean isExistst(String msgId) {
        // The id is bound through the ? placeholder rather than concatenated, so msgId is matched
        // literally whatever characters it contains.
        String sql = "select " + PushTableColum.MSG_ID + " from " + PushTableColum.TABLE + " where " + PushTableColum.MSG_ID + "=?";
        String[] args = {msgId};
        Cursor cursor = null;
        try {
            if(pushSqlite==null){
                return false;
            }
            cursor = pushSqlite.getReadableDatabase().rawQuery(sql, args);
            if(cursor==null){
                return false;
            }
            // Any matching row counts, and the table has no unique key, so an id stored twice
            // still just yields true.
            int count = cursor.getCount();
            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }


}
