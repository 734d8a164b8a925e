package com.bravivan.dpns.model;

import java.io.Serializable;

/**
 * The MQTT broker the server hands out: host (host:port), user name and password.
 */
public class DpnsPushResources implements Serializable {

    private String host;

    private String userName;

    private String password;

    public String getHost() {
        return host;
    }

    public String getPassword() {
        return password;
    }

    public String getUserName() {
        return userName;
    }
}
