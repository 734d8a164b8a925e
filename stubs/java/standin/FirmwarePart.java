package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the firmware server that the device screen asks (path /ota/GET/...; the last path
 * segment is the product model). A GET answers {"productmodel": "{\"model\":..,\"version\":..}"}
 * with the version it was given for that model, or {"message": ...} when it has none. A POST to
 * the same path with the version as its body gives the version.
 */
public class FirmwarePart {

    /** product model -> the latest firmware version, such as 1.0.0.2 */
    public final Map<String, String> versions = new ConcurrentHashMap<>();

    void register(HttpServer server) {
        server.createContext("/ota", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String model = path.substring(path.lastIndexOf('/') + 1);
        try {
            if ("POST".equals(ex.getRequestMethod())) {
                String version = StandInServer.body(ex).trim();
                if (version.isEmpty()) {
                    StandInServer.reply(ex, 400, new JSONObject().put("message", "no version given").toString());
                    return;
                }
                versions.put(model, version);
            }
            String version = versions.get(model);
            JSONObject out = new JSONObject();
            if (version == null)
                out.put("message", "No firmware for " + model);
            else
                out.put("productmodel", new JSONObject().put("model", model).put("version", version).toString());
            StandInServer.reply(ex, 200, out.toString());
        } catch (Exception e) {
            StandInServer.reply(ex, 500, String.valueOf(e.getMessage()));
        }
    }
}
