/*
 * Stand-in for Android's URL handling of http and https (the host's), used where the app runs on a JVM
 * (Robolectric, the run command). Android's HttpURLConnection percent-encodes the characters a URL may not
 * carry (spaces, quotes, non-ASCII, ...) before it sends the request; the JDK's sends them raw, which breaks
 * the request line (e.g. "&category=Kvinder 18-39 år"). These handlers encode the path and query the same
 * way and then hand the URL to the JDK's own http/https handlers. Installed once per JVM by ServerListener.
 */
package stubs.server;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;

public final class HostURLStreamHandlerFactory implements URLStreamHandlerFactory {

    private static boolean installed;

    /** Characters Android encodes besides controls and non-ASCII: in the path, and in the query. */
    private static final String PATH_SET = " \"<>^`{}|", QUERY_SET = " \"'<>";

    /** Sets the factory for this JVM; the JDK's handlers are taken first (a URL made now keeps its handler). */
    public static synchronized void install() {
        if (installed) return;
        try {
            URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(new HostURLStreamHandlerFactory(http, https));
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        installed = true;
    }

    private final URL http, https;

    private HostURLStreamHandlerFactory(URL http, URL https) {
        this.http = http;
        this.https = https;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals("http")) return new Encoding(http, 80);
        if (protocol.equals("https")) return new Encoding(https, 443);
        return null; // the JDK's own handler
    }

    private static final class Encoding extends URLStreamHandler {
        private final URL jdk;
        private final int port;

        Encoding(URL jdk, int port) {
            this.jdk = jdk;
            this.port = port;
        }

        /** The same URL, encoded, on the JDK's handler (a URL made against a context of its protocol takes the context's handler). */
        private URL encoded(URL u) throws MalformedURLException {
            StringBuilder s = new StringBuilder(u.getProtocol()).append("://").append(u.getAuthority());
            encode(s, u.getPath(), PATH_SET);
            if (u.getQuery() != null) encode(s.append('?'), u.getQuery(), QUERY_SET);
            if (u.getRef() != null) s.append('#').append(u.getRef());
            return new URL(jdk, s.toString());
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return encoded(u).openConnection();
        }

        @Override
        protected URLConnection openConnection(URL u, Proxy p) throws IOException {
            return encoded(u).openConnection(p);
        }

        @Override
        protected int getDefaultPort() {
            return port;
        }
    }

    /** Appends text with controls, non-ASCII, the set's characters and a '%' not starting an escape as %XX (UTF-8). */
    static void encode(StringBuilder out, String text, String set) {
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            int n = Character.charCount(c);
            boolean escape = c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2));
            if (c < 0x20 || c >= 0x7f || set.indexOf(c) >= 0 || (c == '%' && !escape)) {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 15, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 15, 16)));
                }
            } else {
                out.appendCodePoint(c);
            }
            i += n;
        }
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
