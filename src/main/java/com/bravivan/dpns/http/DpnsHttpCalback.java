package com.bravivan.dpns.http;

/**
 * Answer of a DpnsHttpClient request. methodName names the request; respone is the parsed data.
 */
public interface DpnsHttpCalback {

    void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e);

    void onDpnsHttpRequestSuccess(String methodName, Object respone);
}
