// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// ServiceUrlRondas.aspx: rounds, points, scans, counters, logins, holidays and standby.
package backend;

import java.util.*;

import static backend.Backend.*;
import static backend.State.rec;

/**
 * Answers round-related requests by switching on the request method, and returns text replies
 * whose fields are joined by ¶ and records by §, or null for a method it does not handle. Rounds
 * and points come from seeded rows looked up by company, while scans, saved rounds, each device's
 * active round and standby entries live in the shared State. A round started with inicia_ronda is
 * kept per device until guardaRonda removes it. If no scanned item named a round, that stored
 * entry supplies the company and round id. Media for a saved round is joined in parts by Parts
 * under the round's key.
 */
final class RondasPage {
    // ronda seed row: 0 emp, 1 id, 2 ceco, 3 nombre, 4 horas, 5 dias LMMJVSD, 6 tolerancia, 7 puntos
    static Resp handle(State s, Req r) {
        String cli = r.client(), dev = r.device();
        boolean known = s.client(cli) != null;
        switch (r.method) {
            case "sincroniza_rondas": {
                List<String> recs = new ArrayList<>();
                for (String[] ro : rondas(s, cli)) recs.add(record(s, ro));
                return new Resp(!known ? "ERROR: Cliente no existe" : recs.isEmpty() ? "ERROR: SIN RONDAS" : String.join("§", recs));
            }
            case "puntos_cecos": {
                List<String> recs = new ArrayList<>();
                for (String[] p : s.rows("punto", 0, r.get("obj_emp")))
                    if (p[1].equals(r.get("obj_cc"))) recs.add(p[0] + "¶" + p[1].replace("-", "¶") + "¶" + p[2] + "¶" + p[3]);
                return new Resp(recs.isEmpty() ? "ERROR: SIN PUNTOS" : String.join("§", recs));
            }
            case "get_ronda_cecos": {
                for (String[] ro : s.rows("ronda", 0, r.get("obj_emp")))
                    if (ro[2].equals(r.get("obj_cecos"))) return new Resp("true¶" + ro[1] + "¶" + ro[3] + "¶" + ro[4]);
                return new Resp("false¶Sin ronda para el CECO");
            }
            case "valida_qr_ronda": {
                String[] p = punto(s, r.get("obj_emp"), r.get("obj_id_punto"));
                s.scans.add(rec("device", dev, "emp", r.get("obj_emp"), "punto", r.get("obj_id_punto"), "origen", "valida_qr_ronda", "valido", String.valueOf(p != null)));
                if (p == null) return new Resp("false");
                String[] c = s.ceco(p[0], p[1]);
                return new Resp("true¶" + b64e("Punto válido: " + p[3] + " - " + (c == null ? p[1] : c[6])));
            }
            case "inicia_ronda": {
                String[] ro = ronda(s, r.get("obj_emp"), r.get("obj_id_ronda"));
                if (ro == null) return new Resp("false¶Ronda no existe");
                s.activeRound.put(dev, rec("emp", ro[0], "id_ronda", ro[1], "hora", r.get("obj_hora_ronda"), "fecha", r.get("obj_fecha_hora")));
                return new Resp("true¶Ronda iniciada");
            }
            case "ultimo_punto_marcado": {
                // "QR;emp;id_ronda;id_punto;fecha;lat;lon;;...&"
                String[] f = r.get("obj_punto").replace("&", "").split(";", -1);
                if (f.length < 5) return new Resp("false¶Punto no válido");
                String[] ro = ronda(s, f[1], f[2]);
                boolean ok = punto(s, f[1], f[3]) != null && (f[2].equals("-1") || ro != null && Arrays.asList(ro[7].split(",")).contains(f[3]));
                s.scans.add(rec("device", dev, "emp", f[1], "ronda", f[2], "punto", f[3], "fecha", f[4], "origen", "ultimo_punto_marcado", "valido", String.valueOf(ok)));
                return new Resp(ok ? "true" : "false¶Punto no pertenece a la ronda");
            }
            case "guarda_ronda_online": {
                if (!known) return new Resp("ERROR: Cliente no existe");
                return new Resp("OK¶" + guardaRonda(s, r, b64d(r.get("obj_ronda")), b64d(r.get("obj_img_ronda"))));
            }
            case "guarda_rondas": {
                if (!known) return new Resp("ERROR: Cliente no existe");
                int n = 0;
                for (String e : b64d(r.get("obj_rondas")).split("§")) {
                    if (e.isBlank()) continue;
                    String[] d = e.split("\\[", 2);
                    guardaRonda(s, r, d[0], d.length > 1 ? d[1] : "");
                    n++;
                }
                return new Resp("OK¶" + n);
            }
            case "guarda_ronda_multimedia_por_partes": return Parts.add(s, b64d(r.get("obj_llave")), r.get("obj_corr_multimedia"),
                    r.get("obj_parte"), r.get("obj_parte_total"), b64d(r.get("obj_multimedia")), s.rounds);
            case "get_contadores": {
                long dia = Kpi.day(r.get("obj_dia"));
                List<String> recs = new ArrayList<>();
                for (String[] ro : rondas(s, cli)) {
                    int hechas = 0;
                    for (Map<String, String> x : s.rounds)
                        if (cli.equals(x.get("cod_cli")) && ro[1].equals(x.get("id_ronda")) && Kpi.day(x.get("fecha")) == dia) hechas++;
                    recs.add(ro[1] + "¶" + ro[3] + "¶" + hechas + "¶" + ro[4].split(";").length);
                }
                return new Resp(!known ? "ERROR: Cliente no existe" : String.join("§", recs));
            }
            case "es_dia_feriado": {
                long d = Kpi.day(r.get("obj_dia"));
                for (String[] f : s.rows("feriado")) if (Kpi.day(f[0]) == d) return new Resp("true");
                return new Resp(known ? "false" : "ERROR: Cliente no existe");
            }
            case "login_usu": {
                String[] w = s.worker(cli, r.get("obj_rut"));
                if (w == null || !Boolean.parseBoolean(w[10])) return new Resp("false¶Usuario no autorizado");
                return new Resp("true¶" + w[3] + "¶" + w[7] + "¶" + w[1] + "¶" + w[5] + "¶" + w[6] + "¶" + w[1] + "-" + w[2]);
            }
            case "login_ronda": {
                String[] w = s.worker(cli, r.get("obj_rut"));
                if (w == null || !w[5].equals(r.get("obj_emp"))) return new Resp("false¶RUT no autorizado para esta empresa");
                return new Resp("true¶" + w[3] + "¶" + w[1] + "¶" + w[5]);
            }
            case "param_login_ronda": {
                if (s.first("empresa", 1, r.get("obj_emp")) == null) return new Resp("false¶Empresa no existe");
                return new Resp("true¶" + (s.rows("ronda", 0, r.get("obj_emp")).isEmpty() ? "NO" : "SI"));
            }
            case "gmotivos_standby": {
                StringBuilder b = new StringBuilder("true");
                for (String[] m : s.rows("motivo_standby")) b.append("§").append(m[0]).append("¶").append(m[1]);
                return new Resp(b.toString());
            }
            case "standby_actual": {
                Map<String, String> st = s.standby.get(dev);
                return new Resp(st == null ? "false¶Sin standby activo" : "true¶" + st.get("motivo") + "¶" + st.get("obs") + "¶" + st.get("inicio"));
            }
            case "ingreso_standby": {
                String[] m = s.first("motivo_standby", 0, r.get("obj_motivo"));
                if (m == null) m = s.first("motivo_standby", 1, r.get("obj_motivo"));
                if (m == null) return new Resp("false¶Motivo no válido");
                if (s.standby.containsKey(dev)) return new Resp("false¶Ya existe un standby activo");
                Map<String, String> st = rec("cod_cli", cli, "device", dev, "motivo", m[1], "obs", r.get("obj_obs"), "inicio", now("dd-MM-yyyy HH:mm:ss"));
                s.standby.put(dev, st);
                s.standbyLog.add(st);
                return new Resp("true¶Standby registrado");
            }
            case "quitar_standby": {
                Map<String, String> st = s.standby.remove(dev);
                if (st == null) return new Resp("false¶No hay standby activo");
                st.put("fin", now("dd-MM-yyyy HH:mm:ss"));
                return new Resp("true¶Standby finalizado");
            }
            default: return null;
        }
    }

