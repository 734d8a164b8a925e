package com.bravivan.dpns.model;

import java.io.Serializable;

/**
 * A device of the app, sent to the server by syncDevices.
 */
public class BravivanDevice implements Serializable {

    private String deviceId;

    private String nickName;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
