/*
 * Stand-in for the game server's overseer dashboard, for the start command and the tests. It serves
 * what the app calls, on 127.0.0.1:
 *   POST /overseer/dash/api/login  {"password": ...} -> 200 and an "ovs" session cookie, or 403;
 *   GET  /overseer/dash/api/state  with that cookie  -> the "state" object of the settings file, or 401;
 *   GET  /overseer/dash/           with that cookie  -> a plain dashboard page that talks to the app.
 * Everything else is 404. The settings file (stubs/dashboard.json) is read again on every request,
 * so the password, the state and "down" (every answer 503) can be changed while it runs. A session
 * lasts "session_seconds" and ends when the password changes.
 */
package app.overseer.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class DashboardServer {
    private final File settings;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** token -> {password it was issued under, time issued} */
    private final Map<String, Object[]> sessions = new ConcurrentHashMap<>();

    public DashboardServer(File settings, int port) throws IOException {
        this.settings = settings;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            JSONObject conf = new JSONObject(new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8));
            String path = ex.getRequestURI().getPath();
            String password = conf.optString("password");
            if (conf.optBoolean("down")) {
                send(ex, 503, "{\"error\":\"The server is restarting.\"}", "application/json");
            } else if (path.equals("/overseer/dash/api/login") && ex.getRequestMethod().equals("POST")) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!password.isEmpty() && password.equals(new JSONObject(body).optString("password"))) {
                    byte[] raw = new byte[18];
                    random.nextBytes(raw);
                    StringBuilder token = new StringBuilder();
                    for (byte b : raw) token.append(String.format("%02x", b));
                    sessions.put(token.toString(), new Object[] { password, System.currentTimeMillis() });
                    ex.getResponseHeaders().add("Set-Cookie", "ovs=" + token + "; Path=/overseer; HttpOnly; SameSite=Strict");
                    send(ex, 200, "{\"ok\":true}", "application/json");
                } else {
                    send(ex, 403, "{\"error\":\"Wrong password. Use the one set as overseer_dashboard_password.\"}", "application/json");
                }
            } else if (!path.equals("/overseer/dash/api/state") && !path.equals("/overseer/dash/")) {
                send(ex, 404, "{\"error\":\"not found\"}", "application/json");
            } else if (!signedIn(ex, password, conf.optLong("session_seconds", 3600))) {
                send(ex, 401, "{\"error\":\"Sign in first.\"}", "application/json");
            } else if (path.endsWith("/state")) {
                send(ex, 200, conf.optJSONObject("state").toString(), "application/json");
            } else {
                send(ex, 200, page(conf.optJSONObject("state")), "text/html; charset=utf-8");
            }
        } catch (Exception e) {
            send(ex, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}", "application/json");
        }
    }

    private boolean signedIn(HttpExchange ex, String password, long lifetimeSeconds) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return false;
        for (String part : header.split(";")) {
            part = part.trim();
            if (!part.startsWith("ovs=")) continue;
            Object[] session = sessions.get(part.substring(4));
            if (session == null) continue;
            if (session[0].equals(password) && System.currentTimeMillis() - (Long) session[1] < lifetimeSeconds * 1000) return true;
            sessions.remove(part.substring(4));
        }
        return false;
    }

    private static String page(JSONObject state) {
        JSONObject server = state.optJSONObject("server");
        String name = server == null ? "Server" : server.optString("name", "Server");
        String players = server == null ? "" : server.optInt("players") + " of " + server.optInt("max") + " players online";
        return "<!doctype html><html><head><meta name=viewport content=\"width=device-width\">"
            + "<title>Overseer dashboard</title></head><body data-tab=\"home\">"
            + "<h1>" + escape(name) + "</h1><p>" + escape(players) + "</p>"
            + "<nav><button onclick=\"showTab('home')\">Home</button> <button onclick=\"showTab('ask')\">Ask</button></nav>"
            + "<section id=\"home\"><p>Alerts: " + state.optJSONArray("alerts") + "</p></section>"
            + "<section id=\"ask\" hidden><button onclick=\"OverseerApp.voice()\">Ask by voice</button><p id=\"answer\"></p>"
            + "<p>Approvals: " + state.optJSONArray("approvals") + "</p></section>"
            + "<p><button onclick=\"OverseerApp.settings()\">Settings</button> <button onclick=\"OverseerApp.relogin()\">Sign in again</button>"
            + " <button onclick=\"OverseerApp.signOut()\">Sign out</button></p><p id=\"toast\"></p>"
            + "<script>function showTab(t){document.body.dataset.tab=t;"
            + "document.querySelectorAll('section').forEach(function(s){s.hidden=s.id!==t;});}"
            + "function toast(text,fromApp){document.getElementById('toast').textContent=text;}"
            + "window.overseerVoice=function(b64,mime){showTab('ask');document.getElementById('answer').textContent="
            + "'Question received: '+Math.floor(b64.length*3/4)+' bytes of '+mime+'.';};</script></body></html>";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
