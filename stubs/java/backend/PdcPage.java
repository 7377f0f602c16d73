// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// ServiceUrlPDC.aspx: request types and new requests from workers.
package backend;

import java.util.ArrayList;
import java.util.List;

import static backend.Backend.*;
import static backend.State.rec;

final class PdcPage {
    static Resp handle(State s, Req r) {
        switch (r.method) {
            case "listarsolicitudestipo": {
                // Base64 of ¶-joined items, each item Base64 of "id¶tipo¶ulogin¶flogin¶horas" (tools.getSolicitudesTipo)
                List<String> items = new ArrayList<>();
                for (String[] t : s.rows("solicitud_tipo")) items.add(b64e(t[0] + "¶" + t[1] + "¶sistema¶" + now("dd-MM-yyyy") + "¶" + t[2]));
                return new Resp(items.isEmpty() ? "false¶Sin tipos de solicitud" : "true¶" + b64e(String.join("¶", items)));
            }
            case "nuevasolicitud": {
                String[] t = s.first("solicitud_tipo", 0, r.get("obj_id_tipo"));
                if (t == null) return new Resp("false¶Tipo de solicitud no válido");
                String texto = b64d(r.get("obj_texto"));
                if (texto.isBlank()) return new Resp("false¶Debe ingresar el detalle de la solicitud");
                String key = s.newKey();
                s.requests.add(rec("id", key, "cuenta", r.get("obj_id_cuenta"), "compania", r.get("obj_id_compania"), "device", r.get("obj_imei"),
                        "colaborador", r.get("obj_id_colab"), "tipo", t[1], "texto", texto, "foto", r.get("obj_imgfaceid").isEmpty() ? "" : "sí"));
                return new Resp("true¶Solicitud N° " + key + " ingresada (" + t[1] + ")");
            }
            default: return null;
        }
    }
}
