// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// Coverage KPIs computed from the seeded attendance rows for the filters the app sends.
package backend;

import java.text.SimpleDateFormat;
import java.util.*;

import static backend.FaceIdPage.obj;

final class Kpi {
    // asistencia row: 0 fecha, 1 rut, 2 emp, 3 ceco, 4 turno, 5 plan_in, 6 plan_out, 7 real_in, 8 real_out, 9 estado, 10 faceid, 11 con_rol

    /** Rows matching emp/grupo/cli/suc/ins (0 = all), the day obj_dia (dd-MM-yyyy) and planned entry within obj_ini..obj_fin (HH:mm). */
    static List<String[]> rows(State s, Backend.Req r) {
        List<String[]> out = new ArrayList<>();
        for (String[] a : s.rows("asistencia")) {
            String[] c = s.ceco(a[2], a[3]);
            String[] ids = a[3].split("-");
            if (!any(r.get("obj_emp"), a[2]) || !any(r.get("obj_grupo"), c == null ? "" : c[1]) || !any(r.get("obj_cli"), ids[0])
                    || !any(r.get("obj_suc"), ids[1]) || !any(r.get("obj_ins"), ids[2])) continue;
            String dia = r.get("obj_dia"), ini = r.get("obj_ini"), fin = r.get("obj_fin");
            if (!dia.isBlank() && day(a[0]) != day(dia)) continue;
            if (!ini.isBlank() && a[5].compareTo(ini) < 0 || !fin.isBlank() && a[5].compareTo(fin) > 0) continue;
            out.add(a);
        }
        return out;
    }

    private static boolean any(String filter, String value) { return filter.isEmpty() || filter.equals("0") || filter.equals(value); }

