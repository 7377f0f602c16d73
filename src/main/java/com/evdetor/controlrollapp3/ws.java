/*
 * Sends every request this app makes to its remote services as a hand-built form POST
 * (method=...&obj_...=...) and turns the text replies into return values and local files written
 * through tools; reply fields are split on ¶ and records on §. Almost every method starts a worker
 * Thread and joins it at once, so the caller blocks for the whole exchange and reads the worker's
 * result after the join, either from a one-element array or from the shared retorna field.
 * ENVIA_TOKEN_PUSH returns at once and reports on the main thread, while GetPuntosCecos and
 * SendPendingMarks do their network work directly on the calling thread. Rounds, control records
 * and enrolments that fail to send are appended to local queue files, and later calls replay those
 * queues either item by item or as one batch. Every connection is opened through
 * VersionActivityGate, and the methods that first ask its IsBlocked return early without touching
 * the network.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The only instance state is retorna; everything else a method needs arrives as a parameter or is
 * read from tools, so a new ws can be created for each call, as the replay loop in
 * ENVIA_RONDA_ONLINE_WS does. Worker results come back through final one-element arrays because an
 * anonymous Thread may only capture effectively final locals. Thread.join makes the worker's
 * writes visible to the caller once it returns.
 */
public class ws {

    /**
     * Result slot written by the worker threads of EnviaSugerencia, GET_COD_SIMPLE_IMEI,
     * GetBotonPanico, ActivarBotonPanico, ConexionBotonPanico, SolicitudesTipo and NuevaSolicitud,
     * and returned after their join. It starts null and afterwards holds the split reply of
     * whichever of those calls last ran on this instance, so two of them running at once on one
     * instance would share it.
     */
    Object[] retorna=null;
    /**
     * Static flag that GET_CONFIG raises just before it empties tools.tools_READ_CONFIG and lowers
     * when its download worker ends; while it is true, the cached configuration is null because a
     * download is in progress.
     */
    public static boolean bajando_config=false;

