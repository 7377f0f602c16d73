// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// In-memory state: the seed rows (read-only catalogue) plus everything the app has sent.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class State {
    /** Seed rows by kind (first field of each seed line), fields after the kind. */
    public final Map<String, List<String[]>> seed = new LinkedHashMap<>();

    // ---- state changed by requests (public so tests can assert on it) ----
    public final Map<String, String> linkedDevices = new LinkedHashMap<>();     // device id -> client code
    public final Map<String, Boolean> versionActive = new LinkedHashMap<>();    // client code -> active
    public final Map<String, String> versionCodes = new LinkedHashMap<>();      // device id -> version code
    public final Map<String, String> pushTokens = new LinkedHashMap<>();        // device id -> token
    public final Map<String, Map<String, String>> lastConnection = new LinkedHashMap<>(); // device -> data
    public final Map<String, Map<String, String>> standby = new LinkedHashMap<>();        // device -> active standby
    public final Map<String, Map<String, String>> activeRound = new LinkedHashMap<>();    // device -> started round
    public final Map<String, StringBuilder> mediaParts = new LinkedHashMap<>();            // key#corr -> joined parts
    public final Map<String, String> pins = new LinkedHashMap<>();             // rut -> pin (seeded, may change)
    public final Set<String> pendingConfig = new LinkedHashSet<>();            // devices whose config changed
    public final List<Map<String, String>> marks = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> onlineMarkChecks = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> enrolments = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> rounds = new CopyOnWriteArrayList<>();        // rounds sent
    public final List<Map<String, String>> scans = new CopyOnWriteArrayList<>();         // scanned points
    public final List<Map<String, String>> tasks = new CopyOnWriteArrayList<>();         // new tasks accepted
    public final List<Map<String, String>> controlActivities = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> standbyLog = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();      // solicitudes
    public final List<Map<String, String>> suggestions = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> panicAlerts = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> consents = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> trains = new CopyOnWriteArrayList<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();
    /** Every call as "page method", in arrival order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public volatile String appVersion = "5.0.0";
    public volatile String appVersionDev = "5.0.0";
    private int nextKey = 1000;

    void load(Path file) throws Exception {
        seed.clear();
        for (Collection<?> c : List.of(linkedDevices.keySet(), versionActive.keySet(), versionCodes.keySet(), pushTokens.keySet(),
                lastConnection.keySet(), standby.keySet(), activeRound.keySet(), mediaParts.keySet(), pins.keySet(), pendingConfig, marks,
                onlineMarkChecks, enrolments, rounds, scans, tasks, controlActivities, standbyLog, requests, suggestions,
                panicAlerts, consents, trains, logs, calls)) c.clear();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            seed.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
        }
        for (String[] c : rows("cliente")) versionActive.put(c[0], Boolean.parseBoolean(c[3]));
        for (String[] w : rows("colaborador")) {
            if (!Rut.dv(w[1]).equalsIgnoreCase(w[2])) System.err.println("[backend] seed: wrong check digit for " + w[1]);
            pins.put(w[1], w[4]);
        }
        String[] v = rows("app_version").isEmpty() ? null : rows("app_version").get(0);
        if (v != null) { appVersion = v[0]; appVersionDev = v[1]; }
        nextKey = 1000;
    }

    public List<String[]> rows(String kind) { return seed.getOrDefault(kind, List.of()); }

    /** Rows of a kind whose field i equals value. */
    public List<String[]> rows(String kind, int i, String value) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : rows(kind)) if (r.length > i && r[i].equals(value)) out.add(r);
        return out;
    }

    public String[] first(String kind, int i, String value) {
        List<String[]> r = rows(kind, i, value);
        return r.isEmpty() ? null : r.get(0);
    }

    public String[] client(String code) { return code == null ? null : first("cliente", 0, code); }

    /** Worker of a client by RUT given in any usual form (12.345.678-5, 12345678-5, 123456785, 12345678). */
    public String[] worker(String client, String rut) {
        String body = Rut.body(rut);
        if (body == null) return null;
        for (String[] w : rows("colaborador"))
            if ((client == null || w[0].equals(client)) && w[1].equals(body)) return w;
        return null;
    }

    /** Worker of a client by PIN. */
    public String[] workerByPin(String client, String pin) {
        for (String[] w : rows("colaborador", 0, client)) if (pin != null && pin.equals(pins.get(w[1]))) return w;
        return null;
    }

    /** Cost centre by emp and "cli-suc-ins". */
    public String[] ceco(String emp, String code) {
        for (String[] c : rows("ceco", 0, emp)) if ((c[2] + "-" + c[3] + "-" + c[4]).equals(code)) return c;
        return null;
    }

    /** The portal changes field i (1..38) of a client's config: its linked devices are told to download it. */
    public synchronized void changeConfig(String client, int i, String value) {
        String[] cfg = first("config", 0, client);
        String[] f = cfg[1].split(";", -1);
        f[i - 1] = value;
        cfg[1] = String.join(";", f);
        linkedDevices.forEach((dev, cli) -> { if (cli.equals(client)) pendingConfig.add(dev); });
    }

    public synchronized String newKey() { return String.valueOf(++nextKey); }

    static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        return m;
    }

    /** Chilean RUT helpers. */
    public static final class Rut {
        public static String dv(String body) {
            int s = 0, m = 2;
            for (int i = body.length() - 1; i >= 0; i--) { s += (body.charAt(i) - '0') * m; m = m == 7 ? 2 : m + 1; }
            int r = 11 - s % 11;
            return r == 11 ? "0" : r == 10 ? "K" : String.valueOf(r);
        }

        /** Number without check digit, or null when the text is not a RUT (a check digit given must be right). */
        public static String body(String rut) {
            if (rut == null) return null;
            String t = rut.replace(".", "").trim().toUpperCase();
            if (t.matches("[0-9]{6,8}")) return t;
            if (t.matches("[0-9]{6,8}-?[0-9K]")) {
                String b = t.replace("-", "").substring(0, t.replace("-", "").length() - 1);
                return dv(b).equals(t.substring(t.length() - 1)) ? b : null;
            }
            return null;
        }
    }
}
