package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's servers in this project, so the SDK and the game can be run and tested
 * on this machine: remote config, log intake (BI and RUM), the Google IAB payment endpoint (it
 * checks the appid and that product_id matches signed_data, and checks no signature), the
 * third-party gateway list and the guide stats. It listens on loopback (127.0.0.1) only.
 *
 * <p>Ids, keys, channels and the served config come from gameserver.json next to this class;
 * "${server}" in that file is replaced with this server's own address. Every request is kept as
 * a {@link Record} so tests can look at what arrived and what was answered.
 */
public class GameServer {
    private static final String JSON = "application/json; charset=utf-8";
    private static final String TEXT = "text/plain; charset=utf-8";
    private static final Map<String, String> ROUTES = Map.of("/api/config", "config", "/log", "log",
            "/payment/googleiab", "payment", "/payment/gateways", "gateways");

    /** One request as it arrived, with the answer it got. */
    public static final class Record {
        public final String kind;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        public final List<String> lines;
        public final int status;
        public final String answer;

        Record(String kind, String method, String path, Map<String, String> query,
                Map<String, String> form, String body, List<String> lines, int status, String answer) {
            this.kind = kind;
            this.method = method;
            this.path = path;
            this.query = Collections.unmodifiableMap(query);
            this.form = Collections.unmodifiableMap(form);
            this.body = body;
            this.lines = Collections.unmodifiableList(lines);
            this.status = status;
            this.answer = answer;
        }

        @Override
        public String toString() {
            return "[" + kind + "] " + method + " " + path + " -> " + status + " " + answer;
        }
    }

    private static final class Answer {
        final int status;
        final String text;

        Answer(int status, String text) {
            this.status = status;
            this.text = text;
        }
    }

    private final ServerSocket socket;
    private final String url;
    private final String gameId;
    private final String gameKey;
    private final String paymentAppId;
    private final JSONArray channels;
    private final JSONObject config;
    private final List<Record> records = new CopyOnWriteArrayList<>();
    private Thread acceptor;
    private volatile PrintStream echo;

    private GameServer(ServerSocket socket) throws IOException, JSONException {
        this.socket = socket;
        this.url = "http://127.0.0.1:" + socket.getLocalPort();
        JSONObject data = new JSONObject(readData().replace("${server}", url));
        gameId = data.getString("game_id");
        gameKey = data.getString("game_key");
        paymentAppId = data.getString("payment_app_id");
        channels = data.getJSONArray("channels");
        config = data.getJSONObject("config");
    }

