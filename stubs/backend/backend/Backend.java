// Stand-in for the app's backend: a small HTTP server on this machine that answers the two paths
// libv2ray's getS asks for, from a data file laid out as data.json beside this file:
//   /admob.php   the status answer: every field of the data but "servers"; a request without a
//                device id ("id") gets {"status":"error"}
//   /servers.php {"servers": the data's "servers"}
// Tests start it in-process on a free port with their own data; the start host runs it with
// data.json on the port that file names.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Backend {
    private final HttpServer server;
    private volatile JSONObject data;
    private volatile String lastQuery;

    /** Starts on the loopback address; port 0 takes a free one. */
    public Backend(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/admob.php", exchange -> answer(exchange, this::status));
        server.createContext("/servers.php", exchange ->
                answer(exchange, ignored -> new JSONObject().put("servers", this.data.getJSONArray("servers"))));
        server.start();
    }

    public static JSONObject readData(Path file) throws IOException, JSONException {
        return new JSONObject(Files.readString(file));
    }

    /** The base URL for libv2ray's "libv2ray.backend" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** What the owner configures: the next answers come from this data. */
    public void setData(JSONObject data) {
        this.data = data;
    }

    /** The query of the last status request, as the owner's log shows it. */
    public String lastQuery() {
        return lastQuery;
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject status(HttpExchange exchange) throws JSONException {
        String query = exchange.getRequestURI().getRawQuery();
        lastQuery = query;
        String id = "";
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                id = URLDecoder.decode(pair.substring(3), StandardCharsets.UTF_8);
            }
        }
        if (id.isEmpty()) {
            return new JSONObject().put("status", "error");
        }
        JSONObject status = new JSONObject(data.toString());
        status.remove("servers");
        return status;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        byte[] bytes;
        try {
            bytes = answer.body(exchange).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private interface Answer {
        JSONObject body(HttpExchange exchange) throws JSONException;
    }
}
