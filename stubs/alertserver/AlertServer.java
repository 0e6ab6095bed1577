// Stand-in for the app's alert server (back end): the HTTPS JSON API the app calls at
// https://HOST/api/v2/... (registration, location updates answered with the alerts covering the
// phone, alert preferences, sample alerts, watch locations), the CAP XML of its weather alerts,
// and the tip mailer at HOST/pipmailsndr, all on one loopback port (a
// connection whose first byte opens a TLS handshake is relayed to a loopback TLS socket). Alerts
// come from a JSON file; everything else is kept in memory.
package alertserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Usage: {@code AlertServer PORT ALERTS_JSON KEYSTORE_P12 [PASSWORD]} (port 0 picks a free port,
 * password "changeit" by default); prints the HOST to set as the app's serverIP, then serves
 * until killed. Tests use the constructor, {@link #start}, the accessors and {@link #stop}.
 */
public class AlertServer {
    private static final String REGISTRATIONS = "/api/v2/mobile_registrations.json";
    private static final Pattern REGISTRATION = Pattern.compile("/api/v2/mobile_registrations/([^/]+)\\.json");
    private static final Pattern PREFERENCES = Pattern.compile("/api/v2/mobile_registrations/([^/]+)/alert_preferences");
    private static final Pattern SAMPLE_ALERTS = Pattern.compile("/api/v2/mobile_registrations/([^/]+)/sample_alerts");
    private static final Pattern WATCH_LOCATIONS = Pattern.compile("/api/v2/mobile_registrations/([^/]+)/watch_locations\\.json");
    private static final Pattern WATCH_LOCATION = Pattern.compile("/api/v2/mobile_registrations/([^/]+)/watch_locations/([^/]+)\\.json");
    private static final Pattern LOCATION_UPDATE = Pattern.compile("/api/v2/location_updates/([^/]+)\\.json");
    private static final Pattern CAP = Pattern.compile("/cap/([^/]+)\\.xml");
    private static final String TIP_MAILER = "/pipmailsndr";

    /** Written in an alert's more_info_url where this server's host:port belongs. */
    private static final String HOST_PLACEHOLDER = "{host}";
    private static final int TLS_HANDSHAKE = 0x16;
    private static final int READ_TIMEOUT_MS = 30000;
    private static final int SAMPLE_RADIUS_METRES = 500;
    private static final long SAMPLE_LIFETIME_SECONDS = 24 * 60 * 60;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<JsonObject> alerts = new ArrayList<JsonObject>();
    private final Map<String, Registration> registrations = new LinkedHashMap<String, Registration>();
    private final List<Tip> tips = new ArrayList<Tip>();
    private final SSLServerSocketFactory tlsFactory;
    private int nextSampleId = 1;
    private int nextWatchLocationId = 1;
    private ServerSocket serverSocket;
    private ServerSocket tlsServerSocket;
    private ExecutorService pool;

    /** One phone, by its mrid. */
    private static final class Registration {
        final JsonObject device = new JsonObject();
        String lastLocation;
        final Set<String> sentAlertIds = new LinkedHashSet<String>();
        final List<JsonObject> sampleAlerts = new ArrayList<JsonObject>();
        JsonObject alertPreferences;
        final Map<String, JsonObject> watchLocations = new LinkedHashMap<String, JsonObject>();
    }

    /**
     * @param alertsJson {"alerts": [alert, ...]}, each alert as the app reads it (AlertInfo) with a
     *                   unique "id"; "{host}" in a more_info_url is filled in when answering
     * @param keystoreP12 PKCS12 key store holding the server's key and certificate
     */
    public AlertServer(String alertsJson, File keystoreP12, String password)
            throws IOException, GeneralSecurityException {
        JsonObject root = JsonParser.parseString(alertsJson).getAsJsonObject();
        for (JsonElement alert : root.getAsJsonArray("alerts")) {
            if (!alert.getAsJsonObject().has("id")) {
                throw new IllegalArgumentException("alert without an id: " + alert);
            }
            alerts.add(alert.getAsJsonObject());
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreP12)) {
            keyStore.load(in, password.toCharArray());
        }
        // The first TLS provider, as the app's client uses: Conscrypt under Robolectric (which
        // puts it first, where the JDK's own provider then fails to start), the JDK's otherwise.
        // Conscrypt can't layer TLS over a socket whose first byte was read, so https
        // connections are relayed to a TLS server socket of this server (see serve).
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        tlsFactory = context.getServerSocketFactory();
    }

    public AlertServer(File alertsJson, File keystoreP12, String password)
            throws IOException, GeneralSecurityException {
        this(new String(Files.readAllBytes(alertsJson.toPath()), StandardCharsets.UTF_8), keystoreP12, password);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("usage: AlertServer PORT ALERTS_JSON KEYSTORE_P12 [PASSWORD]");
            System.exit(2);
        }
        AlertServer server = new AlertServer(new File(args[1]), new File(args[2]), args.length > 3 ? args[3] : "changeit");
        server.start(Integer.parseInt(args[0]));
        System.out.println(server.host());
        System.err.println("Alert server: https and http on " + server.host() + " (the app's serverIP); Ctrl-C stops it");
        new CountDownLatch(1).await();
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and returns the port bound. */
    public synchronized int start(int port) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        final ServerSocket listening = new ServerSocket();
        listening.setReuseAddress(true);
        listening.bind(new InetSocketAddress(loopback, port));
        final ServerSocket tls = tlsFactory.createServerSocket(0, 50, loopback);
        serverSocket = listening;
        tlsServerSocket = tls;
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "alertserver");
            thread.setDaemon(true);
            return thread;
        });
        pool.execute(() -> accept(listening, tls));
        pool.execute(() -> accept(tls, null));
        return listening.getLocalPort();
    }

    public synchronized void stop() {
        if (serverSocket != null) {
            closeQuietly(serverSocket);
            closeQuietly(tlsServerSocket);
            pool.shutdownNow();
            serverSocket = null;
            tlsServerSocket = null;
        }
    }

    public synchronized int port() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** "127.0.0.1:PORT", the HOST the app is pointed at (its serverIP setting). */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public synchronized Set<String> mrids() {
        return new LinkedHashSet<String>(registrations.keySet());
    }

    /** The device fields last sent for mrid plus its "cookie", or null for an unknown mrid. */
    public synchronized JsonObject registration(String mrid) {
        Registration registration = registrations.get(mrid);
        return registration == null ? null : registration.device.deepCopy();
    }

    /** "lat,lng" as last reported by the registration or a location update, or null. */
    public synchronized String lastLocation(String mrid) {
        Registration registration = registrations.get(mrid);
        return registration == null ? null : registration.lastLocation;
    }

    /** Ids of the alerts (file and sample) already sent to mrid. */
    public synchronized Set<String> sentAlertIds(String mrid) {
        Registration registration = registrations.get(mrid);
        return registration == null ? new LinkedHashSet<String>() : new LinkedHashSet<String>(registration.sentAlertIds);
    }

    /** The alert preferences PUT for mrid, merged ("settings" merged by alert type), or null. */
    public synchronized JsonObject alertPreferences(String mrid) {
        Registration registration = registrations.get(mrid);
        return registration == null || registration.alertPreferences == null ? null : registration.alertPreferences.deepCopy();
    }

    /** mrid's watch locations ({id, name, category, position}) in the order made. */
    public synchronized List<JsonObject> watchLocations(String mrid) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        Registration registration = registrations.get(mrid);
        if (registration != null) {
            for (JsonObject location : registration.watchLocations.values()) {
                result.add(location.deepCopy());
            }
        }
        return result;
    }

    /** The tip mailer's outbox, oldest first. */
    public synchronized List<Tip> tips() {
        return new ArrayList<Tip>(tips);
    }

    private void accept(ServerSocket listening, ServerSocket relayTo) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                try {
                    pool.execute(() -> serve(socket, relayTo));
                } catch (RejectedExecutionException e) {
                    closeQuietly(socket);
                }
            } catch (IOException e) {
                if (!listening.isClosed()) {
                    System.err.println("alertserver: accept failed: " + e);
                }
            }
        }
    }

    /**
     * One request per connection, answered with "Connection: close". On the public port
     * (relayTo set) a connection that opens with a TLS handshake is relayed to the TLS server
     * socket relayTo, whose connections (relayTo null) are served as https.
     */
    private void serve(Socket socket, ServerSocket relayTo) {
        try {
            socket.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = socket.getInputStream();
            if (relayTo != null) {
                PushbackInputStream peek = new PushbackInputStream(in, 1);
                int first = peek.read();
                if (first == -1) {
                    return;
                }
                peek.unread(first);
                if (first == TLS_HANDSHAKE) {
                    relay(socket, peek, relayTo);
                    return;
                }
                in = peek;
            }
            OutputStream out = socket.getOutputStream();
            Request request = Request.read(new BufferedInputStream(in), out);
            Response response;
            if (request == null) {
                response = error(400, "malformed request");
            } else if (request.chunked) {
                response = error(411, "send a Content-Length");
            } else {
                request.secure = relayTo == null;
                response = handle(request);
            }
            out.write(response.toBytes());
            out.flush();
            System.out.println("alertserver: " + (relayTo == null ? "https " : "http ")
                    + (request == null ? "?" : request.method + " " + request.path) + " -> " + response.status);
        } catch (IOException e) {
            System.err.println("alertserver: " + e);
        } finally {
            closeQuietly(socket);
        }
    }

    /** Copies bytes both ways between the phone and the TLS server socket until it has answered. */
    private void relay(Socket phone, InputStream fromPhone, ServerSocket tls) throws IOException {
        try (Socket inner = new Socket(tls.getInetAddress(), tls.getLocalPort())) {
            pool.execute(() -> copy(fromPhone, inner));
            copy(inner.getInputStream(), phone);
        }
    }

    private static void copy(InputStream from, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n = from.read(buffer); n != -1; n = from.read(buffer)) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            // a side has closed: the relay ends
        }
    }

    private synchronized Response handle(Request request) {
        String path = request.path;
        Matcher match;
        if (request.is("POST") && path.equals(REGISTRATIONS)) {
            return register(null, request);
        } else if (request.is("PUT") && (match = REGISTRATION.matcher(path)).matches()) {
            return register(match.group(1), request);
        } else if (request.is("POST") && (match = LOCATION_UPDATE.matcher(path)).matches()) {
            return locationUpdate(match.group(1), request);
        } else if (request.is("PUT") && (match = PREFERENCES.matcher(path)).matches()) {
            return alertPreferences(match.group(1), request);
        } else if (request.is("POST") && (match = SAMPLE_ALERTS.matcher(path)).matches()) {
            return sampleAlert(match.group(1));
        } else if (request.is("POST") && (match = WATCH_LOCATIONS.matcher(path)).matches()) {
            return saveWatchLocation(match.group(1), null, request);
        } else if (request.is("PUT") && (match = WATCH_LOCATION.matcher(path)).matches()) {
            return saveWatchLocation(match.group(1), match.group(2), request);
        } else if (request.is("DELETE") && (match = WATCH_LOCATION.matcher(path)).matches()) {
            return deleteWatchLocation(match.group(1), match.group(2));
        } else if (request.is("GET") && (match = CAP.matcher(path)).matches()) {
            return cap(match.group(1));
        } else if ((request.is("GET") || request.is("POST")) && path.equals(TIP_MAILER)) {
            return tip(request);
        }
        return error(404, "no such resource: " + request.method + " " + path);
    }

    /** POST (mrid null) makes a registration with a new mrid; PUT updates a known one. */
    private Response register(String mrid, Request request) {
        JsonObject body = request.jsonObject();
        if (body == null) {
            return error(400, "a JSON object body is expected");
        }
        Registration registration;
        if (mrid == null) {
            mrid = UUID.randomUUID().toString().replace("-", "");
            registration = new Registration();
            registration.device.addProperty("cookie", mrid);
            registrations.put(mrid, registration);
        } else {
            registration = registrations.get(mrid);
            if (registration == null) {
                return unknownRegistration(mrid);
            }
        }
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            if (!field.getKey().equals("cookie")) {
                registration.device.add(field.getKey(), field.getValue());
            }
        }
        if (Geo.parseLatLng(string(body, "location")) != null) {
            registration.lastLocation = string(body, "location").trim();
        }
        return json(200, registration.device);
    }

    /**
     * Answers {"alerts": [...]}: the alerts whose geometry covers the reported point or one of the
     * phone's watch locations, plus its sample alerts not sent yet; with return_only_new_alerts
     * "true", alerts already sent to this phone are left out.
     */
    private Response locationUpdate(String mrid, Request request) {
        Registration registration = registrations.get(mrid);
        if (registration == null) {
            return unknownRegistration(mrid);
        }
        JsonObject body = request.jsonObject();
        double[] point = body == null ? null : Geo.parseLatLng(string(body, "lat_lon"));
        if (point == null) {
            return error(400, "lat_lon \"lat,lng\" is expected");
        }
        registration.lastLocation = string(body, "lat_lon").trim();
        boolean onlyNew = "true".equalsIgnoreCase(string(body, "return_only_new_alerts"));

        List<double[]> places = new ArrayList<double[]>();
        places.add(point);
        for (JsonObject location : registration.watchLocations.values()) {
            double[] position = Geo.parseLatLng(string(location, "position"));
            if (position != null) {
                places.add(position);
            }
        }

        List<JsonObject> candidates = new ArrayList<JsonObject>(alerts);
        candidates.addAll(registration.sampleAlerts);
        JsonArray answer = new JsonArray();
        for (JsonObject alert : candidates) {
            String id = string(alert, "id");
            boolean sent = registration.sentAlertIds.contains(id);
            boolean pendingSample = registration.sampleAlerts.contains(alert) && !sent;
            if ((onlyNew && sent) || !(pendingSample || coversAny(alert, places))) {
                continue;
            }
            registration.sentAlertIds.add(id);
            answer.add(withHost(alert, request.host(host())));
        }
        JsonObject result = new JsonObject();
        result.add("alerts", answer);
        return json(200, result);
    }

    private Response alertPreferences(String mrid, Request request) {
        Registration registration = registrations.get(mrid);
        if (registration == null) {
            return unknownRegistration(mrid);
        }
        JsonObject body = request.jsonObject();
        if (body == null) {
            return error(400, "a JSON object body is expected");
        }
        if (registration.alertPreferences == null) {
            registration.alertPreferences = new JsonObject();
        }
        JsonObject stored = registration.alertPreferences;
        for (Map.Entry<String, JsonElement> field : body.entrySet()) {
            JsonElement old = stored.get(field.getKey());
            if (field.getKey().equals("settings") && old != null && old.isJsonObject() && field.getValue().isJsonObject()) {
                for (Map.Entry<String, JsonElement> setting : field.getValue().getAsJsonObject().entrySet()) {
                    old.getAsJsonObject().add(setting.getKey(), setting.getValue().deepCopy());
                }
            } else {
                stored.add(field.getKey(), field.getValue().deepCopy());
            }
        }
        return json(200, body);
    }

    /** A circle round the phone's last location, from the sample agency, sent by its next update. */
    private Response sampleAlert(String mrid) {
        Registration registration = registrations.get(mrid);
        if (registration == null) {
            return unknownRegistration(mrid);
        }
        double[] at = Geo.parseLatLng(registration.lastLocation);
        if (at == null) {
            return error(400, "this phone has reported no location");
        }
        long now = System.currentTimeMillis() / 1000;

        JsonObject agency = new JsonObject();
        agency.addProperty("name", "Sample Alerts");
        agency.addProperty("address", "");
        agency.addProperty("sample_agency", true);
        JsonObject circle = new JsonObject();
        circle.addProperty("type", "C");
        circle.addProperty("shape_data", String.format(Locale.US, "%.5f,%.5f:%d", at[0], at[1], SAMPLE_RADIUS_METRES));
        JsonArray geometries = new JsonArray();
        geometries.add(circle);

        JsonObject alert = new JsonObject();
        alert.addProperty("id", "sample-" + nextSampleId++);
        alert.addProperty("title", "Sample Alert");
        alert.addProperty("body", "This is a sample alert, sent at your request to check that this phone receives alerts. No action is needed.");
        alert.addProperty("severity", "low");
        alert.addProperty("alert_type", "info");
        alert.addProperty("sound", "default");
        alert.addProperty("override_mute", false);
        alert.addProperty("enabled", true);
        alert.addProperty("start_at", now);
        alert.addProperty("end_at", now + SAMPLE_LIFETIME_SECONDS);
        alert.add("agency", agency);
        alert.add("geometries", geometries);
        registration.sampleAlerts.add(alert);
        return json(200, alert);
    }

    /** Form fields name, category, position; id null makes a new location with a new id. */
    private Response saveWatchLocation(String mrid, String id, Request request) {
        Registration registration = registrations.get(mrid);
        if (registration == null) {
            return unknownRegistration(mrid);
        }
        JsonObject location;
        if (id == null) {
            location = new JsonObject();
            location.addProperty("id", String.valueOf(nextWatchLocationId++));
        } else {
            location = registration.watchLocations.get(id);
            if (location == null) {
                return error(404, "no watch location " + id);
            }
        }
        Map<String, String> form = decodeForm(request.text());
        String position = form.containsKey("position") ? form.get("position") : string(location, "position");
        if (Geo.parseLatLng(position) == null) {
            return error(400, "position \"lat,lng\" is expected");
        }
        for (String field : new String[] {"name", "category", "position"}) {
            if (form.containsKey(field)) {
                location.addProperty(field, form.get(field));
            }
        }
        registration.watchLocations.put(string(location, "id"), location);
        return json(200, location);
    }

    private Response deleteWatchLocation(String mrid, String id) {
        Registration registration = registrations.get(mrid);
        if (registration == null) {
            return unknownRegistration(mrid);
        }
        JsonObject location = registration.watchLocations.remove(id);
        return location == null ? error(404, "no watch location " + id) : json(200, location);
    }

    /** The CAP document (<alert><info><description>) of a weather alert from the alerts file. */
    private Response cap(String id) {
        JsonObject alert = null;
        for (JsonObject candidate : alerts) {
            if (id.equals(string(candidate, "id"))) {
                alert = candidate;
            }
        }
        if (alert == null || !isWeatherAlert(alert)) {
            return error(404, "no weather alert " + id);
        }
        JsonObject agency = alert.has("agency") ? alert.getAsJsonObject("agency") : new JsonObject();
        String description = alert.has("description") ? string(alert, "description") : string(alert, "body");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">\n");
        element(xml, "  ", "identifier", id);
        element(xml, "  ", "sender", string(agency, "name"));
        element(xml, "  ", "sent", capTime(alert, "start_at"));
        element(xml, "  ", "status", "Actual");
        element(xml, "  ", "msgType", "Alert");
        element(xml, "  ", "scope", "Public");
        xml.append("  <info>\n");
        element(xml, "    ", "category", "Met");
        element(xml, "    ", "event", string(alert, "title"));
        element(xml, "    ", "severity", capSeverity(string(alert, "severity")));
        element(xml, "    ", "effective", capTime(alert, "start_at"));
        element(xml, "    ", "expires", capTime(alert, "end_at"));
        element(xml, "    ", "senderName", string(agency, "name"));
        element(xml, "    ", "headline", string(alert, "title"));
        element(xml, "    ", "description", description);
        xml.append("  </info>\n");
        xml.append("</alert>\n");
        return new Response(200, "application/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET: the tip is all in the query; POST: the query plus an uploaded file (multipart). */
    private Response tip(Request request) {
        byte[] attachment = request.is("POST") ? firstPart(request) : null;
        tips.add(new Tip(decodeForm(request.query), attachment, request.secure));
        return new Response(200, "text/plain; charset=utf-8",
                ("Tip " + tips.size() + " received.").getBytes(StandardCharsets.UTF_8));
    }

    private static boolean coversAny(JsonObject alert, List<double[]> places) {
        if (!alert.has("geometries") || !alert.get("geometries").isJsonArray()) {
            return false;
        }
        for (JsonElement geometry : alert.getAsJsonArray("geometries")) {
            JsonObject shape = geometry.getAsJsonObject();
            for (double[] place : places) {
                if (Geo.covers(string(shape, "type"), string(shape, "shape_data"), place[0], place[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** As AlertInfo.isWeatherAlert. */
    private static boolean isWeatherAlert(JsonObject alert) {
        String agency = alert.has("agency") ? string(alert.getAsJsonObject("agency"), "name") : null;
        return "noaa".equalsIgnoreCase(agency) || "NOAA-Nat'l Weather Service".equalsIgnoreCase(agency)
                || "weather".equalsIgnoreCase(string(alert, "classification"));
    }

    private static JsonObject withHost(JsonObject alert, String host) {
        JsonObject copy = alert.deepCopy();
        String url = string(copy, "more_info_url");
        if (url != null && url.contains(HOST_PLACEHOLDER)) {
            copy.addProperty("more_info_url", url.replace(HOST_PLACEHOLDER, host));
        }
        return copy;
    }

    private static String capSeverity(String severity) {
        if ("high".equalsIgnoreCase(severity)) {
            return "Severe";
        } else if ("medium".equalsIgnoreCase(severity)) {
            return "Moderate";
        } else if ("low".equalsIgnoreCase(severity)) {
            return "Minor";
        }
        return "Unknown";
    }

    /** CAP writes times as 2025-01-01T00:00:00-00:00 (UTC); alert times are epoch seconds. */
    private static String capTime(JsonObject alert, String field) {
        if (!alert.has(field)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'-00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(alert.get(field).getAsLong() * 1000));
    }

    private static void element(StringBuilder xml, String indent, String name, String text) {
        if (text == null) {
            return;
        }
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
        xml.append(indent).append('<').append(name).append('>').append(escaped)
                .append("</").append(name).append(">\n");
    }

    /** The body of the first part of a multipart/form-data body, or null. */
    private static byte[] firstPart(Request request) {
        String type = request.header("content-type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = type.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] body = request.body;
        int start = indexOf(body, bytes("--" + boundary), 0);
        int headers = start < 0 ? -1 : indexOf(body, bytes("\r\n"), start);
        int data = headers < 0 ? -1 : indexOf(body, bytes("\r\n\r\n"), headers);
        if (data < 0) {
            return null;
        }
        data += 4;
        int end = indexOf(body, bytes("\r\n--" + boundary), data);
        if (end < 0) {
            end = body.length;
        }
        byte[] part = new byte[end - data];
        System.arraycopy(body, data, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        for (int i = Math.max(from, 0); i <= data.length - target.length; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** "a=1&b=x%20y" to {a=1, b=x y}; a value that is not valid %-encoding is kept as sent. */
    private static Map<String, String> decodeForm(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (text == null) {
            return fields;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(name), decode(value));
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
    }

    private Response unknownRegistration(String mrid) {
        return error(404, "no mobile registration " + mrid);
    }

    private Response error(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return json(status, body);
    }

    private Response json(int status, JsonElement body) {
        return new Response(status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** An HTTP/1.1 request: request line, headers and a Content-Length body. */
    private static final class Request {
        String method;
        String path;
        String query;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body = new byte[0];
        boolean chunked;
        boolean secure;

        /** Null for an empty or malformed request. */
        static Request read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            int first = line == null ? -1 : line.indexOf(' ');
            int last = line == null ? -1 : line.lastIndexOf(' ');
            if (first <= 0 || last <= first) {
                return null;
            }
            Request request = new Request();
            request.method = line.substring(0, first);
            String target = line.substring(first + 1, last);
            int question = target.indexOf('?');
            request.path = question < 0 ? target : target.substring(0, question);
            request.query = question < 0 ? null : target.substring(question + 1);
            for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.US), header.substring(colon + 1).trim());
                }
            }
            request.chunked = "chunked".equalsIgnoreCase(request.header("transfer-encoding"));
            String length = request.header("content-length");
            if (request.chunked || length == null) {
                return request;
            }
            int size;
            try {
                size = Integer.parseInt(length.trim());
            } catch (NumberFormatException e) {
                return null;
            }
            if (size < 0) {
                return null;
            }
            if ("100-continue".equalsIgnoreCase(request.header("expect"))) {
                out.write(bytes("HTTP/1.1 100 Continue\r\n\r\n"));
                out.flush();
            }
            request.body = new byte[size];
            for (int read = 0; read < request.body.length; ) {
                int n = in.read(request.body, read, request.body.length - read);
                if (n < 0) {
                    throw new IOException("request body ended early");
                }
                read += n;
            }
            return request;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                line.write(b);
            }
            if (b == -1 && line.size() == 0) {
                return null;
            }
            String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
            return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
        }

        boolean is(String name) {
            return method.equals(name);
        }

        String header(String name) {
            return headers.get(name);
        }

        String host(String fallback) {
            String host = header("host");
            return host == null || host.isEmpty() ? fallback : host;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject jsonObject() {
            try {
                JsonElement json = JsonParser.parseString(text());
                return json.isJsonObject() ? json.getAsJsonObject() : null;
            } catch (JsonParseException e) {
                return null;
            }
        }
    }

    private static final class Response {
        final int status;
        final String contentType;
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        byte[] toBytes() {
            String reason;
            switch (status) {
                case 200: reason = "OK"; break;
                case 400: reason = "Bad Request"; break;
                case 404: reason = "Not Found"; break;
                case 411: reason = "Length Required"; break;
                default: reason = "Status";
            }
            String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                    + "Content-Type: " + contentType + "\r\n"
                    + "Content-Length: " + body.length + "\r\n"
                    + "Connection: close\r\n\r\n";
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            all.write(bytes(head), 0, head.length());
            all.write(body, 0, body.length);
            return all.toByteArray();
        }
    }
}
