/*
 * An immutable task record, keyed by company, activity and task id and carrying a display name,
 * stored as lines of four fields separated by '¶'. toFormattedString and fromLine reverse each
 * other as long as the name contains no '¶', and filtrarPor selects the tasks of one activity.
 */
package com.evdetor.controlrollapp3;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class Tarea {

    public final int empAct;
    public final int idAct;
    public final int idTarea;
    public final String nombre;

    public Tarea(int empAct, int idAct, int idTarea, String nombre) {
        this.empAct = empAct;
        this.idAct = idAct;
        this.idTarea = idTarea;
        this.nombre = nombre;
    }

    /**
     * Convierte Tarea -> "empAct¶idAct¶idTarea¶nombre"; vacío si es null
     */
    public static String toFormattedString(Tarea tarea) {
        if (tarea == null) return "";
        return tarea.empAct
                + "¶" + tarea.idAct
                + "¶" + tarea.idTarea
                + "¶" + tarea.nombre;
    }

    /**
     * Método de instancia:
     * t.toFormattedString() -> "empAct¶idAct¶idTarea¶nombre"
     */
    public String toFormattedString() {
        return this.empAct
                + "¶" + this.idAct
                + "¶" + this.idTarea
                + "¶" + this.nombre;
    }

    /**
     * Parsea "empAct¶idAct¶idTarea¶nombre" -> Tarea
     */
    public static Tarea fromLine(String line) {
        // The separator is quoted for the regex split, and the -1 limit keeps trailing empty
        // fields, so "1¶2¶3¶" yields an empty name rather than too few fields.
        String sep = Pattern.quote("¶");
        String[] p = line.split(sep, -1);

        // Fields after the fourth are ignored, so a name containing '¶' is cut at its first
        // separator.
        if (p.length < 4) {
            throw new IllegalArgumentException("Formato inválido: " + line);
        }

        // Ids are trimmed before parsing, and a non-numeric id throws NumberFormatException.
        int empAct = Integer.parseInt(p[0].trim());
        int idAct = Integer.parseInt(p[1].trim());
        int idTarea = Integer.parseInt(p[2].trim());
        String nombre = p[3];

        return new Tarea(empAct, idAct, idTarea, nombre);
    }

    /**
     * Filtra tareas por empAct e idAct
     */
    public static List<Tarea> filtrarPor(List<Tarea> lista, int empAct, int idAct) {
        // Returns a new list in the input's order and leaves the input unchanged.
        List<Tarea> out = new ArrayList<>();
        for (Tarea t : lista) {
            if (t.empAct == empAct && t.idAct == idAct) out.add(t);
        }
        return out;
    }
}