    /** Accepts dd-MM-yyyy, dd/MM/yyyy or yyyy-MM-dd (time ignored). */
    static long day(String t) {
        t = t.trim().replace('/', '-');
        if (t.length() > 10) t = t.substring(0, 10);
        for (String p : new String[]{"dd-MM-yyyy", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setLenient(false);
            try { return f.parse(t).getTime() / 86_400_000L; } catch (Exception ignored) { }
        }
        return -1;
    }

    static Map<String, Object> counters(State s, Backend.Req r) {
        List<String[]> rows = rows(s, r);
        int n = rows.size(), pres = 0, aus = 0, ppc = 0, face = 0, faceOk = 0, sinCtrl = 0, roles = 0, hPla = 0, hPre = 0;
        for (String[] a : rows) {
            if (a[9].equals("PRESENTE")) pres++;
            if (a[9].equals("AUSENTE")) aus++;
            if (a[9].equals("PPC")) ppc++;
            if (a[10].equals("true")) face++;
            if (a[10].equals("true") && a[9].equals("PRESENTE")) faceOk++;
            if (a[7].isEmpty()) sinCtrl++;
            if (a[11].equals("true")) roles++;
            hPla += hours(a[5], a[6]);
            if (!a[7].isEmpty() && !a[8].isEmpty()) hPre += hours(a[7], a[8]);
        }
        // total_d1..d5: rows of the details 12..16 (PPC, FaceID marks without a role, workers without a role,
        // over-staffed cost centres, free shifts), as the search screen shows them on its cards.
        int faceSinRol = 0;
        for (String[] a : rows) if (a[10].equals("true") && !a[11].equals("true")) faceSinRol++;
        int sobre = detail(s, r, "15").size();
        return obj("ok", true, "ultima_actualizacion", Backend.now("dd-MM-yyyy HH:mm"), "total_sin_control", sinCtrl,
                "total_sin_controlar", sinCtrl, "turnos_clic", n, "turnos_posit", pct(pres, n), "total_a_controlar", n,
                "total_d1", ppc, "total_d2", faceSinRol, "total_d3", n - roles, "total_d4", sobre, "total_d5", ppc,
                "total_ts1", 0, "total_ts2", 0, "total_ts3", 0, "total_ts4", 0, "asistido_ok", pres,
                "total_marcas_faceid_dia", face, "turnos_as_ok_faceid", faceOk, "hr_pre", hPre, "hr_pla", hPla,
                "horas_principal", hPre + "/" + hPla, "total_roles", roles, "por_cobertura", pct(pres, n),
                "por_plani", pct(roles, n), "presentes", pres, "ausentes", aus, "ausentes_mas_ppc", aus + ppc,
                "ausentes_ppc_sin_cubrir", aus + ppc, "ausentes_ppc_con_cubrir", 0, "turnos_titulares_ausentes", String.valueOf(aus),
                "por_total_sin_controlar", pct(sinCtrl, n));
    }

    /**
     * obj_cualDetalleApp: 12 PPC summary, 13 FaceID marks without a role, 14 workers without a role,
     * 15 cost centres with more attendees than holders, 16 free shifts (PPC); 8..11 (TS1..TS4, always 0
     * here) list nothing; any other code lists workers: 1 all, 2 present, 3 absent or PPC, 4 not controlled.
     * Worker rows carry estadoAsi as the app's ColaboradorAdapter reads it: AS present, SA absent, Libre PPC.
     */
    static List<Map<String, Object>> detail(State s, Backend.Req r) { return detail(s, r, r.get("obj_cualDetalleApp")); }

    private static List<Map<String, Object>> detail(State s, Backend.Req r, String tipo) {
        List<String[]> rows = rows(s, r);
        List<Map<String, Object>> out = new ArrayList<>();
        switch (tipo) {
            case "12": {
                // PpcLogic's shape: per PPC type (Titular = rostered, Refuerzo = without a role) a title row
                // (PPC_Det "") and one detail row per cost centre.
                Map<String, int[]> per = new LinkedHashMap<>();
                for (String[] a : rows) {
                    String ppc = a[11].equals("true") ? "Titular" : "Refuerzo";
                    for (String k : new String[]{ppc + "|", ppc + "|" + s.ceco(a[2], a[3])[5] + " " + s.ceco(a[2], a[3])[6]}) {
                        int[] c = per.computeIfAbsent(k, x -> new int[4]);
                        c[0]++;
                        if (a[9].equals("PRESENTE")) c[1]++; else c[2]++;
                        if (a[7].isEmpty()) c[3]++;
                    }
                }
                per.forEach((k, c) -> out.add(obj("orden", k.startsWith("Titular") ? 1 : 2, "PPC", k.split("\\|", -1)[0], "Cantidad", c[0],
                        "AsistidoPorPersona", c[1], "SinCubrir", c[2], "NoControlado", c[3], "Cobertura", c[1] * 100.0 / c[0],
                        "PPC_Det", k.split("\\|", -1)[1])));
                return out;
            }
            case "8": case "9": case "10": case "11": return out;
            case "15": {
                Map<String, int[]> per = new LinkedHashMap<>();
                for (String[] a : rows) {
                    int[] c = per.computeIfAbsent(a[2] + "|" + a[3], k -> new int[2]);
                    if (a[11].equals("true")) c[0]++;
                    if (a[9].equals("PRESENTE")) c[1]++;
                }
                per.forEach((k, c) -> {
                    if (c[1] <= c[0]) return;
                    String[] ce = s.ceco(k.split("\\|")[0], k.split("\\|")[1]);
                    out.add(obj("EMP", Integer.parseInt(ce[0]), "CECOS", ce[5], "Cliente", ce[5], "SUCURSAL", ce[3], "INSTALACION", ce[6],
                            "Titulares", c[0], "Asistidos", c[1]));
                });
                return out;
            }
            default:
        }
        for (String[] a : rows) {
            String[] w = s.worker(null, a[1]), c = s.ceco(a[2], a[3]);
            String rut = a[1] + "-" + State.Rut.dv(a[1]), nombre = w == null ? "" : w[3];
            boolean sinRol = !a[11].equals("true");
            switch (tipo) {
                case "13":
                    if (a[10].equals("true") && sinRol)
                        out.add(obj("Dispositivo", "", "FECHA", a[0] + " " + a[7], "TipoMarca", "ENTRADA", "EMPL_NOMBRE_COMPLETO", nombre,
                                "EMPL_RUT-DV", rut, "CECOS", c[5], "Cliente", c[5], "SUCURSAL", c[3], "INSTALACION", c[6],
                                "CARGO", w == null ? "" : w[7], "EMPL_CC_JOR", a[4]));
                    continue;
                case "14":
                    if (sinRol)
                        out.add(obj("EMPL_FEC_INGRESO", "2024-01-01T00:00:00", "EMPL_CC_JOR", a[4], "CARGO", w == null ? "" : w[7], "tipo_empl", "PLAZO FIJO",
                                "Cliente", c[5], "EMPL_FECHA_FINIQUITO", "", "EMPL_NOMBRE_COMPLETO", nombre, "CECOS", c[5],
                                "INSTALACION", c[6], "EMPL_ESTADO", true, "SUCURSAL", c[3], "EMPL_RUT-DV", rut));
                    continue;
                case "2": if (!a[9].equals("PRESENTE")) continue; break;
                case "3": if (a[9].equals("PRESENTE")) continue; break;
                case "4": if (!a[7].isEmpty()) continue; break;
                case "16": if (!a[9].equals("PPC")) continue; break;
                default:
            }
            out.add(obj("rut", rut, "nombre", nombre, "cecosCodigo", c[5], "telefono", w == null ? "" : w[8], "instalacion", c[6],
                    "cargo", w == null ? "" : w[7], "tur", a[4], "horaPlanEntrada", a[5], "horaPlanSalida", a[6],
                    "horaRealEntrada", a[7].isEmpty() ? null : a[7], "horaRealSalida", a[8].isEmpty() ? null : a[8],
                    "estadoAsi", a[9].equals("PRESENTE") ? "AS" : a[9].equals("AUSENTE") ? "SA" : "Libre", "remplazos", null));
        }
        return out;
    }

    private static int hours(String in, String out) {
        try {
            int a = Integer.parseInt(in.substring(0, 2)) * 60 + Integer.parseInt(in.substring(3, 5));
            int b = Integer.parseInt(out.substring(0, 2)) * 60 + Integer.parseInt(out.substring(3, 5));
            return Math.floorMod(b - a, 1440) / 60;
        } catch (Exception e) { return 0; }
    }

    private static String pct(int a, int n) { return n == 0 ? "0%" : Math.round(a * 100.0 / n) + "%"; }
}
