/*
 * Counts, for the one task matching empAct, idAct and idTarea, how many questions belong to it,
 * how many of those have sel set, and the sum of their photo counts from the map, where a question
 * with no map entry adds zero.
 */
package com.evdetor.controlrollapp3;

import java.util.List;
import java.util.Map;

// Contadores de preguntas totales, seleccionadas y fotos para una tarea concreta.
public class TotalesTarea {
    int preguntasTotales;
    int preguntasSel;
    int multimedia;

    public static TotalesTarea calcularTotalesTarea(List<Pregunta> todasLasPreguntas,
                                             Map<String, Integer> mapFotosPregunta,
                                             int empAct, int idAct, int idTarea) {
        TotalesTarea totales = new TotalesTarea();
        for (Pregunta p : todasLasPreguntas) {
            if (p.empAct != empAct || p.idAct != idAct || p.idTarea != idTarea) continue;
            totales.preguntasTotales++;
            if (p.sel) totales.preguntasSel++;
            Integer cantFotos = mapFotosPregunta.get(p.key());
            totales.multimedia += (cantFotos != null) ? cantFotos : 0;
        }
        return totales;
    }
}
