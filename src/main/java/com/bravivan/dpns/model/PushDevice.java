package com.bravivan.dpns.model;

import java.io.Serializable;

/**
 * A device mapped to the dpns user, as the server lists it.
 */
public class PushDevice implements Serializable {

    private String deviceId;

    private String nickName;

    public String getDeviceId() {
        return deviceId;
    }

    public String getNickName() {
        return nickName;
    }
}
