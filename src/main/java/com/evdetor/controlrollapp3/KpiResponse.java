/*
 * Carries a flat set of KPI summary values as public fields with no behavior, so any code can read
 * or assign them directly. Most values are ints, while several are Strings.
 */
package com.evdetor.controlrollapp3;

public class KpiResponse {
    /**
     * Until assigned, the int fields read 0, this boolean reads false and the String fields read
     * null.
     */
    public boolean ok;
    public String ultima_actualizacion;
    public int total_sin_control;
    public int total_sin_controlar;
    public int turnos_clic;
    public String turnos_posit;
    public int total_a_controlar;
    public int total_d1;
    public int total_d2;
    public int total_d3;
    public int total_d4;
    public int total_d5;
    public int total_ts1;
    public int total_ts2;
    public int total_ts3;
    public int total_ts4;
    public int asistido_ok;
    public int total_marcas_faceid_dia;
    public int turnos_as_ok_faceid;
    public int hr_pre;
    public int hr_pla;
    public String horas_principal;
    public int total_roles;
    public String por_cobertura;
    public String por_plani;
    public int presentes;
    public int ausentes;
    public int ausentes_mas_ppc;
    public int ausentes_ppc_sin_cubrir;
    public int ausentes_ppc_con_cubrir;
    public String turnos_titulares_ausentes;
    public String por_total_sin_controlar;
}
