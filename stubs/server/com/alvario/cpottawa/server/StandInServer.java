// A plain stand-in for the device-management server the SDK talks to, which is not rebuilt here (see the class comment).
package com.alvario.cpottawa.server;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A plain stand-in for the device-management server the SDK talks to; that server is not rebuilt here. The JDK's HTTP
 * server on 127.0.0.1, plain HTTP (or HTTPS, below), at these paths:
 * <ul>
 * <li>/bootstrap: answers the bootstrap request with commands computed from its own address: delete the device's
 * non-bootstrap security instances, create security instance /0 (Short Server ID 0, Server URL /register, the
 * security mode and key below) and write /1002/0 with the /ops, /poll and /notify URLs;</li>
 * <li>/register: answers with no commands;</li>
 * <li>/poll, and /ops (except the post of the register replies): answer with the next queued entry, a JSON-RPC
 * request or an array of them, or a bare HTTP status such as 401; nothing when the queue is empty;</li>
 * <li>/notify: answers with nothing;</li>
 * <li>a path given to {@link #serve}: those bytes, as is (a campaign's package, for instance).</li>
 * </ul>
 * Messages it pushes ({@link #push}) wait for the push service, which the tests' AndroidSystem plays, to take them.
 * It prints every request it receives, device replies and notifications included, and what it answers, decrypting
 * and encrypting (AES/CBC/PKCS5Padding, zero IV, the 16-byte pre-shared key) where the security mode asks for it:
 * always at /bootstrap (the device's bootstrap instance is PSK), elsewhere in PSK mode, not in NOSEC mode.
 * <p>
 * Settings (system properties for {@link #fromSettings}): server.port (8080), server.psk (the placeholder the device's
 * bootstrap instance holds), server.security (psk or nosec), server.requests (a file: one queued entry a line),
 * server.request (one entry), server.tls (true: HTTPS instead, with the self-signed certificate of stand-in.p12 beside
 * this file, the one the app bundles as res/raw/server_trust, which the bootstrap then also sets as /0's server
 * identity); main's arguments are entries too.
 */
public final class StandInServer {
    public static final String PLACEHOLDER_PSK = "PSK_PLACEHOLDER0";
    public static final String KEY_STORE = "stubs/server/com/alvario/cpottawa/server/stand-in.p12";

    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*(\"[^\"]*\"|\\d+)");

    private final HttpServer http;
    private final SecretKeySpec key;
    private final boolean psk;
    private final Deque<String> queued = new ConcurrentLinkedDeque<>();
    private final Deque<String> pushed = new ConcurrentLinkedDeque<>();
    private final Map<String, BlockingQueue<String>> received = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile boolean registerRepliesDue;
    private byte[] certificate;

    /** Starts it on the given port (0: a free one), with that pre-shared key; psk false gives NOSEC. */
    public StandInServer(int port, String key, boolean psk) throws IOException {
        this(port, key, psk, false);
    }

    /** The same, serving HTTPS with the key store's certificate where tls is true. */
    public StandInServer(int port, String key, boolean psk, boolean tls) throws IOException {
        this.key = new SecretKeySpec(key.getBytes(UTF_8), "AES");
        this.psk = psk;
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
            http = https;
        } else {
            http = HttpServer.create(address, 0);
        }
        http.createContext("/", this::handle);
        http.start();
        System.out.println("stand-in server: bootstrap URL " + url("/bootstrap") + ", security " + (psk ? "PSK" : "NOSEC"));
    }

    /** Starts it with the settings the system properties give, and queues the requests they name and the given ones. */
    public static StandInServer fromSettings(String... requests) throws IOException {
        StandInServer server = new StandInServer(Integer.getInteger("server.port", 8080),
                System.getProperty("server.psk", PLACEHOLDER_PSK), !"nosec".equals(System.getProperty("server.security")),
                Boolean.getBoolean("server.tls"));
        String file = System.getProperty("server.requests");
        if (file != null) {
            Files.readAllLines(Paths.get(file)).stream().filter(l -> !l.isBlank()).forEach(server::queue);
        }
        if (System.getProperty("server.request") != null) {
            server.queue(System.getProperty("server.request"));
        }
        server.queue(requests);
        return server;
    }

    public static void main(String[] args) throws IOException {
        fromSettings(args);
    }

    public String url(String path) {
        return (http instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /** Queues entries, each served whole at one poll or operations post. */
    public void queue(String... entries) {
        queued.addAll(Arrays.asList(entries));
    }

    /** Serves the bytes at the path from now on. */
    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    /** Queues a push message (a JSON-RPC request or an array of them), for the push service to take to the device. */
    public void push(String message) {
        pushed.add(message);
    }

    /** The next message pushed and not yet taken, or null. */
    public String nextPush() {
        return pushed.poll();
    }

    public int pending() {
        return queued.size();
    }

    /** The next body received at the path (decrypted), waiting up to the given seconds; null if none came. */
    public String next(String path, long seconds) throws InterruptedException {
        return inbox(path).poll(seconds, TimeUnit.SECONDS);
    }

    public void stop() {
        http.stop(0);
    }

    private SSLContext tlsContext() throws IOException {
        char[] password = "stand-in".toCharArray();
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            certificate = store.getCertificate("stand-in").getEncoded();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private BlockingQueue<String> inbox(String path) {
        return received.computeIfAbsent(path, p -> new LinkedBlockingQueue<>());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] file = files.get(path);
        if (file != null) {
            System.out.println("-> " + exchange.getRequestMethod() + " " + path + "\n<- " + file.length + " bytes");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(file);
            }
            return;
        }
        boolean encrypted = psk || path.equals("/bootstrap");
        String body = decrypt(exchange.getRequestBody().readAllBytes(), encrypted);
        StringBuilder log = new StringBuilder("-> " + exchange.getRequestMethod() + " " + path);
        for (String header : new String[] {"X-Client-Id", "X-App-Id", "X-App-Version"}) {
            String value = exchange.getRequestHeaders().getFirst(header);
            if (value != null) {
                log.append(' ').append(header).append('=')
                        .append(encrypted ? decrypt(Base64.getDecoder().decode(value), true) : value);
            }
        }
        System.out.println(log + (body.isEmpty() ? "" : "\n   " + body));
        String answer;
        switch (path) {
            case "/bootstrap":
                answer = envelope(body, bootstrapCommands());
                break;
            case "/register":
                registerRepliesDue = true;
                answer = envelope(body, "");
                break;
            case "/ops":
                answer = registerRepliesDue ? "" : next();
                registerRepliesDue = false;
                break;
            case "/poll":
                answer = next();
                break;
            case "/notify":
                answer = "";
                break;
            default:
                answer = "404";
        }
        inbox(path).add(body);
        System.out.println("<- " + (answer.isEmpty() ? "(nothing)" : answer));
        if (answer.matches("\\d{3}")) {
            exchange.sendResponseHeaders(Integer.parseInt(answer), -1);
        } else {
            byte[] out = answer.isEmpty() ? new byte[0] : encrypted ? cipher(Cipher.ENCRYPT_MODE, answer.getBytes(UTF_8))
                    : answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
        exchange.close();
    }

    private String next() {
        String entry = queued.poll();
        return entry == null ? "" : entry;
    }

    private String bootstrapCommands() {
        String security = psk ? "{\"n\":\"2\",\"v\":\"0\"},{\"n\":\"5\",\"sv\":\""
                + Base64.getEncoder().encodeToString(key.getEncoded()) + "\"}" : "{\"n\":\"2\",\"v\":\"3\"}";
        return "{\"jsonrpc\":\"2.0\",\"id\":\"b0\",\"method\":\"delete\",\"params\":{\"uri\":\"/0\"}},"
                + "{\"jsonrpc\":\"2.0\",\"id\":\"b1\",\"method\":\"create\",\"params\":{\"uri\":\"/0\",\"data\":{\"e\":["
                + "{\"n\":\"0\",\"sv\":\"" + url("/register") + "\"},{\"n\":\"1\",\"bv\":\"false\"}," + security
                + (certificate == null ? "" : ",{\"n\":\"4\",\"sv\":\"" + Base64.getEncoder().encodeToString(certificate) + "\"}")
                + ",{\"n\":\"10\",\"v\":\"0\"}]}}},"
                + "{\"jsonrpc\":\"2.0\",\"id\":\"b2\",\"method\":\"write\",\"params\":{\"uri\":\"/1002/0\",\"data\":{\"e\":["
                + "{\"n\":\"1\",\"sv\":\"" + url("/ops") + "\"},{\"n\":\"2\",\"sv\":\"" + url("/poll") + "\"},"
                + "{\"n\":\"3\",\"sv\":\"" + url("/notify") + "\"}]}}}";
    }

    private static String envelope(String request, String commands) {
        Matcher id = ID.matcher(request);
        return "{\"jsonrpc\":\"2.0\",\"id\":" + (id.find() ? id.group(1) : "\"0\"")
                + ",\"result\":{\"status\":\"P2M_205_CONTENT\",\"commands\":[" + commands + "]}}";
    }

    private String decrypt(byte[] data, boolean encrypted) {
        if (encrypted && data.length > 0) {
            try {
                return new String(cipher(Cipher.DECRYPT_MODE, data), UTF_8);
            } catch (IllegalStateException e) {
                return "(not decryptable with the key: " + data.length + " bytes) " + new String(data, UTF_8);
            }
        }
        return new String(data, UTF_8);
    }

    private byte[] cipher(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
