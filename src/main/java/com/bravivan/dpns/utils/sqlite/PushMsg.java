/*
 * Plain holder for one stored push message: id, receive time, type and topic as strings, plus the
 * raw payload bytes. PushMsgSqlManager copies each getter into a matching table column, so a new
 * field here also needs a column and a put there.
 */
package com.bravivan.dpns.utils.sqlite;

/**
 * 数据库消息存储模型
 */

public class PushMsg {

    private String msgId;
    private String receiveTime;
    private String msgType;
    private String topic;
    /**
     * Stored as-is in a blob column; the setter keeps the caller's array without copying it.
     */
    private byte[] msgData;

    public byte[] getMsgData() {
        return msgData;
    }

    public String getMsgId() {
        return msgId;
    }


    public String getMsgType() {
        return msgType;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public String getTopic() {
        return topic;
    }

    public void setMsgData(byte[] msgData) {
        this.msgData = msgData;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }


    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }


}
