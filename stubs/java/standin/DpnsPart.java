/*
 * Holds the registered apps, handed-out push resources, mapped devices and checked message ids
 * only in memory, so all of them are lost when the process stops.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the DPNS server (path /dpns): the calls of com.bravivan.dpns.http.DpnsHttpClient.
 * It keeps the registered apps, the MQTT resources it handed out, each user's mapped devices and
 * the messages checked, and answers {"code":0,"msg":"ok","data":...} or an error code and message.
 * startHttps() serves the same over https with the certificate of stubs/standin/dpns_server.p12,
 * the one the app trusts in res/raw/dpns_https.p12.
 */
public class DpnsPart {

    public static final int NO_APP = 1001;
    public static final int NO_DEVICE = 1002;
    public static final int BAD_REQUEST = 1003;

    /** The broker (host:port) that push resources name. */
    public String broker = "127.0.0.1:1883";
    /** appId -> app name. */
    public final Map<String, String> apps = new ConcurrentHashMap<>();
    /** appId/username -> {host, userName, password} handed out. */
    public final Map<String, JSONObject> resources = new ConcurrentHashMap<>();
    /** appId/username -> deviceId -> {deviceId, nickName, password}. */
    public final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    /** appId/username/msgId of the messages checked. */
    public final Set<String> seen = ConcurrentHashMap.newKeySet();

    private HttpsServer https;

    void register(HttpServer server) {
        server.createContext("/dpns", this::handle);
    }

    /** Starts the https variant on a free port of 127.0.0.1 and returns the port. */
    public int startHttps() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/dpns_server.p12")) {
            ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "KEYSTORE_PASSWORD".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        register(https);
        https.start();
        return https.getAddress().getPort();
    }

    public void stopHttps() {
        if (https != null) https.stop(0);
    }

    /** The devices mapped to a user of an app, by device id (empty when none). */
    public Map<String, JSONObject> mapped(String appId, String username) {
        return devices.computeIfAbsent(appId + "/" + username, k -> new ConcurrentHashMap<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/dpns".length());
        String method = ex.getRequestMethod();
        Map<String, String> q = StandInServer.query(ex);
        try {
            String body = StandInServer.body(ex);
            JSONObject json = null;
            if (body.startsWith("{")) {
                json = new JSONObject(body);
                for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    q.put(k, json.get(k).toString());
                }
            } else {
                q.putAll(StandInServer.parseForm(body));
            }
            if (path.equals("/app/register")) {
                if (q.get("appName") == null) {
                    error(ex, BAD_REQUEST, "no appName");
                    return;
                }
                // The app id is a random UUID with its dashes removed. Every call other than
                // /app/register must carry one of these ids or it is refused with NO_APP.
                String appId = UUID.randomUUID().toString().replace("-", "");
                apps.put(appId, q.get("appName"));
                ok(ex, appId);
                return;
            }
            String appId = q.get("appId");
            if (appId == null || !apps.containsKey(appId)) {
                error(ex, NO_APP, "app " + appId + " is not registered");
                return;
            }
            String user = appId + "/" + q.get("username");
            Map<String, JSONObject> mine = mapped(appId, q.get("username"));
            String deviceId = q.get("deviceId");
            if (path.equals("/app/check")) {
                ok(ex, null);
            } else if (path.equals("/push/resources")) {
                JSONObject res = resources.get(user);
                if (res == null) {
                    // The first call for an appId/username pair makes a user name from both and a
                    // random UUID password. Later calls for the same pair return that same stored
                    // object.
                    res = new JSONObject().put("host", broker)
                            .put("userName", "dpns_" + appId + "_" + q.get("username"))
                            .put("password", UUID.randomUUID().toString());
                    resources.put(user, res);
                }
                ok(ex, res);
            } else if (path.equals("/device/mapping") && method.equals("POST")) {
                String[] ids = q.get("deviceIds").split(",");
                String[] names = q.get("nickNames").split(",");
                for (int i = 0; i < ids.length; i++) {
                    JSONObject d = mine.containsKey(ids[i]) ? mine.get(ids[i]) : new JSONObject().put("deviceId", ids[i]);
                    mine.put(ids[i], d.put("nickName", i < names.length ? names[i] : ""));
                }
                ok(ex, null);
            } else if (path.equals("/device/mapping") && method.equals("DELETE")) {
                if (mine.remove(deviceId) == null) error(ex, NO_DEVICE, "device " + deviceId + " is not mapped");
                else ok(ex, null);
            } else if (path.equals("/device/mapping")) {
                ok(ex, new JSONArray(mine.values()));
            } else if (path.equals("/device/sync")) {
                JSONArray list = json.getJSONArray("devices");
                Map<String, JSONObject> kept = new ConcurrentHashMap<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject d = list.getJSONObject(i);
                    JSONObject old = mine.get(d.getString("deviceId"));
                    if (old != null && old.has("password")) d.put("password", old.get("password"));
                    kept.put(d.getString("deviceId"), d);
                }
                mine.clear();
                mine.putAll(kept);
                ok(ex, null);
            } else if (path.equals("/device/name") || path.equals("/device/password")) {
                JSONObject d = mine.get(deviceId);
                if (d == null) {
                    error(ex, NO_DEVICE, "device " + deviceId + " is not mapped");
                    return;
                }
                if (path.equals("/device/name")) d.put("nickName", q.get("nickName"));
                else d.put("password", q.get("password"));
                ok(ex, null);
            } else if (path.equals("/device/password/update")) {
                int n = 0;
                for (Map.Entry<String, Map<String, JSONObject>> e : devices.entrySet()) {
                    JSONObject d = e.getKey().startsWith(appId + "/") ? e.getValue().get(deviceId) : null;
                    if (d != null) {
                        d.put("password", q.get("password"));
                        n++;
                    }
                }
                if (n == 0) error(ex, NO_DEVICE, "device " + deviceId + " is not mapped");
                else ok(ex, null);
            } else if (path.equals("/msg/check")) {
                // Returns false the first time a given appId/username/msgId is checked and true on
                // every later check, since the set only records ids.
                ok(ex, !seen.add(user + "/" + q.get("msgId")));
            } else {
                error(ex, BAD_REQUEST, "unknown call " + method + " " + path);
            }
        } catch (Exception e) {
            StandInServer.reply(ex, 200, "{\"code\":" + BAD_REQUEST + ",\"msg\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private static void ok(HttpExchange ex, Object data) throws Exception {
        JSONObject out = new JSONObject().put("code", 0).put("msg", "ok");
        if (data != null) out.put("data", data);
        StandInServer.reply(ex, 200, out.toString());
    }

    private static void error(HttpExchange ex, int code, String msg) throws Exception {
        StandInServer.reply(ex, 200, new JSONObject().put("code", code).put("msg", msg).toString());
    }
}
