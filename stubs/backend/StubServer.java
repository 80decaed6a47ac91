/*
 * Stand-in for the app's server at Config.Host, which can't be had here: it serves the ad, the article
 * list and the settings from stubs/data.json, the images and the APK from stubs/files/, and keeps accounts
 * and SMS codes in memory (the SMS gateway's stand-in prints each code). Calls with a password come as a POST
 * form. Tests and the start run it on 127.0.0.1 and point Config.Host at it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static final Path DIR = Paths.get("stubs");

    public final String host;
    public final JSONObject data;
    /** SMS codes by "mobile/type" */
    public final Map<String, String> codes = new ConcurrentHashMap<>();
    /** accounts: password and uid by mobile */
    public final Map<String, String> passwords = new ConcurrentHashMap<>();
    final Map<String, Integer> uids = new ConcurrentHashMap<>();
    final HttpServer server;
    final Random random = new Random();
    int nextUid = 1;

    /** Listens on 127.0.0.1 at port (0: a free one). */
    public StubServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String address = "127.0.0.1:" + server.getAddress().getPort();
        host = "http://" + address;
        data = new JSONObject(new String(Files.readAllBytes(DIR.resolve("data.json")), StandardCharsets.UTF_8)
                .replace("{host}", address));
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            addAccount(accounts.getJSONObject(i).getString("mobile"), accounts.getJSONObject(i).getString("password"));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public void addAccount(String mobile, String password) {
        passwords.put(mobile, password);
        uids.put(mobile, nextUid++);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            Path file = DIR.resolve("files").resolve(Paths.get(path).getFileName().toString());
            boolean found = Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        Map<String, String> q = new HashMap<>();
        boolean post = "POST".equals(exchange.getRequestMethod());
        String query = post ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        if (!post && q.containsKey("password")) {
            send(exchange, 405, new byte[0]); // a password is taken from a POST form only, never from the address
            return;
        }
        JSONObject answer;
        try {
            answer = answer(path.toLowerCase(), q);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, answer == null ? 404 : 200, String.valueOf(answer).getBytes(StandardCharsets.UTF_8));
    }

    JSONObject answer(String path, Map<String, String> q) throws JSONException {
        String mobile = q.getOrDefault("mobile", "");
        String type = q.get("type");
        switch (path) {
            case "/home/main/getad":
                return new JSONObject().put("data", data.getJSONArray("ad"));
            case "/home/article/getartlist":
                return ok("").put("data", data.getJSONArray("articles"));
            case "/home/main/setting":
                return ok("").put("data", data.getJSONObject("setting"));
            case "/home/login/login":
                if (passwords.containsKey(mobile) && passwords.get(mobile).equals(q.get("password"))) {
                    return ok("登录成功").put("uid", uids.get(mobile));
                }
                return refuse("手机号或密码错误").put("uid", "");
            case "/home/login/sendsms":
                String code = String.format("%04d", random.nextInt(10000));
                codes.put(mobile + "/" + type, code);
                System.out.println("SMS to " + mobile + ": " + code);
                return ok("验证码已发送");
            case "/home/login/register":
                if (!codeMatches(mobile, "register", q.get("code"))) return refuse("验证码错误");
                if (passwords.containsKey(mobile)) return refuse("该手机号已注册");
                addAccount(mobile, q.get("password"));
                return ok("注册成功");
            case "/home/login/findpwd":
                if (!codeMatches(mobile, "findpwd", q.get("code"))) return refuse("验证码错误");
                if (!passwords.containsKey(mobile)) return refuse("该手机号未注册");
                passwords.put(mobile, q.get("password"));
                return ok("密码修改成功");
            case "/home/login/editmobile":
                String oldMobile = q.getOrDefault("old_mobile", "");
                String newMobile = q.getOrDefault("new_mobile", "");
                if (!codeMatches(oldMobile, type, q.get("old_code")) || !codeMatches(newMobile, type, q.get("new_code"))) {
                    return refuse("验证码错误");
                }
                if (!passwords.containsKey(oldMobile)) return refuse("原手机号未注册");
                if (passwords.containsKey(newMobile)) return refuse("新手机号已注册");
                passwords.put(newMobile, passwords.remove(oldMobile));
                uids.put(newMobile, uids.remove(oldMobile));
                return ok("手机号更换成功");
            default:
                return null;
        }
    }

    boolean codeMatches(String mobile, String type, String code) {
        return code != null && code.equals(codes.get(mobile + "/" + type));
    }

    static JSONObject ok(String msg) throws JSONException {
        return new JSONObject().put("status", 1).put("msg", msg);
    }

    static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("status", 0).put("msg", msg);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
