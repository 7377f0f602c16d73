/*
 * Holds an installation's details as parsed from JSON by Gson. Each field is filled from the
 * snake_case key named in its annotation: company, site, people in charge, emergency contacts,
 * phones, notes, coordinates and a contact person.
 */
package com.evdetor.controlrollapp3;

import com.google.gson.annotations.SerializedName;

// ======================================================================
// Datos de la instalación
// ======================================================================

public class InstalacionInfo
{
    /**
     * When the key is absent, Gson leaves the default false, so a reply without "ok" reads as not
     * ok.
     */
    @SerializedName("ok")                   public boolean ok;
    @SerializedName("razon_social")         public String  razonSocial;
    @SerializedName("instalacion")          public String  instalacion;
    @SerializedName("encargado")            public String  encargado;
    @SerializedName("direccion")            public String  direccion;
    @SerializedName("cliente")              public String  cliente;
    @SerializedName("controller")           public String  controller;
    @SerializedName("planner")              public String  planner;
    @SerializedName("bomberos")             public String  bomberos;
    @SerializedName("carabineros")          public String  carabineros;
    @SerializedName("ambulancia")           public String  ambulancia;
    @SerializedName("mutual")               public String  mutual;
    @SerializedName("telefono_1")           public String  telefono1;
    @SerializedName("telefono_2")           public String  telefono2;
    @SerializedName("observacion_ess")      public String  observacionEss;
    @SerializedName("observacion_instalacion") public String observacionInstalacion;
    /**
     * Latitude and longitude stay as the strings received; nothing here parses them into numbers.
     */
    @SerializedName("latitud")              public String  latitud;
    @SerializedName("longitud")             public String  longitud;
    @SerializedName("contacto_nombre")      public String  contactoNombre;
    @SerializedName("contacto_fono")        public String  contactoFono;
    @SerializedName("contacto_email")       public String  contactoEmail;
}
