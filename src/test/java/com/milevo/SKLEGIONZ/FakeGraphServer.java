package com.milevo.SKLEGIONZ;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for Facebook's Graph servers, at the HTTP level: each https request is answered
 * with the JSON a test gave for its path (the API version left out), or 404. The URLs of the
 * player's own queries (/me/...) are kept in requested.
 */
public final class FakeGraphServer {
    public static final Map<String, String> answers = new ConcurrentHashMap<String, String>();
    public static final CopyOnWriteArrayList<URL> requested = new CopyOnWriteArrayList<URL>();
    private static boolean installed = false;

    private FakeGraphServer() {
    }

    /** The JVM takes one stream handler factory, so this installs it once. */
    public static synchronized void install() {
        answers.clear();
        requested.clear();
        if (!installed) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected java.net.URLConnection openConnection(URL url) {
                    // The SDK's own app-settings query comes from a background thread at any time.
                    if (path(url).startsWith("/me/")) {
                        requested.add(url);
                    }
                    return new Connection(url);
                }
            });
            installed = true;
        }
    }

    private static String path(URL url) {
        return url.getPath().replaceFirst("^/v[0-9.]+/+", "/");
    }

    private static final class Connection extends HttpURLConnection {
        private final String answer;

        Connection(URL url) {
            super(url);
            answer = answers.get(path(url));
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        @Override
        public int getResponseCode() {
            return answer == null ? HTTP_NOT_FOUND : HTTP_OK;
        }

        @Override
        public InputStream getInputStream() throws FileNotFoundException {
            if (answer == null) {
                throw new FileNotFoundException(url.toString());
            }
            return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            String error = "{\"error\":{\"message\":\"Unknown path\",\"code\":803}}";
            return new ByteArrayInputStream(error.getBytes(StandardCharsets.UTF_8));
        }
    }
}
