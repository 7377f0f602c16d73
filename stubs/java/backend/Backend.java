// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// HTTPS server on 127.0.0.1:443 (or -Dbackend.ip) answering the pages the app calls, on any host name.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public final class Backend {
    private static Backend running;
    public final State state = new State();
    private final Path seedFile;
    private HttpsServer server;

    private Backend(Path seedFile) { this.seedFile = seedFile; }

    /** Starts the server once per JVM and returns the running instance. */
    public static synchronized Backend start() {
        if (running != null) return running;
        try {
            Backend b = new Backend(Path.of(System.getProperty("backend.seed", "stubs/data/seed.txt")));
            b.reset();
            char[] pass = System.getProperty("backend.storepass", "stubpass").toCharArray();
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/stub-tls/server.jks"))) { ks.load(in, pass); }
            KeyStore only = KeyStore.getInstance("JKS");          // serve alias "stub" only
            only.load(null, null);
            only.setKeyEntry("stub", ks.getKey("stub", pass), pass, ks.getCertificateChain("stub"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(only, pass);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, new SecureRandom());
            b.server = HttpsServer.create(new InetSocketAddress(System.getProperty("backend.ip", "127.0.0.1"), 443), 50);
            b.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            b.server.createContext("/", b::handle);
            b.server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
            b.server.start();
            running = b;
            return b;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start: " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend listening on https://" + System.getProperty("backend.ip", "127.0.0.1") + ":443 (all app hosts), seed " + running.seedFile.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Reloads the seed and forgets everything received. */
    public synchronized void reset() {
        synchronized (state) {
            try { state.load(seedFile); } catch (Exception e) { throw new IllegalStateException("seed: " + e, e); }
        }
    }

    /** One request as the pages see it. */
    static final class Req {
        final String page, method;
        final Map<String, String> p;
        final Map<String, String> query;
        final com.sun.net.httpserver.Headers headers;
        Req(String page, String method, Map<String, String> p, Map<String, String> query, com.sun.net.httpserver.Headers headers) {
            this.page = page; this.method = method; this.p = p; this.query = query; this.headers = headers;
        }
        String get(String k) { return p.getOrDefault(k, ""); }
        String client() { return p.containsKey("obj_cod_cli") ? get("obj_cod_cli") : get("obj_COD_CLI"); }
        String device() {
            for (String k : new String[]{"obj_imei", "obj_os_id", "obj_IMEI"}) if (p.containsKey(k)) return get(k);
            return "";
        }
    }

    /** A reply: status, body and optional headers. */
    static final class Resp {
        int status = 200;
        String body, type = "text/plain; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(String body) { this.body = body; }
        static Resp html(String body) { Resp r = new Resp(body); r.type = "text/html; charset=utf-8"; return r; }
        static Resp json(String body) { Resp r = new Resp(body); r.type = "application/json; charset=utf-8"; return r; }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String page = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            String rawQuery = ex.getRequestURI().getRawQuery();
            Map<String, String> query = parse(rawQuery == null ? "" : rawQuery, true);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).toLowerCase(Locale.ROOT);
            // Bodies are raw "a=b&c=d" with values not URL-encoded (Base64 '+' and '/' kept as sent).
            Map<String, String> p = parse(body, false);
            String method = p.containsKey("method") ? p.get("method") : query.getOrDefault("method", "");
            // Callers that URL-encode their values say so with "charset=UTF-8" (except the marks queue, sent raw),
            // and the consent JSON is always encoded.
            if (ctype.contains("charset=utf-8") && !method.equals("guarda_marcaciones")) p = parse(body, true);
            if (method.equals("nuevo_sincronizar")) p = parse(body, true);            // every field URL-encoded
            if (p.containsKey("obj_Json")) p.put("obj_Json", URLDecoder.decode(p.get("obj_Json"), StandardCharsets.UTF_8));
            if (method.isEmpty() && !query.isEmpty()) method = query.keySet().iterator().next();   // ?controlrollappversion
            Req req = new Req(page, method, p, query, ex.getRequestHeaders());
            Resp resp;
            synchronized (state) {
                state.calls.add(page + " " + method);
                resp = dispatch(req);
            }
            if (resp == null) {
                System.err.println("[backend] unknown method '" + method + "' on " + path);
                resp = new Resp("false¶ERROR¶Método no soportado: " + method);
            }
            byte[] out = resp.body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", resp.type);
            resp.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
            ex.sendResponseHeaders(resp.status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) ex.getResponseBody().write(out);
        } catch (Exception e) {
            System.err.println("[backend] " + e);
            e.printStackTrace();
        }
    }

    private Resp dispatch(Req r) {
        switch (r.page) {
            case "serviceurlfaceid.aspx": return FaceIdPage.handle(state, r);
            case "serviceurlrondas.aspx": return RondasPage.handle(state, r);
            case "serviceurlcontrolss.aspx": return ControlSsPage.handle(state, r);
            case "serviceurlpdc.aspx": return PdcPage.handle(state, r);
            case "cr.data.aspx": return DataPage.handle(state, r);
            default: return null;
        }
    }

    /** Splits "a=b&c=d" on '&' and the first '='; decodes only when asked. */
    static Map<String, String> parse(String s, boolean decode) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            String k = i < 0 ? part : part.substring(0, i), v = i < 0 ? "" : part.substring(i + 1);
            if (decode) {
                try { k = URLDecoder.decode(k, StandardCharsets.UTF_8); v = URLDecoder.decode(v, StandardCharsets.UTF_8); }
                catch (IllegalArgumentException ignored) { }
            }
            if (m.containsKey(k)) k = k + "#2";        // a repeated name keeps both values
            m.putIfAbsent(k, v);
        }
        return m;
    }

    /** Decodes the app's Base64 (Android DEFAULT: wrapped lines; '-' may stand for '='). */
    static String b64d(String s) {
        try { return new String(Base64.getMimeDecoder().decode(s.replace("-", "=").replace("\"", "2")), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return ""; }
    }

    static String b64e(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String now(String pattern) { return new java.text.SimpleDateFormat(pattern).format(new Date()); }
}
