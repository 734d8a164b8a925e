/*
 * Wraps DpnsHttpClient's callback-based requests in typed listener interfaces, one per result
 * shape. Each method passes its arguments to the matching client call along with a DpnsHttpCalback
 * that forwards failures as code and message and casts the untyped response to the listener's
 * success type. Where the call sits in a try block, an exception thrown while starting the request
 * is reported as onFailed(-1, message). getMappingDevices, modifyDeviceName, syncDevices and
 * updateDevicePassword have no such block, so such an exception reaches their caller. checkAppId
 * additionally records the check result in DpnsMqttManager and, on success, in preferences.
 */
package com.bravivan.dpns;

import com.bravivan.dpns.http.DpnsHttpCalback;
import com.bravivan.dpns.http.DpnsHttpClient;
import com.bravivan.dpns.model.AppUser;
import com.bravivan.dpns.model.CustomHistoryRespone;
import com.bravivan.dpns.model.BravivanDevice;
import com.bravivan.dpns.model.DpnsPushResources;
import com.bravivan.dpns.model.PushDevice;
import com.bravivan.dpns.utils.SharedPreferencesUtils;

import java.util.List;

public class DpnsRequestManager {
    /**
     * One client per manager, created in the constructor; DpnsMqttManager creates a new manager on
     * every init.
     */
    private DpnsHttpClient dpnsHttpClient;

    public DpnsRequestManager() {
        dpnsHttpClient = new DpnsHttpClient();
    }

    /**
     * Every listener pairs a typed onSuccess with onFailed(code, msg), where code is whatever the
     * client's failure callback supplies, or -1 when the request could not be started.
     */
    public interface AppUserRegisterListener {
        void onSuccess(AppUser appUser);

        void onFailed(int code, String msg);
    }

    public interface AppRegisterListener {
        void onSuccess(String appId);

        void onFailed(int code, String msg);
    }

    public interface PushResourcesListener {
        void onSuccess(DpnsPushResources pushResources);

        void onFailed(int code, String msg);
    }

    /**
     * Used for calls whose response body is ignored, so success carries no value.
     */
    public interface RequestListener {
        void onSuccess();

        void onFailed(int code, String msg);
    }

    public interface PushDeviceRequestListener {
        void onSuccess(List<PushDevice> pushDevices);

        void onFailed(int code, String msg);
    }

    /**
     * Receives checkMsg's Boolean response unboxed to a primitive.
     */
    public interface CheckMsgListener {
        void onSuccess(boolean result);

        void onFailed(int code, String msg);
    }

    public interface CustomHistoryRequestListener {
        void onSuccess(CustomHistoryRespone customPushHistory);

        void onFailed(int code, String msg);
    }

    public interface ResuestNickNameListener {
        void onSuccess(String nickName);

        void onFailed(int code, String msg);
    }

