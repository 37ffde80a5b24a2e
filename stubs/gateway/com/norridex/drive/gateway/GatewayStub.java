package com.norridex.drive.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the driver gateway and the receipt service, the two hosts ApiSingleton names
 * (https://driver-gateway.example, https://dropoff-receipt.example): a small HTTP server on
 * 127.0.0.1 that answers every DriverApi path and keeps all state in memory. It starts from
 * gateway-seed.json beside this file, whose task times are a day from today and an hour of it.
 *
 * Seeded phones (formatting is ignored; the 10 digits count):
 * - 5550000001: status 1, background check pending.
 * - 5550000002: status 2, active, type 1, bank set up. Assigned today: pickup t201 (payloads
 *   P201-1..3, leads to drop-off t301), pickup t202 (no payloads, leads to t302), drop-off t303
 *   (payloads P303-1, P303-2 checked in) and drop-off t304 (no payloads).
 * - 5550000003: status 3, background check failed.
 * - 5550000005: status 5, check passed, type 1, no bank yet.
 * - 5550000006: status 2, type 0 (no bank needed); holds t105.
 * Any other 10-digit phone becomes a new driver (status 0, type 1) when it asks for a code.
 * Available pickups: tomorrow t101 (Springfield; payloads P101-1, P101-2) and t102
 * (Shelbyville), both leading to drop-off t311; the day after t103 (Springfield) and t104
 * (Shelbyville; payload P104-1). t105 (tomorrow, Springfield) is taken by 5550000006.
 * Payload type 1 is a box, 2 a bag. Task status: 0 unassigned, 1 assigned, 2 started, 3 arrived,
 * 4 completed, 5 failed. Access codes are printed, in place of a text message.
 *
 * On its own (port 8080 unless given as the argument or -Dgateway.port):
 * mvn -q test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.norridex.drive.gateway.GatewayStub [-Dgateway.port=PORT]
 */
public class GatewayStub implements HttpHandler {
    private static final String[] REGISTRATION = {"firstname", "lastname", "email", "address", "dobDay", "dobMonth",
            "dobYear", "dl", "dlState", "dlExpDay", "dlExpMonth", "dlExpYear", "ssn"};

    private static GatewayStub sForTests;

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final HttpServer mServer;
    private final String mUrl;
    /** Drivers, bank details, access codes and push tokens by phone; sessions by token. */
    private final Map<String, JsonObject> mDrivers = new HashMap<>();
    private final Map<String, JsonObject> mBanks = new HashMap<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mPushTokens = new HashMap<>();
    private final Map<String, String> mSessions = new HashMap<>();
    /** Tasks by id; a task's "driver" is the phone it is assigned to. */
    private final Map<String, JsonObject> mTasks = new LinkedHashMap<>();
    /** Uploaded files by the URL they are served at. */
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /** The path of a request to drop once (see dropNext), or null. */
    private String mDropPath;
    /** The path of a request to answer once with an error (see failNext), its code and reason. */
    private String mFailPath;
    private int mFailCode;
    private String mFailReason;

    private GatewayStub(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this);
        mUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        seed();
        mServer.start();
    }

    public static GatewayStub start(int port) {
        try {
            return new GatewayStub(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the stand-in once per JVM on a free port and points the system properties
     * driver.gateway.url and receipt.url at it; call before ApiSingleton is first used.
     */
    public static synchronized GatewayStub startForTests() {
        if (sForTests == null) {
            sForTests = start(0);
            System.setProperty("driver.gateway.url", sForTests.mUrl);
            System.setProperty("receipt.url", sForTests.mUrl);
        }
        return sForTests;
    }

    public static void main(String[] args) {
        GatewayStub gateway = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("gateway.port", 8080));
        System.out.println("Gateway stand-in at " + gateway.url());
    }

    public String url() {
        return mUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    // Read access for tests. The objects are live: read them after the answer has arrived.

    public synchronized String accessCodeFor(String phone) {
        return mCodes.get(digits(phone));
    }

    public synchronized JsonObject driver(String phone) {
        return mDrivers.get(digits(phone));
    }

    public synchronized JsonObject bank(String phone) {
        return mBanks.get(digits(phone));
    }

    public synchronized String sessionPhone(String token) {
        return mSessions.get(token);
    }

    public synchronized String pushToken(String phone) {
        return mPushTokens.get(digits(phone));
    }

    public synchronized JsonObject task(String taskId) {
        return mTasks.get(taskId);
    }

    public synchronized byte[] file(String url) {
        return mFiles.get(url);
    }

    /**
     * The next request to this path (e.g. "/tasks/t201/start", or "GET /driver" for one method)
     * gets no answer: its connection is closed, as when the network drops it.
     */
    public synchronized void dropNext(String path) {
        mDropPath = path;
    }

    /**
     * The next request to this path (e.g. "/tasks/assigned") is answered with this code and
     * reason, as when the gateway fails.
     */
    public synchronized void failNext(String path, int code, String reason) {
        mFailPath = path;
        mFailCode = code;
        mFailReason = reason;
    }

    private void seed() throws IOException {
        JsonObject seed;
        try (Reader in = new InputStreamReader(GatewayStub.class.getResourceAsStream("gateway-seed.json"), StandardCharsets.UTF_8)) {
            seed = mGson.fromJson(in, JsonObject.class);
        }
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject driver = e.getAsJsonObject();
            JsonElement bank = driver.remove("bank");
            if (bank != null) {
                mBanks.put(str(driver, "phone"), bank.getAsJsonObject());
            }
            mDrivers.put(str(driver, "phone"), driver);
        }
        for (JsonElement e : seed.getAsJsonArray("tasks")) {
            JsonObject task = e.getAsJsonObject();
            LocalDate day = LocalDate.now().plusDays(task.remove("day").getAsInt());
            task.addProperty("pickupAt", at(day, task.remove("pickupHour").getAsDouble()));
            task.addProperty("arriveBy", at(day, task.remove("arriveHour").getAsDouble()));
            // The task's own address and company are those of its pickup or drop-off place.
            JsonObject user = new JsonObject();
            if (task.has("pickup")) {
                JsonObject pickup = task.getAsJsonObject("pickup");
                pickup.add("pickupAt", task.get("pickupAt"));
                task.add("address", pickup.get("address"));
                user.add("company", pickup.getAsJsonObject("user").get("company"));
            } else {
                task.add("address", task.getAsJsonObject("dropoff").get("address"));
                user.add("company", task.getAsJsonObject("dropoff").getAsJsonObject("recipient").get("agency"));
            }
            task.add("user", user);
            mTasks.put(str(task, "taskId"), task);
        }
    }

    private static long at(LocalDate day, double hour) {
        return day.atStartOfDay().plusMinutes(Math.round(hour * 60)).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals(mDropPath) || (ex.getRequestMethod() + " " + path).equals(mDropPath)) {
            mDropPath = null;
            ex.close();
            return;
        }
        if (ex.getRequestURI().getPath().equals(mFailPath)) {
            mFailPath = null;
            reply(ex, mFailCode, error(mFailReason));
            return;
        }
        try {
            route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 500, error("Gateway stand-in failed: " + e));
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String[] s = ex.getRequestURI().getPath().substring(1).split("/");
        // The second segment of these paths is an id: "tasks/t201/start" becomes "tasks/*/start".
        boolean named = s.length > 1 && (s[0].matches("payloads|receipts")
                || s[0].equals("files") && method.equals("GET")
                || s[0].equals("tasks") && !s[1].matches("available|assigned|accept"));
        String route = method + " " + (named ? s[0] + "/*" + (s.length > 2 ? "/" + s[2] : "") : String.join("/", s));
        String id = named ? s[1] : null;
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();

        switch (route) {
            case "POST driver/access-code":
                requestAccessCode(ex, json(body));
                return;
            case "POST driver/login":
                logIn(ex, json(body));
                return;
            case "GET receipt":
                receipt(ex, query.get("taskId"), query.get("pounds"));
                return;
            case "GET receipts/*":
                send(ex, 200, "text/plain", ("Receipt: drop-off " + id + ", " + query.get("pounds") + " lbs.").getBytes(StandardCharsets.UTF_8));
                return;
            case "GET files/*":
                byte[] file = mFiles.get(mUrl + "/files/" + id);
                if (file == null) {
                    reply(ex, 404, error("No such file."));
                } else {
                    send(ex, 200, "application/octet-stream", file);
                }
                return;
            default:
                break;
        }

        String token = token(ex);
        String phone = token != null ? mSessions.get(token) : null;
        if (phone == null) {
            reply(ex, 401, error("Please log in again."));
            return;
        }
        JsonObject driver = mDrivers.get(phone);
        JsonObject task = id != null ? mTasks.get(id) : null;
        switch (route) {
            case "POST driver/logout":
                mSessions.remove(token);
                reply(ex, 200, driver);
                break;
            case "GET driver":
                reply(ex, 200, driver);
                break;
            case "PUT driver":
                updateDriver(ex, phone, json(body));
                break;
            case "GET driver/bank":
                reply(ex, 200, bankState(mBanks.containsKey(phone)));
                break;
            case "PUT driver/bank":
                JsonObject bank = json(body);
                if (str(bank, "routing") == null || str(bank, "account") == null) {
                    reply(ex, 250, error("Both the routing and the account number are needed."));
                    break;
                }
                // A US routing number has 9 digits; the app only asks for more than 8 characters.
                if (!str(bank, "routing").matches("\\d{9}")) {
                    reply(ex, 250, error("A routing number has 9 digits."));
                    break;
                }
                mBanks.put(phone, bank);
                if (num(driver, "status") == 5) {
                    driver.addProperty("status", 2);
                }
                reply(ex, 200, bankState(true));
                break;
            case "POST driver/push-token":
                String pushToken = form(new String(body, StandardCharsets.UTF_8)).get("token");
                if (pushToken == null) {
                    reply(ex, 400, error("No push token."));
                    break;
                }
                mPushTokens.put(phone, pushToken);
                reply(ex, 200, new JsonObject());
                break;
            case "GET tasks/available":
            case "GET tasks/assigned":
                JsonArray list = new JsonArray();
                for (JsonObject t : mTasks.values()) {
                    if (route.endsWith("available") ? num(t, "type") == 0 && num(t, "status") == 0 : isOpen(t, phone)) {
                        list.add(t);
                    }
                }
                reply(ex, 200, list);
                break;
            case "GET tasks/*":
                if (task != null && (num(task, "type") == 0 && num(task, "status") == 0 || phone.equals(str(task, "driver")))) {
                    reply(ex, 200, task);
                } else {
                    reply(ex, 404, error("No such task."));
                }
                break;
            case "POST tasks/accept":
                task = mTasks.get(str(json(body), "taskId"));
                if (task == null || num(task, "type") != 0) {
                    reply(ex, 404, error("No such task."));
                } else if (num(task, "status") != 0) {
                    reply(ex, 250, error("This task has already been taken."));
                } else {
                    task.addProperty("driver", phone);
                    task.addProperty("status", 1);
                    reply(ex, 200, task);
                }
                break;
            case "POST tasks/*/start":
                advance(ex, phone, task, 1, 2, "This task has already been started.");
                break;
            case "POST tasks/*/arrive":
                advance(ex, phone, task, 2, 3, "Start this task before arriving.");
                break;
            case "GET tasks/*/payloads":
                if (!isOpen(task, phone)) {
                    reply(ex, 404, error("No such task of yours."));
                } else if (!task.has("payloadEligible") || !task.get("payloadEligible").getAsBoolean()) {
                    reply(ex, 250, error("This task takes no payloads."));
                } else {
                    reply(ex, 200, payloads(task));
                }
                break;
            case "POST payloads/*/check-in":
                movePayload(ex, phone, id, json(body), 0);
                break;
            case "POST payloads/*/check-out":
                movePayload(ex, phone, id, json(body), 1);
                break;
            case "POST tasks/*/complete":
                close(ex, phone, task, 4, "completion", json(body));
                break;
            case "POST tasks/*/fail":
                close(ex, phone, task, 5, "failure", json(body));
                break;
            case "POST files/task":
            case "POST files/signature":
                upload(ex, body, null, null);
                break;
            case "POST files/driver":
                upload(ex, body, driver, query.get("content"));
                break;
            default:
                reply(ex, 404, error("No such path: " + route));
        }
    }

    private void requestAccessCode(HttpExchange ex, JsonObject sent) throws IOException {
        String phone = digits(str(sent, "phone"));
        if (phone.length() != 10) {
            reply(ex, 400, error("A phone number has 10 digits."));
            return;
        }
        if (!mDrivers.containsKey(phone)) {
            JsonObject driver = new JsonObject();
            driver.addProperty("phone", phone);
            driver.addProperty("status", 0);
            driver.addProperty("type", 1);
            mDrivers.put(phone, driver);
        }
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(phone, code);
        System.out.println("GatewayStub: access code for " + phone + " is " + code);
        reply(ex, 200, new JsonObject());
    }

    private void logIn(HttpExchange ex, JsonObject sent) throws IOException {
        String phone = digits(str(sent, "phone"));
        String code = str(sent, "accessCode");
        if (code == null || !code.equals(mCodes.get(phone))) {
            reply(ex, 401, error("The access code is not right."));
            return;
        }
        String token = UUID.randomUUID().toString();
        mSessions.put(token, phone);
        JsonObject answer = mDrivers.get(phone).deepCopy();
        answer.addProperty("token", token);
        reply(ex, 200, answer);
    }

    /**
     * Merges the fields sent. A registering driver (status 0) must have sent every registration
     * field, and then waits for the background check (status 1).
     */
    private void updateDriver(HttpExchange ex, String phone, JsonObject sent) throws IOException {
        for (String key : new String[]{"status", "type", "token", "accessCode"}) {
            sent.remove(key);
        }
        JsonObject driver = mDrivers.get(phone).deepCopy();
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            driver.add(e.getKey(), e.getValue());
        }
        if (num(driver, "status") == 0 && sent.has("isRegistering") && sent.get("isRegistering").getAsBoolean()) {
            for (String key : REGISTRATION) {
                if (!driver.has(key) || driver.get(key).isJsonNull()) {
                    reply(ex, 250, error("Registration is missing " + key + "."));
                    return;
                }
            }
            driver.addProperty("status", 1);
        }
        mDrivers.put(phone, driver);
        reply(ex, 200, driver);
    }

    private void advance(HttpExchange ex, String phone, JsonObject task, int from, int to, String reason) throws IOException {
        if (!isOpen(task, phone)) {
            reply(ex, 404, error("No such task of yours."));
        } else if (num(task, "status") != from) {
            reply(ex, 250, error(reason));
        } else {
            task.addProperty("status", to);
            reply(ex, 200, task);
        }
    }

    /**
     * Checks a payload of a pickup in (0 to 1), or one of a drop-off out (1 to 2).
     */
    private void movePayload(HttpExchange ex, String phone, String payloadId, JsonObject sent, int from) throws IOException {
        JsonObject task = mTasks.get(str(sent, "taskId"));
        if (!isOpen(task, phone)) {
            reply(ex, 404, error("No such task of yours."));
            return;
        }
        // Check-in is for pickups (type 0), check-out for drop-offs (type 1).
        JsonObject payload = null;
        for (JsonElement e : payloads(task)) {
            if (num(task, "type") == from && e.getAsJsonObject().get("payloadId").getAsString().equals(payloadId)) {
                payload = e.getAsJsonObject();
            }
        }
        if (payload == null) {
            reply(ex, 250, error("Code " + payloadId + " is not part of this task."));
        } else if (num(payload, "status") != from) {
            reply(ex, 250, error("Code " + payloadId + " has already been scanned."));
        } else {
            payload.addProperty("status", from + 1);
            reply(ex, 200, task);
        }
    }

    /**
     * Completes (4) or fails (5) a task, keeping what was sent. A completed pickup hands its
     * drop-off, with the payloads checked in, to the same driver.
     */
    private void close(HttpExchange ex, String phone, JsonObject task, int status, String key, JsonObject sent) throws IOException {
        if (!isOpen(task, phone)) {
            reply(ex, 404, error("No such task of yours."));
            return;
        }
        task.addProperty("status", status);
        task.add(key, sent);
        JsonObject dropoff = status == 4 && task.has("dropoffId") ? mTasks.get(str(task, "dropoffId")) : null;
        if (dropoff != null) {
            dropoff.addProperty("driver", phone);
            if (num(dropoff, "status") == 0) {
                dropoff.addProperty("status", 1);
            }
            for (JsonElement e : payloads(task)) {
                if (num(e.getAsJsonObject(), "status") == 1) {
                    payloads(dropoff).add(e.deepCopy());
                }
            }
            dropoff.addProperty("estimatedWeight", num(dropoff, "estimatedWeight") + num(sent, "estimatedWeight"));
        }
        reply(ex, 200, task);
    }

    private void upload(HttpExchange ex, byte[] body, JsonObject driver, String content) throws IOException {
        byte[] file = filePart(ex, body);
        if (file == null || (driver != null && content == null)) {
            reply(ex, 400, error("Send a file part, and for a driver file its content."));
            return;
        }
        String url = mUrl + "/files/" + (mFiles.size() + 1);
        mFiles.put(url, file);
        if (driver != null) {
            if (!driver.has("files")) {
                driver.add("files", new JsonObject());
            }
            driver.getAsJsonObject("files").addProperty(content, url);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", url);
        reply(ex, 200, answer);
    }

    private void receipt(HttpExchange ex, String taskId, String pounds) throws IOException {
        JsonObject task = taskId != null ? mTasks.get(taskId) : null;
        if (task == null || num(task, "type") != 1) {
            reply(ex, 404, error("No drop-off task " + taskId + "."));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("receiptURL", mUrl + "/receipts/" + encode(taskId) + "?pounds=" + encode(pounds));
        reply(ex, 200, answer);
    }

    /**
     * The bytes of the multipart part named "file".
     */
    private static byte[] filePart(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type != null ? type.indexOf("boundary=") : -1;
        if (b < 0) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n--" + type.substring(b + 9), start + 4);
        return end < 0 ? null : Arrays.copyOfRange(body, start + 4, end);
    }

    /**
     * The session token of a "Basic base64(device id:token)" credential.
     */
    private static String token(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        try {
            String pair = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.lastIndexOf(':');
            return colon > 0 ? pair.substring(colon + 1) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isOpen(JsonObject task, String phone) {
        int status = task != null ? num(task, "status") : 0;
        return status >= 1 && status <= 3 && phone.equals(str(task, "driver"));
    }

    private static JsonArray payloads(JsonObject task) {
        if (!task.has("payloads")) {
            task.add("payloads", new JsonArray());
        }
        return task.getAsJsonArray("payloads");
    }

    private static JsonObject bankState(boolean setup) {
        JsonObject state = new JsonObject();
        state.addProperty("setup", setup);
        return state;
    }

    private static JsonObject error(String reason) {
        JsonObject error = new JsonObject();
        error.addProperty("reason", reason);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    private JsonObject json(byte[] body) {
        JsonObject o = body.length > 0 ? mGson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : null;
        return o != null ? o : new JsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String encode(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private void reply(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json", mGson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length > 0 ? bytes.length : -1);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
