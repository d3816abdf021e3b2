// Stand-in for the app's server, which can't be had here: serves a content folder on this machine.
// Run: java stubs/server/appserver/AppServer.java <content-dir> [port]   (default port 8765)
// POST {"action":..}: getConfig -> config.json (+ stored pushID), registerPushNotification -> stores "return",
// anything else -> <id>.json. GET serves files under the folder. All it says comes from the folder or the posts.
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppServer {
    /** Every POST body received, in order (tests assert on it). */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private final File dir;
    private final HttpServer server;
    private volatile String pushId; // set by registerPushNotification, kept in memory only

    private AppServer(File contentDir, int port) throws IOException {
        dir = contentDir.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts serving contentDir on localhost:port (files are re-read on every request). */
    public static AppServer start(File contentDir, int port) throws IOException {
        AppServer app = new AppServer(contentDir, port);
        app.server.start();
        return app;
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: java AppServer.java <content-dir> [port]"); System.exit(2); }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        start(new File(args[0]), port);
        System.out.println("Serving " + new File(args[0]).getAbsolutePath() + " on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                received.add(body);
                Map<String, String> m = topLevelStrings(body);
                String action = m.get("action");
                byte[] answer;
                if ("getConfig".equals(action)) {
                    answer = read(new File(dir, "config.json"));
                    if (answer != null && pushId != null) answer = withPushId(new String(answer, StandardCharsets.UTF_8));
                } else if ("registerPushNotification".equals(action)) {
                    pushId = m.get("return");
                    answer = ("{\"pushID\":\"" + escape(pushId == null ? "" : pushId) + "\"}").getBytes(StandardCharsets.UTF_8);
                } else {
                    String id = m.get("id");
                    answer = id == null ? null : read(new File(dir, id.replaceAll("[^A-Za-z0-9_-]", "_") + ".json"));
                }
                send(ex, answer, "application/json; charset=utf-8", "POST " + action + (m.get("id") != null ? " " + m.get("id") : ""));
            } else {
                String path = ex.getRequestURI().getPath();
                File f = new File(dir, path).getCanonicalFile();
                boolean inside = f.toPath().startsWith(dir.toPath()) && !f.equals(dir);
                send(ex, inside ? read(f) : null, typeOf(f.getName()), ex.getRequestMethod() + " " + path);
            }
        }
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    private static void send(HttpExchange ex, byte[] body, String type, String log) throws IOException {
        int code = body == null ? 404 : 200;
        System.out.println(log + " " + code);
        if (body != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static final Map<String, String> TYPES = Map.of("json", "application/json; charset=utf-8",
            "html", "text/html; charset=utf-8", "js", "application/javascript; charset=utf-8",
            "css", "text/css; charset=utf-8", "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif");

    private static String typeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(ext, "application/octet-stream");
    }

    private byte[] withPushId(String config) {
        int open = config.indexOf('{');
        if (open < 0) return config.getBytes(StandardCharsets.UTF_8);
        boolean empty = config.substring(open + 1).trim().startsWith("}");
        String member = "\"pushID\":\"" + escape(pushId) + "\"" + (empty ? "" : ",");
        return (config.substring(0, open + 1) + member + config.substring(open + 1)).getBytes(StandardCharsets.UTF_8);
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }

    /** The top-level string members of a JSON object text; nested objects/arrays, numbers etc. are skipped. */
    static Map<String, String> topLevelStrings(String s) {
        Map<String, String> out = new HashMap<>();
        int depth = 0;
        String key = null;
        boolean isValue = false; // after ':' at the top level
        int[] pos = {0};
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]);
            if (c == '"') {
                String str = readString(s, pos);
                if (depth == 1 && isValue) { out.put(key, str); isValue = false; }
                else if (depth == 1) key = str;
                continue;
            }
            if (c == '{' || c == '[') depth++;
            else if (c == '}' || c == ']') depth--;
            else if (depth == 1) isValue = c == ':' || (isValue && c != ',');
            pos[0]++;
        }
        return out;
    }

    /** Reads a string starting at the opening quote; leaves pos after the closing quote. */
    private static String readString(String s, int[] pos) {
        StringBuilder b = new StringBuilder();
        int i = pos[0] + 1;
        while (i < s.length() && s.charAt(i) != '"') {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                int k = "ntrbf".indexOf(e);
                if (k >= 0) b.append("\n\t\r\b\f".charAt(k));
                else if (e == 'u' && i + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(e); // \" \\ \/
            } else b.append(c);
        }
        pos[0] = Math.min(i + 1, s.length());
        return b.toString();
    }
}