    /**
     * 注册dpns应用
     */
    public void appRegister(String appName, final AppRegisterListener appRegisterListener) {
        try {
            // The methodName argument of the client callback is ignored by every adapter in this
            // class.
            dpnsHttpClient.appDpnsAppRegister(appName, new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    appRegisterListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    // The cast assumes the client delivers the new app id as a String on success.
                    String appId = (String) respone;
                    appRegisterListener.onSuccess(appId);
                }
            });
        } catch (Exception e) {
            // e.getMessage() can be null, so listeners must accept a null msg together with code
            // -1.
            appRegisterListener.onFailed(-1, e.getMessage());
        }

    }

    /**
     * 获取mqtt推送资源
     */
    public void getPushResources(final PushResourcesListener pushResourcesListener) {
        try {
            // The result feeds DpnsMqttManager.mqttConnect, which turns either outcome into a
            // connection attempt or a pushConnectFailed callback.
            dpnsHttpClient.getPushResources(new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    pushResourcesListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    DpnsPushResources resources = (DpnsPushResources) respone;
                    pushResourcesListener.onSuccess(resources);
                }
            });
        } catch (Exception e) {
            pushResourcesListener.onFailed(-1, e.getMessage());
        }
    }

    /**
     * 将设备与dpns用户匹配
     */
    public void mappDevice(String deviceIds, String nickNames, final RequestListener requestListener) {
        try {
            // Both strings go to the client unchanged; the response body is discarded, and only
            // success or failure reaches the listener.
            dpnsHttpClient.mappDevice(deviceIds, nickNames, new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    requestListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    requestListener.onSuccess();
                }
            });
        } catch (Exception e) {
            requestListener.onFailed(-1, e.getMessage());
        }
    }

    /**
     * 将设备与dpns用户取消匹配
     */
    public void rmMappDevice(String deviceId, final RequestListener requestListener) {
        try {
            // Takes a single device id; as with mappDevice, only success or failure is reported.
            dpnsHttpClient.rmMappDevice(deviceId, new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    requestListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    requestListener.onSuccess();
                }
            });
        } catch (Exception e) {
            requestListener.onFailed(-1, e.getMessage());
        }
    }

    /**
     * 检查应用用户是否有被分享过的设备
     */
    public void getMappingDevices(final PushDeviceRequestListener pushDeviceRequestListener) {
        // With no try block here, an exception thrown by getMappingDevice while starting the
        // request propagates to the caller instead of reaching onFailed.
        dpnsHttpClient.getMappingDevice(new DpnsHttpCalback() {
            @Override
            public void onDpnsHttpRequestFailed(String method, int httpCode, String msg, Throwable e) {
                pushDeviceRequestListener.onFailed(httpCode, msg);
            }

            @Override
            public void onDpnsHttpRequestSuccess(String methdo, Object respone) {
                // Unchecked cast: generics erasure means the element type is not verified here, so
                // a wrong element type would fail only later, where elements are read as
                // PushDevice.
                List<PushDevice> pushDeices = (List<PushDevice>) respone;
                pushDeviceRequestListener.onSuccess(pushDeices);
            }
        });
    }

    public void checkAppId(final RequestListener requestListener) {
        try {
            dpnsHttpClient.chechAppId(new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    // Failure only clears the in-memory flag, while success also persists true, so
                    // a stored true from an earlier check still makes isAppIdIsEffictive return
                    // true after a failed check.
                    DpnsMqttManager.getInstance().setAppIdIsEffictive(false);
                    requestListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    // Stored before the manager and the listener are updated, so the preference
                    // already reads true when onSuccess runs.
                    SharedPreferencesUtils.getInstance().putBoolean("appIdIsEffictive", true);
                    DpnsMqttManager.getInstance().setAppIdIsEffictive(true);
                    requestListener.onSuccess();
                }
            });
        } catch (Exception e) {
            requestListener.onFailed(-1, e.getMessage());
        }
    }

    public void checkMsg(final String userName, String msgId, final CheckMsgListener checkMsgListener) {
        try {
            dpnsHttpClient.checkMsg(userName, msgId, new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    checkMsgListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    // Unboxing means a null response would throw here instead of reaching the
                    // listener.
                    checkMsgListener.onSuccess((Boolean) respone);
                }
            });
        } catch (Exception e) {
            checkMsgListener.onFailed(-1, e.getMessage());
        }
    }


    public void mofidyDevicePwd(String deviceId, String devicePwd, final RequestListener requestListener) {
        try {
            // Calls the client's modifyDevicePassword; updateDevicePassword below takes the same
            // arguments but calls a different client method and has no try block.
            dpnsHttpClient.modifyDevicePassword(deviceId, devicePwd, new DpnsHttpCalback() {
                @Override
                public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                    requestListener.onFailed(code, msg);
                }

                @Override
                public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                    requestListener.onSuccess();
                }
            });
        } catch (Exception e) {
            requestListener.onFailed(-1, e.getMessage());
        }
    }

    public void modifyDeviceName(String deviceId, String deviceName, final RequestListener requestListener) {
        // Same adapter shape as mofidyDevicePwd but without the try block, so a failure to start
        // the request surfaces to the caller.
        dpnsHttpClient.modifyDeviceName(deviceId, deviceName, new DpnsHttpCalback() {
            @Override
            public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                requestListener.onFailed(code, msg);
            }

            @Override
            public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                requestListener.onSuccess();
            }
        });
    }

    public void syncDevices(List<BravivanDevice> devices, final RequestListener requestListener) {
        // The list is passed to the client as given, with no check here for null or empty input.
        dpnsHttpClient.syncDevices(devices, new DpnsHttpCalback() {
            @Override
            public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                requestListener.onFailed(code, msg);
            }

            @Override
            public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                requestListener.onSuccess();
            }
        });
    }

    public void updateDevicePassword(String deviceId, String devicePassword, final RequestListener requestListener) {
        dpnsHttpClient.updateDevicePassword(deviceId, devicePassword, new DpnsHttpCalback() {
            @Override
            public void onDpnsHttpRequestFailed(String methodName, int code, String msg, Throwable e) {
                requestListener.onFailed(code, msg);
            }

            @Override
            public void onDpnsHttpRequestSuccess(String methodName, Object respone) {
                requestListener.onSuccess();
            }
        });
    }


}
