/*
 * Builds each request to the push server and sends it through AsyncHttp's static methods. callBack
 * wraps every reply so that it reaches the caller's DpnsHttpCalback together with the request's
 * method name. The base address is chosen again for each request, from DpnsMqttManager's flags.
 * Requests made for a user carry appId, username and token, either as form or query parameters
 * (userParams) or inside a JSON body (userEntity). getPushResources also saves the broker settings
 * to SharedPreferencesUtils before the caller hears the result.
 */
package com.bravivan.dpns.http;

import com.bravivan.dpns.DpnsMqttManager;
import com.bravivan.dpns.http.async.AsyncHttp;
import com.bravivan.dpns.http.async.NetForJsonDataCallBack;
import com.bravivan.dpns.model.BravivanDevice;
import com.bravivan.dpns.model.DpnsPushResources;
import com.bravivan.dpns.model.PushDevice;
import com.bravivan.dpns.utils.SharedPreferencesUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import org.apache.http.entity.StringEntity;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The requests of the dpns server, through AsyncHttp. The base address is chosen by
 * DpnsMqttManager.isHttps() and isInternational(); the four addresses are settings.
 */
public class DpnsHttpClient {

    /**
     * These are read by getBaseUrl at every request, so a change affects only the requests sent
     * after it.
     */
    public static String HTTP_URL = "http://dpns.example/dpns";
    public static String HTTPS_URL = "https://dpns.example/dpns";
    public static String HTTP_INTERNATIONAL_URL = "http://dpns-international.example/dpns";
    public static String HTTPS_INTERNATIONAL_URL = "https://dpns-international.example/dpns";

    /**
     * The content type given with the JSON bodies of the PUT and POST requests built by
     * userEntity.
     */
    private static final String JSON_TYPE = "application/json";

    /**
     * One Gson serves both for parsing reply data and for serializing the device list in
     * syncDevices.
     */
    private Gson gson = new Gson();

    /**
     * Example: when isHttps is true and isInternational is false, this returns HTTPS_URL.
     */
    private String getBaseUrl() {
        DpnsMqttManager manager = DpnsMqttManager.getInstance();
        if (manager.isHttps()) {
            return manager.isInternational() ? HTTPS_INTERNATIONAL_URL : HTTPS_URL;
        }
        return manager.isInternational() ? HTTP_INTERNATIONAL_URL : HTTP_URL;
    }

    /**
     * The app id, user name and token that the user's requests carry.
     */
    private RequestParams userParams() {
        DpnsMqttManager manager = DpnsMqttManager.getInstance();
        // A new RequestParams is made on each call, so a caller can add its own fields without
        // affecting other requests.
        RequestParams params = new RequestParams();
        params.put("appId", manager.getDpnsAppId());
        params.put("username", manager.getUserName());
        params.put("token", manager.getToken());
        return params;
    }

    /**
     * Adds the three user fields to the caller's JsonObject in place, replacing any properties of
     * the same names, and encodes the whole body as UTF-8.
     */
    private StringEntity userEntity(JsonObject json) {
        DpnsMqttManager manager = DpnsMqttManager.getInstance();
        json.addProperty("appId", manager.getDpnsAppId());
        json.addProperty("username", manager.getUserName());
        json.addProperty("token", manager.getToken());
        return new StringEntity(json.toString(), "UTF-8");
    }

    /**
     * Hands the data of a successful answer on as the given type (null for none).
     */
    private NetForJsonDataCallBack callBack(final String methodName, final Type type,
            final DpnsHttpCalback calback) {
        return new NetForJsonDataCallBack() {
            @Override
            public void onSuccess(JsonElement data) {
                Object respone;
                try {
                    // With a null type, success is reported with a null result and no parsing. A
                    // Gson error while parsing is reported as a failure with code -1 instead of a
                    // success.
                    respone = type == null ? null : gson.fromJson(data, type);
                } catch (Exception e) {
                    calback.onDpnsHttpRequestFailed(methodName, -1, e.getMessage(), e);
                    return;
                }
                calback.onDpnsHttpRequestSuccess(methodName, respone);
            }

            @Override
            public void onFailure(int code, String msg, Throwable e) {
                // code is either the HTTP status or the server's non-zero code, as passed on by
                // NetForJsonDataCallBack.
                calback.onDpnsHttpRequestFailed(methodName, code, msg, e);
            }
        };
    }

    /**
     * Sends only appName, with no user fields; the reply data is parsed as a String.
     */
    public void appDpnsAppRegister(String appName, DpnsHttpCalback calback) {
        RequestParams params = new RequestParams();
        params.put("appName", appName);
        AsyncHttp.ClientPost(getBaseUrl() + "/app/register", params,
                callBack("appDpnsAppRegister", String.class, calback));
    }

    /**
     * Sends only the app id; on success the result is null.
     */
    public void chechAppId(DpnsHttpCalback calback) {
        RequestParams params = new RequestParams();
        params.put("appId", DpnsMqttManager.getInstance().getDpnsAppId());
        AsyncHttp.ClientGet(getBaseUrl() + "/app/check", params,
                callBack("chechAppId", null, calback));
    }

