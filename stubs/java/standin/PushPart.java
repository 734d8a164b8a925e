package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push registration servers: GCM's TPNS (path /tpns) and AGZA's KPNS
 * (path /kpns). Both take cmd=client|mapping|rm_mapping|mapsync|event as query parameters and
 * answer JSON with a "statusline". Registrations and mappings are kept per udid.
 */
public class PushPart {

    /** udid -> the parameters of its last cmd=client request. */
    public final Map<String, Map<String, String>> clients = new ConcurrentHashMap<>();
    /** udid -> the uids mapped to it. */
    public final Map<String, Set<String>> mappings = new ConcurrentHashMap<>();
    /** uid -> the sound given with its mapping, where one was. */
    public final Map<String, String> sounds = new ConcurrentHashMap<>();
    /** the uids of the cmd=event requests, in order. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    void register(HttpServer server) {
        server.createContext("/tpns", this::handle);
        server.createContext("/kpns", this::handle);
    }

    /** The uids mapped to a udid (empty when none). */
    public Set<String> mapped(String udid) {
        return mappings.getOrDefault(udid, new LinkedHashSet<>());
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInServer.query(ex);
        String cmd = q.get("cmd");
        String udid = q.get("udid");
        JSONObject out = new JSONObject();
        try {
            if ("client".equals(cmd)) {
                clients.put(udid, q);
            } else if ("mapping".equals(cmd)) {
                mappings.computeIfAbsent(udid, k -> new LinkedHashSet<>()).add(q.get("uid"));
                if (q.containsKey("sound")) sounds.put(q.get("uid"), q.get("sound"));
            } else if ("rm_mapping".equals(cmd)) {
                mapped(udid).remove(q.get("uid"));
            } else if ("mapsync".equals(cmd)) {
                JSONArray arr = new JSONArray(new String(Base64.getDecoder().decode(q.get("map")), "UTF-8"));
                Set<String> set = new LinkedHashSet<>();
                for (int i = 0; i < arr.length(); i++) set.add(arr.getJSONObject(i).getString("uid"));
                mappings.put(udid, set);
            } else if ("event".equals(cmd)) {
                events.add(q.get("uid"));
                out.put("count", events.size());
            } else {
                out.put("statusline", "400 unknown cmd " + cmd);
                StandInServer.reply(ex, 400, out.toString());
                return;
            }
            if (udid != null) out.put("uids", new JSONArray(mapped(udid)));
            out.put("statusline", "200 " + cmd + " OK");
            StandInServer.reply(ex, 200, out.toString());
        } catch (Exception e) {
            StandInServer.reply(ex, 400, "{\"statusline\":\"400 " + e.getMessage() + "\"}");
        }
    }
}
