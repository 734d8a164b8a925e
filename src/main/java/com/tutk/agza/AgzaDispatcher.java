/*
 * Keeps an MQTT connection to a push broker as a sticky Android service, takes token updates and
 * event messages from it, and rebroadcasts events as intents. onCreate loads or generates the
 * device topic token, builds the client id from ANDROID_ID, starts a background handler thread and
 * picks file or memory persistence. Each onStartCommand rebuilds connect options from saved
 * preferences and then acts on the intent: start, start with app, stop, keepalive or reconnect.
 * The client, the started flag, the reply topic and the worker handler are static and shared with
 * the static helpers, so onCreate must run before anything posts to workerHandler.
 */
package com.tutk.agza;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONException;
import org.json.JSONObject;

import util.NetworkUtils;

public class AgzaDispatcher extends Service implements MqttCallback {

    private static final String TAG = "AgzaDispatcher";

    /**
     * Checked by start, stop, reconnect and isConnected; connectionLost clears it when no network
     * is available.
     */
    static boolean started = false;

    /**
     * Latest token taken from a token message. The periodic report publishes it, and while it is
     * non-null, stop leaves the connectivity receiver registered.
     */
    static String newToken = null;
    /**
     * Raw JSON payload of the message that carried newToken.
     */
    static String lastTokenMessage = null;

    /**
     * Null means there is no client. connectionLost and onDisconnect reset it, which is the
     * condition reconnect needs before it builds a new one.
     */
    static MqttClient mqttClient;

    /**
     * connectToBroker uses this file store when onCreate managed to create it, otherwise the
     * memory store created in its place.
     */
    private static MqttDefaultFilePersistence filePersistence;
    private static MemoryPersistence memoryPersistence;

    /**
     * Rebuilt on every start command; until then it is null, and connectToBroker does nothing.
     */
    MqttConnectOptions connectOptions;
    /**
     * Overwritten from preferences, or reset to the defaults, on every start command.
     */
    private String brokerHost = DefaultConfig.host;
    private int brokerPort = DefaultConfig.port;
    private String userName;
    private String password;

    /**
     * Built as andr_ plus ANDROID_ID in onCreate. It also forms the keepalive topic path.
     */
    private static String clientId;

    /**
     * One zero byte, used as the keepalive message body.
     */
    private static final byte[] keepAlivePayload = new byte[1];

    private final BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
    /**
     * Runs connect, disconnect and the periodic report on the thread started in onCreate. It is
     * static so that the static helpers can post to it.
     */
    private static Handler workerHandler;

    private synchronized void startConnection(boolean startWithApp) {

        // A second start while already started is ignored, so there is no second client or
        // receiver registration from this path.
        if (started) {
            Log.i(TAG, "Attempt to start while already started");
            Log.d("Agza", "Attempt to start while already started");
            return;
        }
		// Clears any pending keepalive alarm left from an earlier connection before connecting
		// again.
		if (isKeepAliveScheduled()) {
			cancelKeepAlive();
		}
        Log.i(TAG, "start to connect MQTT Server");
        Log.d("Agza", "start to connect MQTT Server ");
		connectToBroker(startWithApp);

        // Connectivity changes are watched only after a start; stop is the place that unregisters.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    private synchronized void stop() {
        if (!started) {
            Log.i(TAG, "Attemtpign to stop connection that isn't running");
            Log.d("Agza", "synchronized void stopAttemtpign to stop connection that isn't running");
            return;
        }

        // The disconnect is posted to the worker thread. It therefore runs after any connect work
        // already queued there.
        if (mqttClient != null) {
            workerHandler.post(new DisconnectRunnable(this));
        }
        // After a token change newToken is set, so the receiver stays registered across the stop
        // that messageArrived triggers.
        if(newToken==null){
            unregisterReceiver(connectivityReceiver);
            Log.d("Agza", "mNewToken == nullunregisterReceiver"+connectivityReceiver);
        }

    }

    private synchronized void reconnect() {
        // Acts only while started and after the client has been cleared; a live client is left
        // alone.
        if (started) {
            if (mqttClient == null) {
                Log.i(TAG, "reconnect MQTT Server");
                connect();
            }
        }
    }

    /**
     * Package-visible connect that never sets the start-with-app flag.
     */
    final synchronized void connect() {
        connectToBroker(false);
    }

