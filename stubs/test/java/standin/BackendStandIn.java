/*
 * Answers the app's HTTP traffic from in-memory state: handle checks the down flag first, then
 * sends GETs ending in /sendSms to sms and POSTs to call by the single key of the JSON body. Every
 * other method or path gets 404, and a RuntimeException while answering becomes a code-1 reply
 * with status 200. The synchronized sms and call share the account map, keyed by phone, with the
 * test hooks reset, register, account, smsCode, records and activities, so a test can seed or
 * inspect state between app requests. User and activity ids come from counters that only grow, and
 * cUpdatePhone moves an account to its new phone key.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the app's REST backend and its SMS service, which can't be had here: a small HTTP server on
 * this machine that keeps everything in memory. The app reaches it as an HTTP proxy ({@link #start()} sets
 * the JVM's http.proxyHost/http.proxyPort, which OkHttp follows), so the hosts that the code names stay.
 *
 * Main API: a POST whose body is {"<call>":{...}}; the answer is {"<call>":{"code","message","data"}}, code 0
 * on success. SMS: a GET of .../sendSms with the query parameter phone; the answer is
 * {"code","message","data":{"code"}}, and the code is printed, standing for the text message. Other GETs
 * (web pages, images) find nothing here: 404.
 */
public class BackendStandIn {

    /** One account, kept by phone. */
    public static class Account {
        public String id, manager, phone, password, hallName = "", address = "", logoPath = "";
        public String qqOpenid, wxOpenid;
        public int integral;
    }

    private static BackendStandIn running;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<JsonObject> records = new ArrayList<>();
    private final List<JsonObject> activities = new ArrayList<>();
    private final Random random = new Random();
    private HttpServer server;
    private volatile boolean down;
    private int nextUserId = 1, nextActivityId = 1;

    /** Starts the stand-in on a free loopback port (once per JVM) and points plain-HTTP traffic at it. */
    public static synchronized BackendStandIn start() throws IOException {
        if (running == null) {
            BackendStandIn backend = new BackendStandIn();
            backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            backend.server.createContext("/", backend::handle);
            backend.server.start();
            running = backend;
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(running.server.getAddress().getPort()));
        return running;
    }

    /** Forgets every account, code, record and upload, and is in service again. */
    public synchronized void reset() {
        accounts.clear();
        smsCodes.clear();
        records.clear();
        activities.clear();
        down = false;
    }

    public synchronized Account account(String phone) {
        return accounts.get(phone);
    }

    /** The last code sent to a phone, as the user reads it from the text message. */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized List<JsonObject> records() {
        return new ArrayList<>(records);
    }

    public synchronized List<JsonObject> activities() {
        return new ArrayList<>(activities);
    }

    /** Creates an account, as cUserRegister does. */
    public synchronized Account register(String manager, String phone, String password) {
        Account account = new Account();
        account.id = String.valueOf(nextUserId++);
        account.manager = manager;
        account.phone = phone;
        account.password = password;
        accounts.put(phone, account);
        return account;
    }