    private static List<String[]> rondas(State s, String cli) {
        List<String[]> out = new ArrayList<>();
        for (String[] e : s.rows("empresa", 0, cli)) out.addAll(s.rows("ronda", 0, e[1]));
        return out;
    }

    static String[] ronda(State s, String emp, String id) {
        for (String[] ro : s.rows("ronda", 0, emp)) if (ro[1].equals(id)) return ro;
        return null;
    }

    static String[] punto(State s, String emp, String id) {
        for (String[] p : s.rows("punto", 0, emp)) if (p[2].equals(id)) return p;
        return null;
    }

    /** 31 fields: SI, emp, id, ceco, codigo, nombre, horas, 7 day flags, tolerancia, nombre, cant, puntos, instalacion, ... */
    private static String record(State s, String[] ro) {
        String[] c = s.ceco(ro[0], ro[2]), e = s.first("empresa", 1, ro[0]);
        List<String> f = new ArrayList<>(List.of("SI", ro[0], ro[1], ro[2], c[5], ro[3], ro[4]));
        for (char d : ro[5].toCharArray()) f.add(String.valueOf(d == '1'));
        String[] pts = ro[7].split(",");
        f.addAll(List.of(ro[6], ro[3], String.valueOf(pts.length), ro[7], c[6], e == null ? "" : e[2], String.valueOf(pts.length), ro[6],
                c[9], c[10], c[7], c[8], c[1], c[2], c[3], c[4], now("dd-MM-yyyy HH:mm")));
        return String.join("¶", f);
    }

    /** Stores a sent round; scanned points ("QR;emp;ronda;punto;fecha;...", split by &) are checked against the round. */
    private static String guardaRonda(State s, Req r, String ronda, String media) {
        String key = s.newKey();
        String emp = "", id = "";
        int ok = 0, bad = 0;
        for (String item : ronda.split("&")) {
            String[] f = item.split(";", -1);
            if (f.length < 4 || !f[0].equals("QR")) continue;
            emp = f[1]; id = f[2].equals("-1") ? id : f[2];
            String[] ro = ronda(s, f[1], f[2]);
            if (punto(s, f[1], f[3]) != null && (ro == null || Arrays.asList(ro[7].split(",")).contains(f[3]))) ok++; else bad++;
        }
        Map<String, String> act = s.activeRound.remove(r.device());
        if (act != null && id.isEmpty()) { emp = act.get("emp"); id = act.get("id_ronda"); }
        s.rounds.add(rec("llave", key, "cod_cli", r.client(), "device", r.device(), "emp", emp, "id_ronda", id, "puntos_validos", String.valueOf(ok),
                "puntos_invalidos", String.valueOf(bad), "fecha", now("dd-MM-yyyy HH:mm:ss"), "ronda", ronda, "multimedia", media));
        return key;
    }
}
