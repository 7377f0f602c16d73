/*
 * One display row; type selects header, parent, child or total styling, and a parent's hidden
 * detail rows wait in invisibleChildren.
 */
package com.evdetor.controlrollapp3.KPI_PPC;

import java.util.List;

public class PpcRowItem {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_PARENT = 1;
    public static final int TYPE_CHILD = 2;
    public static final int TYPE_TOTAL = 3;

    public int type;
    public String ppcName;
    public int cantidad;
    public int asistido;
    public int sinCubrir;
    public int noControlado;
    public double porcentajeCobertura;

    // Para la lógica de expandir
    public boolean isExpanded = false;
    /**
     * A null or empty list means the parent cannot be expanded.
     */
    public List<PpcRowItem> invisibleChildren;

    public PpcRowItem(int type) {
        this.type = type;
    }
}
