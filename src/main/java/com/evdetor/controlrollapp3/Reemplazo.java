package com.evdetor.controlrollapp3;

/**
 * Colaborador que reemplaza a otro en su turno (ver Colaborador y ColaboradorAdapter).
 */
public class Reemplazo {
    private final String rut;
    private final String nombre;

    public Reemplazo(String rut, String nombre) {
        this.rut = rut;
        this.nombre = nombre;
    }

    public String getNombre() { return nombre; }

    public String getRut() { return rut; }
}
