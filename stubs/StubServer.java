/*
 * Stand-in for the servers the app talks to, which can't be reached here: the app's server
 * (app.example), the token server (sts.example), object storage (example-ugc.oss-cn-hangzhou.aliyuncs.com)
 * and the picture host (assets.example). One HTTPS server on 127.0.0.1:443; the names reach it
 * through stubs/hosts and trust its certificate through stubs/work/trust.p12 (stubs/with-stubs).
 * Answers are computed from the request and the data files in stubs/data; what the app stores
 * (feedback, uploaded objects) goes to stubs/work. HTTP is written by hand because
 * com.sun.net.httpserver rewrites header names (Set-Cookie, ETag) that the clients compare exactly.
 *
 * Run: java stubs/StubServer.java <stubs folder>
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    static final String PASSWORD = "stubpass";
    static final long SIGN_WINDOW_MS = 300 * 1000;

    static Path stubs;
    /** session id -> found searches, oldest first */
    static final Map<String, List<Map<String, Object>>> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        stubs = Path.of(args.length > 0 ? args[0] : "stubs").toAbsolutePath();
        Files.createDirectories(stubs.resolve("work"));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(stubs.resolve("work/server.p12").toFile())) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in listening on https://127.0.0.1:443");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static class Exchange {
        String method, path, host;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body;
        int status = 200;
        String contentType = "application/json;charset=UTF-8";
        List<String[]> responseHeaders = new ArrayList<>();
        byte[] response = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                Exchange ex = new Exchange();
                String[] parts = requestLine.split(" ");
                ex.method = parts[0];
                ex.path = parts[1].replaceFirst("^https?://[^/]+", "");
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    ex.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                }
                ex.host = String.valueOf(ex.header("Host")).replaceFirst(":\\d+$", "");
                if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                ex.body = readBody(in, ex);
                try {
                    route(ex);
                } catch (Exception e) {
                    e.printStackTrace();
                    ex.status = 500;
                    ex.response = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
                }
                System.out.println(ex.method + " " + ex.host + ex.path + " -> " + ex.status);
                // Every status other than 200 gets the reason phrase Error. HTTP gives the meaning
                // by the status number, so this text is not the phrase a real server would send.
                StringBuilder head = new StringBuilder("HTTP/1.1 " + ex.status + (ex.status == 200 ? " OK" : " Error") + "\r\n");
                head.append("Content-Type: ").append(ex.contentType).append("\r\n");
                head.append("Content-Length: ").append(ex.response.length).append("\r\n");
                head.append("Date: ").append(java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC))).append("\r\n");
                for (String[] h : ex.responseHeaders) {
                    head.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
                head.append("\r\n");
                out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                out.write(ex.response);
                out.flush();
                // The connection stays open unless the client sends Connection: close, and the
                // request line's HTTP version is never read. HTTP/1.0 clients, whose connections
                // close by default, get the same treatment as HTTP/1.1 ones.
                if ("close".equalsIgnoreCase(ex.header("Connection"))) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }

    static byte[] readBody(InputStream in, Exchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(ex.header("Transfer-Encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; ) {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            // Only one line is read after the last chunk. HTTP/1.1 allows trailer fields there,
            // and any such fields would be left in the stream and read as the next request line.
            readLine(in);
        } else if (ex.header("Content-Length") != null) {
            body.write(in.readNBytes(Integer.parseInt(ex.header("Content-Length"))));
        }
        return body.toByteArray();
    }

    static void route(Exchange ex) throws Exception {
        if (ex.host.equals("sts.example") && ex.path.startsWith("/getFederationToken")) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            json(ex, "{\"success\":true,\"data\":{\"token\":{\"accessKeyId\":\"STS." + randomId() + "\",\"accessKeySecret\":\"" + randomId()
                    + "\",\"securityToken\":\"" + randomId() + randomId() + "\",\"expiration\":" + expiration + "}}}");
        } else if (ex.host.endsWith(".oss-cn-hangzhou.aliyuncs.com") && ex.method.equals("PUT")) {
            String bucket = ex.host.substring(0, ex.host.indexOf('.'));
            // The body is stored as sent, and neither a Content-MD5 header nor the Authorization
            // signature is checked. OSS rejects an upload whose Content-MD5 does not match the
            // body.
            Path object = stubs.resolve("work/oss").resolve(bucket).resolve(ex.path.substring(1).split("\\?")[0]).normalize();
            Files.createDirectories(object.getParent());
            Files.write(object, ex.body);
            ex.contentType = "application/xml";
            ex.responseHeaders.add(new String[]{"ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(ex.body)).toUpperCase() + "\""});
            ex.responseHeaders.add(new String[]{"x-oss-request-id", randomId()});
        } else if (ex.host.equals("assets.example") && ex.method.equals("GET")) {
            File file = stubs.resolve("data").resolve(Path.of(ex.path.split("\\?")[0]).getFileName().toString()).toFile();
            if (file.isFile() && file.getName().endsWith(".png")) {
                ex.contentType = "image/png";
                ex.response = Files.readAllBytes(file.toPath());
            } else {
                ex.status = 404;
            }
        } else if (ex.host.equals("app.example")) {
            app(ex);
        } else {
            ex.status = 404;
        }
    }

    /** The app's server: every answer {"apiCode":1200,"msg":..,"data":{..}} unless the request is refused. */
    static void app(Exchange ex) throws Exception {
        String session = cookieSession(ex.header("Cookie"));
        if (session == null || !sessions.containsKey(session)) {
            session = randomId();
            sessions.put(session, new ArrayList<>());
            ex.responseHeaders.add(new String[]{"Set-Cookie", "ss=\"" + session + "\"; Path=/"});
        }
        String path = ex.path.split("\\?")[0];
        if (!path.equals("/time") && !signed(ex, path)) {
            json(ex, "{\"apiCode\":1403,\"msg\":\"请求签名无效\",\"data\":{}}");
            return;
        }
        String contentType = String.valueOf(ex.header("Content-Type"));
        Map<String, String> request = contentType.startsWith("multipart/form-data")
                ? parseMultipart(ex.body, contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1"))
                : parseFlatJson(new String(ex.body, StandardCharsets.UTF_8));
        switch (path) {
            case "/time":
                json(ex, ok("{\"time\":" + System.currentTimeMillis() + "}"));
                break;
            case "/categoryV2":
                json(ex, ok("{\"result\":" + brands() + "}"));
                break;
            case "/lot/queryLot": {
                String[] lot = findLot(request.get("brandId"), request.get("lotNo"));
                if (lot == null) {
                    json(ex, "{\"apiCode\":1200,\"success\":false,\"msg\":\"未查到" + escape(request.get("brandName")) + "批号" + escape(request.get("lotNo")) + "的信息\",\"data\":{}}");
                } else {
                    Map<String, Object> found = new LinkedHashMap<>();
                    found.put("brandId", Integer.parseInt(lot[0]));
                    found.put("brandName", request.get("brandName"));
                    found.put("lotNo", lot[1]);
                    found.put("lotDate", lot[2]);
                    found.put("periodType", lot[3]);
                    sessions.get(session).add(found);
                    json(ex, "{\"apiCode\":1200,\"success\":true,\"msg\":\"\",\"data\":{\"lotDate\":\"" + escape(lot[2]) + "\",\"periodType\":\"" + escape(lot[3]) + "\"}}");
                }
                break;
            }
            case "/lot/queryHistory": {
                List<String> list = new ArrayList<>();
                for (Map<String, Object> found : sessions.get(session)) {
                    list.add(0, toJson(found));
                }
                json(ex, ok("{\"list\":[" + String.join(",", list) + "]}"));
                break;
            }
            case "/feedback": {
                Map<String, Object> stored = new LinkedHashMap<>();
                for (String key : new String[]{"feedbackType", "feedbackContent", "contact", "pictures", "files"}) {
                    stored.put(key, request.get(key));
                }
                Files.writeString(stubs.resolve("work/feedback.jsonl"), toJson(stored) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                json(ex, ok("{}"));
                break;
            }
            default:
                ex.status = 404;
                json(ex, "{\"apiCode\":1404,\"msg\":\"接口不存在\",\"data\":{}}");
        }
    }

    static String ok(String data) {
        return "{\"apiCode\":1200,\"msg\":\"\",\"data\":" + data + "}";
    }

    /** Request-Sign must be the app's signature of (deviceId, Request-Time, path), Request-Time within 5 minutes. */
    static boolean signed(Exchange ex, String path) throws Exception {
        String time = ex.header("Request-Time");
        String sign = ex.header("Request-Sign");
        if (time == null || sign == null) {
            return false;
        }
        long timeStamp = Long.parseLong(time);
        if (Math.abs(System.currentTimeMillis() - timeStamp) > SIGN_WINDOW_MS) {
            return false;
        }
        String deviceId = ex.header("deviceId") == null || ex.header("deviceId").isEmpty() ? "null" : ex.header("deviceId");
        int move = (int) (timeStamp % 7);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] hash0 = md5.digest((deviceId + timeStamp).getBytes(StandardCharsets.UTF_8));
        byte[] hash1 = md5.digest(path.getBytes(StandardCharsets.UTF_8));
        byte[] expected = new byte[hash1.length + move];
        System.arraycopy(hash1, hash1.length - move, expected, 0, move);
        for (int i = move; i < hash0.length; i++) {
            expected[i] = (byte) (hash0[i] ^ hash1[i - move]);
        }
        System.arraycopy(hash0, 0, expected, expected.length - move, move);
        return hex(expected).equals(sign);
    }

    static String cookieSession(String cookie) {
        if (cookie == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:^|[;\\s])ss=\"?([^\";]+)\"?").matcher(cookie);
        return m.find() ? m.group(1) : null;
    }

    /** stubs/data/brands.tsv: index, brandId, name, tagId, picture key (imgUrl or pic, or empty), picture url */
    static String brands() throws IOException {
        Map<String, List<String>> sections = new LinkedHashMap<>();
        for (String[] row : rows("brands.tsv")) {
            Map<String, Object> brand = new LinkedHashMap<>();
            brand.put("brandId", row[1]);
            brand.put("name", row[2]);
            brand.put("tagId", row[3]);
            if (row.length > 5 && !row[4].isEmpty()) {
                brand.put(row[4], row[5]);
            }
            sections.computeIfAbsent(row[0], k -> new ArrayList<>()).add(toJson(brand));
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, List<String>> section : sections.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(escape(section.getKey())).append("\":[")
                    .append(String.join(",", section.getValue())).append(']');
        }
        return json.append('}').toString();
    }

    /** stubs/data/lots.tsv: brandId, lotNo, lotDate, periodType */
    static String[] findLot(String brandId, String lotNo) throws IOException {
        for (String[] row : rows("lots.tsv")) {
            if (row[0].equals(brandId) && row[1].equalsIgnoreCase(String.valueOf(lotNo).trim())) {
                return row;
            }
        }
        return null;
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(stubs.resolve("data").resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    /**
     * Text parts of a multipart/form-data body by name; file parts are stored in stubs/work/uploads
     * and listed by their stored names, joined with ';', under "files".
     */
    static Map<String, String> parseMultipart(byte[] body, String boundary) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        List<String> files = new ArrayList<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String head = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length()).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                String stored = randomId() + "-" + Path.of(fileName.group(1)).getFileName();
                Files.createDirectories(stubs.resolve("work/uploads"));
                Files.write(stubs.resolve("work/uploads").resolve(stored), content);
                files.add(stored);
            } else {
                values.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        if (!files.isEmpty()) {
            values.put("files", String.join(";", files));
        }
        return values;
    }

    /** Keys of a flat JSON object with their values as text (strings unescaped). */
    static Map<String, String> parseFlatJson(String json) {
        Map<String, String> values = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"((?:\\\\.|[^\"\\\\])*)\"\\s*:\\s*(\"((?:\\\\.|[^\"\\\\])*)\"|[^,}\\s]+)").matcher(json);
        while (m.find()) {
            values.put(unescape(m.group(1)), m.group(3) != null ? unescape(m.group(3)) : m.group(2));
        }
        return values;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    static String toJson(Map<String, Object> map) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            json.append(json.length() > 1 ? "," : "").append('"').append(escape(e.getKey())).append("\":");
            Object v = e.getValue();
            json.append(v == null ? "null" : v instanceof Number ? v.toString() : "\"" + escape(v.toString()) + "\"");
        }
        return json.append('}').toString();
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static void json(Exchange ex, String json) {
        ex.response = json.getBytes(StandardCharsets.UTF_8);
    }

    static String randomId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
