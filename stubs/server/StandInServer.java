/*
 * The constructor parses catalogue.txt into Records, each line being a kind followed by key=value
 * fields split on "|", and keeps the version of the last config line as catalogueVersion; it reads
 * the two CSV files as comma-split rows. Each request passes through handle, which logs the path
 * and uses up any one-shot failure set by failNext before it checks the method and calls route.
 * Sync runs on three counters: touchProduct raises catalogueVersion, config copies it into the
 * device's servedVersion, and an ack with sync_required=false copies that into ackedVersion. A
 * validated, active device gets SYNC from status until ackedVersion equals catalogueVersion.
 * Device, upload and form state is shared by the pool threads and is read and changed mostly
 * inside methods synchronized on the server.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the product's server (the app's own back end, which cannot be had here). A small working server on
 * the loopback interface, built on the JDK only: it registers devices, answers the status check from each device's
 * state, builds each device's configuration XML from the catalogue in its data folder (the format {@link #config}
 * writes and the app's ConfigXmlReader reads), serves the product, zone, media and icon files, takes the sync ack,
 * stores result uploads (multipart with a gzipped JSON part), contact / material-request and profile forms, and
 * answers the online serial and VeoMark checks. Every endpoint takes POST only; the authenticated ones take
 * {@code Basic e-mail:device number} and answer 401 for anything but a registered, validated device.
 * <p>
 * Start: {@code java stubs/server/StandInServer.java [port, default 8765] [data folder, default stubs/server-data]}.
 * Tests: {@code new StandInServer(dataDir).start(0)} (returns the bound port), then {@link #stop()}; the public
 * methods below are the admin API (also reachable as POST {@code /admin/device}, {@code /admin/register},
 * {@code /admin/touch}, {@code /admin/dump}).
 */
public class StandInServer {

    /** Port of the app's default server URLs. */
    public static final int DEFAULT_PORT = 8765;

    /** The date format of the catalogue and the configuration XML (UTC). */
    public static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /** Zone types whose zone has a file to download (the app's ZoneType.hasFile). */
    private static final List<String> FILE_ZONE_TYPES =
            Arrays.asList("DESCRIPTOR", "PRESENCE_ONLY", "CD1", "CD2", "CD3", "CDS");

    /** What the server orders a device to do at its next status check. */
    public enum State { ACTIVE, PIN, DELETE, WRONG_DEVICE }

    /** A registered device (one account: e-mail + device number). */
    public static class Device {
        public final String email;
        public final String deviceNo;
        public final int userId;
        /** false until the registration is validated (at once, unless auto-validation is off). */
        public volatile boolean validated;
        public volatile State state = State.ACTIVE;
        /** MSG text of the next status answer (null = none; the PIN prompt has a default). */
        public volatile String message;
        /** The PIN the device must send while in state PIN (null = any PIN is refused). */
        public volatile String pin;
        /** Catalogue version of the last configuration served to this device, and of its last good ack. */
        public volatile int servedVersion = -1;
        public volatile int ackedVersion = -1;
        /** The fields of the device's last status check. */
        public volatile Map<String, String> lastStatus = Collections.emptyMap();

        Device(String email, String deviceNo, int userId) {
            this.email = email;
            this.deviceNo = deviceNo;
            this.userId = userId;
        }
    }

    /** One stored result upload. */
    public static class Upload {
        public final String deviceNo;
        /** The un-gzipped JSON part, {"results":[...]}. */
        public final String json;
        /** The image part's file name and bytes, or null. */
        public final String imageName;
        public final byte[] image;

        Upload(String deviceNo, String json, String imageName, byte[] image) {
            this.deviceNo = deviceNo;
            this.json = json;
            this.imageName = imageName;
            this.image = image;
        }
    }

    /** One stored form: endpoint "request" (contact / material request) or "profile". */
    public static class Form {
        public final String endpoint;
        public final String deviceNo;
        public final Map<String, String> fields;

        Form(String endpoint, String deviceNo, Map<String, String> fields) {
            this.endpoint = endpoint;
            this.deviceNo = deviceNo;
            this.fields = fields;
        }
    }

    /** One catalogue line: its kind and its fields in order. */
    private static class Record {
        final String kind;
        final Map<String, String> fields = new LinkedHashMap<>();

        Record(String kind) {
            this.kind = kind;
        }

