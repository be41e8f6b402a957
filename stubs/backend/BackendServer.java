/*
 * Replaces the app's backend API (the server util/HttpService posts to) for local runs and tests:
 * serves accountProc.php, pointProc.php, fcmProc.php and videoProc.php from a small data file.
 */
package backend;

import com.calvetec.lovebattery.util.EncryptMgr;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static final String[] PROFILE = {"nickname", "sex", "age", "point", "img_confirm", "profile_img_url"};

    /** One call the server received: the method (e.g. "fcmProc.php") and its decrypted form fields. */
    public static class Received {
        public final String method;
        public final Map<String, String> fields;

        Received(String method, Map<String, String> fields) {
            this.method = method;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final JSONObject data;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public BackendServer(int port, String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The calls received so far, oldest first. */
    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestURI().getPath().substring("/api/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> fields = parseForm(EncryptMgr.decrypt(parseForm(body).get("q")));
        received.add(new Received(method, fields));
        System.out.println(method + " " + fields);
        String answer;
        try {
            answer = answer(method, fields).toString();
        } catch (JSONException e) {
            answer = "{\"result\":\"fail\",\"message\":\"server error\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String method, Map<String, String> f) throws JSONException {
        String type = f.get("type");
        JSONObject users = data.getJSONObject("users");
        JSONObject ans = new JSONObject().put("result", "success");
        String peer = null;
        if (method.equals("accountProc.php") && "get_profile_info".equals(type)) {
            JSONObject user = users.optJSONObject(String.valueOf(f.get("id")));
            if (user == null) {
                return fail("unknown user");
            }
            for (String key : PROFILE) {
                ans.put(key, user.optString(key, ""));
            }
        } else if (method.equals("pointProc.php") && "get_point_setting".equals(type)) {
            ans.put("price_audio", data.getString("price_audio"));
            ans.put("price_video", data.getString("price_video"));
        } else if (method.equals("fcmProc.php") && ("refuse_video_audio_chat".equals(type)
                || "busy_video_audio_chat".equals(type) || "refuse_video_audio_chat_notenough".equals(type))) {
            peer = f.getOrDefault("friendUserId", "");
        } else if (method.equals("fcmProc.php") && "send".equals(type)) {
            peer = f.getOrDefault("peer_id", "");
        } else if (method.equals("videoProc.php") && "receive".equals(type)) {
            peer = f.getOrDefault("peerid", "");
        } else {
            return fail("unknown call " + method + " " + type);
        }
        if (peer != null && !users.has(peer)) {
            return fail("unknown peer " + peer);
        }
        return ans;
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("result", "fail").put("message", message);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]),
                args.length > 1 ? args[1] : "stubs/backend/backend-data.json");
        server.start();
        System.out.println("backend listening on http://127.0.0.1:" + server.getPort() + "/api/");
    }
}