    private static final Object classLock = AgzaDispatcher.class;

    private synchronized void connectToBroker(boolean startWithApp) {

        // Does nothing before the first onStartCommand has built the options.
        if(connectOptions != null){

            String broker = String.format(Locale.US, "tcp://%s:%d", brokerHost, brokerPort);

            Log.i(TAG, "Connecting with URL: " + broker);
            Log.i(TAG, "Connecting with UserName: " + connectOptions.getUserName());
            // The password is logged only as a mask, or as null when none is set.
            Log.i(TAG, "Connecting with Password: " + (connectOptions.getPassword() != null ? "******" : null));
            Log.i(TAG, "Connecting with Topic: " + topic);
            Log.d("Agza", "Connecting with Topic new token : " + topic);

            // Only the client object is built here; the connect step is posted to the worker
            // thread along with startWithApp.
            try {
                if (filePersistence != null) {
                    Log.i(TAG, "Connecting with DataStore");
                    mqttClient = new MqttClient(broker, clientId, filePersistence);
                } else {
                    Log.i(TAG, "Connecting with MemStore");
                    mqttClient = new MqttClient(broker, clientId, memoryPersistence);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
            workerHandler.post(new ConnectRunnable(this, startWithApp));
        }

    }

    private synchronized MqttDeliveryToken sendKeepAlive() throws DispatcherException, MqttException {
        // Throws DispatcherException when not connected; checkKeepAlive treats that as a cue to
        // reconnect.
        if (!isConnected()) {
            throw new DispatcherException(this);
        }
        // Topic /users/<clientId>/keepalive is cached until cancelKeepAlive clears it.
        if(keepAliveTopic == null) {
            keepAliveTopic = mqttClient.getTopic(
                    String.format(Locale.US, "/users/%s/keepalive", clientId));
        }

        Log.i(TAG, "Sending Keepalive to " + brokerHost);

        MqttMessage message = new MqttMessage(keepAlivePayload);
        // QoS 0: sent once, with no delivery acknowledgment from the broker.
        message.setQos(0);
        return keepAliveTopic.publish(message);
    }

    private synchronized MqttDeliveryToken sendBck(String NewToken) throws DispatcherException, MqttException {
        if (!isConnected()) {
            throw new DispatcherException(this);
        }

        // replyTopic is replaced on each call, so after sendBck followed by sendAck it points at
        // ACK.
        replyTopic  = mqttClient.getTopic("BCK");

        Log.i(TAG, "Send BCK to " + brokerHost +", topic: "+ NewToken);
        Log.d("Agza", "Send BCK to " + brokerHost +", new token topic: "+ NewToken +"RECEIVE_MSG_BCK_TOPIC" + "BCK");

        JSONObject jsonOrder = new JSONObject();
        MqttMessage message = null;
        try {
            // The payload is a JSON object holding only the token, e.g. {"token":"abc"}, encoded
            // as UTF-8.
            jsonOrder.put(JSON_KEY_TOKEN,NewToken);
            message = new MqttMessage(jsonOrder.toString().getBytes("UTF-8"));
            message.setQos(0);
            Log.d(TAG, "MQTT_QOS_0): 0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return replyTopic.publish(message);
    }

    private synchronized MqttDeliveryToken sendAck(String NewToken) throws DispatcherException, MqttException {

        if (!isConnected()) {
            throw new DispatcherException(this);
        }
        // Same payload as sendBck but on the ACK topic; messageArrived always calls the two as a
        // pair.
        replyTopic = mqttClient.getTopic("ACK");

        Log.i(TAG, "Send ACK to " + brokerHost +", topic: "+ NewToken  + "RECEIVE_MSG_ACK_TOPIC:" + "ACK");
        Log.d("Agza", "Send ACK to " + brokerHost +", new token topic: "+ NewToken);

        JSONObject jsonOrder = new JSONObject();
        MqttMessage message = null;
        try {
            jsonOrder.put(JSON_KEY_TOKEN,NewToken);
            message = new MqttMessage(jsonOrder.toString().getBytes("UTF-8"));
            message.setQos(0);
            Log.d(TAG, "MQTT_QOS_0): 0");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return replyTopic.publish(message);

    }

    /**
     * Cached by actionPublishMac so that the static periodic report, which has no Context, can
     * reuse it.
     */
    private static String macAddress;

    /**
     * Reschedules itself after every run, so once posted it repeats every 240000 ms (four minutes)
     * on the worker thread until exitAllTasks removes it.
     */
    private static final Runnable periodicTask = new Runnable() {
        @Override
        public void run() {
            periodicPublish();
            workerHandler.postDelayed(this, 240000L);
        }
    };

    // Publishes the device's MAC with the given token on the MAC topic.
    final synchronized void actionPublishMac(String token) throws DispatcherException, MqttException {
        if (!isConnected()) {
            throw new DispatcherException(this);
        }
        // Reads the MAC from the current Wi-Fi connection info on every call and keeps it for
        // periodicPublish.
        macAddress = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        mqttClient.publish("MAC", tokenMessage(token, "mac", macAddress));
    }

    // Publishes the app's language with the given token on the LANG topic.
    final synchronized void actionSendLanguage(String token) throws DispatcherException, MqttException {
        if (!isConnected()) {
            throw new DispatcherException(this);
        }
        mqttClient.publish("LANG", tokenMessage(token, "lang", AgzaPrefs.getLanguage(this)));
    }

    /**
     * Builds a QoS 0 message whose JSON holds the token plus one extra key, e.g. token abc, key
     * lang, value en gives {"token":"abc","lang":"en"}.
     */
    private static MqttMessage tokenMessage(String token, String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(JSON_KEY_TOKEN, token);
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MqttMessage message = new MqttMessage(json.toString().getBytes(StandardCharsets.UTF_8));
        message.setQos(0);
        return message;
    }

    // Reports the new token and MAC every four minutes until exitAllTasks.
    static void startPeriodicReport() {
        // Removing the task before posting keeps one pending report, however often this is called.
        workerHandler.removeCallbacks(periodicTask);
        workerHandler.postDelayed(periodicTask, 240000L);
    }

    /**
     * Publishes the latest newToken with the cached MAC, or does nothing when not connected.
     * Failures are only printed, and periodicTask still schedules the next run.
     */
    static void periodicPublish() {
        try {
            if (isConnected()) {
                mqttClient.publish("MAC", tokenMessage(newToken, "mac", macAddress));
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    static void exitAllTasks() {
        // Stops only the periodic report; the keepalive alarm and the connection are untouched.
        workerHandler.removeCallbacks(periodicTask);
    }

    static void onDisconnect() {
        // Clearing both makes isConnected false and lets reconnect build a fresh client.
        mqttClient = null;
        replyTopic = null;
    }

    /**
     * This device's topic token, loaded or generated in onCreate and replaced when a token message
     * carries a different value. Incoming topics that contain it are handled as event messages.
     */
    String topic=null;

    public static final String ACTION_START_WITH_APP = "AgzaDispatcher.START_WITH_APP";

    public static final String ACTION_BROADCAST_RECEIVER = "com.tutk.agza.AgzaDispatcher.action.broadcast.receiver";
    public static final String ACTION_BROADCAST_ACTIVITY = "com.tutk.agza.AgzaDispatcher.action.broadcast.activity";

    /**
     * Sends ACTION_START_WITH_APP through startService, creating the service first if needed.
     */
    public static void actionStartWithApp(Context context) {
        Intent intent = new Intent(context, AgzaDispatcher.class);
        intent.setAction(ACTION_START_WITH_APP);
        context.startService(intent);
        Log.d("Agza","1actionStartWithApp"+intent+ACTION_START_WITH_APP);
    }

    public static void saveTopic(Context context, String myTopic){
        Log.d("Agza","saveTopic");
        // A null token is ignored, so the stored one is kept.
        if(myTopic != null){
            AgzaPrefs.saveTopicToken(context, myTopic);
        }
    }

    public static void saveKpnsURI(Context context, String kpnsURI){
        Log.i("Agza","saveKpnsURI");
        AgzaPrefs.saveKpnsUri(context, kpnsURI);
    }

    /**
     * Values are read back only in onStartCommand, so they take effect on the next start command.
     */
    public static void saveConnectOptions(
            Context context, String host, int port, String username, String password) {
        Log.d("Agza","saveConnectOptions");
        AgzaPrefs.saveHostPort(context, host, port);
        AgzaPrefs.saveCredentials(context, username, password);
    }

    public static void saveConnectOptions(Context context, String username, String password) {
        Log.d("Agza","saveConnectOptions");
        AgzaPrefs.saveCredentials(context, username, password);
    }

    /**
     * Broadcasts ACTION_BROADCAST_ACTIVITY with eventType onNewTokenReconnect when sendToken is
     * true, otherwise onServiceStart.
     */
    public static void notifyAppConnected(Context context, boolean sendToken) {
        Log.d("Agza","notifyAppConnected ");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        if(sendToken ){
            bundle.putString(JSON_KEY_EVENT_TYPE, KEY_EVENT_TYPE_RECONNECT);
        }else {
            bundle.putString(JSON_KEY_EVENT_TYPE, KEY_EVENT_TYPE_START);
        }
        intent.putExtras(bundle);
        intent.setAction(ACTION_BROADCAST_ACTIVITY);
        context.sendBroadcast(intent);
    }

    /**
     * Goes through onStartCommand so that stop runs on the service instance.
     */
    static void stopDispatcher(Context context) {
        Intent intent = new Intent(context, AgzaDispatcher.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
        Log.d("Agza","actionStop"+intent+ACTION_STOP);
    }

    static void startDispatcher(Context context) {
        Intent intent = new Intent(context, AgzaDispatcher.class);
        intent.setAction(ACTION_START);
        context.startService(intent);
        Log.d("Agza","2actionStart"+intent+ACTION_START);
    }

    static boolean isConnected() {
        // The first check only logs when started is set but the client has dropped; the result
        // needs all three conditions.
        if (started && mqttClient != null && !mqttClient.isConnected()) {
            Log.i(TAG, "Mismatch between what we think is connected and what is connected");
        }

        if (mqttClient != null && started && mqttClient.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("wake","onBind");
        // Binding is not supported; the service is used only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Either the stored token or a freshly generated one, which loadTopic saves at once.
        topic = loadTopic(this);
        Log.i(TAG, "TopicFilter: " + topic);
        Log.d("Agza","TopicFilter  old token "+topic);

        String androidId;
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        clientId = String.format("andr_%s", androidId);

        // Connect, disconnect and reports run on this thread, off the main thread.
        HandlerThread thread = new HandlerThread("MqttService[" + TAG + "]");
        thread.start();
        workerHandler = new Handler(thread.getLooper());

        // File persistence lives under the cache directory. If it cannot be created, memory
        // persistence is used instead.
        try {
            filePersistence = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            filePersistence = null;
            memoryPersistence = new MemoryPersistence();
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        Log.d("Agza", "onStartCommandintent:" +intent+"flags:"+flags +"startId:"+startId);

        Log.d("Agza", "loadConnectOptions");
        // Options are rebuilt from preferences on every command, so saved host, port or
        // credentials apply from the next command on.
        if (AgzaPrefs.hasHostPort(this)) {
            brokerHost = AgzaPrefs.getHost(this);
            brokerPort = AgzaPrefs.getPort(this);
        } else {
            brokerHost = DefaultConfig.host;
            brokerPort = DefaultConfig.port;
        }
        if (AgzaPrefs.hasCredentials(this)) {
            userName = AgzaPrefs.getUsername(this);
            password = AgzaPrefs.getPassword(this);
        } else {
            userName = null;
            password = null;
        }
        connectOptions = new MqttConnectOptions();
        // A clean session keeps no subscriptions or queued messages from one connection to the
        // next.
        connectOptions.setCleanSession(true);
        connectOptions.setUserName(userName);
        // The user name may be null; a password is set only when one is stored.
        if (password != null) {
            connectOptions.setPassword(password.toCharArray());
        }

        // The system restarts a sticky service with a null intent, and that case starts a normal
        // connection.
        if (intent != null) {
            String action = intent.getAction();
            Log.d("Agza","onStartCommandReceived action of " + action);
            Log.i(TAG, "Received action of " + action);

            // An intent without an action only logs and does not connect.
            if (action == null) {
                Log.i(TAG, "Starting service with no action\n Probably from a crash");
                Log.d("Agza","onStartCommandStarting service with no action\n Probably from a crash");
            } else {
                if (action.equals(ACTION_START)) {
                    Log.i(TAG, "Received ACTION_START");
                    Log.d("Agza","Received ACTION_START");
                    startConnection(false);
                } else if (action.equals(ACTION_START_WITH_APP)) {
                    Log.i(TAG, "Received ACTION_START_WITH_APP");
                    Log.d("Agza","Received ACTION_START_WITH_APP");

                    startConnection(true);

                } else if (action.equals(ACTION_STOP)) {
                    stop();
                }else if(action.equals(ACTION_KEEPALIVE)){
                    checkKeepAlive();
                } else if (action.equals(ACTION_RECONNECT)) {
                    // Reconnects only when NetworkUtils reports a network.
                    if (NetworkUtils.isNetworkAvailable(this)) {
                        reconnect();
                    }
                }
            }
        }
        else {
            startConnection(false);
        }

        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy(){

        // Sends a broadcast, then issues a start-with-app command, which requests a new start
        // right after destruction.
        Intent i = new Intent();
        i.setAction("com.tutk.CloudBell.android.action.broadcast");
        sendBroadcast(i);
        actionStartWithApp(this);
        Log.i(TAG, " onDestroy");
    }


    @Override
    public void connectionLost(Throwable throwable) {
        Log.i(TAG, "!!!!!! connection Lost");
        // Cancels the keepalive alarm and clears the client so that reconnect can build a new one.
        // Without a network, started is cleared so that a later start command can connect again.
        cancelKeepAlive();
        mqttClient = null;
        replyTopic = null;
        if (NetworkUtils.isNetworkAvailable(AgzaDispatcher.this)) {
            reconnect();
        } else {
            started = false;
        }
    }

    @SuppressWarnings("static-access")
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        String jsonStr = new String(message.getPayload());
        Log.d("Agza", "messageArrivedjsonStr   new token  "+jsonStr);
        String msg = " old Topic:\t" + topic
                + "   new token  Message:\t" + jsonStr
                + "  QoS:\t" + message.getQos();
        Log.i(TAG, "messageArrived: "
                + msg
                +"topic: "+topic);
        Log.d("Agza", "messageArrived  msg  "+ msg);
        String NewToken= null;
        // Topics without a slash carry token updates or data bundles. Topics with a slash are
        // handled only when they contain the current token; others are ignored.
        if(topic.indexOf("/")==-1){
            // A quick substring check comes before full parsing. A token equal to the current one
            // falls through to the data handling below.
            int tokenIndex = jsonStr.indexOf("token");
            if(tokenIndex!=-1){
                Log.d("Agza", "JSON_KEY_TOKENtoken");
                NewToken = parseJSON(jsonStr, JSON_KEY_TOKEN);
                Log.i(TAG, "!!!!!! get new token: " + NewToken);
                Log.d("Agza", "get new token  "+NewToken);

                // A different token is stored, adopted as topic, and the connection is stopped;
                // the return skips the acknowledgments.
                if(NewToken != null && !NewToken.equals(this.topic)){

                    newToken = NewToken;
                    saveTopic(this, newToken);
                    lastTokenMessage = jsonStr;

                    this.topic = NewToken;
                    stop();

                    return;
                }
            }

            // The payload must be valid JSON here, otherwise the JSONException leaves
            // messageArrived.
            JSONObject jsonObject = new JSONObject(jsonStr);
            Log.i(TAG, "jsonStr: " + jsonStr);
            String ack = jsonObject.optString("ACK", null);

            // With an ACK key a notification object is built. Without it, BCK and ACK are sent
            // under the current token. The data section is parsed in both cases.
            if(ack !=null) {
                getSystemService(NOTIFICATION_SERVICE);
                Notification notification = new Notification(android.R.drawable.btn_default, "MQTT_Agza!", System.currentTimeMillis());

                Context context = getApplicationContext();
                Intent notificationIntent = new Intent();
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                notification.flags |= notification.FLAG_AUTO_CANCEL;
                notification.setLatestEventInfo(context, "MQTT ACK ", jsonStr, contentIntent);

                Log.i(TAG, "ACK");
            }else {
                sendBck(this.topic);
                sendAck(this.topic);
            }

            Log.d("Agza", "sendBack  new token"+this.topic);
            parseData(jsonStr);

        }else {

            // Event topics get BCK before parsing and ACK after, each carrying the full incoming
            // topic as the token value.
            if(topic.indexOf(this.topic)!=-1 ){

                Log.d("Agza", "indexOf mTopicFilter   "+this.topic);
                sendBck(topic);
                parseEvent(jsonStr);
                sendAck(topic);

            }
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        iMqttDeliveryToken.getResponse();
        Log.d("Agza", "deliveryComplete   ");

    }


    public void setMQTTBrokerHost(String brokerHostName, int port) {
        this.brokerHost = brokerHostName;
        this.brokerPort= port;
    }

    public String getMQTTBrokerHost() {
        return brokerHost;
    }

    /**
     * Returns the key's value as text, or null when the key is missing or str is not JSON. Numbers
     * come back as text, e.g. {"event_time":1700} gives "1700".
     */
    public String parseJSON(String str, String key) {
        Log.d("Agza", "parseJSON");
        String result = null;
        try {
            JSONObject jsonObject = new JSONObject(str);
            if (jsonObject.has(key)) {
                result = jsonObject.get(key).toString();
            }
            Log.i(TAG, "!!!!!! parseJSON str: " + str);
            Log.i(TAG, "!!!!!! parseJSON key: " + key + ", result: " + result);
            Log.d("Agza", "parseJSON   new token  "+"parseJSON str: " + str);
            Log.d("Agza", "parseJSON new token  "+"parseJSON key: " + key + ", result:" + result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Expects an object under data whose values, taken as text, are event JSON, e.g.
     * {"data":{"a":"{...}"}} handles one event. Events are skipped while topic is null. resTopic
     * is only logged. A JSON error ends the loop for the remaining keys.
     */
    public void parseData(String jsonStr) {
        try {
            Log.i(TAG, "!!!!!! parseData Ready to parse Data ... jsonStr: " + jsonStr);
            Log.d("Agza", "parseData "+ jsonStr);
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject jsonData = jsonObject.getJSONObject(JSON_KEY_DATA);
            Iterator<String> iterator = jsonData.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String eventJson = jsonData.getString(key);
                if (topic != null) {
                    String resTopic = new StringBuilder(topic).append("/").append(key).toString();
                    Log.i(TAG, "!!!!!! parseData ... resTopic: " + resTopic);
                    parseEvent(eventJson);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void parseEvent(String jsonString) {

        Intent i = new Intent();
        Bundle b = new Bundle();
        String uid = parseJSON(jsonString, JSON_KEY_UID);
        String alert = parseJSON(jsonString, JSON_KEY_ALERT);
        String evenType = parseJSON(jsonString, "event_type");
        String sound = parseJSON(jsonString, JSON_KEY_SOUND);
        // event_time is required: Long.parseLong throws NumberFormatException when it is missing
        // (null) or not numeric, and then nothing is broadcast.
        Long eventTime = Long.parseLong( parseJSON(jsonString, JSON_KEY_EVENT_TIME));
        String file = parseJSON(jsonString, JSON_KEY_FILE);
        String filaName = parseJSON(jsonString, JSON_KEY_FILENAME);
        String mime = parseJSON(jsonString, JSON_KEY_MIME);
        String tag = parseJSON(jsonString, JSON_KEY_TAG);
        String fileToken = parseJSON(jsonString, JSON_KEY_FILE_TOKEN);
        Log.i(TAG, "!!!!!! parseEvent uid:" + uid + ", alert: " + alert +
                ", evenType: " + evenType + ", sound: " + sound + ", eventTime: " + eventTime);
        Log.d("Agza", "!!!!!! parseEvent uid:" + uid + ", alert: " + alert +
                ", evenType: " + evenType + ", sound: " + sound + ", eventTime: " + eventTime +
                "jsonString" + jsonString +
                "filename" + filaName + "mime" + mime + "file" + file
                );
        b.putString(JSON_KEY_UID, uid);
        b.putString(JSON_KEY_ALERT, alert);
        // Read from event_type but stored under eventType. The time is stored as a long under
        // eventTime.
        b.putString(JSON_KEY_EVENT_TYPE, evenType);
        b.putString(JSON_KEY_SOUND, sound);
        b.putLong("eventTime", eventTime);
        b.putString(JSON_KEY_FILE, file);
        b.putString(JSON_KEY_FILENAME, filaName);
        b.putString(JSON_KEY_MIME, mime);

        i.putExtras(b);

        i.setAction(ACTION_BROADCAST_RECEIVER);
        sendBroadcast(i);

    }

    /**
     * Builds 24 characters from a 36-symbol alphabet with SecureRandom, which is about 124 bits
     * (24 × log2 36 ≈ 24 × 5.17).
     */
    public static String getRandomTopic() {
        Log.d("Agza","getRandomTopic");
        StringBuffer sb = new StringBuffer();
        String base = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        int number;
        for (int i = 0; i < 24; i++) {
            number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    public static String loadTopic(Context context){
        // A missing token is generated and saved at once, so later calls return the same value.
        String myTopic = AgzaPrefs.getTopicToken(context);

        if(myTopic == null){
            myTopic = getRandomTopic();
            saveTopic(context, myTopic);
        }
        Log.d("Agza"," String loadTopic old token "+ myTopic);
        return myTopic;
    }

    private synchronized boolean isKeepAliveScheduled() {
        Intent i = new Intent();
        i.setClass(this, AgzaDispatcher.class);
        i.setAction(ACTION_KEEPALIVE);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so non-null means a
        // keepalive intent for this component and action is still registered.
        PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_NO_CREATE);

        if (pi != null) {
            return true;
        }
        return false;
    }

    static AlarmManager getAlarmManager(Context c) {
        Log.d("Agza","AlarmManager");
        return ((AlarmManager) c.getSystemService(ALARM_SERVICE));

    }

    /**
     * The last topic ACK or BCK was published on; cleared on disconnect.
     */
    static MqttTopic replyTopic;
    private static MqttTopic keepAliveTopic;

    // Fires the KEEPALIVE action every four minutes.
    final void scheduleKeepAlive() {
        Intent i = new Intent();
        i.setClass(this, AgzaDispatcher.class);
        i.setAction(ACTION_KEEPALIVE);
        // The same component, action and request code 0 let cancelKeepAlive and
        // isKeepAliveScheduled match this PendingIntent.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        // RTC_WAKEUP wakes the device; the first alarm fires 240000 ms from now and then repeats
        // at that interval.
        getAlarmManager(this).setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 240000L, 240000L, pi);
    }

    final void cancelKeepAlive() {
        Intent i = new Intent();
        i.setClass(this, AgzaDispatcher.class);
        i.setAction(ACTION_KEEPALIVE);
        // The intent is built the same way as in scheduleKeepAlive so that AlarmManager.cancel
        // matches it.
        PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
        AlarmManager aM = getAlarmManager(this);
        aM.cancel(pi);
        // Cleared so the topic is fetched again from the next client.
        keepAliveTopic = null;
    }

    private synchronized void checkKeepAlive() {
        // Does nothing when not connected. A DispatcherException leads to a reconnect; other MQTT
        // failures stop the connection.
        if (isConnected()) {
            try {
                sendKeepAlive();
            } catch (DispatcherException e) {
                e.printStackTrace();
                reconnect();
            } catch (MqttPersistenceException e) {
                e.printStackTrace();
                stop();
            } catch (MqttException e) {
                e.printStackTrace();
                stop();
            }
        }
    }

    /**
     * Start and stop are private and sent only through startDispatcher and stopDispatcher.
     * Keepalive and reconnect are package-visible for alarms and other callers.
     */
    private final static String ACTION_STOP = "AgzaDispatcher.STOP";
    private final static String ACTION_START = "AgzaDispatcher.START";
    final static String ACTION_KEEPALIVE = "AgzaDispatcher.KEEPALIVE";

    final static String ACTION_RECONNECT = "AgzaDispatcher.RECONNECT";
    /**
     * JSON keys for incoming payloads and for the keys of the broadcast bundle.
     */
    public static final String JSON_KEY_TOKEN = "token";
    public static final String JSON_KEY_UID = "uid";
    public static final String JSON_KEY_ALERT = "alert";
    public static final String JSON_KEY_EVENT_TYPE = "eventType";
    public static final String JSON_KEY_SOUND = "sound";
    public static final String JSON_KEY_EVENT_TIME = "event_time";
    public static final String JSON_KEY_DATA = "data";
    public static final String JSON_KEY_FILE = "file";
    public static final String JSON_KEY_MIME = "mime";
    public static final String JSON_KEY_FILENAME = "filename";
    public static final String JSON_KEY_TAG = "tag";
    public static final String JSON_KEY_FILE_TOKEN = "filetoken";

    /**
     * eventType values sent by notifyAppConnected.
     */
    public static final String KEY_EVENT_TYPE_RECONNECT = "onNewTokenReconnect";
    public static final String KEY_EVENT_TYPE_START = "onServiceStart";
}
