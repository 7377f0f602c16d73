/*
 * Turns flat PPC rows into the display list for PpcAdapter. Rows are grouped by PPC in first-seen
 * order, and each group becomes one parent whose detail rows are stored as collapsed children.
 * Sums over the Titular and Refuerzo groups go into a single total row. For non-empty input the
 * output starts with a header and holds exactly one total row; null or empty input gives an empty
 * list.
 */
package com.evdetor.controlrollapp3.KPI_PPC;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PpcLogic {

    public static List<PpcRowItem> procesarDatos(List<PpcRawData> data) {
        List<PpcRowItem> finalItems = new ArrayList<>();
        if (data == null || data.isEmpty()) return finalItems;

        // Agrupar
        Map<String, List<PpcRawData>> grupos = new LinkedHashMap<>();
        for (PpcRawData item : data) {
            // A null PPC is grouped under the empty name. LinkedHashMap keeps the groups in the
            // order their first row arrived.
            String key = (item.PPC != null) ? item.PPC : "";
            if (!grupos.containsKey(key)) grupos.put(key, new ArrayList<>());
            grupos.get(key).add(item);
        }

        // Header
        finalItems.add(new PpcRowItem(PpcRowItem.TYPE_HEADER));

        // Totales
        int totCant = 0, totAsis = 0, totSinCub = 0, totNoCtrl = 0;
        boolean totalInsertado = false;

        for (String key : grupos.keySet()) {
            List<PpcRawData> bloqueDatos = grupos.get(key);

            PpcRawData filaTitulo = null;
            List<PpcRawData> filasDetalle = new ArrayList<>();

            // Rows with a non-empty PPC_Det are details; among the other rows, the last one seen
            // becomes the title.
            for (PpcRawData row : bloqueDatos) {
                if (row.PPC_Det != null && !row.PPC_Det.isEmpty()) {
                    filasDetalle.add(row);
                } else {
                    filaTitulo = row;
                }
            }

            // With no title row, the first row stands in as title and, since it has a PPC_Det,
            // also stays a detail.
            if (filaTitulo == null && !bloqueDatos.isEmpty()) {
                filaTitulo = bloqueDatos.get(0);
                if (!filasDetalle.contains(filaTitulo) && filaTitulo.PPC_Det != null && !filaTitulo.PPC_Det.isEmpty()) {
                    filasDetalle.add(0, filaTitulo);
                }
            }

            if (filaTitulo == null) continue;

            // Calculo Sumas
            int cant = 0, asis = 0, sinCub = 0, noCtrl = 0;
            // Parent figures are summed from the group's details when there are any, otherwise
            // taken from the title row itself.
            if (!filasDetalle.isEmpty()) {
                for (PpcRawData det : filasDetalle) {
                    cant += det.Cantidad;
                    asis += det.AsistidoPorPersona;
                    sinCub += det.SinCubrir;
                    noCtrl += det.NoControlado;
                }
            } else {
                cant = filaTitulo.Cantidad;
                asis = filaTitulo.AsistidoPorPersona;
                sinCub = filaTitulo.SinCubrir;
                noCtrl = filaTitulo.NoControlado;
            }

            //Total (al pasar a orden > 2)
            if (filaTitulo.orden > 2 && !totalInsertado) {
                agregarFilaTotal(finalItems, totCant, totAsis, totSinCub, totNoCtrl);
                totalInsertado = true;
            }

            // Construir Padre
            PpcRowItem padre = new PpcRowItem(PpcRowItem.TYPE_PARENT);
            padre.ppcName = filaTitulo.PPC;

            // Guardamos los números.
            padre.cantidad = cant;
            padre.asistido = asis;
            padre.sinCubrir = sinCub;
            padre.noControlado = noCtrl;

            // Parent coverage is recomputed from the sums, so 45 assisted of 50 gives 90.0. A
            // provided Cobertura is used only for a group with no details and a zero quantity.
            if (cant > 0) {
                padre.porcentajeCobertura = ((double) asis / cant) * 100.0;
            } else if (filasDetalle.isEmpty() && filaTitulo.Cobertura != null) {
                padre.porcentajeCobertura = filaTitulo.Cobertura;
            } else {
                padre.porcentajeCobertura = 0;
            }

            // Solo sumamos al TOTAL los grupos Titular y Refuerzo
            if (padre.ppcName != null && (padre.ppcName.contains("Titular") || padre.ppcName.contains("Refuerzo"))) {
                totCant += cant;
                totAsis += asis;
                totSinCub += sinCub;
                totNoCtrl += noCtrl;
            }

            List<PpcRowItem> hijos = new ArrayList<>();
            for (PpcRawData det : filasDetalle) {
                PpcRowItem hijo = new PpcRowItem(PpcRowItem.TYPE_CHILD);
                hijo.ppcName = det.PPC_Det;
                hijo.cantidad = det.Cantidad;
                hijo.asistido = det.AsistidoPorPersona;
                hijo.sinCubrir = det.SinCubrir;
                hijo.noControlado = det.NoControlado;

                // Children prefer the provided Cobertura and compute assisted over quantity only
                // when it is null, the reverse of the parent's order.
                if (det.Cobertura != null) {
                    hijo.porcentajeCobertura = det.Cobertura;
                } else if (det.Cantidad > 0) {
                    hijo.porcentajeCobertura = ((double) det.AsistidoPorPersona / det.Cantidad) * 100.0;
                } else {
                    hijo.porcentajeCobertura = 0;
                }
                hijos.add(hijo);
            }

            // Children start hidden; the adapter splices them in when the parent is tapped.
            padre.invisibleChildren = hijos;
            padre.isExpanded = false;
            finalItems.add(padre);
        }

        // Fallback Total
        if (!totalInsertado) {
            agregarFilaTotal(finalItems, totCant, totAsis, totSinCub, totNoCtrl);
        }

        return finalItems;
    }

    /**
     * Builds the total row from the sums it is given, with coverage 0 when the quantity is 0 so
     * nothing is divided by zero.
     */
    private static void agregarFilaTotal(List<PpcRowItem> items, int cantidad, int asistido, int sinCubrir, int noControlado) {
        PpcRowItem total = new PpcRowItem(PpcRowItem.TYPE_TOTAL);
        total.ppcName = "Total PPC";
        total.cantidad = cantidad;
        total.asistido = asistido;
        total.sinCubrir = sinCubrir;
        total.noControlado = noControlado;
        if (cantidad > 0) total.porcentajeCobertura = ((double) asistido / cantidad) * 100.0;
        else total.porcentajeCobertura = 0;
        items.add(total);
    }
}
