package com.bravivan.dpns.callback;

/**
 * Hears the "account_exception" messages: the account was logged in on another device.
 */
public interface AccountExceptionListener {

    void accountExceptionLogin(String msgTime, String deviceName);
}
