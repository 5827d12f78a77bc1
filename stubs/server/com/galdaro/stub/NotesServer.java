/*
 * Stand-in for the company's Notes-style server (.nsf databases and .xsp pages), which can't be had
 * here. It keeps its accounts, sessions, messages, bindings and photos in memory, answers only the
 * calls that the app makes, and serves plain files (the version record, the APK, the tab pages) from
 * stubs/server/www. The start command and the tests start it at the app's server_address.
 */
package com.galdaro.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class NotesServer {
    static final File WWW = new File("stubs/server/www");
    static final String OU = "galdaro";
    static final String LOGIN_PAGE = "<html><body>[galdaro]%s[/galdaro]</body></html>";

    static class User {
        String password, userName, deptName, deptNum, mail, photo = "";
        long photoTime;
    }

    static final Map<String, User> users = new ConcurrentHashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, Map<String, Object>> messages = new ConcurrentHashMap<>();
    static final Map<String, String> bindings = new ConcurrentHashMap<>();
    static HttpServer server;

    /** Starts the stand-in at host:port once in this JVM, with two accounts in its store. */
    public static synchronized void start(String hostPort) throws IOException {
        if (server != null) {
            return;
        }
        addUser("zhangsan", "123456", "张三", "信息部", "D01");
        addUser("lisi", "654321", "李四", "人事部", "D02");
        String[] hp = hostPort.split(":");
        try {
            server = HttpServer.create(new InetSocketAddress(hp[0], Integer.parseInt(hp[1])), 0);
        } catch (BindException e) {
            return; // started already by another class loader of this JVM
        }
        server.createContext("/", NotesServer::handle);
        server.start();
    }

    static void addUser(String account, String password, String userName, String deptName, String deptNum) {
        User u = new User();
        u.password = password;
        u.userName = userName;
        u.deptName = deptName;
        u.deptNum = deptNum;
        u.mail = account + "@galdaro.com";
        users.putIfAbsent(account, u);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod()) && !path.endsWith("CBXsp_uploadImg.xsp")) {
            q.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
        }
        String account = sessionAccount(ex);
        User user = account == null ? null : users.get(account);
        String page = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/names.nsf")) {
            login(ex, q);
        } else if (page.equals("CBXsp_newRegisterMob_app.xsp")) {
            register(ex, q);
        } else if (user == null && (page.equals("CBXsp_getUserMsg.xsp") || page.equals("CBXsp_sendMsg.xsp")
                || page.equals("CBXsp_uploadImg.xsp"))) {
            send(ex, 200, "text/html", String.format(LOGIN_PAGE, "请先登录"));
        } else if (page.equals("CBXsp_getUserMsg.xsp")) {
            long time = Long.parseLong(q.getOrDefault("time", "0"));
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("ou", OU);
            o.put("userName", user.userName);
            o.put("deptName", user.deptName);
            o.put("deptNum", user.deptNum);
            o.put("mail", user.mail);
            o.put("roles", new String[]{"staff"});
            o.put("photo", user.photoTime > time ? user.photo : "");
            send(ex, 200, "application/json", json(o));
        } else if (page.equals("CBXsp_sendMsg.xsp")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("sender", account);
            m.put("receiver", q.get("account"));
            m.put("msg", q.get("msg"));
            m.put("isRead", "0");
            m.put("time", System.currentTimeMillis());
            String unid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            messages.put(unid, m);
            send(ex, 200, "text/plain", unid);
        } else if (page.equals("CBXsp_getMsg.xsp")) {
            Map<String, Object> m = messages.get(q.getOrDefault("unid", ""));
            if (m == null) {
                send(ex, 404, "text/plain", "");
            } else {
                send(ex, 200, "application/json", json(m));
            }
        } else if (page.equals("CBXsp_accountBind.xsp")) {
            String userId = q.getOrDefault("userId", "");
            bindings.put(userId, q.get("appId") + "/" + q.get("MIEI") + "/" + q.get("channelId"));
            send(ex, 200, "text/plain", users.containsKey(userId) ? "yes" : "no");
        } else if (page.equals("CBXsp_getPhotos.xsp")) {
            Map<String, Object> o = new LinkedHashMap<>();
            for (String at : q.getOrDefault("account", "").split(",")) {
                String[] a = at.split("\\$\\$");
                User u = users.get(a[0]);
                if (u != null && a.length == 2 && u.photoTime > Long.parseLong(a[1])) {
                    o.put(a[0], u.photo);
                }
            }
            send(ex, 200, "application/json", json(o));
        } else if (page.equals("CBXsp_uploadImg.xsp")) {
            user.photo = Base64.getEncoder().encodeToString(readAll(ex.getRequestBody()));
            user.photoTime = System.currentTimeMillis();
            send(ex, 200, "text/plain", "ok " + ex.getRequestHeaders().getFirst("FileName"));
        } else {
            File file = new File(WWW, path);
            if (file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                String type = path.endsWith(".json") ? "application/json" : path.endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "text/html";
                send(ex, 200, type, body);
            } else {
                send(ex, file.isDirectory() ? 200 : 404, "text/html", "");
            }
        }
    }

    /** A right login answers 302 with a session cookie, a wrong one the login page with the reason. */
    static void login(HttpExchange ex, Map<String, String> q) throws IOException {
        User u = users.get(q.getOrDefault("userName", ""));
        if (u == null || !u.password.equals(q.get("password"))) {
            send(ex, 200, "text/html", String.format(LOGIN_PAGE, "用户名或密码错误"));
            return;
        }
        String id = UUID.randomUUID().toString();
        sessions.put(id, q.get("userName"));
        ex.getResponseHeaders().add("Set-Cookie", "DomAuthSessId=" + id + "; path=/; HttpOnly");
        ex.getResponseHeaders().add("Location", "/");
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    /** The registration page; its form posts back here, and the answer's script tells the app. */
    static void register(HttpExchange ex, Map<String, String> q) throws IOException {
        String html;
        if ("GET".equals(ex.getRequestMethod())) {
            html = "<html><head><meta charset=\"utf-8\"></head><body><h3>注册</h3><p>" + q.get("phoneModel") + " "
                    + q.get("operator") + "</p><form method=\"post\">帐号<input name=\"account\">密码<input name=\"password\""
                    + " type=\"password\">姓名<input name=\"userName\">部门<input name=\"deptName\">"
                    + "<button type=\"submit\">注册</button></form></body></html>";
        } else {
            String account = q.getOrDefault("account", "");
            boolean created = !account.isEmpty() && !q.getOrDefault("password", "").isEmpty() && !users.containsKey(account);
            if (created) {
                addUser(account, q.get("password"), q.get("userName"), q.get("deptName"), "D" + users.size());
            }
            String answer = created ? "ok" : "帐号已存在或信息不全";
            html = "<html><head><meta charset=\"utf-8\"></head><body><script>" + (created ? "" : "alert('" + answer + "');")
                    + "cbAppJS.responseRegSys('" + answer + "');</script></body></html>";
        }
        send(ex, 200, "text/html", html);
    }

    static String sessionAccount(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv[0].equals("DomAuthSessId") && kv.length == 2) {
                return sessions.get(kv[1]);
            }
        }
        return null;
    }

    static Map<String, String> parse(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null) {
            return map;
        }
        for (String kv : s.split("&")) {
            String[] p = kv.split("=", 2);
            try {
                map.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            } catch (IllegalArgumentException | IOException e) {
                map.put(p[0], p.length > 1 ? p[1] : "");
            }
        }
        return map;
    }

    static String json(Object o) {
        if (o instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (o instanceof String[]) {
            StringBuilder sb = new StringBuilder("[");
            for (String s : (String[]) o) {
                sb.append(sb.length() > 1 ? "," : "").append(json(s));
            }
            return sb.append(']').toString();
        }
        if (o instanceof Number) {
            return o.toString();
        }
        return "\"" + String.valueOf(o).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
