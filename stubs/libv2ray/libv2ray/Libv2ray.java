// Stand-in for the app's Go library libv2ray (gomobile-bound, not served). getS asks the backend
// over HTTP: its base URL is this stand-in's own setting, the system property "libv2ray.backend"
// (loopback by default). The VPN core is a plain stand-in: see V2RayPoint. The delay test really
// measures a TCP connect to the outbound's address and port.
package libv2ray;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class Libv2ray {
    public static final String BACKEND_PROPERTY = "libv2ray.backend";

    private static final int TIMEOUT_MS = 3000;

    private Libv2ray() {
    }

    /** Status, then (when it is "ok") the servers; callbacks run on the calling thread. */
    public static void getS(String code, String id, String key, String log, DoV2rayPoint callback) {
        String query = query(code, id, key, log, null);
        try {
            String status = fetch("/admob.php", query);
            callback.onGetStatus(status);
            if ("ok".equals(new JSONObject(status).optString("status"))) {
                callback.onGetLogs(fetch("/servers.php", query));
            }
        } catch (IOException | org.json.JSONException e) {
            callback.onGetStatus("{\"status\":\"connection\"}");
        }
    }

    public static void getS(String code, String id, String key, String log, String operator, DoV2rayPoint callback) {
        String query = query(code, id, key, log, operator);
        String status;
        String servers;
        try {
            status = fetch("/admob.php", query);
            servers = fetch("/servers.php", query);
        } catch (IOException e) {
            callback.onGetStatus("connection", null);
            return;
        }
        callback.onGetStatus(status, servers);
    }

    public static V2RayPoint newV2RayPoint() {
        return new V2RayPoint();
    }

    /** Milliseconds for a TCP connect to the config's first outbound server, or -1 when it fails. */
    public static long measureOutboundDelay(String config) {
        try {
            JSONObject server = new JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
                    .getJSONObject("settings").getJSONArray("vnext").getJSONObject(0);
            long start = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")), TIMEOUT_MS);
            }
            return Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (IOException | org.json.JSONException e) {
            return -1;
        }
    }

    private static String query(String code, String id, String key, String log, String operator) {
        StringBuilder query = new StringBuilder("code=").append(encode(code))
                .append("&id=").append(encode(id))
                .append("&key=").append(encode(key))
                .append("&log=").append(encode(log));
        if (operator != null) {
            query.append("&operator=").append(encode(operator));
        }
        return query.toString();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String fetch(String path, String query) throws IOException {
        String base = System.getProperty(BACKEND_PROPERTY, "http://127.0.0.1:8080");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path + "?" + query).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