    /**
     * Stores the resources under the keys DpnsMqttManager.initMqtt reads.
     */
    public void getPushResources(final DpnsHttpCalback calback) {
        // The caller's callback is wrapped: a failure is forwarded unchanged, while a success
        // first stores the broker settings.
        AsyncHttp.ClientGet(getBaseUrl() + "/push/resources", userParams(),
                callBack("getPushResources", DpnsPushResources.class, new DpnsHttpCalback() {
                    @Override
                    public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                        calback.onDpnsHttpRequestFailed(methodName, code, msg, e);
                    }

                    @Override
                    public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                        DpnsPushResources resources = (DpnsPushResources) respone;
                        // The keys are "houst", "userName" and "password".
                        // SharedPreferencesUtils.initResources must already have run, or the
                        // preferences are null.
                        SharedPreferencesUtils.getInstance().putString("houst", resources.getHost());
                        SharedPreferencesUtils.getInstance().putString("userName", resources.getUserName());
                        SharedPreferencesUtils.getInstance().putString("password", resources.getPassword());
                        calback.onDpnsHttpRequestSuccess(methodName, respone);
                    }
                }));
    }

    /**
     * deviceIds holds the device ids and nickNames their names, each separated by commas.
     */
    public void mappDevice(String deviceIds, String nickNames, DpnsHttpCalback calback) {
        // Both lists are comma-separated; for example, deviceIds "a,b" and nickNames "Front,Back".
        RequestParams params = userParams();
        params.put("deviceIds", deviceIds);
        params.put("nickNames", nickNames);
        AsyncHttp.ClientPost(getBaseUrl() + "/device/mapping", params,
                callBack("mappDevice", null, calback));
    }

    public void rmMappDevice(String deviceId, DpnsHttpCalback calback) {
        RequestParams params = userParams();
        params.put("deviceId", deviceId);
        // AsyncHttp.ClientDelete takes no parameters, so they are encoded into the URL's query
        // string instead.
        AsyncHttp.ClientDelete(AsyncHttpClient.getUrlWithQueryString(false,
                getBaseUrl() + "/device/mapping", params), callBack("rmMappDevice", null, calback));
    }

    public void getMappingDevice(DpnsHttpCalback calback) {
        // The TypeToken keeps the generic type, so Gson builds a List of PushDevice objects rather
        // than a list of maps.
        AsyncHttp.ClientGet(getBaseUrl() + "/device/mapping", userParams(),
                callBack("getMappingDevice", new TypeToken<List<PushDevice>>() {
                }.getType(), calback));
    }

    public void modifyDeviceName(String deviceId, String deviceName, DpnsHttpCalback calback) {
        // Sent as a JSON body with PUT; userEntity adds the user fields, and the context comes
        // from DpnsMqttManager.
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", deviceId);
        json.addProperty("nickName", deviceName);
        AsyncHttp.ClientPut(DpnsMqttManager.getInstance().getContext(), getBaseUrl() + "/device/name",
                userEntity(json), JSON_TYPE, callBack("modifyDeviceName", null, calback));
    }

    /**
     * The password the user keeps for a device mapped to it.
     */
    public void modifyDevicePassword(String deviceId, String devicePwd, DpnsHttpCalback calback) {
        // Same shape as modifyDeviceName, with the password under "password".
        JsonObject json = new JsonObject();
        json.addProperty("deviceId", deviceId);
        json.addProperty("password", devicePwd);
        AsyncHttp.ClientPut(DpnsMqttManager.getInstance().getContext(), getBaseUrl() + "/device/password",
                userEntity(json), JSON_TYPE, callBack("modifyDevicePassword", null, calback));
    }

    /**
     * The device's own password changed: the server updates it for every user the device is
     * mapped to.
     */
    public void updateDevicePassword(String deviceId, String devicePassword, DpnsHttpCalback calback) {
        // Sent as form parameters with POST, unlike modifyDevicePassword, which sends JSON with
        // PUT.
        RequestParams params = userParams();
        params.put("deviceId", deviceId);
        params.put("password", devicePassword);
        AsyncHttp.ClientPost(getBaseUrl() + "/device/password/update", params,
                callBack("updateDevicePassword", null, calback));
    }

    /**
     * The given devices become the user's mapped devices.
     */
    public void syncDevices(List<BravivanDevice> devices, DpnsHttpCalback calback) {
        // Gson serializes each BravivanDevice by its field names, deviceId and nickName, and
        // leaves out fields that are null.
        JsonObject json = new JsonObject();
        json.add("devices", gson.toJsonTree(devices));
        AsyncHttp.ClientPost(DpnsMqttManager.getInstance().getContext(), getBaseUrl() + "/device/sync",
                userEntity(json), JSON_TYPE, callBack("syncDevices", null, calback));
    }

    /**
     * Answers whether the server has already seen the message msgId for this user.
     */
    public void checkMsg(String userName, String msgId, DpnsHttpCalback calback) {
        // The user name comes from the argument rather than DpnsMqttManager, and no token is sent;
        // the reply data is parsed as a Boolean.
        RequestParams params = new RequestParams();
        params.put("appId", DpnsMqttManager.getInstance().getDpnsAppId());
        params.put("username", userName);
        params.put("msgId", msgId);
        AsyncHttp.ClientGet(getBaseUrl() + "/msg/check", params,
                callBack("checkMsg", Boolean.class, calback));
    }
}
