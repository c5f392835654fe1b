// Stand-in for the app's backend, not the real service: an in-memory HTTP (127.0.0.1:80) and HTTPS (127.0.0.1:443)
// server for tests and the start. Routes by path only (origin-form and absolute-form requests), see Api. An HTTPS
// proxy on 127.0.0.1:3128 tunnels every CONNECT to :443, so https to the upload servers' IP literals stays here.
package com.dordevio.bbm.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static volatile State state;
    private static HttpServer http;
    private static HttpsServer https;
    private static File stubs;

    private Backend() {
    }

    /** Starts the stand-in once per JVM; a port already bound (an earlier start) counts as running. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        stubs = stubsDir();
        state = State.load(new File(stubs, "backend/seed.json"));
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        } catch (BindException e) {
            System.out.println("[backend] 127.0.0.1:80 already bound: using the stand-in that runs there");
            http = null;
            return;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        try {
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(new File(stubs, "tls/keystore.p12"))));
        } catch (Exception e) {
            http = null;
            throw new RuntimeException(e);
        }
        java.util.concurrent.ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        for (HttpServer s : new HttpServer[] {http, https}) {
            s.createContext("/", Backend::serve);
            s.setExecutor(pool);
            s.start();
        }
        try {
            ServerSocket proxy = new ServerSocket(3128, 50, InetAddress.getByName("127.0.0.1"));
            pool.execute(() -> {
                while (true) {
                    try {
                        Socket client = proxy.accept();
                        pool.execute(() -> tunnel(client));
                    } catch (Exception e) {
                        return;
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.out.println("[backend] stand-in listening on 127.0.0.1:80 and :443, https proxy on :3128");
    }

    /** Answers a CONNECT (whatever its host) and joins the client to the HTTPS server. */
    private static void tunnel(Socket client) {
        try (Socket c = client; Socket server = new Socket("127.0.0.1", 443)) {
            InputStream in = c.getInputStream();
            for (int last4 = 0, b; last4 != 0x0d0a0d0a; last4 = (last4 << 8) | b) {
                if ((b = in.read()) < 0) {
                    return;
                }
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> pipe(in, server));
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), c);
            up.join();
        } catch (Exception e) {
            // either side closed
        }
    }

    private static void pipe(InputStream in, Socket to) {
        try {
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (Exception e) {
            // either side closed
        }
    }

    public static void main(String[] args) {
        start();
    }

    /** Fresh state from the seed file (POST /stub/reset). */
    static void reset() {
        state = State.load(new File(stubs, "backend/seed.json"));
    }

    /** stubs/ folder: beside the trust store named by -Djavax.net.ssl.trustStore, else ./stubs. */
    private static File stubsDir() {
        String ts = System.getProperty("javax.net.ssl.trustStore");
        if (ts != null && new File(ts).getParentFile() != null && new File(ts).getParentFile().getParentFile() != null) {
            return new File(ts).getAbsoluteFile().getParentFile().getParentFile();
        }
        return new File("stubs").getAbsoluteFile();
    }

    private static SSLContext sslContext(File keystore) throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void serve(HttpExchange ex) {
        try {
            URI uri = ex.getRequestURI();
            Req req = new Req(ex.getRequestMethod(), uri.getPath() == null ? "/" : uri.getPath());
            req.parseForm(uri.getRawQuery());
            req.parseBody(ex.getRequestHeaders().getFirst("Content-Type"), readAll(ex.getRequestBody()));
            if (state.down.contains(req.path)) {
                return; // closed unanswered
            }
            Object out;
            synchronized (Backend.class) {
                if (!(ex instanceof com.sun.net.httpserver.HttpsExchange) && (req.has("token") || req.has("password"))) {
                    state.cleartext.add(req.path);
                }
                out = Api.handle(req);
            }
            Raw raw = out instanceof Raw ? (Raw) out
                    : new Raw(200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            if (Boolean.getBoolean("backend.log")) {
                System.out.println("[backend] " + req.method + " " + uri + " " + req.params + " -> " + raw.status);
            }
            send(ex, raw);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, new Raw(500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8)));
            } catch (Exception ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, Raw raw) throws Exception {
        ex.getResponseHeaders().set("Content-Type", raw.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(raw.status, head ? -1 : (raw.body.length == 0 ? -1 : raw.body.length));
        if (!head && raw.body.length > 0) {
            ex.getResponseBody().write(raw.body);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** A reply that is not the JSON envelope: status, content type, bytes. */
    static final class Raw {
        final int status;
        final String type;
        final byte[] body;

        Raw(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Raw text(int status, String text) {
            return new Raw(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One uploaded file of a multipart body. */
    static final class Part {
        final String field;
        final String filename;
        final byte[] bytes;

        Part(String field, String filename, byte[] bytes) {
            this.field = field;
            this.filename = filename;
            this.bytes = bytes;
        }
    }

    /** A request: method, path, parameters (query string + form body), uploaded files. */
    static final class Req {
        private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
        private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final List<Part> files = new ArrayList<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String s(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        boolean has(String key) {
            return params.containsKey(key);
        }

        int i(String key, int def) {
            try {
                return Integer.parseInt(s(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        double d(String key) {
            try {
                return Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        void parseForm(String raw) throws Exception {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                if (!k.isEmpty()) {
                    params.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        void parseBody(String contentType, byte[] body) throws Exception {
            if (body.length == 0) {
                return;
            }
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
                parseForm(new String(body, StandardCharsets.UTF_8).trim());
                return;
            }
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (!bm.find()) {
                return;
            }
            byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2;
                int next = indexOf(body, delim, start);
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (next < 0 || headEnd < 0 || headEnd > next) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
                Matcher n = NAME.matcher(head);
                Matcher f = FILENAME.matcher(head);
                String field = n.find() ? n.group(1) : "";
                if (f.find()) {
                    files.add(new Part(field, f.group(1), content));
                } else {
                    params.put(field, new String(content, StandardCharsets.UTF_8));
                }
                pos = next;
            }
        }

        private static int indexOf(byte[] data, byte[] what, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
                for (int j = 0; j < what.length; j++) {
                    if (data[i + j] != what[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
