package com.bravivan.dpns.utils.sqlite;

/**
 * Table and column names of the push message table.
 */
public class PushTableColum {

    public static final String TABLE = "push_msg";

    public static final String MSG_ID = "msg_id";

    public static final String RECEIVE_TIME = "receive_time";

    public static final String MSG_TYPE = "msg_type";

    public static final String TOPIC = "topic";

    public static final String MSG_DATA = "msg_data";
}
