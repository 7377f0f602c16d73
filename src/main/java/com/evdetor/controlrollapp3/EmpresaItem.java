package com.evdetor.controlrollapp3;

// ── Modelo de datos de empresa ──────────────────────────────────

public class EmpresaItem {
    public int    EMP;
    public String NOMBRE;
    /**
     * Adapters that render items by toString display NOMBRE rather than EMP.
     */
    @Override public String toString() { return NOMBRE; }
}
