/*
 * Stand-in for the edge server and the mobile connector, which can't be had here. It serves the
 * section in stubs/data/section.json and computes every answer from what it is sent and what it
 * recorded. Tests start it in-process on free ports; `main` starts it from the shell.
 */
package com.weldevex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EdgeServer {

    private final JSONObject mSection;
    private final HttpServer mHttp;
    private final WebSocketServer mConnector;
    private final List<JSONObject> mReports = new ArrayList<>();
    private final Map<String, String> mSessions = new HashMap<>();

    private EdgeServer(int httpPort, int connectorPort) throws Exception {
        try (InputStream in = EdgeServer.class.getResourceAsStream("/stubs/section.json")) {
            mSection = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        mHttp = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newFixedThreadPool(4));
        final CountDownLatch started = new CountDownLatch(1);
        mConnector = new WebSocketServer(new InetSocketAddress("localhost", connectorPort)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    onConnectorMessage(conn, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        mConnector.setReuseAddr(true);
        mHttp.start();
        mConnector.start();
        started.await();
    }

    /** Starts both servers; a port of 0 takes a free one. */
    public static EdgeServer start(int httpPort, int connectorPort) throws Exception {
        return new EdgeServer(httpPort, connectorPort);
    }

    public int getHttpPort() {
        return mHttp.getAddress().getPort();
    }

    public int getConnectorPort() {
        return mConnector.getPort();
    }

    /** Every report recorded so far, oldest first. */
    public synchronized List<JSONObject> getReports() {
        return new ArrayList<>(mReports);
    }

    public void stop() throws InterruptedException {
        mHttp.stop(0);
        mConnector.stop();
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/img/")) {
                int size = Integer.parseInt(path.substring(5, path.indexOf('.')));
                reply(exchange, 200, "image/png", solidPng(size));
                return;
            }
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer;
            synchronized (this) {
                answer = answer(path, body, "http://" + exchange.getRequestHeaders().getFirst("Host"));
            }
            reply(exchange, answer == null ? 404 : 200, "application/json", (answer == null ? "{\"error\":\"unknown\"}" : answer.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignore) {
            }
        }
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] data) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** @return the answer, or null for an unknown secret or widget */
    private JSONObject answer(String path, JSONObject body, String base) throws JSONException {
        String uid = body.optString("uid", "anonymous");
        switch (path) {
            case "/section":
                return knownSecret(body) ? withUser(section(uid, base), uid) : null;
            case "/report":
                mReports.add(body);
                return withUser(new JSONObject().put("message", "recorded " + body.optString("type") + " " + reportsOf(uid).size()), uid);
            case "/rcom":
                JSONArray slots = recommend(body, uid);
                return slots == null ? null : withUser(new JSONObject().put("slots", slots), uid);
            case "/activity":
                return new JSONObject().put("data", productActivity(body));
            case "/helper":
                return helper(body);
            default:
                return null;
        }
    }

    private boolean knownSecret(JSONObject body) throws JSONException {
        return mSection.getJSONArray("secrets").toString().contains(JSONObject.quote(body.optString("secret")));
    }

    private static int pick(String uid, String name, int count) {
        return Math.floorMod((uid + ":" + name).hashCode(), count);
    }

    private JSONObject section(String uid, String base) throws JSONException {
        JSONObject objects = new JSONObject();
        JSONObject defs = mSection.getJSONObject("objects");
        for (Iterator<String> it = defs.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray variations = defs.getJSONObject(name).getJSONArray("variations");
            objects.put(name, smartObject(defs.getJSONObject(name).getString("id"), variations.getJSONObject(pick(uid, name, variations.length())), base));
        }
        JSONObject variables = new JSONObject();
        JSONObject varDefs = mSection.getJSONObject("variables");
        for (Iterator<String> it = varDefs.keys(); it.hasNext(); ) {
            String name = it.next();
            JSONArray values = varDefs.getJSONArray(name);
            variables.put(name, values.get(pick(uid, name, values.length())));
        }
        return new JSONObject().put("objects", objects).put("variables", variables)
                .put("widgets", mSection.getJSONObject("widgets")).put("script", mSection.getString("script"));
    }

    /** A variation as the SDK reads it: selectedVar holds the HTML, params.html the image fields. */
    private static JSONObject smartObject(String id, JSONObject variation, String base) throws JSONException {
        return new JSONObject().put("id", id).put("variation", variation.getString("name"))
                .put("selectedVar", variation.getString("html")).put("params", new JSONObject().put("html", imageParams(variation, base)));
    }

    private static JSONObject imageParams(JSONObject variation, String base) throws JSONException {
        JSONObject html = new JSONObject();
        for (String field : new String[]{"Image URL", "Image Link"}) {
            if (variation.has(field)) {
                html.put(field, new JSONObject().put("value", variation.getString(field).replace("{base}", base)));
            }
        }
        return html;
    }

    private List<JSONObject> reportsOf(String uid) {
        List<JSONObject> reports = new ArrayList<>();
        for (JSONObject report : mReports) {
            if (uid.equals(report.optString("uid"))) {
                reports.add(report);
            }
        }
        return reports;
    }

    private JSONObject product(String sku) throws JSONException {
        JSONArray products = mSection.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).getString("sku").equals(sku)) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /** Counts per category of the products on PRODUCT page views, plus the affinities the app set. */
    private JSONObject affinity(String uid) throws JSONException {
        JSONObject counts = new JSONObject();
        for (JSONObject report : reportsOf(uid)) {
            JSONObject ctx = report.optJSONObject("ctx");
            if ("pageView".equals(report.optString("type")) && ctx != null && "PRODUCT".equals(ctx.optString("type"))) {
                JSONArray skus = ctx.optJSONArray("data");
                for (int i = 0; skus != null && i < skus.length(); i++) {
                    JSONObject product = product(skus.optString(i));
                    if (product != null) {
                        counts.put(product.getString("category"), counts.optInt(product.getString("category")) + 1);
                    }
                }
            }
            JSONObject set = report.optJSONObject("affinities");
            for (Iterator<String> it = set == null ? null : set.keys(); it != null && it.hasNext(); ) {
                String category = it.next();
                counts.put(category, counts.optInt(category) + set.optInt(category));
            }
        }
        return counts;
    }

    /** The section's audiences whose one-line rule the user's reports meet. */
    private List<JSONObject> audiences(String uid) throws JSONException {
        List<JSONObject> met = new ArrayList<>();
        JSONObject affinity = affinity(uid);
        JSONArray defs = mSection.getJSONArray("audiences");
        for (int i = 0; i < defs.length(); i++) {
            String[] rule = defs.getJSONObject(i).getString("rule").split(":", 2);
            boolean meets = rule[0].equals("category") && affinity.optInt(rule[1]) > 0;
            for (JSONObject report : reportsOf(uid)) {
                meets |= rule[0].equals("event") && "event".equals(report.optString("type")) && rule[1].equals(report.optString("eventName"));
            }
            if (meets) {
                met.add(defs.getJSONObject(i));
            }
        }
        return met;
    }

    private JSONObject withUser(JSONObject answer, String uid) throws JSONException {
        JSONArray ids = new JSONArray();
        for (JSONObject audience : audiences(uid)) {
            ids.put(audience.getInt("id"));
        }
        return answer.put("audiences", ids).put("affinity", affinity(uid));
    }

    /** The widget's products less the context's and the given items, kept by the filters, the user's top category first, paged. */
    private JSONArray recommend(JSONObject body, String uid) throws JSONException {
        JSONObject widget = mSection.getJSONObject("widgets").optJSONObject(body.optString("widgetId"));
        if (widget == null) {
            return null;
        }
        JSONObject context = body.optJSONObject("context");
        String excluded = String.valueOf(context == null ? null : context.optJSONArray("data")) + body.optJSONArray("items");
        JSONArray filters = body.optJSONArray("filters");
        String top = null;
        JSONObject affinity = affinity(uid);
        for (Iterator<String> it = affinity.keys(); it.hasNext(); ) {
            String category = it.next();
            if (top == null || affinity.getInt(category) > affinity.getInt(top)) {
                top = category;
            }
        }
        List<JSONObject> first = new ArrayList<>();
        List<JSONObject> rest = new ArrayList<>();
        JSONArray skus = widget.getJSONArray("products");
        for (int i = 0; i < skus.length(); i++) {
            JSONObject product = product(skus.getString(i));
            boolean kept = product != null && !excluded.contains(JSONObject.quote(skus.getString(i)));
            for (int f = 0; kept && filters != null && f < filters.length(); f++) {
                JSONObject filter = filters.getJSONObject(f);
                kept = filter.getJSONArray("values").toString().contains(JSONObject.quote(product.optString(filter.getString("field"))));
            }
            if (kept) {
                (product.getString("category").equals(top) ? first : rest).add(product);
            }
        }
        first.addAll(rest);
        int size = body.optInt("size", -1) > 0 ? body.getInt("size") : first.size();
        int from = Math.max(body.optInt("page", -1), 1) * size - size;
        JSONArray slots = new JSONArray();
        for (int i = from; i < Math.min(from + size, first.size()); i++) {
            slots.put(first.get(i));
        }
        return slots;
    }

    /** For each SKU of the cart, how many recorded reports of the scope name it. */
    private JSONObject productActivity(JSONObject body) throws JSONException {
        JSONObject data = new JSONObject();
        JSONArray cart = body.getJSONArray("cart");
        String scope = body.optString("scope", null);
        for (int i = 0; i < cart.length(); i++) {
            int count = 0;
            for (JSONObject report : mReports) {
                if ((scope == null || scope.equals(report.optString("type"))) && report.toString().contains(JSONObject.quote(cart.getString(i)))) {
                    count++;
                }
            }
            data.put(cart.getString(i), count);
        }
        return data;
    }

    private JSONObject helper(JSONObject body) throws JSONException {
        JSONObject data = body.optJSONObject("data");
        switch (body.getString("call")) {
            case "IS_AUTHORIZED_CALL":
                String value = mSessions.get(body.optString("sessionKey"));
                return new JSONObject().put("authorized", value != null && value.equals(body.optString("sessionValue")));
            case "AUDIENCES_CALL":
                JSONArray names = new JSONArray();
                for (JSONObject audience : audiences(data.optString("uid"))) {
                    names.put(audience.getString("name"));
                }
                return new JSONObject().put("audiences", names);
            default:
                return validate(data);
        }
    }

    /** A page view needs a known context type, and is verified when its PRODUCT or CART SKUs are in the feed; a custom event needs a name. */
    private JSONObject validate(JSONObject event) throws JSONException {
        JSONArray errors = new JSONArray();
        boolean verified = false;
        if ("pageView".equals(event.optString("type"))) {
            JSONObject ctx = event.optJSONObject("ctx");
            String type = ctx == null ? "" : ctx.optString("type");
            if (!mSection.getJSONArray("pageTypes").toString().contains(JSONObject.quote(type))) {
                errors.put("Unknown page context type '" + type + "'");
            } else if (type.equals("PRODUCT") || type.equals("CART")) {
                JSONArray skus = ctx.optJSONArray("data");
                verified = skus != null && skus.length() > 0;
                for (int i = 0; verified && i < skus.length(); i++) {
                    verified = product(skus.optString(i)) != null;
                }
            }
        } else if ("event".equals(event.optString("type")) && event.optString("eventName").isEmpty()) {
            errors.put("A custom event needs a name");
        }
        return new JSONObject().put("valid", errors.length() == 0).put("verified", verified).put("errors", errors);
    }

    private void onConnectorMessage(WebSocket conn, String message) throws JSONException {
        JSONObject request = new JSONObject(message);
        if ("startDevMode".equals(request.optString("action"))) {
            String key = "session-" + request.optString("uid");
            String value = UUID.randomUUID().toString();
            synchronized (this) {
                mSessions.put(key, value);
            }
            conn.send(new JSONObject().put("response", "devModeConnected").put("sessionKey", key).put("sessionValue", value).toString());
        }
    }

    /** Pushes a response without data: simulationModeStarted, simulationModeStopped or devModeDisconnected. */
    public void push(String response) throws JSONException {
        mConnector.broadcast(new JSONObject().put("response", response).toString());
    }

    /** Pushes devModeUpdated for the object's variation, its params and HTML url-encoded. */
    public void pushDevModeUpdated(String objectName, int variationIndex, String base) throws Exception {
        JSONObject variation = mSection.getJSONObject("objects").getJSONObject(objectName).getJSONArray("variations").getJSONObject(variationIndex);
        JSONObject params = new JSONObject().put("html", imageParams(variation, base));
        mConnector.broadcast(new JSONObject().put("response", "devModeUpdated")
                .put("varToPreview", new JSONObject().put("objectName", objectName).put("variationName", variation.getString("name")))
                .put("params", URLEncoder.encode(params.toString(), "UTF-8"))
                .put("selectedVar", URLEncoder.encode(variation.getString("html"), "UTF-8")).toString());
    }

    /** A square PNG of one solid colour. */
    private static byte[] solidPng(int size) throws Exception {
        byte[] raw = new byte[size * (1 + size * 3)];
        for (int i = 0; i < raw.length; i += 1 + size * 3) {
            for (int x = 0; x < size; x++) {
                raw[i + 1 + x * 3] = (byte) 0x8E;
                raw[i + 2 + x * 3] = 0x44;
                raw[i + 3 + x * 3] = (byte) 0xAD;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(int4(data.length));
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(int4(crc.getValue()));
    }

    private static byte[] int4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** Starts the stand-in on the given ports (default 8080 and 8081) until the process is stopped. */
    public static void main(String[] args) throws Exception {
        EdgeServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 8081);
        System.out.println("Edge server stand-in on http://localhost:" + server.getHttpPort() + ", mobile connector on ws://localhost:" + server.getConnectorPort());
    }
}
