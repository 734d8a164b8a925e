/*
 * Robolectric tests of DpnsMqttManager and DpnsRequestManager against a local HTTP(S) server that
 * answers the DPNS calls, plus a local MQTT broker that a separate publisher client writes to.
 * Each test starts the server on a free port, points DpnsHttpClient at it, registers APP, and
 * stores user "ann" in the "dpns" preferences. Teardown releases the manager singleton and closes
 * the publisher and the server. Callbacks append to heard, and await and settle pump the main
 * looper so handler-posted results run.
 */
package com.bravivan.dpns;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bravivan.dpns.callback.AccountExceptionListener;
import com.bravivan.dpns.http.DpnsHttpClient;
import com.bravivan.dpns.model.BravivanDevice;
import com.bravivan.dpns.model.DpnsMessage;
import com.bravivan.dpns.model.PushDevice;
import com.bravivan.dpns.push.DpnsMqttCallback;
import com.bravivan.dpns.utils.sqlite.PushSqlite;
import com.tutk.Novatek.R;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DpnsTest {
    static final String APP = "novatek-doorphone"; // the manifest's dpnsAppId
    /**
     * The topic the server hands out for user ann. The tests compare the stored "userName" with it
     * and publish to it.
     */
    static final String TOPIC = "dpns_" + APP + "_ann";

    StandInServer server;
    Context ctx;
    MqttClient pub;
    /**
     * Callbacks may add entries from another thread while the test thread reads the list.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * Records each event as a tagged string: "msg:" plus the message id, "lost", "failed", or
     * "account:" with the time and device. A payload that cannot be parsed shows up as "msg:null".
     */
    class Recorder implements DpnsMqttCallback, AccountExceptionListener {
        public void messageArrived(DpnsMessage m) { heard.add("msg:" + (m == null ? null : m.getMsgId())); }
        public void connectionLost(Throwable cause) { heard.add("lost"); }
        public void deliveryComplete(IMqttDeliveryToken token) { }
        public void pushConnectFailed(Exception e) { heard.add("failed"); }
        public void accountExceptionLogin(String time, String device) { heard.add("account:" + time + "/" + device); }
    }

    /**
     * One object implements all three listener types, so call() can pass it to any request. value
     * stays null until a callback fires. A failure is recorded as its code and message, and a
     * device list as its count plus the first device, e.g. "1:UID1=Front".
     */
    static class Res implements DpnsRequestManager.RequestListener, DpnsRequestManager.AppRegisterListener,
            DpnsRequestManager.PushDeviceRequestListener {
        volatile Object value;
        public void onSuccess() { value = "ok"; }
        public void onSuccess(String appId) { value = appId; }
        public void onSuccess(List<PushDevice> d) { value = d.size() + ":" + d.get(0).getDeviceId() + "=" + d.get(0).getNickName(); }
        public void onFailed(int code, String msg) { value = code + " " + msg; }
    }

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        DpnsHttpClient.HTTP_URL = server.base() + "/dpns";
        server.dpns.apps.put(APP, "Novatek");
        ctx = RuntimeEnvironment.getApplication();
        prefs().edit().putString("username", "ann").commit();
        pub = new MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), new MemoryPersistence());
        pub.connect();
    }

    @After
    public void tearDown() throws Exception {
        DpnsMqttManager.release();
        pub.disconnect();
        pub.close();
        server.dpns.stopHttps();
        server.stop();
    }

    SharedPreferences prefs() { return ctx.getSharedPreferences("dpns", Context.MODE_PRIVATE); }

    void await(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling the main looper on each 20 ms round lets handler-posted callbacks run. The
            // assertion fails the test once 10 seconds have passed.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    void settle() throws InterruptedException {
        // Pumps for about 500 ms (25 rounds of 20 ms), so any late unwanted delivery lands before
        // a negative assertion checks for it.
        for (int i = 0; i < 25; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
    }

    Object call(Consumer<Res> request) throws InterruptedException {
        Res r = new Res();
        request.accept(r);
        await(() -> r.value != null);
        return r.value;
    }

    /** Stores broker resources as an earlier mqttConnect would, then inits. */
    DpnsMqttManager initStored(String topic) {
        // The keys, including "houst", match what mqttConnect writes. init must report true before
        // it returns, because result[0] is read right afterwards.
        prefs().edit().putString("houst", "127.0.0.1:1883").putString("userName", topic)
                .putString("password", "pw").putString("token", "tok1").commit();
        DpnsMqttManager m = DpnsMqttManager.getInstance();
        Recorder rec = new Recorder();
        m.setDpnsMqttCallback(rec);
        m.setAccountExceptionListener(rec);
        boolean[] result = new boolean[1];
        m.init(ctx, ok -> result[0] = ok);
        assertTrue(result[0]);
        return m;
    }

    void publish(String topic, String payload) throws Exception {
        pub.publish(topic, payload.getBytes("UTF-8"), 1, false);
    }

    static String msg(String id, String type) {
        return "{\"msgId\":\"" + id + "\",\"msgType\":\"" + type + "\",\"msgTime\":\"2024/05/01 10:00:00\",\"deviceName\":\"Door\"}";
    }

    @Test
    public void initConnectsFromStoredResourcesAndChecksAppId() throws Exception {
        DpnsMqttManager m = initStored("dpns_stored");
        // The token is changed after init while getToken still returns tok1, which shows init
        // reads it once and keeps it.
        prefs().edit().putString("token", "tok2").commit();
        assertEquals("tok1", m.getToken());
        await(m::isAppIdIsEffictive);
        publish("dpns_stored", msg("m1", "alert"));
        await(() -> heard.contains("msg:m1"));
    }

    @Test
    public void initWithoutDpnsAppIdReportsFalse() throws Exception {
        // Removing the dpnsAppId meta-data is what makes init report false.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName())
                .applicationInfo.metaData.remove("dpnsAppId");
        boolean[] result = {true};
        DpnsMqttManager.getInstance().init(ctx, ok -> result[0] = ok);
        assertFalse(result[0]);
    }

    @Test
    public void mqttConnectStoresResourcesSubscribesAndReportsServerFailure() throws Exception {
        DpnsMqttManager m = DpnsMqttManager.getInstance();
        m.setDpnsMqttCallback(new Recorder());
        m.init(ctx, ok -> { });
        m.mqttConnect();
        // mqttConnect completes asynchronously. "userName" becoming TOPIC shows the resources were
        // fetched and stored.
        await(() -> TOPIC.equals(prefs().getString("userName", null)));
        assertEquals("127.0.0.1:1883", prefs().getString("houst", null));
        assertEquals(server.dpns.resources.get(APP + "/ann").getString("password"), prefs().getString("password", null));
        publish(TOPIC, msg("c1", "alert"));
        await(() -> heard.contains("msg:c1"));

        // With the app gone from the server, a second mqttConnect fails and pushConnectFailed
        // fires.
        server.dpns.apps.clear();
        m.mqttConnect();
        await(() -> heard.contains("failed"));
    }

    @Test
    public void messagesAreStoredCheckedAndDelivered() throws Exception {
        initStored(TOPIC);
        // The server keys seen messages as app/user/msgId. "seen" is pre-marked, so it is stored
        // but not delivered, while m1 is delivered and then marked.
        server.dpns.seen.add(APP + "/ann/seen");
        publish(TOPIC, msg("m1", "alert"));
        await(() -> heard.contains("msg:m1"));
        assertTrue(heard + " " + server.dpns.seen, server.dpns.seen.contains(APP + "/ann/m1"));
        publish(TOPIC, msg("m1", "alert"));
        publish(TOPIC, msg("seen", "alert"));
        publish(TOPIC, msg("a1", "account_exception"));
        publish(TOPIC, "not json");
        publish(TOPIC, msg("m2", "alert"));
        // The unparseable payload still reaches messageArrived, as a null message.
        await(() -> heard.contains("msg:m2") && heard.contains("msg:null"));
        settle();
        // The repeated m1 is delivered and stored once. The account_exception message goes to
        // accountExceptionLogin with its msgTime and deviceName, not to messageArrived.
        assertEquals(1, Collections.frequency(heard, "msg:m1"));
        assertFalse(heard.contains("msg:seen"));
        assertTrue(heard.contains("account:2024/05/01 10:00:00/Door"));
        assertFalse(heard.contains("msg:a1"));
        SQLiteDatabase db = PushSqlite.getInstance().getReadableDatabase();
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "push_msg", "msg_id=?", new String[]{"m1"}));
        assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "push_msg", "msg_id=?", new String[]{"seen"}));
        // The seen key now uses bob, so "held", marked under bob, is suppressed even though the
        // topic is still ann's.
        DpnsMqttManager.getInstance().setUserName("bob"); // the app's user, not the stored one
        server.dpns.seen.add(APP + "/bob/held");
        publish(TOPIC, msg("held", "alert"));
        publish(TOPIC, msg("m3", "alert"));
        await(() -> heard.contains("msg:m3"));
        settle();
        assertFalse(heard.contains("msg:held"));

        // A second client connects using TOPIC as its client id. The test expects this to cut the
        // manager's connection and fire connectionLost.
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", TOPIC, new MemoryPersistence());
        other.connect();
        await(() -> heard.contains("lost"));
        other.disconnect();
        other.close();
    }

    @Test
    public void requestsChangeTheServer() throws Exception {
        DpnsMqttManager.getInstance().init(ctx, ok -> { });
        DpnsRequestManager rm = new DpnsRequestManager();
        // Each call waits until its listener fires. appRegister yields the new app id, which the
        // server maps to the given name.
        String appId = (String) call(r -> rm.appRegister("Doorbell", r));
        assertEquals("Doorbell", server.dpns.apps.get(appId));
        // Ids and nicknames are comma-separated lists paired by position: UID1 is Front and UID2
        // is Back.
        assertEquals("ok", call(r -> rm.mappDevice("UID1,UID2", "Front,Back", r)));
        assertEquals("ok", call(r -> rm.rmMappDevice("UID2", r)));
        assertEquals("1:UID1=Front", call(r -> rm.getMappingDevices(r)));
        assertEquals("ok", call(r -> rm.modifyDeviceName("UID1", "Gate", r)));
        assertEquals("ok", call(r -> rm.mofidyDevicePwd("UID1", "p1", r)));
        assertEquals("p1", server.dpns.mapped(APP, "ann").get("UID1").getString("password"));
        // Both password calls change the same mapped field, and the later one's value is the one
        // that remains.
        assertEquals("ok", call(r -> rm.updateDevicePassword("UID1", "p2", r)));
        assertEquals("Gate", server.dpns.mapped(APP, "ann").get("UID1").getString("nickName"));
        assertEquals("p2", server.dpns.mapped(APP, "ann").get("UID1").getString("password"));
        BravivanDevice d = new BravivanDevice();
        d.setDeviceId("UID3");
        d.setNickName("Side");
        // syncDevices replaces the whole mapping, so only UID3 is left afterwards.
        assertEquals("ok", call(r -> rm.syncDevices(Collections.singletonList(d), r)));
        assertEquals("1:UID3=Side", call(r -> rm.getMappingDevices(r)));
        // Removing a device that is not mapped fails with the server's code 1002 and its message.
        assertEquals("1002 device UID1 is not mapped", call(r -> rm.rmMappDevice("UID1", r)));
    }

    @Test
    public void httpsRequestsUseTheTrustedKeystore() throws Exception {
        // Nothing listens on the plain-HTTP port, so a successful register shows the request went
        // over HTTPS, using the raw keystore resource given to setHttps.
        DpnsHttpClient.HTTP_URL = "http://127.0.0.1:1/dpns";
        DpnsHttpClient.HTTPS_URL = "https://127.0.0.1:" + server.dpns.startHttps() + "/dpns";
        DpnsMqttManager m = DpnsMqttManager.getInstance();
        m.init(ctx, ok -> { });
        m.setHttps(true, R.raw.dpns_https);
        String appId = (String) call(r -> new DpnsRequestManager().appRegister("Secure", r));
        assertEquals("Secure", server.dpns.apps.get(appId));
    }

    @Test
    public void releaseClosesMqttAndDatabase() throws Exception {
        DpnsMqttManager m = initStored(TOPIC);
        publish(TOPIC, msg("r1", "alert"));
        await(() -> heard.contains("msg:r1"));
        SQLiteDatabase db = PushSqlite.getInstance().getReadableDatabase();
        // release closes the push database and drops the singleton, so getInstance builds a new
        // manager. A message published afterwards reaches no callback.
        DpnsMqttManager.release();
        assertFalse(db.isOpen());
        DpnsMqttManager fresh = DpnsMqttManager.getInstance();
        assertNotSame(m, fresh);
        fresh.setDpnsMqttCallback(new Recorder());
        publish(TOPIC, msg("r2", "alert"));
        settle();
        assertFalse(heard.contains("msg:r2"));
    }
}
