/*
 * Holds process-wide push settings and drives startup of a push client. init stores the context,
 * prepares the preferences helper and the crash handler, and reads the app id from manifest
 * metadata. When host, user name and password are already stored, it also configures and connects
 * MqttInitManeger with them, then posts a Handler message that starts an asynchronous app-id check
 * through DpnsRequestManager. mqttConnect instead fetches connection details from the server and
 * reports failures to the registered DpnsMqttCallback. Most getters fall back to
 * SharedPreferencesUtils when the in-memory field is empty or false, so init must run first
 * because it initialises that helper.
 */
package com.bravivan.dpns;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravivan.dpns.callback.AccountExceptionListener;
import com.bravivan.dpns.callback.DpnsListener;
import com.bravivan.dpns.model.AppUser;
import com.bravivan.dpns.model.DpnsPushResources;
import com.bravivan.dpns.model.PushConnectOptions;
import com.bravivan.dpns.push.DpnsMqttCallback;
import com.bravivan.dpns.push.MqttInitManeger;
import com.bravivan.dpns.utils.LogUtils;
import com.bravivan.dpns.utils.SharedPreferencesUtils;
import com.bravivan.dpns.utils.exception.CrashException;
import com.bravivan.dpns.utils.sqlite.PushSqlite;

public class DpnsMqttManager {
    private final String TAG = DpnsMqttManager.class.getName();

    /**
     * Set only by init; getContext throws while it is still null.
     */
    private Context mContext;
    private boolean isHttps;
    private boolean isInternational;
    private int httpsKeyResId;
    private boolean appIdIsEffictive;
    private AccountExceptionListener accountExceptionListener;

    private DpnsRequestManager dpnsRequestManager;

    private DpnsMqttCallback dpnsMqttCallback;

    private DpnsListener dpnsListener;

    private String dpnsAppId;
    private String token;
    private String userName;


    /**
     * Bound to the calling thread's looper at construction time, which for the eager instance is
     * the thread that first loads this class; every message, whatever its what value, runs
     * checkApp.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            checkApp();
            super.handleMessage(msg);
        }
    };

    /**
     * 校验dpnsappId 是否合法
     */
    private void checkApp() {
        // The outcome is only logged here; DpnsRequestManager.checkAppId itself records the flag
        // in memory and, on success, in preferences.
        dpnsRequestManager.checkAppId(new DpnsRequestManager.RequestListener() {
            @Override
            public void onSuccess() {
                LogUtils.i(TAG, "app合法");
            }

            @Override
            public void onFailed(int code, String message) {
                LogUtils.i(TAG, "app不合法");
            }
        });
    }


    /**
     * 获取dpns应用的id
     */
    private void getDpnsId() {
        // A missing metadata bundle leaves info.metaData null, so the getString call throws and
        // lands in the catch along with a failed package lookup; both surface as the same
        // NullPointerException.
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(),
                            PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            dpnsAppId = metaData.getString("dpnsAppId");
        } catch (Exception e) {
            throw new NullPointerException(
                    "the dpnsAppId cat't be null, please check the AndroidManifest.xml has the <meta-data android:name=\"dpnsAppId\" android:value=\"xxxx\"></meta-data>");
        }

