/*
 * Holds one staff record for Gson to fill from JSON: each field takes the JSON key of the same
 * name, except Rut, which reads the key EMPL_RUT-DV. isActivo returns EMPL_ESTADO unchanged.
 */
package com.evdetor.controlrollapp3.KPI_SIN_ROL;

import com.google.gson.annotations.SerializedName;

public class ColaboradorSinRol {
    public String EMPL_FEC_INGRESO;
    public String EMPL_CC_JOR;
    public String CARGO;
    public String tipo_empl;
    public String Cliente;
    public String EMPL_FECHA_FINIQUITO;
    public String EMPL_NOMBRE_COMPLETO;
    public String CECOS;
    public String INSTALACION;
    public boolean EMPL_ESTADO;
    public String SUCURSAL;

    @SerializedName("EMPL_RUT-DV")
    public String Rut;

    public boolean isActivo() {
        return EMPL_ESTADO;
    }
}
