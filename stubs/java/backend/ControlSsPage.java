// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// ServiceUrlControlSS.aspx: service-control activities, tasks, supervisor cost centres, maintenance and trains.
package backend;

import java.util.*;

import static backend.Backend.*;
import static backend.State.rec;

final class ControlSsPage {
    static Resp handle(State s, Req r) {
        String cli = r.client(), dev = r.device();
        boolean known = s.client(cli) != null;
        switch (r.method) {
            case "sincroniza_control_ss": {
                if (s.worker(cli, r.get("obj_col")) == null) return new Resp("false§Usuario no encontrado");
                List<String> act = new ArrayList<>(), tar = new ArrayList<>(), pre = new ArrayList<>();
                for (String[] a : s.rows("actividad")) act.add(String.join("¶", a));
                for (String[] t : s.rows("tarea")) tar.add(String.join("¶", t));
                for (String[] p : s.rows("pregunta")) pre.add(String.join("¶", p) + "¶false");
                return new Resp("true§" + String.join("↓", act) + "§" + String.join("↓", tar) + "§" + String.join("↓", pre) + "§" + now("dd-MM-yyyy HH:mm:ss"));
            }
            case "get_cecos_col": {
                String[] w = s.worker(cli, r.get("obj_col"));
                if (w == null) return new Resp("false§Usuario no encontrado");
                List<String> out = new ArrayList<>();
                for (String cc : w[11].split(",")) {
                    String[] c = s.ceco(w[5], cc);
                    if (c != null) out.add(c[0] + "¶" + cc + "¶" + c[5] + "¶" + c[6]);
                }
                return new Resp("true§" + String.join("↓", out));
            }
            case "sincroniza_tareas_new": {
                String[] w = s.worker(cli, r.get("obj_rut_login"));
                List<String> out = new ArrayList<>();
                if (w != null)
                    for (String[] tc : s.rows("tarea_col", 0, w[1]))
                        for (String[] t : s.rows("tarea")) if (t[0].equals(tc[1]) && t[1].equals(tc[2]) && t[2].equals(tc[3])) out.add(String.join("¶", t));
                return new Resp(out.isEmpty() ? "false§Sin tareas asignadas" : "true§" + String.join("↓", out));
            }
            case "guarda_tarea_new": return tarea(s, r);
            case "guarda_actividad_online": {
                if (!known) return new Resp("ERROR¶Cliente no existe");
                String key = s.newKey();
                String act = b64d(r.get("obj_act"));
                String[] f = act.split("§", -1);
                s.controlActivities.add(rec("llave", key, "cod_cli", cli, "device", dev, "col", r.get("obj_col"), "ceco", f[0],
                        "actividad", f.length > 1 ? f[1] : "", "tarea", f.length > 2 ? f[2] : "", "texto", act,
                        "ruta", b64d(r.get("obj_act_ruta")), "multimedia", b64d(r.get("obj_act_miltimedia")), "multimedia_en_partes", r.get("obj_mult_partes")));
                return new Resp("OK¶" + key);
            }
            case "guarda_control_ss_pdte": {
                if (!known) return new Resp("ERROR¶Cliente no existe");
                int n = 0;
                for (String e : b64d(r.get("obj_control_ss")).split("↕")) {
                    if (e.isBlank()) continue;
                    String[] d = e.split("\\[", -1);
                    s.controlActivities.add(rec("llave", s.newKey(), "cod_cli", cli, "device", dev, "texto", d[0], "ruta", d.length > 1 ? d[1] : "",
                            "multimedia", d.length > 2 ? d[2] : "", "col", d.length > 3 ? d[3] : "", "pendiente", "true"));
                    n++;
                }
                return new Resp("OK¶" + n);
            }
            case "guarda_actividad_multimedia_por_partes": return Parts.add(s, b64d(r.get("obj_llave")), r.get("obj_corr_multimedia"),
                    r.get("obj_parte"), r.get("obj_parte_total"), b64d(r.get("obj_act_miltimedia")), s.controlActivities);
            case "gdatos_mantenimiento": {
                String[] w = s.worker(cli, r.get("obj_col"));
                if (w == null) return new Resp("false§Usuario no encontrado");
                List<String> emp = new ArrayList<>(), cc = new ArrayList<>(), col = new ArrayList<>();
                for (String[] e : s.rows("empresa", 0, cli)) {
                    emp.add(e[1] + "¶" + e[2]);
                    for (String[] c : s.rows("ceco", 0, e[1])) cc.add(c[0] + "¶" + c[2] + "-" + c[3] + "-" + c[4] + "¶" + c[6]);
                }
                for (String[] x : s.rows("colaborador", 0, cli)) col.add(x[1] + "-" + x[2] + "¶" + x[3]);
                int trenes = 0;
                for (Map<String, String> t : s.trains) if (t.get("dia").equals(r.get("obj_dia")) && t.get("cod_cli").equals(cli)) trenes++;
                return new Resp("true§" + String.join("↓", emp) + "§" + String.join("↓", cc) + "§D¶Día↓N¶Noche§" + String.join("↓", col)
                        + "§" + (trenes == 0 ? 0 : 1) + "§" + trenes);
            }
            case "sincroniza_limpieza": {
                if (!known) return new Resp("false§Cliente no existe");
                StringBuilder b = new StringBuilder("true§" + r.get("obj_id_limpieza"));
                for (Map<String, String> t : s.trains)
                    if (t.get("cod_cli").equals(cli) && t.get("dia").equals(r.get("obj_dia_sel"))) b.append("§").append(t.get("tren")).append("¶").append(t.get("estado"));
                return new Resp(b.toString());
            }
            case "save_tren": {
                if (r.get("obj_tren").isBlank()) return new Resp("false§Debe indicar el tren");
                s.trains.add(rec("cod_cli", cli, "emp", r.get("obj_emp_sel"), "dia", r.get("obj_dia_sel"), "tren", r.get("obj_tren"),
                        "colaboradores", r.get("obj_colaboradores"), "estado", r.get("obj_estado"), "obs", r.get("obj_obs"),
                        "id_limpieza", r.get("obj_id_limpieza"), "corr", r.get("obj_corr_tren")));
                return new Resp("true§Tren guardado");
            }
            default: return null;
        }
    }

