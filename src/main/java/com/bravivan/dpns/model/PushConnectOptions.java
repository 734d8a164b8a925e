package com.bravivan.dpns.model;

/**
 * What MqttInitManeger connects with: the broker host (host:port), user name and password.
 */
public class PushConnectOptions {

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

    public void setHost(String host) {
        this.host = host;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
