/*
 * Stand-in for the race's servers (results API, home feed, OnReg event and registration service, workouts,
 * push service) and the outside feeds the app reads (RSS news, Facebook, Instagram, YouTube and Flickr APIs,
 * images). One local process: plain HTTP on 127.0.0.1:18080 and TLS on 443 for the hosts the code writes out
 * (timing.example, the Flickr image farm), which a run maps to 127.0.0.1 with -Djdk.net.hosts.file. Every
 * reply is computed from the data files in stubs/server/data: no canned replies.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LocalServer {
    public static final int PORT = Integer.getInteger("stubs.server.port", 18080);
    public static final int TLS_PORT = Integer.getInteger("stubs.server.tlsPort", 443);
    static final String STORE_PASSWORD = "changeit";

    /** A reply: status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
        static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }
        static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static LocalServer instance;

    final File dir;
    final Properties settings = new Properties();
    final RaceResults race;
    final OnReg onreg;
    final Feeds feeds;
    private HttpServer http;
    private HttpsServer https;
    private ExecutorService executor;
    private SSLContext ssl;
    private boolean stopped;

    LocalServer(File dir) throws Exception {
        this.dir = dir;
        try (Reader in = new InputStreamReader(new FileInputStream(new File(dir, "settings.properties")), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
        race = new RaceResults(this);
        onreg = new OnReg(this);
        feeds = new Feeds(this);
    }

    /** Starts the server unless this JVM (or another process, holding the port) already runs one. */
    public static synchronized void startOnce() {
        if (instance != null) {
            return;
        }
        try {
            LocalServer server = new LocalServer(new File(System.getProperty("stubs.server.data", "stubs/server/data")));
            server.start();
            instance = server;
        } catch (Exception e) {
            System.err.println("[stubs.server] not started: " + e);
        }
    }

    public static synchronized void stopAll() {
        if (instance != null) {
            instance.stop();
            instance = null;
        }
    }

    /**
     * Binds both ports; a port held by another process (e.g. a second test run's server) is taken over once it is
     * free, so replies keep coming when that process ends first.
     */
    void start() throws Exception {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubs-server");
            t.setDaemon(true);
            return t;
        });
        ssl = sslContext();
        if (!bind(true)) {
            Thread retry = new Thread(() -> {
                while (!bind(false)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }, "stubs-server-bind");
            retry.setDaemon(true);
            retry.start();
        }
    }

    private synchronized boolean bind(boolean first) {
        if (stopped) {
            return true;
        }
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
            if (http == null) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress(loopback, PORT), 50);
                    server.createContext("/", this::handle);
                    server.setExecutor(executor);
                    server.start();
                    http = server;
                    System.err.println("[stubs.server] http://127.0.0.1:" + PORT + "/ data " + dir);
                } catch (BindException e) {
                    if (first) {
                        System.err.println("[stubs.server] port " + PORT + " in use: the server there answers until this one can bind");
                    }
                }
            }
            if (https == null) {
                try {
                    HttpsServer server = HttpsServer.create(new InetSocketAddress(loopback, TLS_PORT), 50);
                    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    server.createContext("/", this::handle);
                    server.setExecutor(executor);
                    server.start();
                    https = server;
                    System.err.println("[stubs.server] https://127.0.0.1:" + TLS_PORT + "/");
                } catch (BindException e) {
                    if (first) {
                        System.err.println("[stubs.server] TLS port " + TLS_PORT + " not bound (" + e.getMessage() + "): waiting for it");
                    }
                }
            }
        } catch (IOException e) {
            System.err.println("[stubs.server] " + e);
        }
        return http != null && https != null;
    }

    synchronized void stop() {
        stopped = true;
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        executor.shutdownNow();
    }

    private SSLContext sslContext() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    String.valueOf(exchange.getRequestHeaders().getFirst("Host")));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.text(500, "server error: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    Reply route(String path, Map<String, String> q, String host) throws Exception {
        if (host.startsWith("farm")) {
            return feeds.flickrImage(path);
        } else if (path.startsWith("/api/results")) {
            return race.api(q);
        } else if (path.startsWith("/api/push")) {
            return onreg.push(q);
        } else if (path.startsWith("/onreg/")) {
            return onreg.handle(path.substring("/onreg/".length()), q);
        } else if (path.startsWith("/workouts")) {
            return onreg.workouts(q);
        } else if (path.startsWith("/video/config")) {
            return race.videoConfig(q);
        } else if (path.startsWith("/news/")) {
            return feeds.rss(q);
        } else if (path.startsWith("/social/")) {
            return feeds.social(path.substring("/social/".length()), q);
        } else if (path.startsWith("/img/")) {
            return feeds.image(path.substring("/img/".length()));
        } else if (path.equals("/status")) {
            return Reply.text(200, "ok");
        }
        return Reply.text(404, "not found: " + path);
    }

    /** Query parameters, names in lower case, values decoded. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            q.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    String setting(String key) {
        return settings.getProperty(key, "");
    }

    File file(String name) {
        return new File(dir, name);
    }

    /** Runs the server on its own: java -cp target/test-classes:gson.jar stubs.server.LocalServer */
    public static void main(String[] args) throws Exception {
        LocalServer server = new LocalServer(new File(args.length > 0 ? args[0] : "stubs/server/data"));
        server.start();
        Thread.currentThread().join();
    }
}
