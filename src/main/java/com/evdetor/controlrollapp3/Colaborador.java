/*
 * Holds one worker record for the list adapter and builds a list of these records from a JSON
 * array text. parsearColaboradores reads each array object and fills missing fields with defaults.
 * It splits the replacement text into Reemplazo objects and passes all thirteen values to the
 * constructor. The getters then feed the adapter, with getHoraPlan and getHoraReal formatting the
 * two schedule ranges for display.
 */
package com.evdetor.controlrollapp3;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Colaborador {
    private String nombre;
    private String rut;
    private String cecosCodigo;
    private String instalacion;
    private String cargo;
    private String tur;
    private String horaPlanEntrada;
    private String horaPlanSalida;
    private String horaRealEntrada;
    private String horaRealSalida;
    private String estadoAsi;
    private String telefono;
    private List<Reemplazo> reemplazos;

    // Método que parsea el JSON y devuelve una lista de Colaborador
    public static List<Colaborador> parsearColaboradores(String jsonResponse) {
        // One Colaborador is added per array element, in array order. The try wraps the whole
        // loop, so malformed JSON yields an empty list. An error at element n keeps elements 0 to
        // n-1 and drops the rest.
        List<Colaborador> listaColaboradores = new ArrayList<>();
        try {
            JSONArray arrColaboradores = new JSONArray(jsonResponse);

            for (int i = 0; i < arrColaboradores.length(); i++) {
                JSONObject objJson = arrColaboradores.getJSONObject(i);

                // Extraer campos básicos
                String rut = objJson.optString("rut", "");
                String nombre = objJson.optString("nombre", "Sin Nombre");
                String cecosCodigo = objJson.optString("cecosCodigo", "");
                String telefono = objJson.optString("telefono", "");
                String instalacion = objJson.optString("instalacion", "");
                String cargo = objJson.optString("cargo", "");
                // tur is the only field trimmed here, so surrounding spaces in it never reach the
                // adapter's search or display.
                String tur = objJson.optString("tur", "").trim();
                String horaPlanEntrada = objJson.optString("horaPlanEntrada", "");
                String horaPlanSalida = objJson.optString("horaPlanSalida", "");

                // Extraer campos que podrían ser null
                String horaRealEntrada = objJson.isNull("horaRealEntrada") ?
                        "" : objJson.getString("horaRealEntrada");
                // A missing key and a JSON null both make isNull true, so these fields hold an
                // empty string instead of null; getHoraReal then shows the placeholder for them.
                String horaRealSalida = objJson.isNull("horaRealSalida") ?
                        "" : objJson.getString("horaRealSalida");
                // estadoAsi must not be null, because getHoraPlan calls equals on it and the
                // adapter switches on it. The empty fallback keeps both working and lands in the
                // adapter's default color.
                String estadoAsi = objJson.isNull("estadoAsi") ?
                        "" : objJson.getString("estadoAsi");

                // Obtenemos el String que contiene todos los reemplazos
                List<Reemplazo> listaReemplazos = new ArrayList<>();
                // The text holds entries separated by commas, each written as name|rut. For
                // example "A|1, B|2" gives two Reemplazo objects, with names A and B and ruts 1
                // and 2 after trimming.
                if (!objJson.isNull("remplazos")) {
                    String strRemplazos = objJson.getString("remplazos");
                    if (strRemplazos != null && !strRemplazos.isEmpty()) {
                        // Separamos por coma para obtener cada reemplazo individual
                        String[] partes = strRemplazos.split(",");
                        for (String parte : partes) {
                            // Separamos por pipe para obtener cada campo
                            String[] datos = parte.split("\\|");
                            // Entries with fewer than two pipe fields are skipped, and fields
                            // after the second are ignored.
                            if (datos.length >= 2) {
                                String nomRep = datos[0].trim();
                                String rutRep = datos[1].trim();

                                // Reemplazo takes the rut first and the name second, the reverse
                                // of their order in the text.
                                listaReemplazos.add(new Reemplazo(rutRep, nomRep));
                            }
                        }
                    }
                }

                // The argument order must match the constructor, where telefono comes after the
                // replacement list.
                Colaborador colaborador = new Colaborador(
                        nombre,
                        rut,
                        cecosCodigo,
                        instalacion,
                        cargo,
                        tur,
                        horaPlanEntrada,
                        horaPlanSalida,
                        horaRealEntrada,
                        horaRealSalida,
                        estadoAsi,
                        listaReemplazos,
                        telefono
                );

                listaColaboradores.add(colaborador);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listaColaboradores;
    }


    // Tiene 13 parámetros: Usamos List<Reemplazo>
    public Colaborador(String nombre, String rut, String cecosCodigo, String instalacion, String cargo,
                       String tur, String horaPlanEntrada, String horaPlanSalida, String horaRealEntrada,
                       String horaRealSalida, String estadoAsi, List<Reemplazo> reemplazos, String telefono) {

        this.nombre = nombre;
        this.rut = rut;
        this.cecosCodigo = cecosCodigo;
        this.telefono = telefono;
        this.instalacion = instalacion;
        this.cargo = cargo;
        this.tur = tur;
        this.horaPlanEntrada = horaPlanEntrada;
        this.horaPlanSalida = horaPlanSalida;
        this.horaRealEntrada = horaRealEntrada;
        this.horaRealSalida = horaRealSalida;
        this.estadoAsi = estadoAsi;
        // A null replacement list is swapped for an empty one, so the adapter can call isEmpty on
        // getReemplazos without a null check.
        this.reemplazos = reemplazos != null ? reemplazos : new ArrayList<>();
    }

    // Getters necesarios para el Adaptador
    public String getCecosCodigo() { return cecosCodigo; }
    public String getInstalacion() { return instalacion; }
    public String getNombre() { return nombre; }
    public String getRut() { return rut; }
    public String getCargo() { return cargo; }
    public String getTur() { return tur; }

    /**
     * Returns Libre alone when estadoAsi is exactly Libre, and the match is case-sensitive.
     * Otherwise it joins the planned times, so 08:00 and 17:00 give "08:00 - 17:00", and two empty
     * times give " - ".
     */
    public String getHoraPlan() {
        // Si el estado es Libre, devolvemos solo "Libre"
        if (estadoAsi.equals("Libre")) {
            return estadoAsi;
        }
        // De lo contrario, mostramos el rango normal
        return horaPlanEntrada + " - " + horaPlanSalida;
    }


    /**
     * A missing real time shows as --:--, so an entry at 08:05 with no exit yet gives "08:05 -
     * --:--".
     */
    public String getHoraReal() {
        String entrada = (horaRealEntrada == null || horaRealEntrada.isEmpty()) ? "--:--" : horaRealEntrada;
        String salida = (horaRealSalida == null || horaRealSalida.isEmpty()) ? "--:--" : horaRealSalida;
        return entrada + " - " + salida;
    }

    public String getEstadoAsi() { return estadoAsi; }
    public String getTelefono() { return telefono; }


    /**
     * Returns the stored list itself, so changes made through it affect this record.
     */
    public List<Reemplazo> getReemplazos() { return reemplazos; }
}