    /**
     * obj_info: ¶-separated; the first three numbers are emp_act, id_act, id_tarea; a field that is a
     * RUT names the worker and a field "cli-suc-ins" the installation. Replies "true¶key", or
     * "false¶message¶CECO_NOT_ALLOWED" / "false¶message¶CECO_CONFIGURATION_INVALID" (TaskSubmissionResult).
     */
    private static Resp tarea(State s, Req r) {
        String cli = r.client(), info = r.get("obj_info");
        String[] w = null;
        String ceco = null;
        List<String> nums = new ArrayList<>();
        for (String t : info.split("¶", -1)) {
            if (t.matches("[0-9]+-[0-9]+-[0-9]+")) { if (ceco == null) ceco = t; continue; }
            if (nums.size() >= 3 && w == null && (w = s.worker(cli, t)) != null) continue;
            if (t.matches("[0-9]+") && nums.size() < 3) nums.add(t);
        }
        if (nums.size() < 3 || s.first("tarea", 2, nums.get(2)) == null) return new Resp("false¶Tarea no existe");
        if (w == null) return new Resp("false¶Colaborador no informado");
        if (ceco == null || s.ceco(w[5], ceco) == null)
            return new Resp("false¶La configuración de instalaciones no es válida¶CECO_CONFIGURATION_INVALID");
        if (!Arrays.asList(w[11].split(",")).contains(ceco))
            return new Resp("false¶Instalación no permitida para esta tarea¶CECO_NOT_ALLOWED");
        String key = s.newKey();
        s.tasks.add(rec("llave", key, "cod_cli", cli, "device", r.device(), "rut", w[1], "emp_act", nums.get(0), "id_act", nums.get(1),
                "id_tarea", nums.get(2), "ceco", ceco, "info", info));
        return new Resp("true¶" + key);
    }
}