    /**
     * Links this device to a client through the scanned QR code. It returns the server's ¶ fields
     * unchanged, with field 0 as the success flag and field 2 read as the sync-type flag, or
     * {false, message} when communications are suspended or the reply cannot be processed. Two
     * local files change on the way. The client-code file gets the code taken from the QR on
     * success, an empty string on a false reply and "ERROR" on a processing failure. The sync-type
     * file gets "true" or "false". The caller blocks until the worker has finished.
     */
    public Object[] SET_VINCULACION(Context context,String cod_qr) throws InterruptedException {
        if (VersionActivityGate.IsBlocked(context)) {
            // Suspended communications end the call before any file is written or any request is
            // made; the caller gets the fixed message as field 1.
            return new Object[]{false, "Comunicaciones suspendidas."};
        }

        // Manufacturer, model and device name come from android.os.Build and describe the
        // hardware, not the user or the app.
        String obj_manu = Build.MANUFACTURER;
        String obj_model = Build.MODEL;
        String obj_prod = Build.DEVICE;

        // One-element holder that lets the worker hand its result back; the join at the end of the
        // method makes the value the worker stored visible on the calling thread.
        Object[][] obj_retorna = {null};

        // The device description keeps its positions fixed by the ¶ separators: manufacturer,
        // model, two empty fields, device name, the app literal, the QR text and a trailing
        // literal. With model M, device D and QR Q it reads manufacturer¶M¶¶¶D¶5.0.0¶Q¶118.
        String objt_info_device = obj_manu + "¶" + obj_model + "¶¶¶" + obj_prod + "¶" + "5.0.0" + "¶" + cod_qr + "¶" + "118";

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "vincular";
                String obj_COD_CLI = "";
                // The Android ID is used as the device identifier and is sent under the obj_IMEI
                // name, while obj_COD_CLI goes out empty.
                String obj_IMEI = tools.GET_ANDROID_ID(context);

                String response = "";
                // No value in the body is URL-encoded, so cod_qr and the device string travel
                // exactly as written; a form decoder would read any & or = inside them as a field
                // boundary.
                String data = "method=" + obj_method;
                data += "&obj_COD_CLI=" + obj_COD_CLI;
                data += "&obj_IMEI=" + obj_IMEI;
                data += "&obj_INFO_DISPO=" + objt_info_device;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    // VersionActivityGate supplies the connection. setDoOutput(true) on an HTTP
                    // connection turns the default GET into a POST whose body is the form text
                    // written next.
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    // The body must be written and flushed before getInputStream, which completes
                    // the POST and blocks until the server starts its reply.
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    // readLine strips line terminators and the lines are appended with nothing
                    // between them, so a reply sent as "true¶a" and "b" on two lines becomes
                    // "true¶ab".
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    wr.close();
                    reader.close();
                    // An IOException anywhere above only prints its trace. response then keeps the
                    // empty string it started with, and the parsing below handles that like a
                    // false reply.
                    response = sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // The § marks are removed and the rest is split on ¶. For an empty reply the
                    // split yields [""] and parseBoolean("") is false, so the client-code file is
                    // emptied. Reading field 2 then fails quietly, the sync-type file gets
                    // "false", and the caller receives [""] as the result.
                    String[] objWS = response.replace("\n", "").replace("§", "").split("¶");

                    if(Boolean.parseBoolean(objWS[0])){
                        // On success the QR text is Base64-decoded and its second ¶ field becomes
                        // the stored client code, so a QR that decodes to "X¶C¶Y" stores "C". A
                        // decoded QR with no ¶ throws an index error here, which ends in the catch
                        // below and returns {false, message}.
                        tools.writeToFileConfigPaso2(tools.Base64Decode(cod_qr).split("¶")[1],context,tools.getStringVar(R.string.ARCHIVO_CODCLI,context));

                        //obtiene el token
                        tools.TOKEN_PUSH_DISPOSITIVO = "";
                        new tools().VERIFICA_TOKEN_PUSH(context);

                    }else{
                        // A reply whose first field is not "true" leaves the client-code file
                        // empty. parseBoolean ignores case, so "TRUE" also counts as success.
                        tools.writeToFileConfigPaso2("",context,tools.getStringVar(R.string.ARCHIVO_CODCLI,context));
                    }

                    //verifica si requiere sincronizacion o no
                    boolean verificar_pedir_fecha_ronda = false;
                    try {
                        // Field 2 of the reply says whether sync is required. If the field is
                        // missing, or holds anything but "true" in some case, the value stays
                        // false. It is stored as the text "true" or "false".
                        verificar_pedir_fecha_ronda = Boolean.parseBoolean(objWS[2]);
                    } catch (Exception e) {}
                    tools.writeToFileConfigPaso2(verificar_pedir_fecha_ronda + "",context,tools.getStringVar(R.string.ARCHIVO_TIPO_SINCRO,context));

                    // On this path the raw string array goes back, so callers must test field 0
                    // themselves; a false reply also arrives here rather than as {false, message}.
                    obj_retorna[0] = objWS;
                } catch (Exception e) {
                    // Reached when the QR cannot be decoded or split. The client-code file is
                    // marked "ERROR" unless communications have become suspended in the meantime,
                    // and the failure is logged with its message.
                    if(!VersionActivityGate.IsBlocked(context))
                        tools.writeToFileConfigPaso2("ERROR",context,tools.getStringVar(R.string.ARCHIVO_CODCLI,context));
                    tools.log_croll(context,"EX:4419811-" + e.getMessage());
                    obj_retorna[0] = new Object[]{false, "Error al vincular dispositivo."};
                }
            }
        };
        thread.start();
        // join waits for the worker, so SET_VINCULACION is synchronous. An interrupt while waiting
        // propagates as InterruptedException, and the worker keeps running.
        thread.join();
        return obj_retorna[0];

    }

    /**
     * Downloads the client configuration and saves it as one &-joined record in the file named by
     * ARCHIVO_CONFIG, blocking the caller until the worker ends. The cached configuration in tools
     * is cleared before the request, and this method does not refill it. A false reply empties the
     * config file, while a failed request leaves the file as it was.
     */
    public void GET_CONFIG(String cod_cli, Context context) throws InterruptedException {
        if (VersionActivityGate.IsBlocked(context)) {
            // With communications suspended nothing changes: the flag is not raised, the cache
            // keeps its contents and no request is made.
            return;
        }

        bajando_config = true;
        //se limpia la config en memoria mientras se descarga
        tools.tools_READ_CONFIG = null;

        // The file name is resolved once on the calling thread and captured as a final for the
        // worker.
        final String archivo_config = tools.getStringVar(R.string.ARCHIVO_CONFIG, context);

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_config";
                // Dots are removed from the app literal, so the server receives "500".
                String obj_version = "5.0.0".replace(".","");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + cod_cli;
                // cod_cli comes from the caller, not from tools.GET_CODCLI, and the same value is
                // written as the first value of the stored record.
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    // Only the connect timeout is set here, at 5 s. A connect failure raises an
                    // IOException and takes the early return below.
                    conn.setConnectTimeout(5000);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without an answer the stored configuration is kept.
                    bajando_config = false;
                    return;
                }

                try {
                    // § marks are dropped before the ¶ split, so "true¶a§¶b" gives
                    // ["true","a","b"].
                    String[] objWS = response.replace("\n", "").replace("§", "").split("¶");

                    if (Boolean.parseBoolean(objWS[0])) {

                        //los campos finales pueden faltar en la respuesta, en ese caso se usan valores por defecto
                        String valor_27 = "true";
                        String valor_28 = "CL";
                        String valor_29 = "0";
                        String valor_30 = "0";
                        String valor_31 = "0";
                        String valor_32 = "0";
                        String valor_33 = "0";
                        String valor_34 = "INGRESAR CÉDULA";
                        String modo_dev = "false";
                        String ver_mantenimiento = "NO";
                        String valor_37 = "False";

                        // Each optional field is copied only if the reply has it; the index error
                        // for a missing field is swallowed and the default stays. A reply with 32
                        // fields (indices 0 to 31) keeps the server values for 27 to 31 and the
                        // defaults for 32 to 37. Fields 1 to 26 have no such guard, so a reply
                        // with fewer than 27 fields fails while the record is built and ends in
                        // the catch below.
                        try{ valor_27 = objWS[27]; } catch (Exception e) { }
                        try{ valor_28 = objWS[28]; } catch (Exception e) { }
                        try{ valor_29 = objWS[29]; } catch (Exception e) { }
                        try{ valor_30 = objWS[30]; } catch (Exception e) { }
                        try{ valor_31 = objWS[31]; } catch (Exception e) { }
                        try{ valor_32 = objWS[32]; } catch (Exception e) { }
                        try{ valor_33 = objWS[33]; } catch (Exception e) { }
                        try{ valor_34 = objWS[34]; } catch (Exception e) { }
                        try{ modo_dev = objWS[35]; } catch (Exception e) { }
                        try{ ver_mantenimiento = objWS[36]; } catch (Exception e) { }
                        try{ valor_37 = objWS[37]; } catch (Exception e) { }
                        // Field 38 is read only when the reply has at least 39 fields, so a
                        // 38-field reply stores "false" as value 38 instead of raising an index
                        // error.
                        boolean usa_consentimiento_enrolamiento = objWS.length > 38 && Boolean.parseBoolean(objWS[38]);

                        // The stored record holds 39 &-joined values: cod_cli in place of the
                        // success flag, server fields 1 to 37 at their own positions, then the
                        // enrolment consent flag as value 38. Readers index by position, so no
                        // server field may contain "&".
                        tools.writeToFileConfigPaso2(cod_cli + "&" +
                                objWS[1] + "&" +
                                objWS[2] + "&" +
                                objWS[3] + "&" +
                                objWS[4] + "&" +
                                objWS[5] + "&" +
                                objWS[6] + "&" +
                                objWS[7] + "&" +
                                objWS[8] + "&" +
                                objWS[9] + "&" +
                                objWS[10] + "&" +
                                objWS[11] + "&" +
                                objWS[12] + "&" +
                                objWS[13] + "&" +
                                objWS[14] + "&" +
                                objWS[15] + "&" +
                                objWS[16] + "&" +
                                objWS[17] + "&" +
                                objWS[18] + "&" +
                                objWS[19] + "&" +
                                objWS[20] + "&" +
                                objWS[21] + "&" +
                                objWS[22] + "&" +
                                objWS[23] + "&" +
                                objWS[24] + "&" +
                                objWS[25] + "&" +
                                objWS[26] + "&" +
                                valor_27 + "&" +
                                valor_28 + "&" +
                                valor_29 + "&" +
                                valor_30 + "&" +
                                valor_31 + "&" +
                                valor_32 + "&" +
                                valor_33 + "&" +
                                valor_34 + "&" +
                                modo_dev + "&" +
                                ver_mantenimiento + "&" +
                                valor_37 + "&" +
                                String.valueOf(usa_consentimiento_enrolamiento)
                                ,context,archivo_config);
                        // The static flags get the same values that were just written to the file,
                        // so code reading tools.modo_dev or tools.verMantenimiento sees them
                        // without rereading the file. parseBoolean accepts "true" in any case and
                        // gives false for everything else.
                        try {
                            tools.modo_dev = Boolean.parseBoolean(modo_dev);
                        } catch (Exception e) { }
                        try {
                            tools.verMantenimiento = ver_mantenimiento;
                        } catch (Exception e) { }
                    }else{
                        // A reply whose first field is not "true" empties the config file. An
                        // empty body lands here too, because "" splits to [""] and parses as
                        // false; a failed request returned above.
                        tools.writeToFileConfigPaso2("",context, archivo_config);
                    }
                } catch (Exception e) {
                    // A processing failure here marks the client-code file, not the config file,
                    // with "ERROR", unless communications have become suspended. The config file
                    // keeps its previous contents, and the cache stays cleared.
                    if(!VersionActivityGate.IsBlocked(context))
                        tools.writeToFileConfigPaso2("ERROR",context,tools.getStringVar(R.string.ARCHIVO_CODCLI,context));
                    tools.log_croll(context,"EX:4419811-" + e.getMessage());
                }

                // The flag is cleared when the worker ends, on either parse path (and on a failed
                // request above). It is never set when GET_CONFIG returns early because
                // communications are suspended.
                bajando_config = false;
            }
        };
        thread.start();
        // The caller is held at join until the worker has cleared bajando_config, so the flag is
        // already false when GET_CONFIG returns normally.
        thread.join();

    }

    /**
     * Asks the server to check the device clock and returns {code, message}. The code is 1 when
     * field 0 is true, and -1 with field 1 as the message on a refusal. It is -2 when field 1 is
     * "ERROR" (message taken from field 2), when the reply cannot be read, or when the wait is
     * interrupted.
     */
    public Object[] VALIDA_HORA_old(Context context, String CodCli) throws InterruptedException {

        // The time is captured on the calling thread when the method is entered, not when the
        // worker sends it.
        Calendar c = Calendar.getInstance();
        // The code starts at 0 and the message at the Integer 0. On success the message keeps that
        // Integer, so callers must not cast it to String in that case.
        final Object[] valida_server = {0};
        final Object[] mensaje_server = {0};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "valida_hora";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + CodCli;
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                    // tools.FORMATO_FECHA_HORA formats the captured time, and the value goes into
                    // the body unencoded.
                    data += "&fecha_hora_dispo=" + tools.FORMATO_FECHA_HORA.format(c.getTime());

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        // A failed request leaves response empty: [""] parses as false and reading
                        // field 1 throws, so the catch below returns -2 with the index error's
                        // message.
                        String[] objWS = response.replace("\n", "").replace("§", "").split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            valida_server[0] = 1;
                        } else {
                            String mensaje = objWS[1];
                            // For example, "false¶ERROR¶bad format" gives {-2, "bad format"},
                            // while "false¶clock off" gives {-1, "clock off"}.
                            if (mensaje.equals("ERROR")) {
                                valida_server[0] = -2;
                                mensaje_server[0] = objWS[2];
                            } else {
                                valida_server[0] = -1;
                                mensaje_server[0] = mensaje;
                            }
                        }
                    } catch (Exception e) {
                        valida_server[0] = -2;
                        mensaje_server[0] = e.getMessage();
                    }
                }
            };
            thread.start();
            thread.join();

            return new Object[]{valida_server[0], mensaje_server[0]};
        } catch (InterruptedException e) {
            e.printStackTrace();
            return new Object[]{-2, e.getMessage()};
        }

    }

    /**
     * Uploads the enrolments saved in the ARCHIVO_ENROLADOS file and returns whether the exchange
     * completed. It returns true when the file is empty or the server answered at all, and false
     * when communications are suspended or the request failed. A reply whose field 0 is not true
     * is logged, and that batch is not kept.
     */
    public boolean ENVIA_ENROLAMIENTOS(Context context) throws InterruptedException, IOException {

        // Suspended communications return false before the file is read, so queued enrolments stay
        // in place.
        if(VersionActivityGate.IsBlocked(context)) return false;

        final boolean[] retorna_ok = {false};

        // The file name and contents are read on the calling thread before the worker starts, so
        // the worker sends exactly this snapshot.
        final String archivo_enrolamientos = tools.getStringVar(R.string.ARCHIVO_ENROLADOS, context);
        final String enrolamientos = tools.readFromFileConfig(context, archivo_enrolamientos);

        Thread thread = new Thread() {
            @Override
            public void run() {
                if( !enrolamientos.isEmpty() ){

                    // The file is emptied before the request. If the reply is empty or the request
                    // throws, the snapshot is appended back with a trailing §, so enrolments
                    // written to the file during the send are kept next to it.
                    tools.writeToFileConfig("", context, archivo_enrolamientos);

                    String obj_method = "guarda_enrolamientos";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_os_id=" + tools.GET_ANDROID_ID(context);
                    // The whole snapshot goes out as a single Base64 field, not record by record.
                    data += "&obj_enrolamientos=" + tools.Base64Encode(enrolamientos);

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        // Allows 10 s to connect and 15 s between reads; a timeout surfaces as an
                        // IOException and takes the restore path below.
                        conn.setConnectTimeout(10000);
                        conn.setReadTimeout(15000);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();

                        if(!response.isEmpty()){
                            // No § stripping happens here. Field 0 of "true¶x" is "true"; any
                            // other field-0 text counts as a rejection, and field 1 is logged.
                            String[] objWS = response.split("¶");
                            if (!Boolean.parseBoolean(objWS[0])) {
                                tools.log_croll(context, "EX:ENVIA_ENROLAMIENTOS -" + objWS[1]);
                            }
                        }else{
                            //sin respuesta, se vuelven a guardar para enviar mas tarde
                            tools.AppendToFileConfig(enrolamientos + "§", context, archivo_enrolamientos);
                        }

                        // Set whenever the server answered, including a rejection and an empty
                        // body whose snapshot was queued again.
                        retorna_ok[0] = true;

                    } catch (IOException e) {
                        e.printStackTrace();
                        // On a network failure the snapshot goes back to the file with its §
                        // terminator, and the error is logged.
                        tools.AppendToFileConfig(enrolamientos + "§", context, archivo_enrolamientos);
                        String mensaje = e.getMessage();
                        tools.log_croll(context, "EX:18215195-" + mensaje);
                        retorna_ok[0] = false;
                    }
                }else{
                    // An empty file means nothing to send, which counts as success without a
                    // request.
                    retorna_ok[0] = true;
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    // esta funcion registra en el servicio remoto la ultima hora y lugar en que se conecto
    // el dispositivo al servicio
    public void ENVIA_ULTIMA_CONEXION(Context context) throws InterruptedException {

        // Obtener el nivel de la batería y el estado de carga
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // registerReceiver with a null receiver returns the current sticky ACTION_BATTERY_CHANGED
        // intent without registering anything. A full battery counts as charging, the same as one
        // that is charging.
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean obj_is_charging =
                (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL);

        // Only USB and AC plugs are checked, so wireless charging and no plug both give false for
        // both flags.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean carga_usb = (plugged == BatteryManager.BATTERY_PLUGGED_USB);
        boolean carga_AC = (plugged == BatteryManager.BATTERY_PLUGGED_AC);

        // The raw EXTRA_LEVEL value is sent as the third of six ¶ fields: app literal, Android
        // release, level, charging, USB, AC. A phone at level 80 charging from AC sends
        // 5.0.0¶R¶80¶true¶false¶true, with R standing for its Android release.
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Crear una cadena con los valores separados
        String objt_info_device = "5.0.0" + "¶" + Build.VERSION.RELEASE + "¶" + level + "¶" +
                obj_is_charging + "¶" + carga_usb + "¶" +
                carga_AC;

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "ultima_conexion";
                String obj_version = "5.0.0".replace(".", "");

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // The coordinates are whatever tools last stored in its static geo fields,
                // formatted with Double.toString.
                data += "&obj_geo_lat=" + Double.toString(tools.geo_latitud_actual);
                data += "&obj_geo_lon=" + Double.toString(tools.geo_longitud_actual);
                data += "&obj_info_device=" + objt_info_device;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    // Only the connect timeout is set, at 5 s. Connection failures only print a
                    // trace and the method returns normally, so callers cannot tell whether the
                    // record was stored.
                    conn.setConnectTimeout(5000);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    // la respuesta se lee completa pero no se utiliza
                    while (reader.readLine() != null) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        thread.start();
        thread.join();
    }

    /**
     * Receives the outcome of ENVIA_TOKEN_PUSH on the main thread: true with a null message on
     * success, or false with the server's text or the exception's text.
     */
    public interface EnviaTokenCallback {
        void onResult(boolean success, String message);
    }

    /**
     * Sends the push token without blocking. The network work runs on a new thread that is not
     * joined, and the result is posted to the main looper for callback, which may be null. Unlike
     * the blocking methods here, failures are reported through the callback instead of a return
     * value.
     */
    public void ENVIA_TOKEN_PUSH(Context context, String token, EnviaTokenCallback callback) {
        new Thread(() -> {
            String response = "";
            boolean resultado = false;
            String mensaje = "";

            try {
                // Construir datos para envío
                String data = "method=guarda_token_push";
                data += "&obj_version=" + "5.0.0".replace(".", "");
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // The token goes into the body unencoded, after the client code and the Android
                // ID.
                data += "&obj_token=" + token;

                URL url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                URLConnection conn = VersionActivityGate.OpenConnection(url);
                conn.setDoOutput(true);

                // try-with-resources closes the writer, and the reader inside it, on every exit.
                // The reply is read only after the body has been written and flushed.
                try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {

                    wr.write(data);
                    wr.flush();

                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        response = sb.toString();
                    }
                }

                // Procesar respuesta
                try {
                    if (response != null && !response.isEmpty()) {
                        String[] objWS = response.split("¶");
                        // The length check matters here: a reply of just "¶" splits to an empty
                        // array, which falls to the else branch and gets the default message.
                        if (objWS.length > 0 && Boolean.parseBoolean(objWS[0])) {
                            resultado = true;
                            mensaje = null;
                        } else {
                            // "false¶X" reports X. A bare "false" has no field 1 and reports the
                            // fixed unknown-error text.
                            mensaje = objWS.length > 1 ? objWS[1] : "Error desconocido en respuesta del servidor";
                        }
                    } else {
                        mensaje = "Respuesta vacía del servidor";
                    }
                } catch (Exception parseEx) {
                    mensaje = "Error procesando respuesta: " + parseEx.getMessage();
                }

            } catch (Exception e) {
                // Any exception from building the URL, the connection or the streams lands here.
                // The callback still fires with false and the exception's message, and the message
                // is also logged.
                mensaje = e.getMessage();
                tools.log_croll(context, "EX:TOKEN 001215415557-" + mensaje);
            }

            // Copias finales para usar en lambda
            final boolean finalResultado = resultado;
            final String finalMensaje = mensaje;

            // Volver al hilo principal para devolver el resultado
            new Handler(Looper.getMainLooper()).post(() -> {
                // The check runs on the main thread, so a null callback simply drops the result.
                if (callback != null) {
                    callback.onResult(finalResultado, finalMensaje);
                }
            });
        }).start();
    }

    /**
     * Blocking variant of the token upload. It returns true only when the reply's field 0 is
     * "true" in any case. A failed request leaves the reply empty, which parses as false, and an
     * interrupted wait is caught, logged and reported as false.
     */
    public boolean ENVIA_TOKEN_PUSH_old(Context context, final String token) throws InterruptedException {

        final boolean[] todo_ok = {false};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "guarda_token_push";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                    data += "&obj_token=" + token;

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] objWS = response.split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            todo_ok[0] = true;
                        } else {
                            todo_ok[0] = false;
                        }
                    } catch (Exception e) {
                        todo_ok[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();
        } catch (Exception e) {
            // Catches the interrupt from join, among other exceptions on the calling thread.
            // Exceptions inside the worker never reach this catch because they stay on that
            // thread.
            tools.log_croll(context, "EX:TOKEN 001215415557-" + e.getMessage());
            todo_ok[0] = false;
        }

        return todo_ok[0];

    }

    /**
     * Sends the baja_config request and returns true only when field 0 of the reply is "true" in
     * any case. A failed request or an interrupted wait gives false, and the interrupted wait is
     * also logged.
     */
    public Boolean baja_config(Context context) {
        final boolean[] baja = {false};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "baja_config";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        // A connect timeout of 5 s is the only limit set here.
                        conn.setConnectTimeout(5000);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));

                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] objWS = response.split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            baja[0] = true;
                        } else {
                            baja[0] = false;
                        }
                    } catch (Exception e) {
                        baja[0] = false;
                    }

                }
            };
            thread.start();
            thread.join();
        } catch (Exception e) {
            tools.log_croll(context, "EX:775465182-" + e.getMessage());
            baja[0] = false;
        }

        return baja[0];

    }

    /**
     * Validates one mark online and returns {ok, message}. The default is {false, generic retry
     * text}, and success gives {true, ""}. A server refusal replaces the text only when field 1 is
     * present and non-empty, an empty reply gets a fixed error text, and a network failure keeps
     * the default.
     */
    public Object[] verifica_marca_online(Context context, String emp, String rut, String tipo_marca, String fecha_marca, String latitud_marca, String longitud_marca) throws InterruptedException {
        Object[] retorna_ = {false, "No se pudo validar la marcación en línea. Intente nuevamente."};

        if (VersionActivityGate.IsBlocked(context)) {
            // With communications suspended, the message comes from VersionActivityGate and no
            // request is made.
            retorna_[1] = VersionActivityGate.GetBlockedCommunicationMessage(context);
            return retorna_;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {

                String obj_method = "verifica_marca_online";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // All mark fields, including the date and the coordinates, are sent unencoded
                // exactly as the caller formatted them.
                data += "&obj_emp=" + emp;
                data += "&obj_rut=" + rut;
                data += "&obj_tipo_marca=" + tipo_marca;
                data += "&obj_fecha_marca=" + fecha_marca;
                data += "&obj_lat=" + latitud_marca;
                data += "&obj_lon=" + longitud_marca;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();

                    if (!response.isEmpty()) {
                        String[] objWS = response.replace("\n", "").replace("§", "").split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            retorna_[0] = true;
                            retorna_[1] = "";
                        } else {
                            retorna_[0] = false;
                            // "false¶" splits to ["false"] because trailing empty strings are
                            // dropped, so the length is 1 and the default message stays.
                            if (objWS.length > 1 && !objWS[1].isEmpty()) {
                                retorna_[1] = objWS[1];
                            }
                        }
                    } else {
                        retorna_[0] = false;
                        retorna_[1] = "Error al intentar validar. (Cod. FGSD54)";
                    }
                } catch (IOException e) {
                    // An IOException only prints its trace, and retorna_ still holds the default
                    // {false, retry text}.
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before rethrowing, so callers further up can still
            // see it. The worker is not stopped and may write retorna_ after this method has left.
            Thread.currentThread().interrupt();
            throw e;
        }

        return retorna_;
    }

    /**
     * Sends limpia_ult_sincro and returns true only when field 0 of the reply is "true". A failed
     * request leaves the reply empty, and an interrupted wait is swallowed; both give false.
     */
    public boolean LIMPIAR_ULTIMA_SINCRO(Context context) throws InterruptedException {

        final boolean[] todo_ok = {false};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    String obj_method = "limpia_ult_sincro";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] objWS = response.split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            todo_ok[0] = true;
                        } else {
                            todo_ok[0] = false;
                        }
                    } catch (Exception e) {
                        todo_ok[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();
        } catch (Exception e) {
            e.getMessage();
            todo_ok[0] = false;
        }

        return todo_ok[0];

    }

    /**
     * Sends guarda_version_code with the fixed literal "118" as obj_version_code. It returns true
     * only when field 0 of the reply is "true", and errors or an interrupted wait give false.
     */
    public boolean ACTUALIZA_VERSION_CODE(Context context) throws InterruptedException {

        final boolean[] todo_ok = {false};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {

                    String obj_method = "guarda_version_code";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                    data += "&obj_version_code=" + "118";

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] objWS = response.split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            todo_ok[0] = true;
                        } else {
                            todo_ok[0] = false;
                        }
                    } catch (Exception e) {
                        todo_ok[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();
        } catch (Exception e) {
            e.getMessage();
            todo_ok[0] = false;
        }

        return todo_ok[0];

    }

    /**
     * Downloads round data from the rounds endpoint and saves it together with a timestamp. When
     * the first record starts with SI it records the selected round, and then it refreshes the
     * counters. It returns true whenever the request completed, even for an empty or "ERROR:"
     * reply, and false only on an IOException.
     */
    public boolean SINCRONIZAR_RONDAS_WS(Context context) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "sincroniza_rondas";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // Sends the same fixed literal as ACTUALIZA_VERSION_CODE, here under the
                // obj_version_cod name.
                data += "&obj_version_cod=" + "118";

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (response.startsWith("ERROR:")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {

                            // The whole reply is stored unparsed. The timestamp file then gets the
                            // local time in 24-hour dd-MM-yyyy HH:mm form.
                            tools.writeToFileConfig(response, context, tools.getStringVar(R.string.ARCHIVO_RONDAS, context));

                            Calendar c = Calendar.getInstance();
                            SimpleDateFormat formatDate1 = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                            String str_fecha = formatDate1.format(c.getTime());
                            tools.writeToFileConfig(str_fecha, context, tools.getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA, context));

                            // Records are separated by §. Only the first record is parsed, and
                            // within it field 0 says whether rounds were downloaded.
                            String[] obj_info = response.split("§");

                            //{Verifica si se descargaron las rondas o no}¶{EMPRESA SELECCIONADA}¶...

                            if( obj_info[0].split("¶")[0].equals("SI") ){
                                // The stored selection is field 3, then fields 15 and 18 joined by
                                // a space, then field 1, each separated by ¶. If those fields are
                                // R, 08:00, 09:00 and E, the file gets R¶08:00 09:00¶E.
                                String info_ronda = obj_info[0].split("¶")[3] + "¶" + obj_info[0].split("¶")[15] + " " + obj_info[0].split("¶")[18] + "¶" + obj_info[0].split("¶")[1]; //Ronda seleccionada

                                tools.writeToFileConfig(info_ronda, context, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, context));
                            }

                            try {
                                // The counters are fetched inside this worker, using the
                                // date-and-time string that was just stored; the round senders
                                // pass tools.FORMATO_FECHA output instead. An interrupt there is
                                // printed, and the method still reports success.
                                SINCRONIZAR_CONTADORES_RONDA_WS(context, str_fecha);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Reached after any completed request, including an empty reply or an ERROR:
                    // line, so true only means that the exchange finished.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Sends one finished round with its media. When the server answers OK, it uploads oversized
     * media separately, refreshes today's counters and replays the queue in
     * ARCHIVO_RONDA_REALIZADAS. Any other outcome appends this round to that queue. It returns
     * true only for an OK reply, and the caller blocks until all of this has run.
     */
    public boolean ENVIA_RONDA_ONLINE_WS(Context context, final String ronda, final String multimedia) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        //verifica si se tiene que enviar a parte la multimedia o no
        final String finalMultimedia;
        final boolean finalSe_envia_multimedia_a_parte;
        final String finalMultimedia_post_ingreso;

        // Media longer than tools.cant_caract_multimedia leave the main request empty and are sent
        // afterwards in parts. With a limit of 1000 and 2500 characters of media, the request
        // carries "" and ENVIA_MULTIMEDIA_RONDAS later sends chunks of 1000, 1000 and 500. Media
        // at or under the limit travel inline.
        if( multimedia.length() > tools.cant_caract_multimedia ){
            finalMultimedia = "";
            finalMultimedia_post_ingreso = multimedia;
            finalSe_envia_multimedia_a_parte = true;
        }else{
            finalMultimedia = multimedia;
            finalMultimedia_post_ingreso = "";
            finalSe_envia_multimedia_a_parte = false;
        }

        // The worker is joined, so the request, the media upload, the counter sync and the
        // pending-file updates have all run when this method returns.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "guarda_ronda_online";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                // The round and the media are Base64-encoded before they go into the body, so
                // separators inside them do not break the form.
                data += "&obj_ronda=" + tools.Base64Encode(ronda);
                data += "&obj_img_ronda=" + tools.Base64Encode(finalMultimedia);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // Any reply that begins with OK counts as accepted; any other text is
                        // logged and the round is queued.
                        if (response.startsWith("OK")) {

                            // An OK reply carries, in field 1, the key that ties later media
                            // uploads to this round, so "OK¶K" gives K.
                            String llave_para_asociar = response.split("¶")[1];
                            if( finalSe_envia_multimedia_a_parte ){
                                try {
                                    // The result of the media upload is not checked; the round
                                    // counts as sent once the OK has arrived, and an interrupt
                                    // there is only printed.
                                    ENVIA_MULTIMEDIA_RONDAS(context, llave_para_asociar, finalMultimedia_post_ingreso);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            retorna_ok[0] = true;

                            // The counters are refreshed for today's date as tools.FORMATO_FECHA
                            // formats it.
                            String str_fecha = tools.FORMATO_FECHA.format(Calendar.getInstance().getTime());
                            try {
                                SINCRONIZAR_CONTADORES_RONDA_WS(context, str_fecha);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            retorna_ok[0] = false;

                            tools.log_croll(context, "ERROR RONDA:" + response);
                        }
                    }else{
                        retorna_ok[0] = false;
                    }

                    // A failed round is stored as ronda + "[" + media + "§", with the whole media
                    // even when it was left out of this request. Replay splits on § first and
                    // then on "[", so the round text must contain neither character.
                    if(!retorna_ok[0]){
                        //si hubo error en el envio de la ronda, se guarda para enviar mas tarde
                        tools.AppendToFileConfig(ronda + "[" + multimedia + "§", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                    }else{

                        //si subio ok, enviamos las rondas pendientes que puede que estaban sin subir con usuario en offline
                        String rondas_pendientes = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                        // The queue is read and then emptied before any replay, so each pending
                        // entry is sent once from this snapshot and a failure puts it back by
                        // appending.
                        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                        if( !rondas_pendientes.isEmpty() ){
                            // Entries end with §, and split drops the empty string after the last
                            // one.
                            String[] obj_rondas = rondas_pendientes.split("§");
                            for ( final String info: obj_rondas) {
                                try {
                                    // The bracket must be escaped because split takes a regular
                                    // expression and "[" opens a character class. "R[M" gives
                                    // ["R","M"]; "R[" gives ["R"], so the media stays "" through
                                    // the swallowed index error below.
                                    String[] primera_division = info.split("\\[");
                                    final String ronda_in = primera_division[0];

                                    String multimedia_in = "";
                                    try {
                                        multimedia_in = primera_division[1];
                                    } catch (Exception e) { }

                                    final String finalMultimedia_in = multimedia_in;

                                    final boolean[] recibido_ok_in = {false};

                                    // Each pending round is sent by a fresh ws on its own thread,
                                    // which is joined before the next entry. That call runs this
                                    // same method, so when it succeeds it also refreshes the
                                    // counters and replays whatever the queue holds at that
                                    // moment.
                                    Thread thread = new Thread() {
                                        @Override
                                        public void run() {
                                            try {
                                                ws ws = new ws();
                                                recibido_ok_in[0] = ws.ENVIA_RONDA_ONLINE_WS(context, ronda_in, finalMultimedia_in);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                    thread.start();
                                    thread.join();

                                    // A replay that did not get OK puts the original queued text
                                    // back, terminator included.
                                    if (!recibido_ok_in[0]) {
                                        tools.AppendToFileConfig(info + "§", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                                    }

                                } catch (InterruptedException e) {
                                    // An interrupted join also returns the entry to the queue.
                                    e.printStackTrace();
                                    //si hubo error en el envio de la ronda, se guarda para enviar mas tarde
                                    tools.AppendToFileConfig(info + "§", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                                }
                            }

                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                    //sin conexion la ronda tambien se guarda para enviar mas tarde
                    tools.AppendToFileConfig(ronda + "[" + multimedia + "§", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    /**
     * Sends the whole round queue as one Base64 batch and reports success only for an OK reply. An
     * empty queue returns true without a request. Any non-empty reply empties the queue file, even
     * when it is not OK, while an empty reply or a network failure leaves the file as it was.
     */
    public boolean ENVIA_RONDA_PENDIENTES_WS(Context context) throws InterruptedException {

        // Suspended communications return false before the queue is read.
        if(VersionActivityGate.IsBlocked(context)) return false;

        final boolean[] retorna_ok = {false};

        //obtiene el archivo solamente tipo texto
        final String rondas_pendientes = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));

        if( !rondas_pendientes.isEmpty() ){

            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "guarda_rondas";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                    data += "&obj_rondas=" + tools.Base64Encode(rondas_pendientes);

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();

                        if(!response.isEmpty()){
                            //si hubo respuesta, limpia las solicitudes
                            tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, context));

                            // Only a reply beginning with OK counts; the file has already been
                            // emptied whatever the prefix.
                            if (response.startsWith("OK")) {

                                retorna_ok[0] = true;

                                String str_fecha = tools.FORMATO_FECHA.format(Calendar.getInstance().getTime());
                                try {
                                    // On OK the counters are refreshed for today's date; an
                                    // interrupt there is printed, and the success stands.
                                    SINCRONIZAR_CONTADORES_RONDA_WS(context, str_fecha);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                retorna_ok[0] = false;

                                tools.log_croll(context, "ERROR RONDA:" + response);

                            }
                        }else{
                            retorna_ok[0] = false;
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        String mensaje = e.getMessage();
                        tools.log_croll(context, "EX:18215195-" + mensaje);
                        retorna_ok[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();

            return retorna_ok[0];
        }else{
            // No pending rounds means there is nothing to confirm, so the method succeeds without
            // any network traffic.
            return true;
        }

    }

    /**
     * Downloads the round counters for dia and stores the raw reply in ARCHIVO_RONDA_CONTADORES,
     * unless the reply is empty or starts with "ERROR:". It returns true whenever the request
     * completed and false only on an IOException.
     */
    public boolean SINCRONIZAR_CONTADORES_RONDA_WS(Context context, final String dia) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_contadores";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // dia goes into the body unencoded, in whatever form the caller chose; callers in
                // this class pass either a date or a date with a time.
                data += "&obj_dia=" + dia;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // An "ERROR:" reply is logged and the previous counters file is kept.
                        if (response.startsWith("ERROR:")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {

                            tools.writeToFileConfig(response, context, tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, context));

                        }
                    }

                    // Set for every completed exchange, including an empty or ERROR reply, so true
                    // does not mean the counters were updated.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Asks whether dia is a holiday and returns the parsed reply; the whole body must be "true",
     * in any case, for a true result. An empty body, an "ERROR:" reply (which is logged), any
     * other text and a network failure all give false.
     */
    public boolean ES_DIA_FERIADO_WS(Context context, final String dia) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "es_dia_feriado";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_dia=" + dia;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // An "ERROR:" reply is only logged, and the result stays false.
                        if (response.startsWith("ERROR:")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {
                            try {
                                retorna_ok[0] = Boolean.parseBoolean(response);
                            } catch (Exception e) {}
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Fetches the points for cecos and emp directly on the calling thread and returns the raw
     * body; failures surface as exceptions instead of flags. Because it does network work inline,
     * it must not run on the Android main thread, where network access raises
     * NetworkOnMainThreadException.
     */
    String GetPuntosCecos(Context context, String cecos, String emp) throws IOException {
        if(VersionActivityGate.IsBlocked(context)){
            // Suspended communications throw a CecoLoadTrace.Failure, tagged with the
            // points-network stage and the suspended reason, before any request is made.
            throw new CecoLoadTrace.Failure(CecoLoadTrace.Stage.POINTS_NETWORK,CecoLoadTrace.Reason.VERSION_SUSPENDED);
        }
        // Unlike most methods here, cecos and emp are URL-encoded as UTF-8, so "a b&c" goes out as
        // "a+b%26c" and cannot split the form.
        String data="method=puntos_cecos&obj_version="+"5.0.0".replace(".","")
                +"&obj_cod_cli="+tools.GET_CODCLI(context)
                +"&obj_imei="+tools.GET_ANDROID_ID(context)
                +"&obj_cc="+URLEncoder.encode(cecos,"UTF-8")
                +"&obj_emp="+URLEncoder.encode(emp,"UTF-8");
        // The OpenConnection overload that takes the context is used, and the result is cast to
        // HttpURLConnection so that the status code can be read.
        HttpURLConnection conn=(HttpURLConnection)
                VersionActivityGate.OpenConnection(context,new URL("https://www.app-service.example/ServiceUrlRondas.aspx"));
        try{
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the writer ends the body, and getResponseCode then completes the request.
            try (OutputStreamWriter writer=new OutputStreamWriter(conn.getOutputStream(),"UTF-8")){
                writer.write(data);
            }
            int status=conn.getResponseCode();
            // Any status other than 200 becomes a Failure carrying that status, so for a 500 reply
            // the body is never read.
            if(status!=200)throw new CecoLoadTrace.Failure(CecoLoadTrace.Stage.POINTS_NETWORK,CecoLoadTrace.Reason.HTTP,status);
            StringBuilder response=new StringBuilder();
            try (BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"))){
                String line;
                while ((line=reader.readLine())!=null)response.append(line);
            }
            return response.toString();
        }finally{
            // disconnect runs on every path, including a thrown Failure and a read error.
            conn.disconnect();
        }
    }

    /**
     * Downloads the point list for cecos and emp and stores the raw reply in
     * ARCHIVO_PUNTOS_CC_SEL. It returns true whenever the request completed, even for an empty
     * reply or an "ERROR:" line, and false on an IOException.
     */
    public boolean GET_PUNTOS_CECOS(Context context, String cecos, String emp, Activity activity) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        // The file is emptied on the calling thread before the request, so after an empty,
        // "ERROR:" or failed reply it stays empty instead of keeping the previous list.
        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, context));

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "puntos_cecos";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                // Uri.encode percent-encodes reserved characters, so "a b&c" becomes "a%20b%26c";
                // the Content-Type header declares the UTF-8 form encoding.
                data += "&obj_cc=" + Uri.encode(cecos);
                data += "&obj_emp=" + Uri.encode(emp);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();


                    if(!response.isEmpty()){
                        // An "ERROR:" reply is logged and the file stays as it was cleared above.
                        if (response.startsWith("ERROR:")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {
                            tools.writeToFileConfig(response, context, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, context));
                        }
                    }

                    // Reached for any completed exchange, so a true result does not guarantee that
                    // points were stored.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Logs a user in by rut. When field 0 of the reply is "true", it stores the whole reply in
     * ARCHIVO_LOGIN and returns true. Suspended communications, an empty reply, a reply starting
     * with "ERROR", a false flag and a network failure all return false.
     */
    public boolean LOGIN_USU_WS(Context context, final String rut) throws InterruptedException {

        if(VersionActivityGate.IsBlocked(context)) return false;

        final boolean[] retorna_ok = {false};

        //limpia los archivos de actividades, tareas y preguntas
        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_ACTIVIDADES, context));
        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_TAREAS, context));
        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, context));

        // The activity, task and question files are emptied on the calling thread before this
        // request starts, so they stay empty if the login fails.
        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "login_usu";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_rut=" + rut;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // Any reply beginning with "ERROR" is logged. A reply such as "false¶..."
                        // is neither logged nor stored.
                        if (response.startsWith("ERROR")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {
                            String[] obj_info = response.split("¶");
                            // Only a true flag writes the login file, so a refused login leaves
                            // the previous contents of ARCHIVO_LOGIN in place.
                            if (Boolean.parseBoolean(obj_info[0])) {
                                tools.writeToFileConfig(response, context, tools.getStringVar(R.string.ARCHIVO_LOGIN, context));
                                retorna_ok[0] = true;
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    /**
     * Logs a user in to start a round for emp_ronda_a_iniciar. When field 0 is true, it stores the
     * reply followed by the current coordinates in ARCHIVO_LOGIN_RONDA and returns true; in every
     * other case it returns false.
     */
    public boolean LOGIN_COL_WS(Context context, final String rut, final String emp_ronda_a_iniciar) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "login_ronda";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_rut=" + rut;
                data += "&obj_emp=" + emp_ronda_a_iniciar;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (response.startsWith("ERROR")) {
                            tools.log_croll(context, "ERROR RONDA:" + response);
                        } else {
                            String[] obj_info = response.split("¶");
                            if (Boolean.parseBoolean(obj_info[0])) {
                                // Two fields are appended from the static geo values, so a reply
                                // "true¶X" taken at latitude -33.4 and longitude -70.6 is stored
                                // as "true¶X¶-33.4¶-70.6".
                                tools.writeToFileConfig(response + "¶" + Double.toString(tools.geo_latitud_actual) + "¶" + Double.toString(tools.geo_longitud_actual)
                                        , context, tools.getStringVar(R.string.ARCHIVO_LOGIN_RONDA, context));

                                retorna_ok[0] = true;
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Uploads round media in parts and returns {flag, ""}; the flag is the outcome of the last
     * part sent, because every part overwrites it. Each &-separated entry is one item with six ¶
     * fields. Its Base64 payload is cut into pieces of tools.cant_caract_multimedia characters,
     * and each piece is posted, in order, on its own joined thread.
     */
    public Object[] ENVIA_MULTIMEDIA_RONDAS(Context context, final String llave, String multimedia) throws InterruptedException {

        final Object[] retorna_ok = {false, ""};

        // Counts the non-empty entries seen so far. Each request carries this count as
        // obj_corr_multimedia, so the first item is 1 and the second is 2.
        int obj_corr = 0; //debe ir variable para ver si son una o multiples fotos

        // Empty entries, such as the one before a leading & or between "&&", are skipped and do
        // not advance the counter.
        String[] obj_multimedia_local = multimedia.split("&"); //CADA FOTO VIENE ASI: {QR o PREGUNTAS o faceid}¶{T,F (para preguntas)}¶{CECO}¶{FECHA HORA}¶{BASE64}¶{tratamiento de imagen}
        for (String info : obj_multimedia_local) {
            if(!info.isEmpty()){
                obj_corr += 1;

                final String[] obj_multimedia = info.split("¶");
                // The first four fields are rejoined into a header that every piece of this item
                // repeats.
                String txt_obj_multimedia_1 = obj_multimedia[0] + "¶" + obj_multimedia[1] + "¶" + obj_multimedia[2] + "¶" + obj_multimedia[3]; // {QR o PREGUNTAS o faceid}¶{T,F (para preguntas)}¶{CECO}¶{FECHA HORA}
                final String tratamiento_imagen = obj_multimedia[5]; //{tratamiento de imagen}
                final String base_64 = obj_multimedia[4]; //{BASE64}
                final int finalObj_corr_multimedia = obj_corr;
                //partir la base64 en trozos
                List<String> partesImagen = new ArrayList<String>();
                int cantMax = tools.cant_caract_multimedia;
                // Pieces are cut by substring. A 2500-character payload with a limit of 1000 gives
                // pieces starting at 0, 1000 and 2000, with lengths 1000, 1000 and 500, so
                // partes_totales is 3. An empty payload gives no pieces, and nothing is sent for
                // that item.
                for (int i = 0; i < base_64.length(); i += cantMax) {
                    partesImagen.add(base_64.substring(i, Math.min(i + cantMax, base_64.length())));
                }

                final int partes_totales = partesImagen.size();

                // Piece numbers start at 1 and are captured per iteration as finalI_parte, so each
                // thread sends its own number.
                int i = 0;
                for (final String parte : partesImagen) {
                    i += 1;

                    final int finalI_parte = i;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            String obj_method = "guarda_ronda_multimedia_por_partes";
                            String obj_version = "5.0.0".replace(".", "");
                            String response = "";

                            String data = "method=" + obj_method;
                            data += "&obj_version=" + obj_version;
                            data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                            data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                            data += "&obj_llave=" + tools.Base64Encode(llave);
                            // Each request Base64-encodes the header, the piece and the treatment
                            // field joined by ¶, plus the round key, and numbers the piece from 1
                            // alongside the total.
                            data += "&obj_multimedia=" + tools.Base64Encode(txt_obj_multimedia_1 + "¶" + parte + "¶" + tratamiento_imagen);
                            data += "&obj_parte=" + finalI_parte;
                            data += "&obj_parte_total=" + partes_totales;
                            data += "&obj_corr_multimedia=" + finalObj_corr_multimedia;

                            URL url = null;
                            try {
                                url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                URLConnection conn = VersionActivityGate.OpenConnection(url);
                                conn.setDoOutput(true);
                                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                wr.write(data);
                                wr.flush();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line = null;

                                while ((line = reader.readLine()) != null) {
                                    // Append server response in string
                                    sb.append(line);
                                }
                                response = sb.toString();

                                if(!response.isEmpty()){
                                    if (Boolean.parseBoolean(response.split("¶")[0])) {
                                        retorna_ok[0] = true;
                                    } else {
                                        retorna_ok[0] = false;
                                        tools.log_croll(context, "ERROR CONTROL_SS:" + response);
                                    }
                                }else{
                                    retorna_ok[0] = false;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                String mensaje = e.getMessage();
                                tools.log_croll(context, "EX:18218885195-" + mensaje);
                                retorna_ok[0] = false;
                            }
                        }
                    };
                    thread.start();
                    // Each piece is waited for before the next one starts, so pieces go out in
                    // order and only one upload runs at a time.
                    thread.join();

                }

            }
        }

        return retorna_ok;
    }

    /**
     * Reads the param_login_ronda setting for emp_ronda_a_iniciar and returns true unless the
     * server says no. Only a reply with field 0 "true" and field 1 equal to "NO", in any case,
     * gives false. An empty or "ERROR" reply, a false flag and a network failure all give true.
     */
    public boolean param_login_ronda(Context context, final String emp_ronda_a_iniciar) throws InterruptedException {

        final boolean[] retorna_ok = {true};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "param_login_ronda";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp=" + emp_ronda_a_iniciar;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (!response.startsWith("ERROR")) {
                            String[] obj_info = response.split("¶");
                            if (Boolean.parseBoolean(obj_info[0])) {
                                // "true¶no" gives false, while "false¶NO" gives true because the
                                // flag is checked first.
                                if( obj_info[1].toUpperCase().equals("NO") ){
                                    retorna_ok[0] = false;
                                }
                            }
                        }
                    }

                } catch (IOException e) {
                    retorna_ok[0] = true;
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    /**
     * Returns the ¶ fields of the valida_qr_ronda reply for emp and id_punto unchanged, or null
     * when the reply is empty or the request fails.
     */
    public Object[] valida_qr_ronda_old(Context context, final String emp, final String id_punto) throws InterruptedException {

        final Object[][] retorna_ok = {null};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "valida_qr_ronda";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp=" + emp;
                data += "&obj_id_punto=" + id_punto;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        retorna_ok[0] = response.split("¶");
                    }

                } catch (IOException e) {
                    retorna_ok[0] = null;
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    /**
     * Reports the last marked point, using the local time taken on entry in dd-MM-yyyy HH:mm:ss
     * form. The reply is drained and ignored, and network errors are swallowed, so the caller
     * learns nothing about the outcome.
     */
    public void ultimo_punto_marcado_old(Context context, final String punto) throws InterruptedException {

        final Object[][] retorna_ok = {null};

        //obtenemos la fecha y hora actual
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        final String formatDate_hoy = formatDate.format(c.getTime());

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "ultimo_punto_marcado";
                String obj_version = "5.0.0".replace(".", "");

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_fecha_hora=" + formatDate_hoy;
                data += "&obj_punto=" + punto;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    // la respuesta se lee completa pero no se utiliza
                    while (reader.readLine() != null) {
                    }

                } catch (IOException e) {
                    retorna_ok[0] = null;
                }
            }
        };
        thread.start();
        thread.join();

    }

    /**
     * Downloads the activity, task and question setup for the logged-in user. When field 0 of the
     * §-split reply is "true", fields 1, 2 and 3 are stored in their three files. It returns true
     * whenever the request completed and false on an IOException.
     */
    public boolean SINCRONIZAR_CONTROL_SS_WS(Context context) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Element 3 of the login data is sent as obj_col, and the contents of
                // ARCHIVO_ULT_SINC_SS go as obj_ult_sin.
                Object[] obj = tools.get_datos_usu_login(context);

                String obj_ultima_sinc = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_ULT_SINC_SS, context));

                String obj_method = "sincroniza_control_ss";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_col=" + obj[3];
                data += "&obj_ult_sin=" + obj_ultima_sinc;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // Here the reply is split on §, not on ¶; field 0 is the success flag.
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            //se guardan las 3 llaves de conf de las actividades
                            String[] obj_llave = response.split("§");
                            tools.writeToFileConfigPaso2(obj_llave[1], context, tools.getStringVar(R.string.ARCHIVO_ACTIVIDADES, context));
                            tools.writeToFileConfigPaso2(obj_llave[2], context, tools.getStringVar(R.string.ARCHIVO_TAREAS, context));
                            tools.writeToFileConfigPaso2(obj_llave[3], context, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, context));

                        }
                    }

                    // Set after any completed exchange, so a refused reply or an empty one also
                    // yields true.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Builds a control record from obj_info and the current time, adds the saved route and media,
     * and sends it through ENVIA_CONTROL_SS_ONLINE_WS_P2 with state ENCURSO, so a failure is
     * queued and a success replays the queue. Entries 0 to 3 are required; entries 4 to 6
     * (latitude, longitude and a speed value) fall back to "". Any exception while building or
     * sending the record returns false.
     */
    public boolean ENVIA_CONTROL_SS_ONLINE_WS(Context context, Object[] obj_info) throws InterruptedException {

        // This read happens before the try, so an error while getting the login data reaches the
        // caller instead of becoming false.
        String col = tools.get_datos_usu_login(context)[3].toString();

        String latitud = "";
        String longitud = "";
        String test_VELOCIDAD = "";

        try{
            latitud = obj_info[4].toString();
        }catch (Exception ex){}
        try{
            longitud = obj_info[5].toString();
        }catch (Exception ex){}
        try{
            test_VELOCIDAD = obj_info[6].toString();
        }catch (Exception ex){}

        try {

            String obj_cc = obj_info[0].toString();
            String obj_act = obj_info[1].toString();
            String obj_tarea = obj_info[2].toString();
            String rut_col = obj_info[3].toString();

            Calendar c = Calendar.getInstance();
            SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            String time_hora_actividad = formatDate.format(c.getTime());

            // The fields are §-joined, so {C, A, T, R} with no optional entries gives
            // "C§A§T§R§time§§§", with time in dd-MM-yyyy HH:mm form.
            String obj_txt_act = obj_cc + "§" + obj_act + "§" + obj_tarea + "§" + rut_col + "§" + time_hora_actividad + "§" + latitud + "§" + longitud + "§" + test_VELOCIDAD;

            String ruta_actividad = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_RUTA_ACTIVIDAD, context));

            String multimedia = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, context));

            return ENVIA_CONTROL_SS_ONLINE_WS_P2(context, obj_txt_act, ruta_actividad, multimedia, col, "ENCURSO");

        }catch (Exception e){
            return false;
        }

    }

    /**
     * Sends one control record with its route and media; after an OK reply it uploads oversized
     * media separately and then empties ARCHIVO_PREGUNTAS_MULTIMEDIA. When estado is not "PDTE",
     * it also maintains the queue: a failure appends the record to ARCHIVO_CONTROL_SS_REALIZADAS
     * and a success replays that queue. It returns true only for an OK reply.
     */
    public boolean ENVIA_CONTROL_SS_ONLINE_WS_P2(Context context, final String texto, final String ruta_actividad, final String multimedia, final String rut_col, final String estado) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        //verifica si se tiene que enviar a parte la multimedia o no
        final String finalMultimedia;
        final boolean finalSe_envia_multimedia_a_parte;
        final String finalMultimedia_post_ingreso;

        // This is the same split as for rounds: media longer than tools.cant_caract_multimedia are
        // sent later in parts, and the request carries "" together with obj_mult_partes=true.
        if( multimedia.length() > tools.cant_caract_multimedia ){
            finalMultimedia = "";
            finalMultimedia_post_ingreso = multimedia;
            finalSe_envia_multimedia_a_parte = true;
        }else{
            finalMultimedia = multimedia;
            finalMultimedia_post_ingreso = "";
            finalSe_envia_multimedia_a_parte = false;
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "guarda_actividad_online";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                data += "&obj_act=" + tools.Base64Encode(texto);
                data += "&obj_act_ruta=" + tools.Base64Encode(ruta_actividad); //puede venir vacio
                data += "&obj_act_miltimedia=" + tools.Base64Encode(finalMultimedia); //puede venir vacio
                data += "&obj_col=" + rut_col;
                data += "&obj_mult_partes=" + finalSe_envia_multimedia_a_parte;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // Any reply beginning with OK is accepted; other text is logged as a
                        // control error.
                        if (response.startsWith("OK")) {

                            // Field 1 of the OK reply is the key that ENVIA_MULTIMEDIA_CONTROL_SS
                            // attaches to every piece.
                            String llave_para_asociar = response.split("¶")[1];
                            if( finalSe_envia_multimedia_a_parte ){
                                try {
                                    ENVIA_MULTIMEDIA_CONTROL_SS(context, llave_para_asociar, finalMultimedia_post_ingreso);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            retorna_ok[0] = true;

                            // The media file is emptied only after an OK reply, and also when the
                            // media being sent came from a queued record rather than from that
                            // file.
                            tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, context));

                        } else {
                            retorna_ok[0] = false;

                            tools.log_croll(context, "ERROR CONTROL_SS:" + response);

                        }
                    }else{
                        retorna_ok[0] = false;
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18218885195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        // The join completes before the queue is touched, so the requeue or replay below runs on
        // the calling thread after the worker has finished.
        thread.join();

        //si la llamada no es de PDTE
        if( !estado.equals("PDTE") ){
            // Queued records take the form "texto[ruta[media[rut_col" and end with ↕. Replay
            // splits on those two characters, so none of the four parts may contain "[" or ↕.
            if(!retorna_ok[0]){
                //si hubo error en el envio del control SS online, se guarda para enviar mas tarde
                tools.AppendToFileConfig(texto + "[" + ruta_actividad + "[" + multimedia + "[" + rut_col + "↕", context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));
            }else{

                //si se envia ok, se buscan todos los control SS pendientes para reenviarlos
                ENVIA_CONTROL_SS_PENDIENTES(context);
            }
        }

        return retorna_ok[0];

    }

    /**
     * Replays the control-record queue one record at a time through ENVIA_CONTROL_SS_ONLINE_WS_P2
     * with state PDTE, so those calls neither queue nor replay by themselves. Records that fail
     * are appended back here. Suspended communications leave the queue untouched.
     */
    public void ENVIA_CONTROL_SS_PENDIENTES(Context context){

        if(VersionActivityGate.IsBlocked(context)) return;

        //obtiene el archivo solamente tipo texto
        String control_ss_pendientes = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));
        // The queue is emptied right after it is read, so records appended back during the loop
        // are kept for the next replay instead of being retried now.
        tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));

        if( !control_ss_pendientes.isEmpty() ){
            String[] obj_ss = control_ss_pendientes.split("↕");
            for ( String info: obj_ss) {

                // Escaped for the same reason as in the round replay: split takes a regex.
                // "T[R[M[C" yields texto T, route R, media M and rut_col C. An empty route, as in
                // "T[[M[C", still gives four parts, because split drops only trailing empties.
                String[] primera_division = info.split("\\[");
                String texto = primera_division[0];
                String ruta_actividad = primera_division[1];
                String multimedia = primera_division[2];
                String rut_col = primera_division[3];

                Boolean recibido_ok = false;
                try {
                    recibido_ok = ENVIA_CONTROL_SS_ONLINE_WS_P2(context, texto, ruta_actividad, multimedia, rut_col, "PDTE");
                } catch (InterruptedException e) {
                    // An interrupted send leaves recibido_ok false, so the record is queued again.
                    e.printStackTrace();
                }
                if (!recibido_ok) {
                    //si hubo error en el envio del control SS, se guarda para enviar mas tarde
                    tools.AppendToFileConfig(texto + "[" + ruta_actividad + "[" + multimedia + "[" + rut_col + "↕", context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));
                }
            }
        }

    }

    /**
     * Downloads a list for the logged-in user (login data element 3). When field 0 of the §-split
     * reply is "true", field 1 is stored in ARCHIVO_CECOS_SUP. It returns true whenever the
     * request completed and false on an IOException.
     */
    public boolean GET_CECOS_SUPERVISOR_WS(Context context) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                Object[] obj = tools.get_datos_usu_login(context);

                tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_ULT_SINC_SS, context));

                String obj_method = "get_cecos_col";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_col=" + obj[3];

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        // The file is written only for a true flag, so a refusal keeps the
                        // previous list.
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            //se guarda el archivo con la lista de Cecos
                            tools.writeToFileConfig(response.split("§")[1], context, tools.getStringVar(R.string.ARCHIVO_CECOS_SUP, context));

                        }
                    }
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Batch counterpart of ENVIA_CONTROL_SS_PENDIENTES: the whole queue goes as one Base64 field.
     * An empty queue returns true without a request. Any non-empty reply empties the queue even
     * when it is not OK, while an empty reply or a network failure leaves it in place.
     */
    public boolean ENVIA_CONTROL_SS_PENDIENTES_WS(Context context) throws InterruptedException {

        if(VersionActivityGate.IsBlocked(context)) return false;

        final boolean[] retorna_ok = {false};

        //obtiene el archivo solamente tipo texto
        final String control_ss_pendientes = tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));

        if( !control_ss_pendientes.isEmpty() ){

            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "guarda_control_ss_pdte";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                    data += "&obj_control_ss=" + tools.Base64Encode(control_ss_pendientes);

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            sb.append(line);
                        }
                        response = sb.toString();

                        if(!response.isEmpty()){
                            //si hubo respuesta, limpia las solicitudes
                            tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, context));

                            // Uses the same OK prefix test as the round batch; a non-OK reply is
                            // logged after the queue has been cleared.
                            if (response.startsWith("OK")) {
                                retorna_ok[0] = true;

                            } else {
                                retorna_ok[0] = false;

                                tools.log_croll(context, "ERROR CONTROL_SS:" + response);

                            }
                        }else{
                            retorna_ok[0] = false;
                        }


                    } catch (IOException e) {
                        e.printStackTrace();
                        String mensaje = e.getMessage();
                        tools.log_croll(context, "EX:18255415195-" + mensaje);
                        retorna_ok[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();

            return retorna_ok[0];
        }else{
            return true;
        }

    }

    /**
     * Uploads control-record media in parts and returns {flag, ""}, where the flag comes from the
     * last piece sent. Entries are separated by ↓ and have three ¶ fields, the third being the
     * Base64 payload. Each request also carries the item's position and the total number of items.
     */
    public Object[] ENVIA_MULTIMEDIA_CONTROL_SS(Context context, final String llave, String multimedia) throws InterruptedException {

        final Object[] retorna_ok = {false, ""};

        int obj_corr = 0; //debe ir variable para ver si son una o multiples fotos

        String[] obj_multimedia_local_ = multimedia.split("↓");

        // Empty entries are left out of the total before sending, so "a¶b¶X↓↓c¶d¶Y" gives a total
        // of 2 and positions 1 and 2.
        int obj_total_de_multimedias = 0;
        for (String s: obj_multimedia_local_) {
            if(!s.isEmpty())
                ++obj_total_de_multimedias;
        }

        for (String info : obj_multimedia_local_) {
            if(!info.isEmpty()){
                obj_corr += 1;

                final String[] obj_multimedia = info.split("¶");
                String txt_obj_multimedia_1 = obj_multimedia[0] + "¶" + obj_multimedia[1];
                final String base_64 = obj_multimedia[2]; //{BASE64}
                final String finalObj_corr_multimedia = obj_corr + "";
                final String finalObj_total_de_multimedias = obj_total_de_multimedias + "";
                //partir la base64 en trozos
                List<String> partesImagen = new ArrayList<String>();
                int cantMax = tools.cant_caract_multimedia;
                // The payload is cut the same way as the round media, so a 2500-character payload
                // with a limit of 1000 goes as 3 pieces.
                for (int i = 0; i < base_64.length(); i += cantMax) {
                    partesImagen.add(base_64.substring(i, Math.min(i + cantMax, base_64.length())));
                }

                final int partes_totales = partesImagen.size();

                int i = 0;
                for (final String parte : partesImagen) {
                    i += 1;

                    final int finalI_parte = i;

                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            String obj_method = "guarda_actividad_multimedia_por_partes";
                            String obj_version = "5.0.0".replace(".", "");
                            String response = "";

                            String data = "method=" + obj_method;
                            data += "&obj_version=" + obj_version;
                            data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                            data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                            data += "&obj_llave=" + tools.Base64Encode(llave);
                            // The header and the piece are Base64-encoded together. The position
                            // and the total are sent as text built by string concatenation.
                            data += "&obj_act_miltimedia=" + tools.Base64Encode(txt_obj_multimedia_1 + "¶" + parte);
                            data += "&obj_parte=" + finalI_parte;
                            data += "&obj_parte_total=" + partes_totales;
                            data += "&obj_corr_multimedia=" + finalObj_corr_multimedia;
                            data += "&obj_total_de_multimedias=" + finalObj_total_de_multimedias;

                            URL url = null;
                            try {
                                url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                            } catch (MalformedURLException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                URLConnection conn = VersionActivityGate.OpenConnection(url);
                                conn.setDoOutput(true);
                                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                                wr.write(data);
                                wr.flush();

                                BufferedReader reader = new BufferedReader(new InputStreamReader(
                                        conn.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line = null;

                                while ((line = reader.readLine()) != null) {
                                    // Append server response in string
                                    sb.append(line);
                                }
                                response = sb.toString();

                                if(!response.isEmpty()){
                                    if (Boolean.parseBoolean(response.split("¶")[0])) {
                                        retorna_ok[0] = true;
                                    } else {
                                        retorna_ok[0] = false;
                                        tools.log_croll(context, "ERROR CONTROL_SS:" + response);
                                    }
                                }else{
                                    retorna_ok[0] = false;
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                                String mensaje = e.getMessage();
                                tools.log_croll(context, "EX:18218885195-" + mensaje);
                                retorna_ok[0] = false;
                            }
                        }
                    };
                    thread.start();
                    thread.join();

                }

            }
        }

        return retorna_ok;
    }

    /**
     * Downloads the task list for the logged-in user. A true field 0 stores field 1 of the §-split
     * reply in ARCHIVO_TAREAS_NEW, a false one empties that file, and an empty reply leaves it
     * alone. It returns true whenever the request completed and false on an IOException.
     */
    public boolean SINCRONIZAR_CONTROL_TASK_WS(Context context) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                Object[] obj = tools.get_datos_usu_login(context);

                String obj_method = "sincroniza_tareas_new";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_rut_login=" + obj[3];

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            //se guardan las tareas
                            tools.writeToFileConfig(response.split("§")[1], context, tools.getStringVar(R.string.ARCHIVO_TAREAS_NEW, context));

                        }else{

                            tools.writeToFileConfig("", context, tools.getStringVar(R.string.ARCHIVO_TAREAS_NEW, context));

                        }
                    }
                    // Reached for any completed exchange, whether or not the task file changed.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Sends a suggestion with an attachment and returns the reply split on ¶ with trailing empty
     * fields kept; the result also stays in retorna. A failed request returns [""].
     */
    public Object[] EnviaSugerencia(Context context, String mensaje, int id_cuenta, String id_compania, String rut, String base64) throws InterruptedException {

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "enviasugerencia2";
                String obj_version = "5.0.0".replace(".", "");
                String obj_cod_cli = tools.GET_CODCLI(context);
                String obj_os_id = tools.GET_ANDROID_ID(context);

                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + obj_cod_cli;
                data += "&obj_os_id=" + obj_os_id;
                // The message and the Base64 of the attachment are percent-encoded with
                // Uri.encode, because Base64 uses +, / and = and a form decoder would turn + into
                // a space. The account, company and rut fields go unencoded.
                data += "&obj_mensaje=" + Uri.encode(mensaje);
                data += "&obj_cuenta=" + id_cuenta;
                data += "&obj_compania=" + id_compania;
                data += "&obj_rut=" + rut;
                data += "&obj_base64=" + Uri.encode(tools.Base64Encode(base64));

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // The limit -1 keeps trailing empties, so "true¶" gives ["true", ""] rather
                    // than ["true"] and callers can index field 1.
                    retorna = response.replace("\n", "").replace("§", "").split("¶" , -1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";
                }
            }
        };
        thread.start();
        thread.join();
        return retorna;

    }

    /**
     * Looks up a code by the given device identifier and returns the reply split on ¶, with
     * trailing empties dropped. It posts to a different host, opens the connection through
     * VersionActivityGate.OpenLinkConnection with the method name, and sends no client code.
     */
    public Object[] GET_COD_SIMPLE_IMEI(String imei, Context context) throws InterruptedException {

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_cod_simple_con_imei";
                String obj_version = "5.0.0".replace(".", "");

                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_imei=" + imei;

                URL url = null;
                try {
                    url = new URL("https://www.evdetor.com/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenLinkConnection(url, "get_cod_simple_con_imei");
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna = response.replace("\n", "").replace("§", "").split("¶");
                } catch (Exception e) {
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";
                }
            }
        };
        thread.start();
        thread.join();
        return retorna;

    }

    /**
     * Reads the panic-button setup for this client and device and returns the ¶ fields with
     * trailing empties kept, as EnviaSugerencia does; a failed request returns [""].
     */
    public Object[] GetBotonPanico(Context context) throws InterruptedException {

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_boton_panico";
                String obj_version = "5.0.0".replace(".", "");
                String cod_cli = tools.GET_CODCLI(context);

                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + cod_cli;
                data += "&obj_os_id=" + tools.GET_ANDROID_ID(context);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna = response.replace("\n", "").replace("§", "").split("¶" , -1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";
                }
            }
        };
        thread.start();
        thread.join();
        return retorna;

    }

    /**
     * Activates the panic button named by boton and returns the split reply in the same way; the
     * button key goes into the body unencoded.
     */
    public Object[] ActivarBotonPanico(Context context, String boton) throws InterruptedException {

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "activa_boton_panico";
                String obj_version = "5.0.0".replace(".", "");
                String obj_cod_cli = tools.GET_CODCLI(context);

                String obj_os_id = tools.GET_ANDROID_ID(context);

                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + obj_cod_cli;
                data += "&obj_os_id=" + obj_os_id;
                data += "&obj_llave_boton=" + boton;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();


                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna = response.replace("\n", "").replace("§", "").split("¶" , -1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";
                }
            }
        };
        thread.start();
        thread.join();
        return retorna;

    }

    /**
     * Sends the conexion_boton_panico request for boton and returns the split reply in the same
     * way, through retorna.
     */
    public Object[] ConexionBotonPanico(Context context, String boton) throws InterruptedException {

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "conexion_boton_panico";
                String obj_version = "5.0.0".replace(".", "");
                String obj_cod_cli = tools.GET_CODCLI(context);
                String obj_os_id = tools.GET_ANDROID_ID(context);


                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + obj_cod_cli;
                data += "&obj_os_id=" + obj_os_id;
                data += "&obj_llave_boton=" + boton;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();


                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna = response.replace("\n", "").replace("§", "").split("¶" , -1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";
                }
            }
        };
        thread.start();
        thread.join();
        return retorna;

    }

    /**
     * Returns the ¶ fields of the get_datos_empl reply for emp and rut after removing the § marks,
     * or null when the reply is empty or the request fails.
     */
    public Object[] get_datos_empl(Context context, String emp, String rut) throws InterruptedException {

        final Object[][] retorna_ = {null};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_datos_empl";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp=" + emp;
                data += "&obj_rut=" + rut;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        retorna_[0] = response.replace("\n", "").replace("§", "").split("¶");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_[0];

    }

    /**
     * Same shape for verifica_rut_enrol_online with rut: the split fields, or null for an empty
     * reply or a failed request.
     */
    public Object[] verifica_rut_enrol_online(Context context, String rut) throws InterruptedException {

        final Object[][] retorna_ = {null};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "verifica_rut_enrol_online";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_os_id=" + tools.GET_ANDROID_ID(context);
                data += "&obj_rut=" + rut;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        retorna_[0] = response.replace("\n", "").replace("§", "").split("¶");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_[0];

    }

    /**
     * Same shape for verifica_utiliza_live: the split fields, or null for an empty reply or a
     * failed request.
     */
    public Object[] verifica_utiliza_live(Context context, String rut) throws InterruptedException {

        final Object[][] retorna_ = {null};

        Thread thread = new Thread() {
            @Override
            public void run() {

                String obj_method = "verifica_utiliza_live";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_os_id=" + tools.GET_ANDROID_ID(context);
                data += "&obj_rut=" + rut;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        retorna_[0] = response.replace("\n", "").replace("§", "").split("¶");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_[0];

    }

    /**
     * Checks a PIN online. When field 0 is "true", it stores the collaborator in two local places
     * and returns true; any other outcome returns false. Fields 1 to 7 must be present on success.
     */
    public boolean verifica_pin_para_marcar_old(Context context, String pin) throws InterruptedException {

        final boolean[] retorna_ = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {

                String obj_method = "verifica_pin_para_marcar";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_os_id=" + tools.GET_ANDROID_ID(context);
                data += "&obj_pin=" + pin;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));

                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        String[] objWS = response.replace("\n", "").replace("§", "").split("¶");

                        if ( Boolean.parseBoolean(objWS[0]) ) {

                            StringBuilder str_cod_col = new StringBuilder();

                            String compania = objWS[1];
                            String obj_rut = objWS[2];
                            String cuenta = objWS[3];
                            String pin_col = objWS[4];
                            String obj_nombre = objWS[5];
                            String dato_6 = objWS[6];
                            String dato_7 = objWS[7];

                            // Field 8, when present, says whether the server's PIN is used. It
                            // defaults to true; any value other than "true" switches to the PIN
                            // saved locally for that rut, if that PIN is non-empty.
                            Boolean PIN_A_USAR_CON_FACEID = true;
                            try{
                                PIN_A_USAR_CON_FACEID = Boolean.parseBoolean( objWS[8] );
                            }catch (Exception e){}

                            if( !PIN_A_USAR_CON_FACEID ){
                                Object[] colaborador = new tools().get_empleado_archivo_rut(context, obj_rut);
                                try {
                                    if( !colaborador[3].toString().isEmpty() ){
                                        pin_col = colaborador[3].toString();
                                    }
                                } catch (Exception ex) { }
                            }

                            // The record is the seven values joined by & and closed with ¶:
                            // company, rut, account, PIN, name and two further fields, for example
                            // "C&R&A&P&N&x&y¶". It is stored in a file named after the rut with
                            // ".croll" appended.
                            str_cod_col.append(compania + "&" + obj_rut + "&" + cuenta + "&" + pin_col + "&" + obj_nombre + "&" + dato_6 + "&" + dato_7 + "¶"); //INFORMACION DEL COLABORADOR PARA GENERAR UNA ÚNICA LLAVE

                            if ( !str_cod_col.toString().isEmpty() )
                                tools.writeToFileConfigPaso2(str_cod_col.toString(), context, obj_rut + ".croll");

                            // The collaborator is also added to the main file, with false and the
                            // literal "letra" passed as given.
                            tools.add_colaborador_archivo_principal(context, false, obj_rut, "letra", obj_nombre, compania, dato_6, dato_7);

                            retorna_[0] = true;

                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_[0];

    }

    /**
     * Lists request types for the account and company from a separate requests endpoint and
     * returns the ¶-split reply, with trailing empties kept, through retorna. An interrupted wait
     * is only printed, so the method can return before the worker writes, with retorna still null
     * or holding an earlier call's result.
     */
    public Object[] SolicitudesTipo(final String id_cuenta, final String IdCompania, final Context context) {
        //método encargado de obtener los tipos de solicitud desde el servicio web

        Thread thread=new Thread(){

            @Override
            public void run() {
                String method="listarsolicitudestipo";
                // The account, company and Android ID go unencoded; this endpoint receives no
                // method version or client code.
                String data="method="+method+"&obj_id_cuenta="+id_cuenta;
                data+="&obj_id_compania="+IdCompania;
                data+="&obj_imei="+tools.GET_ANDROID_ID(context);
                URL url=null;
                try {
                    url=new URL("https://www.requests-service.example/ServiceUrlPDC.aspx");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                String response="";
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr=new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb=new StringBuilder();
                    String line=null;
                    while ((line=reader.readLine())!=null)
                    {
                        sb.append(line);
                    }
                    response=sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna=response.replace("\n","").replace("§","").split("¶",-1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";}
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return retorna;
    }

    /**
     * Sends a new request with Base64-encoded text and face image to the requests endpoint and
     * returns the ¶-split reply through retorna, with trailing empties kept. As in
     * SolicitudesTipo, an interrupted wait is only printed, and the method may return an earlier
     * value.
     */
    public Object[] NuevaSolicitud(final int IdCuenta, final String IdCompania,final String IdColab, final String IdTipo, final String texto,final Context context,String imgfaceid) throws InterruptedException {

        //metodo encargado de enviar al servicio web la solicitud del usuario

        final String finalTexto=tools.Base64Encode(texto);

        Thread thread=new Thread(){

            @Override
            public void run() {
                String method="nuevasolicitud";
                // The text was Base64-encoded on the calling thread; the image is encoded inside
                // the worker. The ids go unencoded.
                String data="method="+method+"&obj_id_cuenta="+IdCuenta;
                data+="&obj_id_compania="+IdCompania;
                data+="&obj_imei="+tools.GET_ANDROID_ID(context);
                data+="&obj_id_colab="+IdColab;
                data+="&obj_id_tipo="+IdTipo;
                data+="&obj_texto="+finalTexto;
                data+="&obj_imgfaceid="+tools.Base64Encode(imgfaceid);

                URL url=null;
                try {
                    url=new URL("https://www.requests-service.example/ServiceUrlPDC.aspx");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                String response="";
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr=new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb=new StringBuilder();
                    String line=null;
                    while ((line=reader.readLine())!=null)
                    {
                        sb.append(line);
                    }
                    response=sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    retorna=response.replace("\n","").replace("§","").split("¶",-1);
                } catch (Exception e) {
                    e.getMessage();
                    retorna = new Object[2];
                    retorna[0] = false;
                    retorna[1] = "Error APP no controlado. (Cod. 8494984)";}
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return retorna;
    }

    /**
     * Downloads maintenance data for the logged-in user and dia. When field 0 of the §-split reply
     * is true, fields 1 to 4 are stored in four files and fields 5 and 6 go into tools as
     * integers. It returns true whenever the request completed and false on an IOException.
     */
    public boolean GetDatosMantenimiento(final Context context, final String dia) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        // Reset before the request, so the value reads 0 unless a successful reply sets it again.
        tools.id_limpieza_viendo = 0;

        Thread thread = new Thread() {
            @Override
            public void run() {
                Object[] obj = tools.get_datos_usu_login(context);

                String obj_method = "gdatos_mantenimiento";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_col=" + obj[3];
                data += "&obj_dia=" + dia;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            String[] objInfo = response.split("§");

                            tools.writeToFileConfig(objInfo[1], context, tools.getStringVar(R.string.ARCHIVO_MANT_EMPRESAS, context));
                            tools.writeToFileConfig(objInfo[2], context, tools.getStringVar(R.string.ARCHIVO_MANT_CECOS, context));
                            tools.writeToFileConfig(objInfo[3], context, tools.getStringVar(R.string.ARCHIVO_MANT_TUR, context));
                            tools.writeToFileConfig(objInfo[4], context, tools.getStringVar(R.string.ARCHIVO_MANT_COL, context));

                            // Both fields must be plain decimal integers such as 12 for
                            // Integer.parseInt to accept them.
                            tools.id_limpieza_viendo = Integer.parseInt( objInfo[5] );
                            tools.trenes_limpieza_viendo = Integer.parseInt( objInfo[6] );

                        }
                    }

                    // Reached after any completed exchange, so true does not mean the four files
                    // were rewritten.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Sends the selected company, day, cecos, shift, count, client mail and id and, when field 0
     * is true, stores the whole reply in ARCHIVO_MANT_LIMPIEZA_VIENDO. It returns true whenever
     * the request completed and false on an IOException. All values go into the body unencoded.
     */
    public boolean SincronizaLimpieza(final Context context, final String emp_sel, final String dia_sel, final String cecos_sel, final String turno_sel, final int trenes, final String correo_cli, final int id_limpieza) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                tools.get_datos_usu_login(context);

                String obj_method = "sincroniza_limpieza";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp_sel=" + emp_sel;
                data += "&obj_dia_sel=" + dia_sel;
                data += "&obj_cecos_sel=" + cecos_sel;
                data += "&obj_turno_cel=" + turno_sel;
                data += "&obj_trenes_sel=" + trenes;
                data += "&obj_correo_cli_sel=" + correo_cli;
                data += "&obj_id_limpieza=" + id_limpieza;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            tools.writeToFileConfig(response, context, tools.getStringVar(R.string.ARCHIVO_MANT_LIMPIEZA_VIENDO, context));
                        }
                    }
                    // A false or empty reply still yields true, and the stored file keeps its
                    // previous contents.
                    retorna_ok[0] = true;

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Saves one tren record and returns {ok, message}. A true field 0 gives {true, ""} and a false
     * one gives {false, field 1}. A network failure gives {false, fixed retry text}, and an empty
     * reply keeps the default {false, ""}.
     */
    public Object[] SaveTren(final Context context, final String emp_sel, final String dia_sel, final String tren, final String colaboradores, final String estado, final String obs, final int id_limpieza, final int corr_tren) throws InterruptedException {

        final Object[][] retorna_ok = {{false,""}};

        Thread thread = new Thread() {
            @Override
            public void run() {
                tools.get_datos_usu_login(context);

                String obj_method = "save_tren";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp_sel=" + emp_sel;
                data += "&obj_dia_sel=" + dia_sel;
                data += "&obj_tren=" + tren;
                data += "&obj_colaboradores=" + colaboradores;
                data += "&obj_estado=" + estado;
                data += "&obj_obs=" + obs;
                data += "&obj_id_limpieza=" + id_limpieza;
                data += "&obj_corr_tren=" + corr_tren;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    response = sb.toString();

                    if(!response.isEmpty()){
                        if (Boolean.parseBoolean(response.split("§")[0])) {
                            retorna_ok[0] = new Object[]{true, ""};
                        }else{
                            retorna_ok[0] = new Object[]{false, response.split("§")[1]};
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = new Object[]{false, "Error al guardar intente mas tarde."};
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Returns the raw gmotivos_standby reply. A network failure returns "false¶" plus the
     * exception message, so that result splits on ¶ like a server refusal. An empty reply comes
     * back as "".
     */
    public String gmotivos_standby(Context context) throws InterruptedException {

        final String[] retorna_ok = {""};

        //obtenemos la fecha y hora actual
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hoy = formatDate.format(c.getTime());

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "gmotivos_standby";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    retorna_ok[0] = response;

                } catch (IOException e) {
                    retorna_ok[0] = "false¶" + e.getMessage();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Returns the raw standby_actual reply, with the same contract as gmotivos_standby: "false¶"
     * plus the message on a network failure, and "" for an empty reply.
     */
    public String standby_actual(Context context) throws InterruptedException {

        final String[] retorna_ok = {""};

        //obtenemos la fecha y hora actual
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hoy = formatDate.format(c.getTime());

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "standby_actual";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    retorna_ok[0] = response;

                } catch (IOException e) {
                    retorna_ok[0] = "false¶" + e.getMessage();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Sends ingreso_standby with motivo and obs unencoded and returns the raw reply, or "false¶"
     * plus the exception message on a network failure.
     */
    public String ingreso_standby(Context context, String motivo, String obs) throws InterruptedException {

        final String[] retorna_ok = {""};

        //obtenemos la fecha y hora actual
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hoy = formatDate.format(c.getTime());

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "ingreso_standby";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_motivo=" + motivo;
                data += "&obj_obs=" + obs;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    retorna_ok[0] = response;

                } catch (IOException e) {
                    retorna_ok[0] = "false¶" + e.getMessage();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Sends quitar_standby and returns the raw reply, or "false¶" plus the exception message on a
     * network failure.
     */
    public String quitar_standby(Context context) throws InterruptedException {

        final String[] retorna_ok = {""};

        //obtenemos la fecha y hora actual
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hoy = formatDate.format(c.getTime());

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "quitar_standby";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    retorna_ok[0] = response;

                } catch (IOException e) {
                    retorna_ok[0] = "false¶" + e.getMessage();
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }

    /**
     * Uploads an error log and returns true only when field 0 of the reply is "true". A failed
     * request, including a connection that cannot be made within 5 s, gives false, and so does an
     * interrupted wait, which is also logged. The log goes into the body unencoded.
     */
    public Boolean guarda_log_error_app(Context context, String log) {
        final boolean[] guardado = {false};

        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    String obj_method = "guarda_log_error_app";
                    String obj_version = "5.0.0".replace(".", "");
                    String response = "";

                    String data = "method=" + obj_method;
                    data += "&obj_version=" + obj_version;
                    data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                    data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                    data += "&obj_log=" + log;

                    URL url = null;
                    try {
                        url = new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                    try {
                        URLConnection conn = VersionActivityGate.OpenConnection(url);
                        conn.setConnectTimeout(5000);
                        conn.setDoOutput(true);
                        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                        wr.write(data);
                        wr.flush();

                        BufferedReader reader = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));

                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                        response = sb.toString();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] objWS = response.split("¶");

                        if (Boolean.parseBoolean(objWS[0])) {
                            guardado[0] = true;
                        } else {
                            guardado[0] = false;
                        }
                    } catch (Exception e) {
                        guardado[0] = false;
                    }
                }
            };
            thread.start();
            thread.join();
        } catch (Exception e) {
            tools.log_croll(context, "EX:775465182-" + e.getMessage());
            guardado[0] = false;
        }

        return guardado[0];

    }

    /**
     * Returns the ¶ fields of the get_ronda_cecos reply for emp and cecos unchanged, or null when
     * the reply is empty or the request fails.
     */
    public Object[] get_ronda_cecos(Context context, String emp, String cecos) throws InterruptedException {

        final Object[][] retorna_ok = {null};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "get_ronda_cecos";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_emp=" + emp;
                data += "&obj_cecos=" + cecos;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlRondas.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if (!response.isEmpty()) {
                        retorna_ok[0] = response.split("¶");
                    }

                } catch (IOException e) {
                    retorna_ok[0] = null;
                }
            }
        };
        thread.start();
        thread.join();

        return retorna_ok[0];

    }

    /**
     * Sends a new task and returns true only when the reply does not start with "ERROR" and its
     * field 0 is "true". info goes into the body unencoded, so it must not contain & or =.
     */
    public boolean ENVIA_NEW_TASK(Context context, String info) throws InterruptedException {

        final boolean[] retorna_ok = {false};

        Thread thread = new Thread() {
            @Override
            public void run() {
                String obj_method = "guarda_tarea_new";
                String obj_version = "5.0.0".replace(".", "");
                String response = "";

                String data = "method=" + obj_method;
                data += "&obj_version=" + obj_version;
                data += "&obj_cod_cli=" + tools.GET_CODCLI(context);
                data += "&obj_imei=" + tools.GET_ANDROID_ID(context);
                data += "&obj_info=" + info;

                URL url = null;
                try {
                    url = new URL("https://www.app-service.example/ServiceUrlControlSS.aspx");
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                try {
                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(
                            conn.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line = null;

                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        sb.append(line);
                    }
                    response = sb.toString();

                    if (!response.isEmpty()) {
                        if (!response.startsWith("ERROR")) {
                            String[] obj_info = response.split("¶");
                            if (Boolean.parseBoolean(obj_info[0])) {
                                retorna_ok[0] = true;
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    String mensaje = e.getMessage();
                    tools.log_croll(context, "EX:18215195-" + mensaje);
                    retorna_ok[0] = false;
                }
            }
        };
        thread.start();
        thread.join();
        return retorna_ok[0];

    }


    // Metodo publico que delega el envio en SendPendingMarks y siempre persiste la traza.
    public boolean ENVIA_MARCACIONES(Context context) throws InterruptedException {
        // One trace per call. The finally persists it on every exit, including the early returns
        // and any exception from SendPendingMarks.
        MarkSendTrace trace = new MarkSendTrace();

        try {
            return SendPendingMarks(context, trace);
        } finally {
            trace.Persist(context);
        }
    }

    // Envio de marcas: lee la cola local, la envia al servicio remoto y deja
    // la confirmacion de la respuesta a PendingMarkStore.
    boolean SendPendingMarks(Context context, MarkSendTrace trace){
        // Suspended communications are recorded in the trace, and nothing is read or sent;
        // ENVIA_MARCACIONES still persists that trace.
        if(VersionActivityGate.IsBlocked(context)){
            trace.Fail(MarkSendTrace.Reason.VERSION_SUSPENDED,null);
            return false;
        }

        // Un lock global evita que dos envios tomen la cola al mismo tiempo.
        synchronized(PendingMarkStore.sendLock){
            HttpURLConnection conn=null;
            try{
                // stage records how far the send got, so the IOException handler can choose the
                // reason. An error while stage is "QUEUE" counts as local storage; once it becomes
                // "NETWORK", an error counts as a network failure, unless it was a socket timeout.
                trace.stage="QUEUE";
                String queue=PendingMarkStore.Read(context);
                // sent is the number of marks in the queue at read time, counted before any
                // request is made.
                trace.sent=PendingMarkStore.CountMarks(queue);

                // Cola vacia no representa fallo.
                if(queue.isEmpty()){
                    // pending is recomputed in finally from the stored queue, which replaces this
                    // 0 with a fresh count.
                    trace.pending=0;
                    return true;
                }

                String response="";
                String data="method=guarda_marcaciones";
                data+="&obj_version="+"5.0.0".replace(".","");
                data+="&obj_cod_cli="+tools.GET_CODCLI(context);
                data+="&obj_imei="+tools.GET_ANDROID_ID(context);
                // The queue text goes into the body as it was read, with no encoding applied.
                data+="&marcaciones="+queue;

                trace.stage="NETWORK";
                URL url=new URL("https://www.app-service.example/ServiceUrlFaceId.aspx");
                conn=(HttpURLConnection)VersionActivityGate.OpenConnection(context,url);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
                // The trace reference travels in a custom request header. The same header in the
                // reply is kept only when it matches the pattern checked below.
                conn.setRequestProperty("X-EvdeTor-Reference",trace.reference);

                try(OutputStreamWriter wr=new OutputStreamWriter(conn.getOutputStream(),"UTF-8")){
                    wr.write(data);}

                // getResponseCode completes the request after the writer above closed the body, so
                // the status is known before any body is read.
                trace.httpStatus=conn.getResponseCode();
                // The server reference is read before the status check, so a non-200 reply can
                // still leave its reference in the trace.
                String serverReference=conn.getHeaderField("X-EvdeTor-Reference");
                // Solo se guarda la referencia del servidor si tiene el formato esperado.
                if(serverReference!=null&&serverReference.matches("[a-f0-9]{12}"))
                    trace.serverReference=serverReference;
                // Solo una respuesta HTTP 200 permite leer y confirmar el envio.
                if(trace.httpStatus!=HttpURLConnection.HTTP_OK){
                    // On a non-200 status the queue is left untouched, and the trace records an
                    // HTTP failure next to the status already stored.
                    trace.Fail(MarkSendTrace.Reason.HTTP,null);
                    return false;
                }
                // The reply is read as UTF-8, matching the charset used for the body, and its
                // lines are joined without separators.
                try(BufferedReader reader=new BufferedReader(new InputStreamReader(conn.getInputStream(),"UTF-8"))){
                    String line;
                    StringBuilder sb=new StringBuilder();
                    while((line=reader.readLine())!=null)sb.append(line);
                    response=sb.toString();
                }

                // La confirmacion de la cola queda a cargo del store.
                return PendingMarkStore.Confirm(context,queue,response,trace);
            }catch(IOException e){
                // Timeout, red y almacenamiento local se informan por separado.
                trace.Fail(e instanceof SocketTimeoutException
                        ? MarkSendTrace.Reason.TIMEOUT
                        : "NETWORK".equals(trace.stage)
                        ? MarkSendTrace.Reason.NETWORK
                        : MarkSendTrace.Reason.LOCAL_STORAGE,e);
                // The failure details are written to the Android log as a warning, in addition to
                // being kept in the trace.
                Log.w("EvdeTorMarks",trace.Details());
                return false;
            } finally {
                // disconnect runs on every exit. The pending count is reread from storage after
                // Confirm or after a failure, so the trace shows what is still queued; if that
                // read fails, a local-storage failure is recorded.
                if(conn!=null)conn.disconnect();
                try {
                    trace.pending = PendingMarkStore.CountMarks(PendingMarkStore.Read(context));
                } catch (IOException e) {
                    trace.Fail(MarkSendTrace.Reason.LOCAL_STORAGE, e);
                }
            }
        }
    }

}
