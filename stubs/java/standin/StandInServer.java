package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers the app talks to (the app's cloud, the TPNS/KPNS push registration
 * servers, the firmware server and the DPNS server). It keeps what it is told and answers from
 * that state. Run it alone with: java standin.StandInServer PORT
 */
public class StandInServer {

    public final HttpServer server;
    /** TPNS (GCM) and KPNS (AGZA) registrations, mappings and push events. */
    public final PushPart push = new PushPart();
    /** The app's cloud: accounts, codes, device names and users. */
    public final CloudPart cloud = new CloudPart();
    /** The DPNS server: apps, push resources, mapped devices and checked messages. */
    public final DpnsPart dpns = new DpnsPart();
    /** The firmware server: the latest firmware version per product model. */
    public final FirmwarePart firmware = new FirmwarePart();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        push.register(server);
        firmware.register(server);
        cloud.register(server);
        dpns.register(server);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base address of this server, such as http://127.0.0.1:8080 */
    public String base() {
        return "http://127.0.0.1:" + port();
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0])).start();
        System.out.println("stand-in server on " + s.base());
    }

    // ---- helpers shared by the parts ----

    /** The decoded query parameters of a request. */
    public static Map<String, String> query(HttpExchange ex) {
        return parseForm(ex.getRequestURI().getRawQuery());
    }

    /** Parses a=b&c=d, decoding each value. */
    public static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    /** The request body as text. */
    public static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toString(StandardCharsets.UTF_8);
    }

    /** Sends a text reply. */
    public static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
