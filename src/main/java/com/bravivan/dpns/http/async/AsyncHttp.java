/*
 * Thin static wrappers around one shared asynchronous HTTP client for DELETE, GET, POST and PUT
 * requests; each logs the URL and passes the response to a NetForJsonDataCallBack. Before a
 * request whose URL starts with "https", the wrapper installs an SSL socket factory built from a
 * key store bundled as a raw resource. The Context and resource id for that key store come from
 * the DpnsMqttManager singleton. After the first successful build the factory is cached in a
 * static field, and later HTTPS calls reuse it.
 */
package com.bravivan.dpns.http.async;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.MySSLSocketFactory;
import com.loopj.android.http.RequestParams;
import com.bravivan.dpns.DpnsMqttManager;
import com.bravivan.dpns.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpEntity;

public class AsyncHttp {

    private static final String LOG_TAG = AsyncHttp.class.getName();

    /**
     * Timeout in milliseconds (20 seconds), applied by the static initializer through the client's
     * general, connect and response timeout setters.
     */
    private static final int TIME_OUT = 20000;

    /**
     * Built lazily by getSocketFactory and stays null until a key store load succeeds, so a failed
     * load is tried again on the next HTTPS request.
     */
    private static MySSLSocketFactory sslFactory = null;

    /**
     * Public and static, so every caller in the process shares one configuration, including
     * whichever SSL socket factory was last set on it.
     */
    public static AsyncHttpClient client;

    static {
        // Runs once when the class loads, so every wrapper below sends through a client that
        // already has the 20 second timeouts.
        client = new AsyncHttpClient();
        client.setTimeout(TIME_OUT);
        client.setConnectTimeout(TIME_OUT);
        client.setResponseTimeout(TIME_OUT);
    }

    public static void ClientDelete(String url, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        // A plain, case-sensitive prefix test: a URL beginning "HTTPS" does not match. The factory
        // is set on the shared client, not on this single request.
        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.delete(url, callBack);
    }

    public static void ClientGet(Context context, String url,
            HttpEntity entity, String type, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.get(context, url, entity, type, callBack);
    }

    public static void ClientGet(String url, RequestParams params,
            NetForJsonDataCallBack callBack) {

        // Called on params before anything else, so a null params throws NullPointerException
        // before the URL is even logged.
        params.setContentEncoding("UTF-8");

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.get(url, params, callBack);

    }

    public static void ClientGet(String url, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.get(url, callBack);
    }

    public static void ClientPost(Context context, String url,
            HttpEntity entity, String type, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.post(context, url, entity, type, callBack);
    }

    public static void ClientPost(String url, RequestParams params,
            NetForJsonDataCallBack callBack) {

        params.setContentEncoding("utf-8");

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.post(url, params, callBack);
    }

    public static void ClientPost(String url, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.post(url, callBack);
    }

    public static void ClientPut(Context context, String url,
            HttpEntity entity, String type, NetForJsonDataCallBack callBack) {

        LogUtils.i(LOG_TAG, url);

        if (url.startsWith("https")) {
            client.setSSLSocketFactory(getSocketFactory(DpnsMqttManager
                    .getInstance().getContext()));
        }

        client.put(context, url, entity, type, callBack);
    }

    /**
     * Returns the cached factory when there is one. Otherwise it loads the key store named by
     * DpnsMqttManager's HTTPS key resource id, wraps it in a MySSLSocketFactory and caches the
     * result. Each checked exception is logged and swallowed, so the method returns null when
     * loading fails.
     */
    private static MySSLSocketFactory getSocketFactory(Context context) {

        if (sslFactory != null) {
            return sslFactory;
        }

        try {

            // Load the bundled key store from the configured raw resource
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            InputStream in = context.getResources().openRawResource(
                    DpnsMqttManager.getInstance().getHttpsKeyResId());
            trustStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
            // Assigned only after the load succeeds, so an exception partway through leaves the
            // cache null instead of half built.
            sslFactory = new MySSLSocketFactory(trustStore);
        } catch (KeyStoreException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory KeyStoreException", exception);
        } catch (NoSuchAlgorithmException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory NoSuchAlgorithmException",
                    exception);
        } catch (CertificateException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory CertificateException",
                    exception);
        } catch (IOException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory IOException", exception);
        } catch (UnrecoverableKeyException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory UnrecoverableKeyException",
                    exception);
        } catch (KeyManagementException exception) {
            LogUtils.e(LOG_TAG, "getSocketFactory KeyManagementException",
                    exception);
        }

        return sslFactory;
    }

}