    /** While down, every call is answered 503, as from a backend out of service. */
    public void setDown(boolean down) {
        this.down = down;
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
            return;
        }
        String method = exchange.getRequestMethod();
        boolean sms = exchange.getRequestURI().getPath().endsWith("/sendSms");
        if (!(sms ? "GET" : "POST").equals(method)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String answer;
        try {
            if (sms) {
                answer = sms(query(exchange.getRequestURI().getRawQuery()).get("phone"));
            } else {
                JsonObject body = new JsonParser().parse(read(exchange.getRequestBody())).getAsJsonObject();
                String call = body.keySet().iterator().next();
                JsonObject envelope = new JsonObject();
                envelope.add(call, call(call, body.getAsJsonObject(call)));
                answer = envelope.toString();
            }
        } catch (RuntimeException e) {
            answer = reply(1, "bad request: " + e, null).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String sms(String phone) {
        JsonObject answer = new JsonObject();
        if (phone == null || !phone.matches("\\d{11}")) {
            answer.addProperty("code", 1);
            answer.addProperty("message", "手机号码格式错误");
            return answer.toString();
        }
        String code = String.valueOf(100000 + random.nextInt(900000));
        smsCodes.put(phone, code);
        System.out.println("[backend stand-in] SMS to " + phone + ": " + code);
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        answer.addProperty("code", 0);
        answer.addProperty("message", "OK");
        answer.add("data", data);
        return answer.toString();
    }

    private synchronized JsonObject call(String call, JsonObject in) {
        switch (call) {
            case "cUserLogin": {
                Account account = accounts.get(str(in, "phone"));
                if (account == null) return reply(1, "该手机号未注册", null);
                if (!account.password.equals(str(in, "password"))) return reply(2, "密码错误", null);
                return reply(0, "登录成功", list(user(account, null)));
            }
            case "cThirdLogin": {
                String key = in.has("qq_openid") ? "qq_openid" : "wx_openid";
                String openid = str(in, key);
                if (openid == null || openid.isEmpty()) return reply(1, "缺少openid", null);
                for (Account account : accounts.values()) {
                    if (openid.equals(key.equals("qq_openid") ? account.qqOpenid : account.wxOpenid)) {
                        return reply(0, "登录成功", list(user(account, 1)));
                    }
                }
                JsonObject unbound = new JsonObject();
                unbound.addProperty("status", 0);
                return reply(0, "未绑定手机号", list(unbound));
            }
            case "cUserRegister": {
                String phone = str(in, "phone");
                if (accounts.containsKey(phone)) return reply(1, "该手机号已注册", null);
                Account account = register(str(in, "manager"), phone, str(in, "password"));
                return reply(0, "注册成功", list(user(account, null)));
            }
            case "cThirdBind": {
                Account account = accounts.get(str(in, "phone"));
                if (account == null) return reply(1, "该手机号未注册", null);
                if (in.has("qq_openid")) account.qqOpenid = str(in, "qq_openid");
                if (in.has("wx_openid")) account.wxOpenid = str(in, "wx_openid");
                return reply(0, "绑定成功", null);
            }
            case "cUpdatePassword": {
                Account account = accounts.get(str(in, "phone"));
                if (account == null) return reply(1, "该手机号未注册", null);
                account.password = str(in, "password");
                return reply(0, "修改成功", null);
            }
            case "cUpdatePhone": {
                Account account = accounts.get(str(in, "phone"));
                String newPhone = str(in, "new_phone");
                if (account == null) return reply(1, "该手机号未注册", null);
                if (accounts.containsKey(newPhone)) return reply(2, "该手机号已注册", null);
                accounts.remove(account.phone);
                account.phone = newPhone;
                accounts.put(newPhone, account);
                return reply(0, "修改成功", null);
            }
            case "addRecord": {
                records.add(in);
                return reply(0, "上传成功", null);
            }
            case "cGetAllRecord":
                return reply(0, "", toArray(records));
            case "cAddIntegral": {
                Account account = byId(str(in, "uid"));
                if (account == null) return reply(1, "用户不存在", null);
                account.integral += Integer.parseInt(str(in, "total_value"));
                JsonObject point = new JsonObject();
                point.addProperty("integral", account.integral);
                return reply(0, "", list(point));
            }
            case "cUploadScore": {
                if (byId(str(in, "uid")) == null) return reply(1, "用户不存在", null);
                JsonObject activity = in.deepCopy();
                activity.addProperty("id", String.valueOf(nextActivityId++));
                activity.addProperty("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                activities.add(activity);
                JsonObject id = new JsonObject();
                id.addProperty("activity_id", activity.get("id").getAsString());
                return reply(0, "上传成功", list(id));
            }
            case "cGetHistoryScore": {
                JsonArray list = new JsonArray();
                for (JsonObject activity : activities) {
                    if (activity.get("uid").getAsString().equals(str(in, "uid"))) {
                        JsonObject row = new JsonObject();
                        row.add("id", activity.get("id"));
                        row.add("name", activity.get("name"));
                        row.add("create_time", activity.get("create_time"));
                        list.add(row);
                    }
                }
                return reply(0, "", list);
            }
            case "cGetScoreByActivityId": {
                for (JsonObject activity : activities) {
                    if (activity.get("id").getAsString().equals(str(in, "activity_id"))) {
                        JsonObject data = new JsonObject();
                        data.add("activity_name", activity.get("name"));
                        data.add("address", activity.get("address"));
                        data.add("data", activity.get("data"));
                        return reply(0, "", data);
                    }
                }
                return reply(1, "活动不存在", null);
            }
            default:
                return reply(404, "unknown call " + call, null);
        }
    }

    private Account byId(String id) {
        for (Account account : accounts.values()) {
            if (account.id.equals(id)) return account;
        }
        return null;
    }

    private static JsonObject user(Account account, Integer status) {
        JsonObject user = new JsonObject();
        if (status != null) user.addProperty("status", status);
        user.addProperty("id", account.id);
        user.addProperty("manager", account.manager);
        user.addProperty("phone", account.phone);
        user.addProperty("hall_name", account.hallName);
        user.addProperty("address", account.address);
        user.addProperty("logo_path", account.logoPath);
        return user;
    }

    private static JsonObject reply(int code, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        if (data != null) reply.add("data", data);
        return reply;
    }

    private static JsonArray list(JsonElement item) {
        JsonArray array = new JsonArray();
        array.add(item);
        return array;
    }

    private static JsonArray toArray(List<JsonObject> items) {
        return new Gson().toJsonTree(items).getAsJsonArray();
    }

    private static String str(JsonObject in, String key) {
        JsonElement value = in.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