    /** Starts a server on the given port of 127.0.0.1; 0 picks any free port. */
    public static GameServer start(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        GameServer server;
        try {
            server = new GameServer(socket);
        } catch (IOException | JSONException e) {
            socket.close();
            throw new IOException("cannot load gameserver.json: " + e.getMessage(), e);
        }
        server.acceptor = new Thread(server::acceptLoop, "gameserver-accept");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String url() {
        return url;
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public String gameId() {
        return gameId;
    }

    public String gameKey() {
        return gameKey;
    }

    public String paymentAppId() {
        return paymentAppId;
    }

    /** The live config this server serves; changes show up in the next config answer. */
    public JSONObject config() {
        return config;
    }

    public List<Record> received() {
        return new ArrayList<>(records);
    }

    public List<Record> received(String kind) {
        return records.stream().filter(r -> r.kind.equals(kind)).collect(Collectors.toList());
    }

    public void clear() {
        records.clear();
    }

    private static String readData() throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("gameserver.json")) {
            if (in == null) {
                throw new IOException("gameserver.json is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                Thread worker = new Thread(() -> serve(connection), "gameserver-conn");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // the socket was closed by stop(), or one accept failed
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket s = connection) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine = readLine(in);
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            if (parts.length != 3) {
                respond(out, 400, TEXT, "bad request line");
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            String body;
            try {
                body = new String(readBody(in, headers), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                respond(out, 400, TEXT, "bad body length");
                return;
            }
            Record record = handle(parts[0], parts[1], headers, body);
            records.add(record);
            print(record);
            respond(out, record.status, record.kind.equals("log") ? TEXT : JSON, record.answer);
        } catch (IOException e) {
            // the client went away
        }
    }

    private Record handle(String method, String target, Map<String, String> headers, String body) {
        // Absolute form ("http://host/path?q" or "http://host?q"): drop scheme and host.
        target = target.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?]*", "");
        int mark = target.indexOf('?');
        String path = mark < 0 ? target : target.substring(0, mark);
        Map<String, String> query = parseForm(mark < 0 ? "" : target.substring(mark + 1));

        boolean stats = "POST".equals(method) && "statistic/finishguide".equals(query.get("r"));
        String kind = stats ? "stats" : ROUTES.getOrDefault(path, "unknown");
        Map<String, String> form = kind.equals("log") ? new HashMap<>() : parseForm(body);
        List<String> lines = Arrays.stream(body.split("\n"))
                .filter(line -> !line.trim().isEmpty()).collect(Collectors.toList());

        Answer answer;
        try {
            switch (kind) {
                case "config": answer = config(form, headers); break;
                case "log": answer = log(query, lines); break;
                case "payment": answer = payment(form); break;
                case "gateways": answer = gateways(query); break;
                case "stats": answer = stats(form); break;
                default: answer = new Answer(404, fail("no such endpoint: " + method + " " + path).text);
            }
        } catch (Exception e) {
            answer = new Answer(500, "{\"status\":0,\"error\":\"server error\"}");
        }
        return new Record(kind, method, path, query, form, body, lines, answer.status, answer.text);
    }

    private Answer config(Map<String, String> form, Map<String, String> headers) throws Exception {
        if (!gameId.equals(form.get("game_id"))) {
            return fail("unknown game_id: " + form.get("game_id"));
        }
        // Values sorted by key, each followed by "#", then the game key.
        StringBuilder combined = new StringBuilder();
        for (String value : new TreeMap<>(form).values()) {
            combined.append(value).append('#');
        }
        combined.append(gameKey);
        String expected = "FP " + gameId + ":" + md5(combined.toString());
        if (!expected.equals(headers.get("authorization"))) {
            return fail("bad Authorization header");
        }
        JSONObject answer = new JSONObject().put("status", 1).put("ts", System.currentTimeMillis());
        String version = form.get("version");
        if ("4.0".equals(version) || "3.0".equals(version)) {
            answer.put("config_set", encrypt(config.toString()));
        } else {
            answer.put("config_set", new JSONObject(config.toString()));
        }
        return new Answer(200, answer.toString());
    }

    private Answer log(Map<String, String> query, List<String> lines) throws Exception {
        String tag = query.get("tag");
        String key = null;
        JSONObject bi = config.optJSONObject("bi");
        JSONObject rum = config.optJSONObject("rum");
        if (tag != null && bi != null && (tag.equals(bi.optString("bi_app_tag") + ".core")
                || tag.equals(bi.optString("bi_app_tag") + ".custom"))) {
            key = bi.optString("bi_app_key");
        } else if (tag != null && rum != null && tag.equals(rum.optString("rum_app_tag"))) {
            key = rum.optString("rum_app_key");
        }
        if (key == null) {
            return new Answer(400, "unknown tag: " + tag);
        }
        String timestamp = query.get("timestamp");
        if (timestamp == null || !md5(tag + ":" + timestamp + ":" + key).equals(query.get("signature"))) {
            return new Answer(400, "bad signature for tag " + tag);
        }
        if (!String.valueOf(lines.size()).equals(query.get("num"))) {
            return new Answer(400, "num is " + query.get("num") + " but the body has "
                    + lines.size() + " lines");
        }
        return new Answer(200, "ok");
    }

    private Answer payment(Map<String, String> form) throws JSONException {
        if (!paymentAppId.equals(form.get("appid"))) {
            return fail("unknown appid: " + form.get("appid"));
        }
        JSONObject signed;
        try {
            signed = new JSONObject(form.getOrDefault("signed_data", ""));
        } catch (JSONException e) {
            return fail("signed_data is not JSON");
        }
        String productId = form.get("product_id");
        if (productId == null || !productId.equals(signed.optString("productId", null))) {
            return fail("product_id does not match signed_data");
        }
        String orderId = signed.optString("orderId", "");
        JSONObject data = new JSONObject()
                .put("order_id", orderId)
                .put("orderId", orderId)
                .put("product_id", productId)
                .putOpt("through_cargo", form.get("through_cargo"))
                .putOpt("real_amount", form.get("amount"))
                .putOpt("real_currency", form.get("currency_code"))
                .put("virtual_currency", productId)
                .put("payment_type", "googleiab");
        return new Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private Answer gateways(Map<String, String> query) throws JSONException {
        if (!paymentAppId.equals(query.get("appid"))) {
            return fail("unknown appid: " + query.get("appid"));
        }
        String country = query.get("country_code");
        JSONArray list = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            JSONArray countries = channel.optJSONArray("countries");
            boolean match = country == null || country.isEmpty();
            for (int j = 0; !match && countries != null && j < countries.length(); j++) {
                match = country.equalsIgnoreCase(countries.optString(j));
            }
            if (match) {
                list.put(channel);
            }
        }
        JSONObject data = new JSONObject().put("channels", list);
        return new Answer(200, new JSONObject().put("status", 1).put("data", data).toString());
    }

    private Answer stats(Map<String, String> form) {
        try {
            new JSONObject(form.getOrDefault("data", ""));
            return new Answer(200, "{\"status\":\"ok\"}");
        } catch (JSONException e) {
            return new Answer(200, "{\"status\":\"error\"}");
        }
    }

    private static Answer fail(String error) {
        return new Answer(200, "{\"status\":0,\"error\":" + JSONObject.quote(error) + "}");
    }

    private String encrypt(String text) throws Exception {
        byte[] key = MessageDigest.getInstance("MD5").digest(gameKey.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return toHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String md5(String text) throws Exception {
        return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(decode(name), decode(value));
        }
        return result;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            line.write(c);
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String text = line.toString(StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String encoding = headers.getOrDefault("transfer-encoding", "");
        if (encoding.toLowerCase(Locale.ROOT).contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) {
                    throw new EOFException("chunked body ended early");
                }
                int semi = sizeLine.indexOf(';');
                int size = Integer.parseInt((semi < 0 ? sizeLine : sizeLine.substring(0, semi)).trim(), 16);
                if (size == 0) {
                    break;
                }
                body.write(readExactly(in, size));
                readLine(in);
            }
            String trailer;
            while ((trailer = readLine(in)) != null && !trailer.isEmpty()) {
                // trailers are ignored
            }
            return body.toByteArray();
        }
        String length = headers.get("content-length");
        return length == null ? new byte[0] : readExactly(in, Integer.parseInt(length.trim()));
    }

    private static byte[] readExactly(InputStream in, int size) throws IOException {
        byte[] bytes = in.readNBytes(size);
        if (bytes.length < size) {
            throw new EOFException("body ended early");
        }
        return bytes;
    }

    private static void respond(OutputStream out, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request"
                : status == 404 ? "Not Found" : "Internal Server Error";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private void print(Record record) {
        PrintStream stream = echo;
        if (stream == null) {
            return;
        }
        synchronized (stream) {
            stream.println(record);
            // Log intake has no form, so its lines are shown; other requests show their form.
            List<String> shown = record.form.isEmpty() ? record.lines : List.of(record.form.toString());
            shown.forEach(line -> stream.println("    " + line));
            stream.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.echo = System.out;
        System.out.println("GameServer listening on " + server.url() + " (game_id " + server.gameId() + ")");
        System.out.flush();
        server.acceptor.join();
    }
}
