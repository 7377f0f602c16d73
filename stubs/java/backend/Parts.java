// Part of the stand-in for the app's backend (a server that can't be had), used by tests and the start script.
// Joins media sent in numbered parts and attaches it to the round or activity saved under the key.
package backend;

import java.util.List;
import java.util.Map;

final class Parts {
    static Backend.Resp add(State s, String key, String corr, String parte, String total, String chunk, List<Map<String, String>> owners) {
        Map<String, String> owner = null;
        for (Map<String, String> o : owners) if (key.equals(o.get("llave"))) owner = o;
        if (owner == null) return new Backend.Resp("false¶Llave no encontrada");
        int n, t;
        try { n = Integer.parseInt(parte); t = Integer.parseInt(total); } catch (NumberFormatException e) { return new Backend.Resp("false¶Parte no válida"); }
        StringBuilder b = s.mediaParts.computeIfAbsent(key + "#" + corr, k -> new StringBuilder());
        String[] f = chunk.split("¶", -1);            // header fields ¶ part [¶ extension]; keep the header once
        String piece = f.length >= 6 ? f[4] : f.length == 3 ? f[2] : f[f.length - 1];
        if (n == 1) b.setLength(0);
        b.append(piece);
        if (n == t) owner.put("multimedia_" + corr, b.toString());
        return new Backend.Resp("true¶Parte " + n + " de " + t + " recibida");
    }
}
