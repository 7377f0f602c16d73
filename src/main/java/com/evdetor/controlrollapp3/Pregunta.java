package com.evdetor.controlrollapp3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Representa una pregunta con todos sus datos, independiente de la UI (TextView, etc.).
 */
public final class Pregunta {

    public final int empAct;        // identificador empresa-actividad
    public final int idAct;         // id actividad
    public final int idTarea;       // id tarea
    public final int idPregunta;    // id pregunta dentro de la tarea
    public final boolean sel;       // estado seleccionado/marcado
    public final String texto;      // texto de la pregunta

    public Pregunta(int empAct, int idAct, int idTarea, int idPregunta, boolean sel, String texto) {
        this.empAct = empAct;
        this.idAct = idAct;
        this.idTarea = idTarea;
        this.idPregunta = idPregunta;
        this.sel = sel;
        this.texto = texto;
    }

    /**
     * Genera la clave compuesta.
     * Formato: empAct-idAct-idTarea-idPregunta
     */
    public String key() {
        // Example: 1, 2, 3 and 4 give "1-2-3-4".
        return empAct + "-" + idAct + "-" + idTarea + "-" + idPregunta;
    }

    /**
     * Parsea una línea individual con el formato:
     * empAct¶idAct¶idTarea¶idPregunta¶texto¶sel
     */
    public static Pregunta fromLine(String linea) {
        // The -1 limit keeps trailing empty fields, so a blank last column still counts toward the
        // six. Columns after the sixth are ignored. A non-numeric id throws NumberFormatException.
        String[] datos = linea.split(Pattern.quote("¶"), -1);
        if (datos.length < 6) {
            throw new IllegalArgumentException("Formato inválido de pregunta: " + linea);
        }
        int empAct = Integer.parseInt(datos[0].trim());
        int idAct = Integer.parseInt(datos[1].trim());
        int idTarea = Integer.parseInt(datos[2].trim());
        int idPregunta = Integer.parseInt(datos[3].trim());
        String texto = datos[4]; // texto puede contener espacios
        // In the line, texto comes before sel, which is the reverse of the constructor order.
        boolean sel = parseBoolSafe(datos[5]);
        return new Pregunta(empAct, idAct, idTarea, idPregunta, sel, texto);
    }

    private static boolean parseBoolSafe(String v) {
        if (v == null) return false;
        // Any other value, including an empty one, reads as false.
        String s = v.trim().toLowerCase();
        // acepta variantes típicas
        return s.equals("true") || s.equals("1") || s.equals("s") || s.equals("si") || s.equals("sí");
    }

    /**
     * Representación con el mismo formato de columnas que lee {@link #fromLine(String)}.
     */
    public String toFormattedString() {
        // A null texto becomes an empty column. sel is written as true/false, which parseBoolSafe
        // accepts.
        return new StringBuilder()
                .append(empAct).append("¶")
                .append(idAct).append("¶")
                .append(idTarea).append("¶")
                .append(idPregunta).append("¶")
                .append(texto == null ? "" : texto).append("¶")
                .append(sel)
                .toString();
    }

    /**
     * Parsea todo el bloque separado por el delimitador de registros.
     */
    public static List<Pregunta> cargarPreguntas(String bloque) {
        // Empty records, such as one left by a trailing ↓, are skipped. Any malformed record
        // throws, and nothing is returned.
        String[] registros = bloque.split(Pattern.quote("↓"), -1);
        List<Pregunta> resultado = new ArrayList<>(registros.length);
        for (String r : registros) {
            if (r == null || r.isEmpty()) continue;
            resultado.add(fromLine(r));
        }
        return resultado;
    }

    /**
     * Cuenta los registros multimedia agrupados por el primer campo de cada registro.
     */
    public static Map<String, Integer> buildMultimediaCount(String bloqueMultimedia) {
        Map<String, Integer> mapa = new HashMap<>();
        if (bloqueMultimedia == null || bloqueMultimedia.isEmpty()) return mapa;

        String[] registros = bloqueMultimedia.split(Pattern.quote("↓"), -1);
        for (String registro : registros) {
            if (registro == null || registro.isEmpty()) continue;
            String[] campos = registro.split(Pattern.quote("¶"), -1);
            if (campos.length == 0) continue;
            // The key is the raw, untrimmed first field. Example: "7¶a↓7¶b↓8¶c" gives {7=2, 8=1}.
            String idPregunta = campos[0];
            Integer actual = mapa.get(idPregunta);
            if (actual == null) actual = 0;
            mapa.put(idPregunta, actual + 1);
        }
        return mapa;
    }
}