        String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    private final File dataDir;
    private final File filesDir;
    private final List<Record> catalogue = new ArrayList<>();
    private final List<String[]> serials = new ArrayList<>();
    private final List<String[]> veoMarks = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Integer> userIds = new HashMap<>();
    private final List<Upload> uploads = new ArrayList<>();
    private final List<Form> forms = new ArrayList<>();
    private final List<String> requestPaths = new ArrayList<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private int catalogueVersion;
    private boolean autoValidate = true;
    private boolean verbose;
    private HttpServer http;
    private ExecutorService executor;

    /** Reads the catalogue, serials.csv and veomarks.csv of the data folder. */
    public StandInServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.filesDir = new File(dataDir, "files");
        for (String line : Files.readAllLines(new File(dataDir, "catalogue.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|");
            Record r = new Record(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                r.fields.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
            catalogue.add(r);
            if (r.kind.equals("config")) catalogueVersion = Integer.parseInt(r.get("version"));
        }
        readCsv("serials.csv", serials);
        readCsv("veomarks.csv", veoMarks);
    }

    private void readCsv(String name, List<String[]> into) throws IOException {
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) into.add(line.split(",", -1));
        }
    }

    // ---------------------------------------------------------------- lifecycle

    /** Starts on 127.0.0.1 at the given port (0 = a free one) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
    }

    /** http://127.0.0.1:&lt;port&gt;/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/server-data");
        StandInServer server = new StandInServer(data);
        server.verbose = true;
        server.start(port);
        System.out.println("Stand-in server at " + server.baseUrl() + " (data: " + data.getAbsolutePath() + ")");
    }

    // ---------------------------------------------------------------- admin API (tests, /admin)

    /** The configuration's imei for a device number: lowercase hex SHA-256 of its UTF-8 bytes (the app's a_2.c). */
    public static String deviceHash(String deviceNo) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(deviceNo.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers (or returns) the device and marks it validated and active. */
    public synchronized Device registerDevice(String email, String deviceNo) {
        Device d = devices.get(deviceNo);
        if (d == null) d = addDevice(email, deviceNo);
        d.validated = true;
        d.state = State.ACTIVE;
        return d;
    }

    public synchronized Device device(String deviceNo) {
        return devices.get(deviceNo);
    }

    /** Sets what the device's next status check answers; message is its MSG text (null = none). */
    public synchronized void setDeviceState(String deviceNo, State state, String message) {
        Device d = devices.get(deviceNo);
        d.state = state;
        d.message = message;
    }

    /** Whether new registrations are validated at once (default true); otherwise {@link #validate} does it. */
    public synchronized void setAutoValidate(boolean autoValidate) {
        this.autoValidate = autoValidate;
    }

    public synchronized void validate(String deviceNo) {
        devices.get(deviceNo).validated = true;
    }

    /** Changes a product (its updateDate becomes now) and returns the new catalogue version. */
    public synchronized int touchProduct(int productId) {
        for (Record r : catalogue) {
            if (r.kind.equals("product") && r.get("id").equals(Integer.toString(productId))) {
                long now = System.currentTimeMillis();
                long last = parseDate(r.get("updateDate")).getTime();
                r.fields.put("updateDate", formatDate(new Date(Math.max(now, last + 1))));
                return ++catalogueVersion;
            }
        }
        throw new IllegalArgumentException("no product " + productId);
    }

    public synchronized int catalogueVersion() {
        return catalogueVersion;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public synchronized List<Form> forms() {
        return new ArrayList<>(forms);
    }

    public synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** The paths of all requests received so far (e.g. "/register", "/files/icons/1_0.png"), in order. */
    public synchronized List<String> requestPaths() {
        return new ArrayList<>(requestPaths);
    }

    /** The next request to this path (e.g. "/upload") is answered with this status and not handled. */
    public synchronized void failNext(String path, int status) {
        failures.put(path, status);
    }

    private synchronized Integer logRequest(String path) {
        requestPaths.add(path);
        return failures.remove(path);
    }

    private Device addDevice(String email, String deviceNo) {
        String key = email.trim().toLowerCase(Locale.ROOT);
        Integer userId = userIds.get(key);
        if (userId == null) {
            userId = userIds.size() + 1;
            userIds.put(key, userId);
        }
        Device d = new Device(email.trim(), deviceNo, userId);
        devices.put(deviceNo, d);
        return d;
    }

    // ---------------------------------------------------------------- HTTP

    private static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, String text) {
            this(status, text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
        }

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    private static final Reply UNAUTHORIZED = new Reply(401, "Unauthorized");

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        String path = ex.getRequestURI().getPath();
        Reply reply;
        try {
            Integer failure = logRequest(path);
            if (failure != null) {
                reply = new Reply(failure, "Failure ordered by the test");
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply = new Reply(405, "POST only");
            } else {
                reply = route(path, ex, body);
            }
        } catch (Exception e) {
            reply = new Reply(500, "Error: " + e);
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.status == 401) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"stand-in\"");
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(String path, HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Device user = authorised(ex.getRequestHeaders().getFirst("Authorization"));
        if (path.startsWith("/files/")) return user == null ? UNAUTHORIZED : file(path.substring(7));
        if (path.equals("/upload")) return user == null ? UNAUTHORIZED : upload(user, contentType, body);
        Map<String, String> form = parseForm(body);
        switch (path) {
            case "/status": return status(form);
            case "/register": return register(form);
            case "/config":
                return user == null ? UNAUTHORIZED : new Reply(200, config(user).getBytes(StandardCharsets.UTF_8),
                        "text/xml; charset=utf-8");
            case "/ack": return user == null ? UNAUTHORIZED : ack(user, form);
            case "/request":
            case "/profile":
                return user == null ? UNAUTHORIZED : storeForm(path.substring(1), user, form);
            case "/auth": return user == null ? UNAUTHORIZED : new Reply(200, "OK");
            case "/online/serial": return serialCheck(user, form);
            case "/online/veomark": return veoMarkCheck(user, form);
            case "/admin/device": return adminDevice(form);
            case "/admin/register":
                return new Reply(200, describe(registerDevice(form.get("email"), form.get("device_no"))));
            case "/admin/touch":
                return new Reply(200, "version=" + touchProduct(Integer.parseInt(form.get("product"))));
            case "/admin/dump": return new Reply(200, dump());
            default: return new Reply(404, "Not found");
        }
    }

    /** The device of a valid Basic header: registered, validated, e-mail matching, not deleted; else null. */
    private synchronized Device authorised(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        if (colon < 0) return null;
        Device d = devices.get(pair.substring(colon + 1));
        if (d == null || !d.validated || !d.email.equalsIgnoreCase(pair.substring(0, colon).trim())) return null;
        return d.state == State.DELETE || d.state == State.WRONG_DEVICE ? null : d;
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        String s = new String(body, StandardCharsets.UTF_8);
        if (s.isEmpty()) return form;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String ack(String ack, String msg) {
        return "ACK=" + ack + (msg == null ? "" : "\nMSG=" + msg);
    }

    // ---------------------------------------------------------------- endpoints

    /** Status check: answers from the device's state, its PIN and whether it acked the current catalogue. */
    private synchronized Reply status(Map<String, String> form) {
        String deviceNo = form.get("device_no");
        String email = form.getOrDefault("email", "").trim();
        Device d = deviceNo == null ? null : devices.get(deviceNo);
        if (d == null) return new Reply(200, ack("WRONG_DEVICE", "Unknown device: please register again"));
        if (!d.email.equalsIgnoreCase(email)) {
            return new Reply(200, ack("WRONG_DEVICE", "This device is registered to another account"));
        }
        d.lastStatus = form;
        switch (d.state) {
            case DELETE: return new Reply(200, ack("DELETE", d.message));
            case WRONG_DEVICE: return new Reply(200, ack("WRONG_DEVICE", d.message));
            case PIN:
                String pin = form.get("pin");
                if (pin == null || !pin.equals(d.pin)) {
                    String msg = pin == null ? (d.message != null ? d.message : "Please enter your PIN")
                            : "Wrong PIN, please try again";
                    return new Reply(200, ack("PIN", msg));
                }
                String newPin = form.get("new_pin");
                if (newPin != null) d.pin = newPin;
                d.state = State.ACTIVE;
                d.message = null;
                break;
            default:
                break;
        }
        if (!d.validated) return new Reply(200, ack("NO_SYNC", "Registration pending"));
        return new Reply(200, ack(d.ackedVersion == catalogueVersion ? "NO_SYNC" : "SYNC", d.message));
    }

    /** Registration of an (e-mail, device number) pair. */
    private synchronized Reply register(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String deviceNo = form.getOrDefault("device_no", "");
        if (email.isEmpty() || deviceNo.isEmpty()) return new Reply(400, "email and device_no are required");
        Device d = devices.get(deviceNo);
        if (d != null) {
            if (d.state == State.DELETE) return new Reply(200, ack("DELETE", "This device has been removed"));
            if (!d.email.equalsIgnoreCase(email)) {
                return new Reply(200, ack("MISMATCH", "This device is registered with another e-mail address"));
            }
            if (d.validated) return new Reply(200, ack("REINSTALL", "Welcome back " + d.email));
            return new Reply(200, ack("NEW_USER", "Registration pending for " + d.email));
        }
        for (Device other : devices.values()) {
            if (other.email.equalsIgnoreCase(email)) {
                return new Reply(200, ack("WRONG_DEVICE", "This e-mail address is registered on another device"));
            }
        }
        d = addDevice(email, deviceNo);
        d.validated = autoValidate;
        return new Reply(200, ack("NEW_USER", "Registration received for " + d.email));
    }

    /** Sync ack: sync_required=false means the device stored the catalogue its last configuration carried. */
    private synchronized Reply ack(Device d, Map<String, String> form) {
        if ("false".equals(form.get("sync_required"))) d.ackedVersion = d.servedVersion;
        return new Reply(200, "OK");
    }

    private Reply file(String relative) throws IOException {
        File f = new File(filesDir, relative).getCanonicalFile();
        if (!f.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !f.isFile()) {
            return new Reply(404, "Not found");
        }
        String type = relative.endsWith(".png") ? "image/png"
                : relative.endsWith(".txt") ? "text/plain; charset=utf-8" : "application/octet-stream";
        return new Reply(200, Files.readAllBytes(f.toPath()), type);
    }

    /** Result upload: multipart with part "json" (gzip of {"results":[...]}) and an optional image part. */
    private Reply upload(Device d, String contentType, byte[] body) throws IOException {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0 || !contentType.startsWith("multipart/form-data")) return new Reply(400, "multipart expected");
        String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String json = null;
        String imageName = null;
        byte[] image = null;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            if ("json".equals(name)) {
                try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(content))) {
                    json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    return new Reply(400, "json part is not gzip");
                }
            } else if (fileName != null && !fileName.isEmpty()) {
                imageName = fileName;
                image = content;
            }
            pos = next;
        }
        if (json == null || !json.trim().startsWith("{") || !json.contains("\"results\"")) {
            return new Reply(400, "json part with results expected");
        }
        synchronized (this) {
            uploads.add(new Upload(d.deviceNo, json, imageName, image));
        }
        return new Reply(200, "OK");
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) continue;
            for (String p : line.split(";")) {
                p = p.trim();
                if (p.startsWith(param + "=")) return p.substring(param.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private synchronized Reply storeForm(String endpoint, Device d, Map<String, String> form) {
        forms.add(new Form(endpoint, d.deviceNo, form));
        return new Reply(200, "OK");
    }

    /** The serial check: "true" when the serial (and the part number, when sent) is registered for the product. */
    private Reply serialCheck(Device user, Map<String, String> form) {
        if (!"true".equals(form.get("public")) && user == null) return UNAUTHORIZED;
        String product = form.get("product_id");
        String serial = form.get("serial_number");
        if (product == null || serial == null) return new Reply(400, "product_id and serial_number are required");
        String part = form.get("part_number");
        for (String[] s : serials) {
            if (s[0].trim().equals(product) && s[1].trim().equals(serial)
                    && (part == null || (s.length > 2 && s[2].trim().equals(part)))) {
                return new Reply(200, "true");
            }
        }
        return new Reply(200, "false");
    }

    /**
     * The VeoMark check: "VALID,&lt;the mark's GIF in Base64&gt;" for a value registered for the product, which the
     * app shows for the user to confirm; an empty reply, which the app counts as failed, for any other value.
     */
    private Reply veoMarkCheck(Device user, Map<String, String> form) throws IOException {
        if (!"true".equals(form.get("public")) && user == null) return UNAUTHORIZED;
        String product = form.get("product_id");
        String value = form.get("value");
        if (product == null || value == null) return new Reply(400, "product_id and value are required");
        for (String[] v : veoMarks) {
            if (v[0].trim().equals(product) && v[1].trim().equals(value)) {
                byte[] gif = Files.readAllBytes(new File(filesDir, v[2].trim()).toPath());
                return new Reply(200, "VALID," + Base64.getEncoder().encodeToString(gif));
            }
        }
        return new Reply(200, "");
    }

    private Reply adminDevice(Map<String, String> form) {
        synchronized (this) {
            Device d = devices.get(form.getOrDefault("device_no", ""));
            if (d == null) return new Reply(404, "Unknown device");
            if (form.containsKey("state")) d.state = State.valueOf(form.get("state"));
            if (form.containsKey("message")) d.message = form.get("message").isEmpty() ? null : form.get("message");
            if (form.containsKey("pin")) d.pin = form.get("pin");
            if (form.containsKey("validated")) d.validated = Boolean.parseBoolean(form.get("validated"));
            return new Reply(200, describe(d));
        }
    }

    private static String describe(Device d) {
        return "device " + d.deviceNo + " email=" + d.email + " userId=" + d.userId + " validated=" + d.validated
                + " state=" + d.state + " served=" + d.servedVersion + " acked=" + d.ackedVersion + "\n";
    }

    private synchronized String dump() {
        StringBuilder sb = new StringBuilder("catalogueVersion=" + catalogueVersion + "\n");
        for (Device d : devices.values()) sb.append(describe(d));
        for (Upload u : uploads) {
            sb.append("upload device=").append(u.deviceNo).append(" image=").append(u.imageName)
                    .append(" json=").append(u.json).append('\n');
        }
        for (Form f : forms) {
            sb.append(f.endpoint).append(" device=").append(f.deviceNo).append(' ').append(f.fields).append('\n');
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- configuration XML

    /**
     * Builds the device's configuration from the catalogue and records the version it carries. A zone marked
     * videoPreview=true gets an empty {@code <videoPreview/>} element: the zone has video guidance.
     */
    private synchronized String config(Device d) {
        d.servedVersion = catalogueVersion;
        String base = baseUrl();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<configuration version=\"").append(catalogueVersion).append("\">\n");
        xml.append("  <user").append(attr("id", Integer.toString(d.userId))).append(attr("imei", deviceHash(d.deviceNo)))
                .append(attr("email", d.email)).append("/>\n");
        Record config = first("config");
        xml.append("  <menu").append(attr("imageUpload", config.get("imageUpload")))
                .append(attr("debugResult", config.get("debugResult"))).append("/>\n");
        xml.append("  <camera").append(attr("cp1Flash", config.get("cp1Flash"))).append("/>\n");
        Record about = first("about");
        xml.append("  <about").append(attr("title", about.get("title"))).append(">\n    <address>")
                .append(esc(about.get("address"))).append("</address>\n  </about>\n");
        xml.append("  <help>\n");
        for (Record r : all("help", null, null)) {
            xml.append("    <picture").append(attr("name", r.get("picture"))).append("/>\n");
        }
        xml.append("  </help>\n  <styles>\n");
        for (Record r : all("style", null, null)) {
            xml.append("    <style").append(attr("key", r.get("key"))).append(">\n");
            for (Map.Entry<String, String> e : r.fields.entrySet()) {
                if (e.getKey().equals("key")) continue;
                xml.append("      <entry").append(attr("name", e.getKey())).append(attr("value", e.getValue()))
                        .append("/>\n");
            }
            xml.append("    </style>\n");
        }
        xml.append("  </styles>\n  <products>\n");
        for (Record p : all("product", null, null)) {
            String id = p.get("id");
            xml.append("    <product");
            for (String k : new String[]{"id", "name", "code", "updateDate", "verifiable", "flashAvailable", "styleKey",
                    "captureSettings"}) {
                xml.append(attr(k, p.get(k)));
            }
            xml.append(">\n");
            xml.append("      <file").append(fileAttrs(base, p.get("file"))).append("/>\n");
            xml.append("      <thumb").append(fileAttrs(base, p.get("thumb"))).append("/>\n");
            for (Record z : all("zone", "product", id)) {
                xml.append("      <zone");
                for (String k : new String[]{"id", "name", "type", "index", "format", "code", "score"}) {
                    xml.append(attr(k, z.get(k)));
                }
                xml.append(optAttr(z, "descriptorArea")).append(optAttr(z, "recognition"));
                boolean hasFile = FILE_ZONE_TYPES.contains(z.get("type")) && !z.get("file").isEmpty();
                xml.append(hasFile ? fileAttrs(base, z.get("file")) : attr("url", "") + attr("size", "0")).append(">\n");
                if (!z.get("jsonParameters").isEmpty()) {
                    xml.append("        <jsonParameters>").append(esc(z.get("jsonParameters")))
                            .append("</jsonParameters>\n");
                }
                if (z.fields.containsKey("qualityCheckMitigation") || z.fields.containsKey("shiftThreshold")) {
                    xml.append("        <thresholds").append(optAttr(z, "qualityCheckMitigation"))
                            .append(optAttr(z, "shiftThreshold")).append("/>\n");
                }
                if (z.fields.containsKey("red")) {
                    xml.append("        <color").append(attr("red", z.get("red"))).append(attr("green", z.get("green")))
                            .append(attr("blue", z.get("blue"))).append("/>\n");
                }
                if ("true".equals(z.get("videoPreview"))) xml.append("        <videoPreview/>\n");
                if (hasFile && !z.get("media").isEmpty()) {
                    xml.append("        <media").append(fileAttrs(base, z.get("media"))).append("/>\n");
                }
                xml.append("      </zone>\n");
            }
            for (Record c : all("combination", "product", id)) {
                xml.append("      <combination");
                for (String k : new String[]{"id", "responseId", "code", "title", "activationDate", "expirationDate"}) {
                    xml.append(attr(k, c.get(k)));
                }
                xml.append(">\n");
                for (Record t : all("tuple", "combination", c.get("id"))) {
                    xml.append("        <tuple").append(attr("zoneId", t.get("zoneId")))
                            .append(attr("dataText", t.get("dataText"))).append("/>\n");
                }
                xml.append("      </combination>\n");
            }
            for (Record r : all("response", "product", id)) {
                xml.append("      <response").append(attr("id", r.get("id")))
                        .append(attr("uploadAllowed", r.get("uploadAllowed")))
                        .append(attr("quality", r.get("quality"))).append(">").append(esc(r.get("message")))
                        .append("</response>\n");
            }
            xml.append("    </product>\n");
        }
        xml.append("  </products>\n  <companies>\n");
        for (Record c : all("company", null, null)) {
            xml.append("    <company").append(attr("name", c.get("name"))).append(">\n");
            for (Record g : all("group", "company", c.get("name"))) {
                xml.append("      <group").append(attr("dataTypeIndex", g.get("dataTypeIndex"))).append(">\n");
                for (Record i : all("icon", "company", c.get("name"))) {
                    if (!i.get("group").equals(g.get("dataTypeIndex"))) continue;
                    xml.append("        <icon").append(attr("index", i.get("index")))
                            .append(fileAttrs(base, i.get("file")))
                            .append("/>\n");
                }
                xml.append("      </group>\n");
            }
            xml.append("    </company>\n");
        }
        xml.append("  </companies>\n</configuration>\n");
        return xml.toString();
    }

    private Record first(String kind) {
        for (Record r : catalogue) if (r.kind.equals(kind)) return r;
        return new Record(kind);
    }

    private List<Record> all(String kind, String key, String value) {
        List<Record> out = new ArrayList<>();
        for (Record r : catalogue) {
            if (r.kind.equals(kind) && (key == null || r.get(key).equals(value))) out.add(r);
        }
        return out;
    }

    /** url and size attributes of a file under files/ (the size is the exact byte length served). */
    private String fileAttrs(String base, String relative) {
        if (relative.isEmpty()) return attr("url", "") + attr("size", "0");
        long size = new File(filesDir, relative).length();
        return attr("url", base + "files/" + relative) + attr("size", Long.toString(size));
    }

    private static String optAttr(Record r, String key) {
        return r.fields.containsKey(key) ? attr(key, r.get(key)) : "";
    }

    private static String attr(String name, String value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat f = new SimpleDateFormat(DATE_PATTERN, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String formatDate(Date date) {
        return dateFormat().format(date);
    }

    private static Date parseDate(String s) {
        try {
            return dateFormat().parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad date " + s, e);
        }
    }
}
