/*
 * Group record whose toString returns nombre, so an ArrayAdapter shows the name.
 */
package com.evdetor.controlrollapp3;

// ── Modelo de Grupo ──────────────────────────────────────────────
public class GrupoItem {
    public int    id;
    public String nombre;
    public int    emp;
    @Override public String toString() { return nombre; }
}
