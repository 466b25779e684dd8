/*
 * Answers HTTP requests on loopback with JSON, PDF or PNG bodies, routing each path (with any
 * /development prefix removed) to the auth or patriarch handler. Those handlers read the parsed
 * data file and keep the app's changes in static maps until reset(). start() runs the server once
 * per JVM and publishes its port and base URLs as system properties, and handle() runs every
 * routed call under the class lock.
 */
package za.co.alvovan.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the two hosts the app talks to, on loopback at a port chosen at start: the auth host
 * (a plain stand-in of the sign-in service: sessions, realms, registration, PINs, passwords,
 * licence terms, settings, labels) and the Patriarch results host (a small working replacement:
 * search, patient detail, PDF reports and test graphs). Its data comes from stubs/data.json; what
 * the app changes lives in memory until the server ends. A path may start with /development, the
 * test host of each service. PINs are "sent" by printing them.
 */
public class StubServer {

    public static final String PORT_PROPERTY = "alvovan.stub.port";
    public static final String DATA_FILE = "stubs/data.json";

    private static HttpServer server;
    private static int port;
    private static JsonObject data;

    /** Every request path served, in order, with its /development prefix if it had one. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** The last PIN "sent", for whoever reads it as the user would from the SMS. */
    public static volatile String lastPin;
    /** Add-test requests received: requisition guid and tests. */
    public static final List<String> addedTests = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<String, String> sessions = new HashMap<>();
    private static final Map<String, JsonObject> records = new HashMap<>();
    private static final Map<String, String> pins = new HashMap<>();
    private static final Set<String> verified = new HashSet<>();
    private static final Map<String, Integer> accepted = new HashMap<>();
    private static final Map<String, Map<String, List<String>>> values = new HashMap<>();
    private static final Map<String, Set<String>> labels = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /**
     * Starts the server once per JVM and points the app's URL settings at it. Returns the base URL.
     */
    public static synchronized String start() throws IOException {
        if (server == null) {
            if (data == null) {
                reset();
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", StubServer::handle);
            server.start();
            port = server.getAddress().getPort();
            String base = "http://127.0.0.1:" + port;
            System.setProperty(PORT_PROPERTY, Integer.toString(port));
            System.setProperty("alvovan.auth.url", base + "/AuthService");
            System.setProperty("alvovan.auth.testurl", base + "/development/AuthService");
            System.setProperty("alvovan.patriarch.url", base + "/Patriarch");
            System.setProperty("alvovan.patriarch.testurl", base + "/development/Patriarch");
        }
        return "http://127.0.0.1:" + port;
    }

    /** Forgets what the app changed: the data file as it is, no sessions, PINs or values. */
    public static synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map<?, ?> state : Arrays.asList(sessions, records, pins, accepted, values, labels)) {
            state.clear();
        }
        verified.clear();
        log.clear();
        addedTests.clear();
        lastPin = null;
    }

    /** Stops answering; start() brings the server back on the same port with the same state. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Stub server at " + start());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        log.add(path);
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        path = path.replaceFirst("^/development", "");
        Object answer;
        try {
            synchronized (StubServer.class) {
                if (path.startsWith("/AuthService/webresources/")) {
                    answer = auth(path.substring("/AuthService/webresources/".length()), q);
                } else if (path.startsWith("/Patriarch/webresources/result/")) {
                    answer = patriarch(path.substring("/Patriarch/webresources/result/".length()), q);
                } else {
                    answer = null;
                }
            }
        } catch (Fault f) {
            answer = fault(f.getMessage());
        }
        byte[] body;
        String type = "application/json";
        int status = 200;
        if (answer == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
        } else if (answer instanceof Integer) {
            status = (Integer) answer;
            body = "Refused".getBytes(StandardCharsets.UTF_8);
        } else if (answer instanceof byte[]) {
            body = (byte[]) answer;
            type = body.length > 0 && body[0] == (byte) 0x89 ? "image/png" : "application/pdf";
        } else {
            body = new Gson().toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static class Fault extends Exception {
        Fault(String message) {
            super(message);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                q.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", "true");
        return o;
    }

    private static JsonObject fault(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", "false");
        JsonObject f = new JsonObject();
        f.addProperty("message", message);
        o.add("fault", f);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Iterable<JsonElement> list(String key) {
        return data.getAsJsonArray(key);
    }

    private static JsonObject find(String key, String field, String value) {
        for (JsonElement e : list(key)) {
            if (value != null && value.equalsIgnoreCase(str(e.getAsJsonObject(), field))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String user(Map<String, String> q) throws Fault {
        String username = sessions.get(q.get("sid"));
        if (username == null) {
            throw new Fault("Session expired or invalid");
        }
        return username;
    }

    private static Object auth(String call, Map<String, String> q) throws Fault {
        switch (call) {
            case "session/login": {
                JsonObject u = find("users", "username", q.get("u"));
                if (u == null || !str(u, "password").equals(q.get("p"))
                        || (q.get("r") != null && !str(u, "realm").equalsIgnoreCase(q.get("r")))) {
                    throw new Fault("Invalid username or password");
                }
                String sid = UUID.randomUUID().toString();
                sessions.put(sid, str(u, "username"));
                JsonObject o = ok();
                o.addProperty("sid", sid);
                o.addProperty("expiry", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                        .format(new Date(System.currentTimeMillis() + 3600000L)));
                o.addProperty("userGuid", str(u, "practitioner"));
                JsonObject account = new JsonObject();
                account.addProperty("username", str(u, "username"));
                o.add("account", account);
                return o;
            }
            case "session/check":
                user(q);
                return ok();
            case "account/realms": {
                JsonObject o = ok();
                o.add("suggested", data.get("suggested"));
                o.add("realms", data.get("realms"));
                return o;
            }
            case "account/registrationTypes": {
                JsonElement types = data.getAsJsonObject("registrationTypes").get(q.get("r"));
                if (types == null) {
                    throw new Fault("Unknown realm " + q.get("r"));
                }
                JsonObject o = ok();
                o.add("registrationTypes", types);
                return o;
            }
            case "account/register":
            case "account/password/reset":
                return lookUp(call.equals("account/register"), q);
            case "account/verify": {
                if (q.containsKey("pin")) {
                    if (q.get("g") == null || !q.get("pin").equals(pins.get(q.get("g")))) {
                        throw new Fault("The PIN is not valid");
                    }
                    verified.add(q.get("g"));
                    return ok();
                }
                String[] method = q.getOrDefault("v", "").split("\\|");
                JsonObject record = records.get(method[0]);
                if (record == null || method.length < 2) {
                    throw new Fault("Unknown verification method");
                }
                String pin = String.format("%05d", random.nextInt(100000));
                pins.put(method[0], pin);
                lastPin = pin;
                System.out.println("PIN for " + str(record, "name") + " by " + method[1] + ": " + pin);
                return ok();
            }
            case "account/available":
                if (find("users", "username", q.get("u")) != null) {
                    throw new Fault("The username " + q.get("u") + " is taken");
                }
                return ok();
            case "account/create": {
                JsonObject reg = verifiedRecord(q.get("g"));
                if (q.get("u") == null || q.get("u").isEmpty() || find("users", "username", q.get("u")) != null) {
                    throw new Fault("The username " + q.get("u") + " is taken");
                }
                JsonObject u = new JsonObject();
                u.addProperty("username", q.get("u"));
                u.addProperty("password", q.get("p"));
                u.add("realm", reg.get("realm"));
                u.add("practitioner", reg.get("guid"));
                data.getAsJsonArray("users").add(u);
                find("practitioners", "guid", str(reg, "guid")).addProperty("username", q.get("u"));
                verified.remove(q.get("g"));
                return ok();
            }
            case "account/password/set": {
                JsonObject reset = verifiedRecord(q.get("g"));
                JsonObject user = find("users", "username", str(reset, "username"));
                if (str(user, "password").equals(q.get("p"))) {
                    throw new Fault("The new password must differ from the current one");
                }
                user.addProperty("password", q.get("p"));
                verified.remove(q.get("g"));
                return ok();
            }
            case "licensing/version": {
                JsonObject versions = new JsonObject();
                versions.add("current", data.getAsJsonObject("license").get("version"));
                versions.addProperty("accepted", accepted.get(user(q)));
                JsonObject o = ok();
                o.add("versions", versions);
                return o;
            }
            case "licensing/license": {
                JsonObject o = ok();
                o.add("license", data.get("license"));
                return o;
            }
            case "licensing/accept":
                accepted.put(user(q), Integer.parseInt(q.get("ver")));
                return ok();
            case "settings/sheet": {
                JsonElement sheets = data.getAsJsonObject("sheets").get(q.get("id"));
                if (sheets == null) {
                    throw new Fault("No settings sheet " + q.get("id"));
                }
                JsonArray resolved = new JsonArray();
                for (JsonElement sheet : sheets.getAsJsonArray()) {
                    resolved.add(sheet.isJsonPrimitive() ? sheet(sheet.getAsString()) : sheet);
                }
                JsonObject o = ok();
                o.add("sheets", resolved);
                return o;
            }
            case "settings/get": {
                JsonObject o = ok();
                o.add("values", new Gson().toJsonTree(settingValues(user(q), q.get("id"))));
                return o;
            }
            case "settings/set":
            case "settings/add":
            case "settings/remove": {
                List<String> list = settingValues(user(q), q.get("id"));
                if (call.equals("settings/set")) {
                    list.clear();
                }
                if (call.equals("settings/remove")) {
                    list.remove(q.get("v"));
                } else {
                    list.add(q.get("v"));
                }
                return ok();
            }
            case "label/set":
            case "label/unset":
            case "account/label/set":
            case "account/label/unset": {
                user(q);
                Set<String> set = labels.computeIfAbsent(q.get("recordGuid"), k -> new HashSet<String>());
                if (call.endsWith("label/set")) {
                    set.add(q.get("l"));
                } else {
                    set.remove(q.get("l"));
                }
                return ok();
            }
            case "notification/test/add":
                user(q);
                addedTests.add(q.get("requisitionGuid") + ": " + q.get("t"));
                System.out.println("Add test for " + q.get("requisitionGuid") + ": " + q.get("t"));
                return ok();
            default:
                return null;
        }
    }

    private static JsonObject verifiedRecord(String guid) throws Fault {
        JsonObject record = records.get(guid);
        if (record == null || !verified.contains(guid)) {
            throw new Fault("The record has not been verified");
        }
        return record;
    }

    /** Finds the practitioner by the registration type's field and opens a registration or reset. */
    private static JsonObject lookUp(boolean registration, Map<String, String> q) throws Fault {
        JsonElement types = data.getAsJsonObject("registrationTypes").get(q.get("r"));
        String field = null;
        for (JsonElement t : types == null ? new JsonArray() : types.getAsJsonArray()) {
            if (str(t.getAsJsonObject(), "registrationType").equals(q.get("t"))) {
                field = str(t.getAsJsonObject(), "field");
            }
        }
        JsonObject practitioner = null;
        for (JsonElement e : list("practitioners")) {
            JsonObject p = e.getAsJsonObject();
            if (field != null && str(p, "realm").equals(q.get("r")) && q.getOrDefault("q", "").trim().equalsIgnoreCase(str(p, field))) {
                practitioner = p;
            }
        }
        if (practitioner == null) {
            throw new Fault("No practitioner found for " + q.get("q"));
        }
        String username = str(practitioner, "username");
        if (registration == (username != null)) {
            throw new Fault(registration ? "This practitioner is already registered" : "This practitioner has no account");
        }
        String guid = UUID.randomUUID().toString();
        JsonObject record = new JsonObject();
        record.addProperty(registration ? "registrationGuid" : "passwordResetGuid", guid);
        record.add("name", practitioner.get("name"));
        record.add("realm", practitioner.get("realm"));
        if (!registration) {
            JsonObject u = new JsonObject();
            u.addProperty("username", username);
            record.add("user", u);
        }
        JsonArray methods = new JsonArray();
        methods.add(method(guid, "SMS", "SMS to " + mask(str(practitioner, "mobile"))));
        methods.add(method(guid, "EMAIL", "E-mail to " + mask(str(practitioner, "email"))));
        record.add("verificationMethods", methods);
        JsonObject stored = record.deepCopy();
        stored.add("guid", practitioner.get("guid"));
        stored.addProperty("username", username);
        records.put(guid, stored);
        JsonObject o = ok();
        o.add(registration ? "registration" : "passwordReset", record);
        return o;
    }

    private static JsonObject method(String guid, String kind, String label) {
        JsonObject m = new JsonObject();
        m.addProperty("id", guid + "|" + kind);
        m.addProperty("label", label);
        return m;
    }

    private static String mask(String s) {
        return "***" + s.substring(s.length() - 4);
    }

    private static JsonObject sheet(String id) {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("sheets").entrySet()) {
            for (JsonElement s : e.getValue().getAsJsonArray()) {
                if (s.isJsonObject() && id.equals(str(s.getAsJsonObject(), "id"))) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static JsonObject item(JsonArray sheets, String id) {
        for (JsonElement s : sheets) {
            JsonObject sheet = s.getAsJsonObject();
            for (JsonElement i : sheet.has("items") ? sheet.getAsJsonArray("items") : new JsonArray()) {
                if (id.equals(str(i.getAsJsonObject(), "id"))) {
                    return i.getAsJsonObject();
                }
            }
            JsonObject found = sheet.has("sheets") ? item(sheet.getAsJsonArray("sheets"), id) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user's values of a setting, its defaults until the user sets one. */
    private static List<String> settingValues(String username, String id) throws Fault {
        Map<String, List<String>> mine = values.computeIfAbsent(username, k -> new HashMap<String, List<String>>());
        if (!mine.containsKey(id)) {
            JsonObject item = null;
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("sheets").entrySet()) {
                JsonArray sheets = new JsonArray();
                for (JsonElement s : e.getValue().getAsJsonArray()) {
                    if (s.isJsonObject()) {
                        sheets.add(s);
                    }
                }
                item = item == null ? item(sheets, id) : item;
            }
            if (item == null) {
                throw new Fault("No setting " + id);
            }
            List<String> defaults = new ArrayList<>();
            for (JsonElement d : item.has("defaults") ? item.getAsJsonArray("defaults") : new JsonArray()) {
                defaults.add(d.getAsString());
            }
            mine.put(id, defaults);
        }
        return mine.get(id);
    }

    /** A patient as the results host holds it now, with the labels set on its requests. */
    private static JsonObject patient(String guid) {
        JsonObject p = find("patients", "GUID", guid);
        if (p == null) {
            return null;
        }
        p = p.deepCopy();
        for (JsonElement r : p.getAsJsonArray("REQ")) {
            JsonObject request = r.getAsJsonObject();
            Set<String> extra = labels.get(str(request, "GUID"));
            if (extra != null) {
                JsonArray lbl = new JsonArray();
                for (String l : extra) {
                    lbl.add(l);
                }
                for (JsonElement l : request.getAsJsonArray("LBL")) {
                    if (!extra.contains(l.getAsString())) {
                        lbl.add(l);
                    }
                }
                request.add("LBL", lbl);
            }
        }
        return p;
    }

    private static String name(JsonObject p) {
        return str(p, "FN") + " " + str(p, "SN");
    }

    private static Object patriarch(String call, Map<String, String> q) throws Fault {
        boolean json = "search".equals(call) || "JSON".equals(q.get("f"));
        String username = sessions.get(q.get("sid"));
        if (username == null) {
            if (json) {
                throw new Fault("Session expired or invalid");
            }
            return 401;
        }
        JsonArray results = new JsonArray();
        if (call.equals("search")) {
            String query = q.getOrDefault("q", "");
            List<String> guids = new ArrayList<>();
            if (query.equals("folder:latest")) {
                for (JsonElement g : data.getAsJsonObject("latest").getAsJsonArray(username)) {
                    guids.add(g.getAsString());
                }
            } else {
                for (JsonElement e : list("patients")) {
                    JsonObject p = e.getAsJsonObject();
                    if (!query.trim().isEmpty() && (name(p).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT))
                            || str(p, "I#").contains(query.trim()))) {
                        guids.add(str(p, "GUID"));
                    }
                }
            }
            for (String guid : guids) {
                JsonObject summary = patient(guid);
                summary.remove("REQ");
                summary.remove("G");
                results.add(summary);
            }
        } else if (call.equals("patient")) {
            JsonObject p = patient(q.get("patientGuid"));
            if ("CUM.PAT.PDF".equals(q.get("f"))) {
                return p == null ? (Object) 404 : cumulativePdf(p);
            } else if ("GRAPH.TEST".equals(q.get("f"))) {
                return p == null ? (Object) 404 : graph(p, q.getOrDefault("GraphSetCodes", "").replace("|", ""));
            }
            if (p != null) {
                results.add(p);
            }
        } else if (call.equals("requisition")) {
            for (JsonElement e : list("patients")) {
                for (JsonElement r : e.getAsJsonObject().getAsJsonArray("REQ")) {
                    if (str(r.getAsJsonObject(), "GUID").equals(q.get("requisitionGuid"))) {
                        return requisitionPdf(e.getAsJsonObject(), r.getAsJsonObject());
                    }
                }
            }
            return 404;
        } else {
            return null;
        }
        JsonObject o = ok();
        o.add("results", results);
        return o;
    }

    private static String line(JsonObject t) {
        return str(t, "N") + ": " + str(t, "VAL") + " " + str(t, "UNT") + " (" + str(t, "RNG") + ") " + str(t, "FLG");
    }

    private static byte[] cumulativePdf(JsonObject p) {
        List<String> lines = new ArrayList<>();
        lines.add("Cumulative report: " + name(p) + " (" + str(p, "I#") + ")");
        for (JsonElement r : p.getAsJsonArray("REQ")) {
            lines.add(str(r.getAsJsonObject(), "R#") + " collected " + str(r.getAsJsonObject(), "CD"));
            for (JsonElement t : r.getAsJsonObject().getAsJsonArray("TST")) {
                lines.add("  " + line(t.getAsJsonObject()));
            }
        }
        return pdf(lines);
    }

    private static byte[] requisitionPdf(JsonObject p, JsonObject r) {
        List<String> lines = new ArrayList<>();
        lines.add("Requisition " + str(r, "R#") + ": " + name(p));
        lines.add("Collected " + str(r, "CD") + ", " + str(r, "P") + ", ordered " + str(r, "ORD"));
        for (JsonElement t : r.getAsJsonArray("TST")) {
            lines.add("  " + line(t.getAsJsonObject()));
        }
        return pdf(lines);
    }

    /** A one-page PDF of text lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
        for (String l : lines) {
            text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length);
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A PNG line graph of one test's numeric values across the patient's requests, oldest first. */
    private static byte[] graph(JsonObject p, String code) {
        List<Double> points = new ArrayList<>();
        for (JsonElement r : p.getAsJsonArray("REQ")) {
            for (JsonElement t : r.getAsJsonObject().getAsJsonArray("TST")) {
                try {
                    if (code.equals(str(t.getAsJsonObject(), "#"))) {
                        points.add(0, Double.parseDouble(str(t.getAsJsonObject(), "VAL")));
                    }
                } catch (NumberFormatException x) {
                    // a value that is not a number is not plotted
                }
            }
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 200);
        g.setColor(Color.GRAY);
        g.drawLine(30, 180, 390, 180);
        g.drawLine(30, 10, 30, 180);
        double min = points.isEmpty() ? 0 : Collections.min(points);
        double max = points.isEmpty() ? 1 : Collections.max(points);
        double span = max - min == 0 ? 1 : max - min;
        g.setColor(new Color(21, 101, 192));
        g.setStroke(new BasicStroke(2));
        int prevX = -1, prevY = -1;
        for (int i = 0; i < points.size(); i++) {
            int x = 30 + (points.size() == 1 ? 180 : i * 360 / (points.size() - 1));
            int y = 170 - (int) ((points.get(i) - min) * 150 / span);
            g.fillOval(x - 4, y - 4, 8, 8);
            if (prevX >= 0) {
                g.drawLine(prevX, prevY, x, y);
            }
            prevX = x;
            prevY = y;
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException x) {
            throw new IllegalStateException(x);
        }
        return out.toByteArray();
    }
}
