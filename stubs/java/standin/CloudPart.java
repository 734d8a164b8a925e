/*
 * Keeps every account, pid, code, device name and user list only in these in-memory maps, so all
 * of it is lost when the process stops. Each request is answered straight from that state.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's cloud (paths /smart/...): accounts, verification codes, device names and
 * each device's users. The app posts {"type","action","data":{...}}; replies are JSON with
 * "result" (1 done, 0 refused), "reason" and "data".
 */
public class CloudPart {

    /** loginName (phone) -> password. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** loginName -> the user's pid, given at registration. */
    public final Map<String, String> pids = new ConcurrentHashMap<>();
    /** phone -> the last verification code sent to it. */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** devicePid -> its name. */
    public final Map<String, String> deviceNames = new ConcurrentHashMap<>();
    /** devicePid -> the pids of its users, the first one its administrator. */
    public final Map<String, List<String>> deviceUsers = new ConcurrentHashMap<>();

    private final Random random = new Random();

    void register(HttpServer server) {
        server.createContext("/smart/user/authentication", ex -> handle(ex, this::authentication));
        server.createContext("/smart/user/userCheckExist", ex -> handle(ex, this::userCheckExist));
        server.createContext("/smart/user/register", ex -> handle(ex, this::register));
        server.createContext("/smart/user/editPassword", ex -> handle(ex, this::editPassword));
        server.createContext("/smart/device/edit", ex -> handle(ex, this::deviceEdit));
        server.createContext("/smart/device/userList", ex -> handle(ex, this::deviceUserList));
    }

    interface Action {
        JSONObject run(JSONObject data) throws Exception;
    }

    private void handle(HttpExchange ex, Action action) throws IOException {
        try {
            JSONObject data = new JSONObject(StandInServer.body(ex)).optJSONObject("data");
            StandInServer.reply(ex, 200, action.run(data == null ? new JSONObject() : data).toString());
        } catch (Exception e) {
            StandInServer.reply(ex, 400, refuse(String.valueOf(e.getMessage())).toString());
        }
    }

    private static JSONObject done(Object data) throws Exception {
        return new JSONObject().put("result", 1).put("reason", "").put("data", data);
    }

    private static JSONObject refuse(String reason) {
        try {
            return new JSONObject().put("result", 0).put("reason", reason).put("data", new JSONObject().put("code", ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * No message goes to the phone here. The code is a random number below 1000000, zero-padded to
     * six digits (42 becomes 000042). It is only stored under the phone, replacing any earlier
     * one, and returned in the reply's data, where a caller can read it.
     */
    private JSONObject sendCode(String phone) throws Exception {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return done(new JSONObject().put("code", code));
    }

    /** Sends a code to a phone number about to be registered. */
    private JSONObject authentication(JSONObject data) throws Exception {
        String phone = data.optString("recNum");
        if (phone.isEmpty()) return refuse("no phone number");
        return sendCode(phone);
    }

    /** Sends a code to a registered phone number (forgotten password). */
    private JSONObject userCheckExist(JSONObject data) throws Exception {
        String phone = data.optString("recNum");
        if (!accounts.containsKey(phone)) return refuse("user does not exist");
        return sendCode(phone);
    }

    private JSONObject register(JSONObject data) throws Exception {
        String name = data.optString("loginName");
        String pwd = data.optString("loginPassword");
        if (name.isEmpty() || pwd.isEmpty()) return refuse("missing login name or password");
        if (!data.optString("code").equals(codes.get(name))) return refuse("wrong verification code");
        if (accounts.putIfAbsent(name, pwd) != null) return refuse("user already exists");
        // Pids come from the count of registered users, so the first account gets u1 and the
        // second u2.
        String pid = "u" + (pids.size() + 1);
        pids.put(name, pid);
        return done(new JSONObject().put("pid", pid));
    }

    private JSONObject editPassword(JSONObject data) throws Exception {
        String name = data.optString("loginName");
        String pwd = data.optString("loginPassword");
        if (!accounts.containsKey(name)) return refuse("user does not exist");
        if (pwd.isEmpty()) return refuse("missing password");
        if (!data.optString("code").equals(codes.get(name))) return refuse("wrong verification code");
        accounts.put(name, pwd);
        return done(new JSONObject());
    }

    /** Renames a device; the user who edits it becomes one of its users. */
    private JSONObject deviceEdit(JSONObject data) throws Exception {
        String device = data.optString("devicePid");
        String name = data.optString("name");
        String user = data.optString("userPid");
        if (device.isEmpty() || name.isEmpty()) return refuse("missing device or name");
        if (user.isEmpty()) return refuse("not logged in");
        deviceNames.put(device, name);
        List<String> users = deviceUsers.computeIfAbsent(device, k -> new CopyOnWriteArrayList<>());
        if (!users.contains(user)) users.add(user);
        return done(new JSONObject());
    }

    /** The users of a device: name (login name, else pid) and role (1 administrator, 0 user). */
    private JSONObject deviceUserList(JSONObject data) throws Exception {
        List<String> users = deviceUsers.get(data.optString("devicePid"));
        if (users == null) return refuse("unknown device");
        JSONArray out = new JSONArray();
        for (int i = 0; i < users.size(); i++) {
            String pid = users.get(i), name = pid;
            for (Map.Entry<String, String> e : pids.entrySet())
                if (e.getValue().equals(pid)) name = e.getKey();
            out.put(new JSONObject().put("userPid", pid).put("name", name).put("role", i == 0 ? 1 : 0));
        }
        return done(out);
    }
}