        // Covers the key being absent or set to an empty value, where getString returns null or
        // "".
        if (TextUtils.isEmpty(dpnsAppId)) {
            throw new NullPointerException(
                    "the dpnsAppId cat't be null, please check the AndroidManifest.xml has the <meta-data android:name=\"dpnsAppId\" android:value=\"xxxx\"></meta-data>");
        }
    }

    /**
     * Created eagerly, so getInstance only builds a new one after release has cleared this field.
     */
    private static DpnsMqttManager dpnsMqttManager = new DpnsMqttManager();

    public static DpnsMqttManager getInstance() {
        if (dpnsMqttManager == null) {
            synchronized (DpnsMqttManager.class) {
                if (dpnsMqttManager == null) {
                    dpnsMqttManager = new DpnsMqttManager();
                }
            }
        }
        return dpnsMqttManager;
    }

    /**
     * After release, the next getInstance returns a fresh manager with no context or request
     * manager, so init has to be called again before anything that uses them.
     */
    public static void release() {
        if (dpnsMqttManager != null) {
            dpnsMqttManager.destory();
            dpnsMqttManager = null;
        }
    }

    public void destory() {
        MqttInitManeger.destory();
        PushSqlite.relase();
    }

    /**
     * Any exception in the steps below, including the one from getDpnsId, is caught and reported
     * to the listener as result(false).
     */
    public void init(Context context, DpnsInitListener dpnsInitListener) {
        try {

            this.mContext = context;
            this.dpnsRequestManager = new DpnsRequestManager();

            // Must come first: the token read below and every preference-backed getter go through
            // this helper.
            SharedPreferencesUtils.getInstance().initResources(mContext);

            CrashException.getCrashException().init(mContext);
            token = SharedPreferencesUtils.getInstance().getString("token");
            // Runs before initMqtt, so a missing app id stops startup before any connection is
            // attempted.
            getDpnsId();
            initMqtt();
            // Reported before the app-id check, which starts only when the handler processes the
            // message below, so success here does not mean the app id was accepted.
            dpnsInitListener.result(true);
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
            dpnsInitListener.result(false);
        }

    }

    /**
     * 初始化mqtt获取推送信息
     */
    public void initMqtt() {
        try {

            // Connects only when all three stored values are non-empty; otherwise the method
            // returns without connecting, and mqttConnect is the path that fetches fresh details
            // from the server.
            String host = SharedPreferencesUtils.getInstance().getString("houst");
            String userName = SharedPreferencesUtils.getInstance().getString("userName");
            String password = SharedPreferencesUtils.getInstance().getString("password");
            if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(userName) &&
                    !TextUtils.isEmpty(password)) {
                PushConnectOptions pushConnectOptions = new PushConnectOptions();
                pushConnectOptions.setHost(host);
                pushConnectOptions.setUserName(userName);
                pushConnectOptions.setPassword(password);
                MqttInitManeger.getInstance().init(pushConnectOptions);
                MqttInitManeger.getInstance().connect();
            }

        } catch (Exception e) {
            // Rethrowing lets init's catch turn a connection setup failure into result(false).
            throw e;
        }
    }

    public interface DpnsInitListener {
        void result(boolean isSuccess);
    }

    public void setDpnsListener(DpnsListener dpnsListener) {
        this.dpnsListener = dpnsListener;
    }

    public DpnsListener getDpnsListener() {
        return dpnsListener;
    }

    public String getDpnsAppId() {
        if (!TextUtils.isEmpty(dpnsAppId)) {
            return dpnsAppId;
        } else {
            throw new NullPointerException(
                    "the dpnsAppId cat't be null, please check the AndroidManifest.xml has the <meta-data android:name=\"dpnsAppId\" android:value=\"xxxx\"></meta-data>");
        }
    }

    public void setHttps(boolean https, int httpsKeyResId) {
        isHttps = https;
        this.httpsKeyResId = httpsKeyResId;
        // Persisted so that isHttps can still report true once the in-memory field is false again,
        // for example in a new process.
        SharedPreferencesUtils.getInstance().putBoolean("dpns-is-https", isHttps);
    }

    public int getHttpsKeyResId() {
        return httpsKeyResId;
    }

    /**
     * Only a false field triggers the preference lookup, and the result is kept in the field; the
     * key resource id is not persisted, so getHttpsKeyResId returns 0 until setHttps is called in
     * the current process.
     */
    public boolean isHttps() {
        if (!isHttps) {
            isHttps = SharedPreferencesUtils.getInstance().getBoolean("dpns-is-https");
        }
        return isHttps;
    }

    public void setInternational(boolean international) {
        isInternational = international;
        SharedPreferencesUtils.getInstance().putBoolean("is_international", isInternational);
    }

    /**
     * Unlike isHttps, a stored true is returned without being cached, so each call made while the
     * field is false reads preferences again.
     */
    public boolean isInternational() {
        if (!isInternational) {
            return SharedPreferencesUtils.getInstance().getBoolean("is_international");
        }
        return isInternational;
    }

    public void setAppIdIsEffictive(boolean appIdIsEffictive) {
        this.appIdIsEffictive = appIdIsEffictive;

    }

    public void setAccountExceptionListener(AccountExceptionListener accountExceptionListener) {
        this.accountExceptionListener = accountExceptionListener;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        // An empty in-memory token, for example before setToken, falls back to the "token"
        // preference that init also loads.
        return TextUtils.isEmpty(token) ? SharedPreferencesUtils.getInstance().getString("token") : token;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        // Reads the "username" preference only while the field is empty and keeps the result in
        // the field.
        if (TextUtils.isEmpty(userName)) {
            userName = SharedPreferencesUtils.getInstance().getString("username");
        }
        return userName;
    }

    /**
     * Reads only the persisted flag, which checkAppId's success path writes as true; a failed
     * check changes only the in-memory field, so an earlier stored true is still returned.
     */
    public boolean isAppIdIsEffictive() {
        return SharedPreferencesUtils.getInstance().getBoolean("appIdIsEffictive");
    }

    public String getAppUserToken() {
        try {
            return SharedPreferencesUtils.getInstance().getString("app_user_token");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when the stored JSON is missing or cannot be parsed, since Gson gives null for
     * null input and parse errors are caught here.
     */
    public AppUser getAppUser() {
        AppUser appUser = null;
        try {
            String appUserJson = SharedPreferencesUtils.getInstance().getString("app_user");
            Gson gson = new Gson();
            TypeToken<AppUser> typeToken = new TypeToken<AppUser>() {
            };
            appUser = gson.fromJson(appUserJson, typeToken.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return appUser;
    }

    public AccountExceptionListener getAccountExceptionListener() {
        return accountExceptionListener;
    }

    public void setDpnsMqttCallback(DpnsMqttCallback dpnsMqttCallback) {
        this.dpnsMqttCallback = dpnsMqttCallback;

    }

    public DpnsMqttCallback getDpnsMqttCallback() {
        return dpnsMqttCallback;
    }

    /**
     * 获取mqtt 推送资源，实现推送功能
     */
    public void mqttConnect() {
        // Unlike initMqtt, which reuses stored credentials, this asks the server for host, user
        // name and password and connects with them without saving them here.
        dpnsRequestManager.getPushResources(new DpnsRequestManager.PushResourcesListener() {
            @Override
            public void onSuccess(DpnsPushResources pushResources) {
                PushConnectOptions pushConnectOptions = new PushConnectOptions();
                try {
                    pushConnectOptions.setHost(pushResources.getHost());
                    pushConnectOptions.setUserName(pushResources.getUserName());
                    pushConnectOptions.setPassword(pushResources.getPassword());
                    MqttInitManeger.getInstance().init(pushConnectOptions);
                    MqttInitManeger.getInstance().connect();
                } catch (Exception e) {
                    // Both failure paths report the same generic exception and drop the server's
                    // code and message; nothing is reported when no callback is registered.
                    if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
                        DpnsMqttManager.getInstance().getDpnsMqttCallback().pushConnectFailed(new Exception("connect mqtt server failed"));
                    }
                }
            }

            @Override
            public void onFailed(int code, String msg) {
                if (DpnsMqttManager.getInstance().getDpnsMqttCallback() != null) {
                    DpnsMqttManager.getInstance().getDpnsMqttCallback().pushConnectFailed(new Exception("connect mqtt server failed"));
                }
            }
        });
    }

    public Context getContext() {
        if (mContext != null) {
            return mContext;
        } else {
            throw new NullPointerException("the context can't be null");
        }
    }
}
