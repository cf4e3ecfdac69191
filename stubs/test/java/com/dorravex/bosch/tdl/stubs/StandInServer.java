// Stand-in for the TDL cloud server (the REST API the app reaches through the "TDL" preference
// KEY_DEV_URL), which can't be had. HTTPS on 127.0.0.1 with the self-signed certificate of
// stubs/test/standin_server.p12; the same certificate is the app's developer certificate
// res/raw/tdl_cer_base64_format.txt, so the app's own SslContextFactory trusts it and nothing else.
// It serves what webservice/ApiClient calls: POST api/login, api/upload, api/pushnotification.
package com.dorravex.bosch.tdl.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The server's state is chosen by the users it is started with (tenant, user, password,
 * permissions); sessions are made by logging in and dropped by {@link #expireSessions()}.
 * Uploads and push-token registrations it accepted are kept in {@link #uploads} and
 * {@link #registrations}.
 */
public class StandInServer implements Closeable {

    public static final String KEYSTORE = "stubs/test/standin_server.p12";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    /** A login the server accepts, with the permissions it answers. */
    public static final class User {
        public final String tenant, user, password;
        public final Set<String> permissions;

        public User(String tenant, String user, String password, String... permissions) {
            this.tenant = tenant;
            this.user = user;
            this.password = password;
            this.permissions = new LinkedHashSet<>(Arrays.asList(permissions));
        }

        String name() {
            return tenant + "/" + user;
        }
    }

    /** A stored upload: who sent it, the part's file name and the unzipped data log. */
    public static final class Upload {
        public final String user, fileName;
        public final JsonObject log;

        Upload(String user, String fileName, JsonObject log) {
            this.user = user;
            this.fileName = fileName;
            this.log = log;
        }
    }

    /** A push-token registration; user is null when it came without a session. */
    public static final class Registration {
        public final String user, imeiNumber, osname, pushToken;

        Registration(String user, JsonObject body) {
            this.user = user;
            this.imeiNumber = text(body, "imeiNumber");
            this.osname = text(body, "osname");
            this.pushToken = text(body, "pushToken");
        }
    }

    public final List<Upload> uploads = new CopyOnWriteArrayList<>();
    public final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private final List<User> users;
    private final Map<String, User> sessions = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private StandInServer(List<User> users) throws IOException, GeneralSecurityException {
        this.users = users;
        // The first TLS provider of the runtime: under Robolectric that is Conscrypt, as in the app.
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(KEYSTORE))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api/login", postJson(this::login));
        server.createContext("/api/upload", postBytes(this::upload));
        server.createContext("/api/pushnotification", postJson(this::pushNotification));
        server.start();
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static StandInServer start(User... users) throws IOException, GeneralSecurityException {
        return new StandInServer(Arrays.asList(users));
    }

    /** The value for the app's KEY_DEV_URL setting. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Every session token handed out so far becomes invalid. */
    public void expireSessions() {
        sessions.clear();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Body {tenantName, userName, password}: 200 {"x-im-contextId", "permissions"} or 401. */
    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        for (User user : users) {
            if (user.tenant.equals(text(body, "tenantName")) && user.user.equals(text(body, "userName"))
                    && user.password.equals(text(body, "password"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, user);
                JsonObject answer = new JsonObject();
                answer.addProperty("x-im-contextId", token);
                JsonArray permissions = new JsonArray();
                user.permissions.forEach(permissions::add);
                answer.add("permissions", permissions);
                send(exchange, 200, answer);
                return;
            }
        }
        send(exchange, 401, message("Invalid credentials"));
    }

    /** Multipart part "file" holding a gzipped data log, sent with a session of a user allowed to upload. */
    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        User user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-im-contextId")));
        if (user == null) {
            send(exchange, 401, message("Session expired"));
            return;
        }
        if (!user.permissions.contains("UPLOAD_DATA")) {
            send(exchange, 403, message("Upload not permitted for " + user.name()));
            return;
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        String[] part = at < 0 ? null : filePart(body, contentType.substring(at + 9));
        if (part == null) {
            send(exchange, 500, message("No file part in the upload"));
            return;
        }
        JsonObject log;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(part[1].getBytes(StandardCharsets.ISO_8859_1)))) {
            log = JsonParser.parseString(new String(readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, message("The upload is not a gzipped JSON data log"));
            return;
        }
        if (!log.has("uploadPayload")) {
            send(exchange, 500, message("The data log has no uploadPayload"));
            return;
        }
        uploads.add(new Upload(user.name(), part[0], log));
        JsonObject answer = new JsonObject();
        answer.addProperty("stored", uploads.size());
        send(exchange, 200, answer);
    }

    /** Body {imeiNumber, osname, pushToken}: recorded, answered with an empty JSON object. */
    private void pushNotification(HttpExchange exchange, JsonObject body) throws IOException {
        Registration registration = new Registration(userOf(exchange), body);
        if (registration.pushToken == null || registration.pushToken.isEmpty()) {
            send(exchange, 400, message("No push token"));
            return;
        }
        registrations.add(registration);
        send(exchange, 200, new JsonObject());
    }

    private String userOf(HttpExchange exchange) {
        User user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("x-im-contextId")));
        return user == null ? null : user.name();
    }

    /** {file name, content as ISO-8859-1 text} of the part named "file", or null. */
    private static String[] filePart(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary.replace("\"", "")))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            if (headers.contains("name=\"file\"") && part.endsWith("\r\n")) {
                int name = headers.indexOf("filename=\"");
                String fileName = name < 0 ? null : headers.substring(name + 10, headers.indexOf('"', name + 10));
                return new String[]{fileName, part.substring(headerEnd + 4, part.length() - 2)};
            }
        }
        return null;
    }

    private interface JsonHandler {
        void handle(HttpExchange exchange, JsonObject body) throws IOException;
    }

    private interface BytesHandler {
        void handle(HttpExchange exchange, byte[] body) throws IOException;
    }

    private static HttpHandler postJson(JsonHandler handler) {
        return postBytes((exchange, body) -> {
            JsonObject json;
            try {
                json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, message("Body is not a JSON object"));
                return;
            }
            handler.handle(exchange, json);
        });
    }

    private static HttpHandler postBytes(BytesHandler handler) {
        return exchange -> {
            try {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, message("POST only"));
                } else {
                    handler.handle(exchange, readAll(exchange.getRequestBody()));
                }
            } finally {
                exchange.close();
            }
        };
    }

    private static JsonObject message(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("message", text);
        return json;
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
