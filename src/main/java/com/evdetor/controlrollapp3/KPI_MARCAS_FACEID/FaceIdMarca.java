/*
 * Gson model of one face-ID mark; field names match the JSON keys, and the RUT field is read from
 * its hyphenated key.
 */
package com.evdetor.controlrollapp3.KPI_MARCAS_FACEID;

import com.google.gson.annotations.SerializedName;

public class FaceIdMarca {
    public String Dispositivo;
    public String FECHA;
    public String TipoMarca;
    public String EMPL_NOMBRE_COMPLETO;


    @SerializedName("EMPL_RUT-DV") // Mapeo especial por el guion
    public String EMPL_RUT_DV;

    public String CECOS; //Centro de costo
    public String Cliente;
    public String SUCURSAL;
    public String INSTALACION;
    public String CARGO;
    public String EMPL_CC_JOR;
}
