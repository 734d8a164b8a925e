/*
 * Serializable holder for one push message, made of string fields with plain getters and setters.
 * MqttMessageCallback fills it from the JSON payload with a default Gson, which matches JSON keys
 * to these field names. The callback then carries it through a Handler inside a Bundle, and that
 * transfer needs Serializable.
 */
package com.bravivan.dpns.model;

import java.io.Serializable;

public class DpnsMessage implements Serializable {

    private String img;

    private String url;

    private String msg;

    /**
     * Compared with "account_exception" in MqttMessageCallback to send account exception notices
     * to their own listener instead of the general callback.
     */
    private String msgType;

    private String msgTime;

    /**
     * Key for duplicate detection, looked up in the local store and then checked with the server;
     * an empty id skips the local lookup and save.
     */
    private String msgId;

    private String deviceName;

    private String topic;

    public String getDeviceName() {
        return deviceName;
    }

    public String getImg() {
        return img;
    }

    public String getMsg() {
        return msg;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgTime() {
        return msgTime;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getTopic() {
        return topic;
    }

    public String getUrl() {
        return url;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setMsgTime(String msgTime) {
        this.msgTime = msgTime;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
