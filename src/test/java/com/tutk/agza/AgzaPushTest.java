package com.tutk.agza;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AgzaPushTest {

    /** The client app's receiver, as the README shows it. */
    public static class Client extends BaseAgzaReceiver {
        /**
         * user and kpns are mutable so setUp can point kpns at the server and a test can blank the
         * username.
         */
        String user = "user1", kpns;
        /**
         * Copy-on-write, since notifications may be added from the MQTT thread while the test
         * thread reads.
         */
        final List<NotifyInfo> notes = new CopyOnWriteArrayList<>();
        @Override public void onReceiveNotify(NotifyInfo notify) { notes.add(notify); }
        @Override protected String getUsername() { return user; }
        @Override protected String getPassword() { return "pass1"; }
        @Override protected String getAgza_Host() { return "127.0.0.1"; }
        @Override protected int getAgza_Port() { return 1883; }
        @Override protected String getKpnsURI() { return kpns; }
    }

    private Application app;
    private StandInServer server;
    private Client client;
    private MqttClient watcher;
    /**
     * Each entry is {topic, payload}, appended from the watcher's callback thread.
     */
    private final List<String[]> seen = new CopyOnWriteArrayList<>();
    private final List<String> appEvents = new CopyOnWriteArrayList<>();
    private ServiceController<AgzaDispatcher> service;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a single test, so each test starts with no dispatcher, client or
        // registration.
        AgzaDispatcher.started = false;
        AgzaDispatcher.mqttClient = null;
        AgzaDispatcher.newToken = null;
        AgzaPushUtil.registered = false;
        app = RuntimeEnvironment.getApplication();
        // A new ANDROID_ID per test, from nanoTime, so no test reuses another's device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "t" + System.nanoTime());
        server = new StandInServer(0).start();
        client = new Client();
        client.kpns = server.base() + "/kpns";
        // Client hears both the dispatcher's action and connectivity changes; the second receiver
        // logs the eventType of activity broadcasts, such as onServiceStart.
        IntentFilter filter = new IntentFilter(AgzaDispatcher.ACTION_BROADCAST_RECEIVER);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        app.registerReceiver(client, filter);
        app.registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { appEvents.add(i.getStringExtra("eventType")); }
        }, new IntentFilter(AgzaDispatcher.ACTION_BROADCAST_ACTIVITY));
        // A unique client id keeps the watcher apart from the dispatcher's connection; + in
        // /users/+/keepalive matches exactly one topic level.
        watcher = new MqttClient("tcp://127.0.0.1:1883", "agza-watch-" + System.nanoTime(), new MemoryPersistence());
        watcher.connect();
        for (String t : new String[] {"MAC", "LANG", "BCK", "ACK", "/users/+/keepalive"}) {
            watcher.subscribe(t, (tp, m) -> seen.add(new String[] {tp, new String(m.getPayload(), "UTF-8")}));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Read before resetting, so a dispatcher connection still open is closed.
        MqttClient c = AgzaDispatcher.mqttClient;
        AgzaDispatcher.newToken = null;
        if (c != null && c.isConnected()) c.disconnect();
        AgzaDispatcher.started = false;
        watcher.disconnect();
        server.stop();
    }

    /**
     * Up to 500 rounds of 20 ms, about 10 seconds. The looper is idled before each check so posted
     * callbacks run, and a timeout fails naming the awaited step.
     */
    private void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the service command its caller asked for. */
    private void runStartedService() {
        // Takes the next service intent the code asked to start. The first call builds and creates
        // the service; later calls reuse that instance with the new intent and a higher start id,
        // as repeated startService calls would.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        if (service == null) {
            service = Robolectric.buildService(AgzaDispatcher.class, intent).create().startCommand(0, 1);
        } else {
            service.withIntent(intent).startCommand(0, 2);
        }
    }

    private String topic() {
        // The tests treat the saved token as the dispatcher's base topic.
        return AgzaPrefs.getTopicToken(app);
    }

    /**
     * Returns the first recorded message on topic whose JSON token equals token. Payloads that are
     * not JSON objects are skipped, and null means no match yet.
     */
    private JSONObject published(String topic, String token) {
        for (String[] m : seen) {
            try {
                JSONObject j = new JSONObject(m[1]);
                if (m[0].equals(topic) && token.equals(j.optString("token"))) return j;
            } catch (Exception ignored) { }
        }
        return null;
    }

    private void startWithApp() throws Exception {
        // Registering posts work to the main looper, which must run before a service intent exists
        // to take.
        AgzaPushUtil.registerAgza(app, "app-1", "udid-1", "en");
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor("onServiceStart", () -> appEvents.contains("onServiceStart"));
    }

    private void publish(String topic, String payload) throws Exception {
        watcher.publish(topic, payload.getBytes("UTF-8"), 0, false);
    }

    /**
     * event_time is sent as a string; the client must expose it as the long 1700000000.
     */
    private static String event(String uid) {
        return "{\"uid\":\"" + uid + "\",\"alert\":\"Ring\",\"event_type\":\"1\",\"sound\":\"ding\",\"event_time\":\"1700000000\"}";
    }

    @Test
    public void registerAgzaStartsDispatcherWhichRegistersWithKpns() throws Exception {
        startWithApp();
        // The connection details come from Client's overrides and are saved in AgzaPrefs.
        assertEquals("127.0.0.1", AgzaPrefs.getHost(app));
        assertEquals(1883, AgzaPrefs.getPort(app));
        assertEquals("user1", AgzaPrefs.getUsername(app));
        assertEquals(client.kpns, AgzaPrefs.getKpnsUri(app));
        assertTrue(AgzaDispatcher.isConnected());
        waitFor("regPush", () -> server.push.clients.containsKey("udid-1"));
        java.util.Map<String, String> reg = server.push.clients.get("udid-1");
        assertEquals(topic(), reg.get("token"));
        assertEquals("app-1", reg.get("appid"));
        assertEquals("en", reg.get("lang"));
        assertEquals("agza", reg.get("os"));
        // The MAC report carries the token with a trailing slash. Starting with the app must not
        // publish it, unlike the network path in the next test.
        assertNull("started with the app, no MAC", published("MAC", topic() + "/"));
    }

    @Test
    public void networkChangeStartsDispatcherThatPublishesMacAndLanguage() throws Exception {
        // No registerAgza here: saved app info plus a connectivity broadcast is enough for the
        // receiver to ask for the dispatcher.
        AgzaPrefs.saveAppInfo(app, "app-1", "udid-2", "fr");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor("MAC and LANG", () -> published("MAC", topic() + "/") != null && published("LANG", topic() + "/") != null);
        assertEquals("fr", published("LANG", topic() + "/").getString("lang"));
        assertTrue(published("MAC", topic() + "/").has("mac"));
    }

    @Test
    public void receiverWithoutCredentialsThrows() {
        // An empty username makes onReceive throw NullPointerException, and no service start is
        // requested.
        client.user = "";
        Intent intent = new Intent(AgzaDispatcher.ACTION_BROADCAST_RECEIVER).putExtra("startWithApp", true);
        assertThrows(NullPointerException.class, () -> client.onReceive(app, intent));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void eventOnTopicReachesClientAsNotifyInfo() throws Exception {
        startWithApp();
        String eventTopic = topic() + "/dev1";
        // An event on a subtopic such as token/dev1 becomes a NotifyInfo. The dispatcher then
        // publishes BCK and ACK carrying that subtopic as their token.
        publish(eventTopic, event("UID-E"));
        waitFor("notify", () -> !client.notes.isEmpty());
        NotifyInfo n = client.notes.get(0);
        assertEquals("UID-E", n.getUID());
        assertEquals("Ring", n.getAlert());
        assertEquals("1", n.getEventType());
        assertEquals("ding", n.getSound());
        assertEquals(1700000000L, n.getEventTime());
        waitFor("BCK and ACK", () -> published("BCK", eventTopic) != null && published("ACK", eventTopic) != null);
        // On the base topic, events arrive as string values under data; a second NotifyInfo and a
        // BCK for the base topic must follow.
        publish(topic(), new JSONObject().put("data", new JSONObject().put("k1", event("UID-F"))).toString());
        waitFor("data on the base topic, BCK after ACK", () -> client.notes.size() == 2 && published("BCK", topic()) != null);
    }

    @Test
    public void newTokenReconnectsOnNewTopicAndReports() throws Exception {
        startWithApp();
        String old = topic(), fresh = "newtoken" + System.nanoTime();
        // A token field on the current topic switches the dispatcher to the fresh token: it
        // reconnects, publishes MAC and LANG under it and saves it as the topic. The data event is
        // still delivered.
        JSONObject msg = new JSONObject().put("token", fresh)
                .put("data", new JSONObject().put("k1", event("UID-D")));
        publish(old, msg.toString());
        waitFor("reconnect on new token", () -> appEvents.contains("onNewTokenReconnect")
                && published("MAC", fresh) != null && published("LANG", fresh) != null);
        assertEquals(fresh, topic());
        waitFor("data event", () -> !client.notes.isEmpty());
        assertEquals("UID-D", client.notes.get(0).getUID());

        publish(fresh + "/dev2", event("UID-N"));
        waitFor("event on new topic", () -> client.notes.size() == 2);
        assertEquals("UID-N", client.notes.get(1).getUID());
        // Sent on the old topic after the switch; the final count of 2 shows it never reaches the
        // client.
        publish(old + "/dev2", event("UID-OLD"));

        // Both MAC messages with the fresh token, the publish after reconnecting and its report,
        // must arrive before the clock moves.
        waitFor("MAC published and reported", () -> seen.stream().filter(m -> m[0].equals("MAC") && m[1].contains(fresh)).count() == 2);
        seen.clear();
        // Four minutes equals the 240000 ms alarm interval, so one periodic MAC report is
        // expected.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        waitFor("periodic report", () -> published("MAC", fresh) != null);
        assertEquals(2, client.notes.size());
    }

    @Test
    public void kpnsCallsReachServerAndKeepMappings() throws Exception {
        AgzaPrefs.saveKpnsUri(app, client.kpns);
        AgzaPushUtil.mappingPush(app, "UID-A", "1", "app-1", "udid-4");
        // A null sound records nothing for UID-B. Unmapping UID-A and then syncing C and D must
        // leave exactly those two, in that order.
        AgzaPushUtil.mappingPush(app, "UID-B", null, "app-1", "udid-4");
        waitFor("mappings", () -> server.push.mapped("udid-4").size() == 2);
        assertEquals("1", server.push.sounds.get("UID-A"));
        assertFalse(server.push.sounds.containsKey("UID-B"));
        AgzaPushUtil.unmappingPush(app, "UID-A", "app-1", "udid-4");
        waitFor("rm_mapping", () -> !server.push.mapped("udid-4").contains("UID-A"));
        AgzaPushUtil.syncMapping(app, Arrays.asList("UID-C", "UID-D"), "app-1", "udid-4");
        waitFor("mapsync", () -> server.push.mapped("udid-4").contains("UID-C"));
        assertEquals(Arrays.asList("UID-C", "UID-D"), Arrays.asList(server.push.mapped("udid-4").toArray()));
        // regPush registers the client with the token currently saved.
        AgzaPushUtil.regPush(app, "app-1", "udid-4", "de");
        waitFor("client", () -> server.push.clients.containsKey("udid-4"));
        assertEquals(topic(), server.push.clients.get("udid-4").get("token"));
    }

    @Test
    public void keepAliveWhileConnectedAndNetworkLossStops() throws Exception {
        startWithApp();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The keep-alive alarm repeats every 240000 ms; its saved intent is fed to the service as
        // start 3, as if the alarm fired.
        assertEquals(240000L, alarm.interval);
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 3);
        waitFor("keep-alive", () -> seen.stream().anyMatch(m -> m[0].endsWith("/keepalive")));

        // With no active network, the connectivity broadcast makes the receiver request another
        // service command. Running it must clear started and mqttClient and cancel the alarm.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor("stopped", () -> !AgzaDispatcher.started && AgzaDispatcher.mqttClient == null);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
