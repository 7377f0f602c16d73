/*
 * Calls remote form-encoded services for PIN checks, activity and task syncs, round uploads,
 * coverage lookups, device linking, configuration and clock checks. Most methods build an
 * "&name=value" string, write it to a connection from VersionActivityGate, and read the body back
 * with line breaks dropped. They then split the body on separator characters and store pieces
 * through tools into local files. Failed activity uploads go to a pending file that is replayed
 * after a later success, and queued rounds are replayed the same way. Oversized media is sent
 * afterwards in fixed-size chunks under a key the server returns. Most methods block the caller;
 * the two async ones post results to the main looper.
 */
package com.evdetor.controlrollapp3;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps no connection or configuration between calls: client code and device id are fetched from
 * tools on every request. The only instance state is the retry flag that is read back after an
 * activity upload.
 */
public class ws_bg {

    /**
     * Checks a PIN with the server and, when the first response field is true, caches that
     * employee locally in a per-employee record file and in the main collaborator file. Returns
     * true only after both writes. A malformed URL, an IOException, an empty body or a false flag
     * all return false and leave local files untouched.
     */
    public boolean verifica_pin_para_marcar(Context contexto, String pin) {
        String result = "";
        boolean isFinalizado = false;

        String params = "method=verifica_pin_para_marcar";
        // Removing the dots turns "5.0.0" into "500", the compact form sent as obj_version here
        // and in the other builders.
        params += "&obj_version=" + "5.0.0".replace(".", "");
        params += "&obj_cod_cli=" + tools.GET_CODCLI(contexto);
        params += "&obj_os_id=" + tools.GET_ANDROID_ID(contexto);
        params += "&obj_pin=" + pin;

        URL url;
        try {
            url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return false;
        }
        URLConnection conn;
        try {
            conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);

            // The try-with-resources closes the writer, completing the request body before the
            // reply is requested below.
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(params);
                wr.flush();
            }

            StringBuilder sb = new StringBuilder();
            // readLine strips line terminators, so a multi-line reply is joined into one string
            // with nothing between the lines.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
            }
            result = sb.toString();

            // An empty body stops here, before any parsing, so no record is written.
            if (result.isEmpty()) return false;

            String dtoColab_String;
            String[] dtoColab_Object;
            // Every § is stripped and the rest is split on ¶. For example,
            // "true¶n¶r¶c¶k¶t¶e¶42¶false§" yields nine fields: flag, name, rut, position, cost
            // center, phone, email, attendance id and the useIds flag. Indices 1 to 7 are read
            // without any length check.
            dtoColab_String = result.replace("\n", "").replace("§", "");
            dtoColab_Object = dtoColab_String.split("¶");
            if(Boolean.parseBoolean(dtoColab_Object[0]))
            {
                String nombre = dtoColab_Object[1];
                String rut = dtoColab_Object[2];
                String cargo = dtoColab_Object[3];
                String telefono = dtoColab_Object[5];
                String email = dtoColab_Object[6];
                String idAsistencia = dtoColab_Object[7];
                boolean useIds=true;
                // The ninth field is optional. If it is absent, the index error is swallowed and
                // useIds stays true, which keeps the server's cost center. Any present value other
                // than "true", ignoring case, gives false and switches to the local lookup.
                try{
                    useIds=Boolean.parseBoolean(dtoColab_Object[8]);
                }
                catch (Exception e){

                }
                String cecoNombre = dtoColab_Object[4];
                // With useIds false, the cost-center name comes from element 3 of the local
                // employee record found by rut, but only when that element is non-empty. A null
                // record, a short array or a null element throws inside the try, and the server
                // value is kept.
                if(!useIds)
                {
                    Object[] empleadoObj=new tools().get_empleado_archivo_rut(contexto,rut);
                    try
                    {
                        if(!empleadoObj[3].toString().isEmpty())
                        {
                            cecoNombre=empleadoObj[3].toString();
                        }
                    }
                    catch (Exception e){}
                }
                // The per-employee record joins response fields 1 to 7 with "&" in the same order,
                // with the cost center possibly replaced, and ends with ¶. The file is named after
                // the rut, so rut "12-3" is written to "12-3.croll".
                String newColaborador = "";
                newColaborador +=nombre+"&";
                newColaborador +=rut+"&";
                newColaborador +=cargo+"&";
                newColaborador +=cecoNombre+"&";
                newColaborador +=telefono+"&";
                newColaborador +=email+"&";
                newColaborador +=idAsistencia+"¶";
                if (newColaborador.length() > 0) {
                    tools.writeToFileConfigPaso2(newColaborador, contexto, rut+".croll");
                }
                // Registers the employee in the main collaborator file with the PIN just verified,
                // its name, email and attendance id, passing false and the literal "letra" as
                // given.
                tools.add_colaborador_archivo_principal(contexto, false, rut, "letra", pin, nombre, email, idAsistencia);
                isFinalizado =true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isFinalizado;
    }

    /**
     * Downloads activities, tasks and questions for the logged-in user (login field 3) since the
     * stamp stored in the last-sync file. A true first §-section makes sections 1, 2 and 3
     * overwrite the activities, tasks and questions files; a false flag leaves them untouched.
     * Returns true whenever the exchange completes, whatever the flag, and false after any
     * exception, which is logged.
     */
    public boolean SINCRONIZAR_CONTROL_SS_WS_BG(Context ctx) {
        boolean isFinalizado = false;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);
            String ult_sinc = tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_ULT_SINC_SS, ctx));
            String params = "method=sincroniza_control_ss";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_col=" + dto_col_login[3];
            params += "&obj_ult_sin=" + ult_sinc;
            URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            wr.close();
            reader.close();

            String resp = sb.toString();
            // The body is split on §, so "true§A§T§Q" writes A, T and Q to the three files. A true
            // flag with fewer than four sections throws at the first missing index, and the catch
            // returns false after any earlier file writes have already happened.
            if (!resp.isEmpty() && Boolean.parseBoolean(resp.split("§")[0])) {
                String [] registros=resp.split("§");

                tools.writeToFileConfigPaso2(registros[1], ctx, tools.getStringVar(R.string.ARCHIVO_ACTIVIDADES, ctx));
                tools.writeToFileConfigPaso2(registros[2], ctx, tools.getStringVar(R.string.ARCHIVO_TAREAS, ctx));
                tools.writeToFileConfigPaso2(registros[3], ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, ctx));

            }
            isFinalizado = true;
        }catch (Exception ex)
        {
            tools.log_croll(ctx,"EX:18215195-"+ex.getMessage());
            return isFinalizado;
        }
        return isFinalizado;
    }

    /**
     * Fetches the cost centers for the logged-in user (login field 3). A true first §-section
     * stores section 1 in the supervisor cost-center file. Like the sync above, it returns true
     * for any completed exchange and false only when an exception is caught.
     */
    public boolean GET_CECOS_SUPERVISOR_WS_BG(Context ctx) {
        boolean isFinalizado = false;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);
            String params = "method=get_cecos_col";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_col=" + dto_col_login[3];
            URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String resp = sb.toString();
            if (!resp.isEmpty() && Boolean.parseBoolean(resp.split("§")[0])) {
                tools.writeToFileConfig(resp.split("§")[1], ctx, tools.getStringVar(R.string.ARCHIVO_CECOS_SUP, ctx));

            }
            isFinalizado = true;
        }catch (Exception ex)
        {
            tools.log_croll(ctx,"EX:18215195-"+ex.getMessage());
            return isFinalizado;
        }
        return isFinalizado;
    }

    /**
     * Holds the result of the last QueueServiceForRetry call on this instance.
     * ENVIA_CONTROL_SS_ONLINE_WS resets it to false before each send, so it tells that call's
     * caller whether a failed activity reached the pending file. It is a plain field with no
     * synchronization, so concurrent sends on one instance share it.
     */
    private boolean serviceQueuedForRetry;

    /**
     * Read it right after ENVIA_CONTROL_SS_ONLINE_WS returns false. True means the activity was
     * appended to the pending file; false means either the send succeeded or the append failed.
     * Calls made directly to ENVIA_CONTROL_SS_ONLINE_WS_P2 do not reset it first, so it may still
     * hold an earlier value.
     */
    public boolean IsServiceQueuedForRetry() {
        return serviceQueuedForRetry;
    }

    /**
     * Appends one record "actividad[ruta[multimedia[colaborador↕" to the pending file, the layout
     * that ENVIA_CONTROL_SS_PENDIENTES splits on ↕ and then on "[". A "[" or "↕" inside any field
     * would shift or split the fields on replay.
     */
    private void QueueServiceForRetry(Context ctx, String actividad, String ruta, String multimedia, String colaborador) {
        String registroPendiente =
                actividad
                        + "["
                        + ruta
                        + "["
                        + multimedia
                        + "["
                        + colaborador
                        + "↕";

        // The flag takes the append result directly, so a failed write leaves
        // serviceQueuedForRetry false even though the send also failed.
        serviceQueuedForRetry = tools.TryAppendToFileConfig(
                registroPendiente,
                ctx,
                tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, ctx));
    }

    /**
     * Sends one activity built from objActividad. Elements 0 to 3 are required; elements 4
     * (comment), 5 and 6 are optional and fall back to "". Route and media are read from their
     * files at call time. The "ENCURSO" mode means a failure is queued for retry and a success
     * triggers a replay of the pending file. Any exception reaching the catch below returns false
     * and skips queueing.
     */
    public boolean ENVIA_CONTROL_SS_ONLINE_WS(Context ctx, Object[] objActividad) {
        serviceQueuedForRetry = false;
        // This line sits outside the try, so a failure reading login data reaches the caller
        // instead of becoming a false return.
        String col = tools.get_datos_usu_login(ctx)[3].toString();
        String coment="";
        String idgro="";
        String idc="";
        // Each optional element has its own try, so a short array or a null element blanks only
        // that field. With a five-element array, the comment is kept and both ids become "".
        try
        {
            coment= objActividad[4].toString();

        }
        catch (Exception e){}
        try
        {
            idc= objActividad[5].toString();

        }
        catch (Exception e){}
        try
        {
            idgro= objActividad[6].toString();

        }
        catch (Exception e){}
        try
        {
            // The activity string is "a0§a1§a2§a3§<dd-MM-yyyy HH:mm>§comment§idc§idgro", stamped
            // with the device clock at send time. A null in elements 0 to 3 throws and lands in
            // the catch.
            return ENVIA_CONTROL_SS_ONLINE_WS_P2(ctx, (objActividad[0].toString() + "§" + objActividad[1].toString() + "§" + objActividad[2].toString() + "§" + objActividad[3].toString() + "§" +

                            new SimpleDateFormat("dd-MM-yyyy HH:mm").format(Calendar.getInstance().getTime())+"§"+coment+"§"+idc+"§"+idgro),
                    tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_RUTA_ACTIVIDAD, ctx)),
                    tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, ctx)), col, "ENCURSO") ;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Posts one activity with its route and media, and handles the retry bookkeeping unless
     * encurso is "PDTE". Media longer than tools.cant_caract_multimedia is not sent inline.
     * Instead the request sets obj_mult_partes=true with empty inline media, and once the server
     * answers "OK¶key" the whole media string is uploaded in chunks under that key. Returns true
     * only for a body starting with "OK"; an empty body, any other body or an IOException gives
     * false.
     */
    public boolean ENVIA_CONTROL_SS_ONLINE_WS_P2(Context ctx, String actividad, String ruta, String multimedia, String col, String encurso) {
        String multimedia_partes = "";
        String multimedia_ruta = "";
        boolean lo_esta_Enviando_en_partes=false;
        // With a limit of 1000, a 2500-character media string takes the chunked path, while
        // exactly 1000 characters stays inline. A null media string takes the inline branch and is
        // turned into "" just below.
        if((multimedia!=null) && (multimedia.length()>tools.cant_caract_multimedia)) {
            lo_esta_Enviando_en_partes=true;
            multimedia_partes=multimedia;
        }
        else
            multimedia_ruta=multimedia;
        if(multimedia_ruta==null)
            multimedia_ruta="";

        boolean isFinalizado = false;
        try {
            String params = "method=guarda_actividad_online";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            // Activity, route and media are Base64-encoded through tools; the collaborator and the
            // chunk flag are sent as plain text.
            params += "&obj_act=" + tools.Base64Encode(actividad);
            params += "&obj_act_ruta=" + tools.Base64Encode(ruta);
            params += "&obj_act_miltimedia=" + tools.Base64Encode(multimedia_ruta);
            params += "&obj_col=" + col;
            params += "&obj_mult_partes=" + lo_esta_Enviando_en_partes;
            URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            wr.close();
            reader.close();

            String resp = sb.toString();
            // An "OK" body carries the key after the first ¶, so "OK¶123" gives key "123".
            if (!resp.isEmpty()) {
                if (resp.startsWith("OK")) {
                    String id_multimedia = resp.split("¶")[1];
                    //limpia la multimedia pendiente porque el servicio responde bien
                    tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, ctx));
                    // Success here depends only on the main record being accepted; the result
                    // array of the chunk upload is not consulted.
                    if(lo_esta_Enviando_en_partes && multimedia_partes!=null && !multimedia_partes.isEmpty())
                    {
                        ENVIA_MULTIMEDIA_CONTROL_SS(ctx,id_multimedia,multimedia_partes);
                    }
                    isFinalizado = true;
                }
                else {
                    tools.log_croll(ctx, "ERROR CONTROL_SS:" + resp);
                    isFinalizado = false;
                }
            }
            else {
                isFinalizado = false;
            }
        }catch (IOException ex)
        {
            tools.log_croll(ctx,"EX:18218885195-"+ex.getMessage());
            isFinalizado = false;
        }
        // "PDTE" marks a send from ENVIA_CONTROL_SS_PENDIENTES, whose loop re-appends its own
        // failures. Skipping this block there keeps a failure from being queued twice and stops a
        // replay from starting a nested replay. A failed live send is queued with its full media
        // string, whichever branch it took, so the replay repeats the same inline-or-chunked
        // decision.
        if(!"PDTE".equals(encurso))
        {
            if (!isFinalizado) {
                QueueServiceForRetry(ctx, actividad, ruta, lo_esta_Enviando_en_partes ? multimedia_partes : multimedia_ruta, col);
            } else {
                // The pending file is read and cleared inside this call, and the activity just
                // sent was never written to it, so it is not replayed.
                ENVIA_CONTROL_SS_PENDIENTES(ctx);
            }
        }
        return isFinalizado;
    }

    /**
     * Uploads the media of one accepted activity in chunks under the server key llave. Items are
     * separated by ↓, and each needs at least three ¶ fields: two header fields and the content,
     * which is cut into chunks of tools.cant_caract_multimedia characters. Every chunk is posted
     * with its 1-based part number, the part total, the item's ordinal and the count of non-empty
     * items. Failures do not stop the loop. The result is [Boolean ok, String message], holding
     * the message of the last failure. Empty input returns [true, ""] without any request.
     */
    public Object[] ENVIA_MULTIMEDIA_CONTROL_SS(Context ctx, String llave,String multimedia_partes) {
        Object[] arrayResultado = new Object[2];
        arrayResultado[0] = true;
        arrayResultado[1] = "";

        if(multimedia_partes == null || multimedia_partes.isEmpty())
            return arrayResultado;

        String[] respuestas_array = multimedia_partes.split("↓");
        int ordenActividad = 0;
        // 1) Contar cuántas actividades válidas hay (para total_de_multimedias)
        int totalActividadesValidas = 0;
        // Malformed items are counted here too, because the format check only happens in the
        // second pass.
        for (String m : respuestas_array) {
            if (m == null || m.isEmpty()) continue;
            totalActividadesValidas++;
        }

// 2) Recorrer cada multimedia
        for (String multimedia : respuestas_array) {
            if (multimedia == null || multimedia.isEmpty()) continue;
            ordenActividad++; // corr_multimedia = posición de la actividad en el listado

            String[] mult = multimedia.split("¶");
            // ordenActividad was already incremented, so a malformed item still uses up its
            // ordinal. With items good, bad, good, the valid ones are sent as 1 and 3 out of a
            // total of 3.
            if (mult.length < 3) {
                tools.log_croll(ctx, "ERROR CONTROL_SS: Formato multimedia inválido: " + multimedia);
                arrayResultado[0] = false;
                arrayResultado[1] = "Formato multimedia inválido.";
                continue;
            }

            // Only fields 0 to 2 are used: the header is rebuilt as field0¶field1 and prefixed to
            // every chunk of the content.
            String info = mult[0] + "¶" + mult[1];
            String contenido = mult[2];

            // Dividir el contenido en partes de tamaño fijo
            List<String> partes = new ArrayList<>();
            // The limit must be positive for inicio to advance. With a limit of 1000 and 2500
            // characters, the chunks are [0,1000), [1000,2000) and [2000,2500), so totalPartes is
            // 3. Empty content yields no chunks and no request for that item.
            int inicio = 0;
            while (inicio < contenido.length()) {
                int fin = inicio + tools.cant_caract_multimedia;
                partes.add(contenido.substring(inicio, Math.min(fin, contenido.length())));
                inicio = fin;
            }

            int totalPartes = partes.size();
            int numeroParte = 0;

            for (String parteContenido : partes) {
                numeroParte++;
                try {
                    // Armar los parámetros
                    String params = "method=guarda_actividad_multimedia_por_partes";
                    params += "&obj_version=" + "5.0.0".replace(".", "");
                    params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
                    params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
                    params += "&obj_llave=" + tools.Base64Encode(llave);
                    params += "&obj_act_miltimedia=" + tools.Base64Encode(info + "¶" + parteContenido);
                    params += "&obj_parte=" + numeroParte;
                    params += "&obj_parte_total=" + totalPartes;
                    params += "&obj_corr_multimedia=" + ordenActividad;
                    params += "&obj_total_de_multimedias=" + totalActividadesValidas;

                    URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

                    URLConnection conn = VersionActivityGate.OpenConnection(url);
                    conn.setDoOutput(true);
                    OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(params);
                    wr.flush();

                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    String line = "";
                    String resp = "";
                    StringBuilder sb = new StringBuilder();

                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                    }
                    wr.close();
                    reader.close();

                    resp = sb.toString();

                    // The reply is "flag¶message". Anything other than "true" (ignoring case) in
                    // the first field marks the whole upload as failed and keeps the message if
                    // one follows, but the loop still moves on to the next chunk.
                    if (!resp.isEmpty()) {
                        String[] datos = resp.split("¶");
                        boolean resultado = Boolean.parseBoolean(datos[0]);

                        if (!resultado) {
                            arrayResultado[0] = false;
                            if (datos.length > 1) arrayResultado[1] = datos[1];
                            tools.log_croll(ctx, "ERROR CONTROL_SS: " + resp);
                        }
                    } else {
                        arrayResultado[0] = false;
                        arrayResultado[1] = "Respuesta vacía del servidor.";
                    }

                } catch (IOException ex) {
                    arrayResultado[0] = false;
                    arrayResultado[1] = ex.getMessage();
                    tools.log_croll(ctx, "EX:18218885195-" + ex.getMessage());
                }
            }
        }

        return arrayResultado;
    }


    /**
     * Replays queued activities, doing nothing while VersionActivityGate reports blocked, which
     * leaves the file as it is. Otherwise the whole pending file is read and then emptied before
     * any send. The records left afterwards are those this loop appends back after they fail
     * again.
     */
    public void ENVIA_CONTROL_SS_PENDIENTES(Context ctx) {
        if (VersionActivityGate.IsBlocked(ctx)) {
            return;
        }
        String registroPendiente;
        String rspPend = "";
        String arr[];
        String ruta, actividad, multimedia, col;

        rspPend = tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, ctx));
        tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, ctx));

        // Null or empty contents end the method here; emptying the file just before changes
        // nothing in that case.
        if (rspPend == null || rspPend.isEmpty()) return;

        // Dividir por el separador ↕ y recorrer
        arr = rspPend.split("↕");

        for (String linea : arr) {
            if (linea == null || linea.trim().isEmpty()) continue;

            // "[" is escaped because split takes a regular expression. Records with fewer than
            // four pieces are logged and dropped without being re-queued. Because split drops
            // trailing empty strings, a record whose collaborator field is empty also ends up with
            // three pieces and is dropped.
            String[] arrPendientes = linea.split("\\[");
            if (arrPendientes.length >= 4) {
                actividad = arrPendientes[0];
                ruta = arrPendientes[1];
                multimedia = arrPendientes[2];
                col = arrPendientes[3];

                boolean isFinalizado = false;
                try {
                    // With "PDTE", the send neither queues itself nor starts a replay; a failure
                    // is re-appended below in the same layout instead.
                    isFinalizado = ENVIA_CONTROL_SS_ONLINE_WS_P2(ctx, actividad, ruta, multimedia, col, "PDTE");
                } catch (Exception e) {
                    tools.log_croll(ctx, "ERROR ENVIA_CONTROL_SS_PENDIENTES: " + e.getMessage());
                }

                if (!isFinalizado) {
                    registroPendiente = actividad + "[" + ruta + "[" + multimedia + "[" + col + "↕";
                    tools.AppendToFileConfig(registroPendiente, ctx, tools.getStringVar(R.string.ARCHIVO_CONTROL_SS_REALIZADAS, ctx));
                }
            } else {
                tools.log_croll(ctx, "ERROR CONTROL_SS: Formato inválido pendiente: " + linea);
            }
        }
    }

    /**
     * Downloads the task list for the logged-in user (login field 3). A true first §-section
     * stores section 1 in the new-tasks file, a false flag empties that file, and an empty body
     * leaves it alone. Returns true for any completed exchange and false after a logged exception.
     */
    public boolean SINCRONIZAR_CONTROL_TASK_WS_BG(Context ctx) {
        boolean isFinalizado = false;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);
            String params = "method=sincroniza_tareas_new";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut_login=" + dto_col_login[3];

            URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String resp = sb.toString();
            if (!resp.isEmpty()) {
                if (Boolean.parseBoolean(resp.split("§")[0])) {
                    tools.writeToFileConfig(resp.split("§")[1], ctx, tools.getStringVar(R.string.ARCHIVO_TAREAS_NEW, ctx));

                } else {
                    tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_TAREAS_NEW, ctx));
                }
            }
            isFinalizado = true;
        } catch (IOException ex) {
            ex.printStackTrace();
            tools.log_croll(ctx, "EX:18215195-" + ex.getMessage());
            return isFinalizado;
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX:SYNC_TASK-" + ex.getMessage());
            return isFinalizado;
        }
        return isFinalizado;
    }
    /**
     * Every value is URL-encoded as UTF-8, so "a b&c" in infoTask is sent as "a+b%26c" and cannot
     * break the field boundaries. It needs no Context or network. UnsupportedEncodingException
     * cannot occur for UTF-8, which every Java platform supports.
     */
    static String BuildTaskPostData(String versionActual, String codCli, String imei, String infoTask) throws UnsupportedEncodingException
    {
        String params = "method=guarda_tarea_new";
        params += "&obj_version=" + URLEncoder.encode(versionActual, "UTF-8");
        params += "&obj_cod_cli=" + URLEncoder.encode(codCli, "UTF-8");
        params += "&obj_imei=" + URLEncoder.encode(imei, "UTF-8");
        params += "&obj_info=" + URLEncoder.encode(infoTask, "UTF-8");
        return params;
    }

    /**
     * Reduces the SendNewTask result to its confirmed flag; callers that need the full result call
     * SendNewTask.
     */
    public boolean ENVIA_NEW_TASK(Context ctx, String infoTask)
    {
        TaskSubmissionResult result = SendNewTask(ctx, infoTask);
        return result.confirmed;
    }

    /**
     * Posts a new task and reports whether the server confirmed it. It uses an explicit POST with
     * a UTF-8 form body, a 15-second connect timeout and a 60-second read timeout. A non-200
     * status or an IOException gives an unconfirmed result and a log line with only the status or
     * the exception class. Otherwise the UTF-8 body goes to TaskSubmissionResult.ParseResponse.
     * The finally disconnects the connection on every path.
     */
    public TaskSubmissionResult SendNewTask(Context ctx, String infoTask)
    {
        HttpURLConnection conn = null;
        try
        {
            String versionActual = "5.0.0".replace(".", "");
            String codCli = tools.GET_CODCLI(ctx);
            String imei = tools.GET_ANDROID_ID(ctx);
            String params = BuildTaskPostData(versionActual, codCli, imei, infoTask);
            URL url = new URL("https://api.attendance-service.example/ServiceUrlControlSS.aspx");

            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setDoOutput(true);

            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8"))
            {
                wr.write(params);
            }

            // The status is checked before reading because HttpURLConnection.getInputStream throws
            // an IOException for error statuses. This way a 500 is logged as "HTTP 500" rather
            // than as an exception.
            int statusCode = conn.getResponseCode();
            if(statusCode != HttpURLConnection.HTTP_OK)
            {
                tools.log_croll(ctx, "TASK_SEND: HTTP " + statusCode);
                return TaskSubmissionResult.Unconfirmed();
            }

            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8")))
            {
                String line;
                while((line = reader.readLine()) != null)
                {
                    sb.append(line);
                }
            }

            TaskSubmissionResult result = TaskSubmissionResult.ParseResponse(sb.toString());
            if(!result.confirmed)
            {
                tools.log_croll(ctx, "TASK_SEND: respuesta sin confirmacion");
            }
            return result;
        }
        catch (IOException ex)
        {
            tools.log_croll(ctx, "TASK_SEND: " + ex.getClass().getSimpleName());
            return TaskSubmissionResult.Unconfirmed();
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
    }

    ///////////////////////RONDAS///////////////////////////
    public boolean SINCRONIZAR_RONDAS_WS_BG(Context ctx) {
        // Downloads the rounds for this device. Unless the body starts with "ERROR:", it replaces
        // the rounds file, records the download time, stores a summary when the first record is
        // flagged "SI", and then refreshes the counters. Returns true whenever a body was read,
        // including an empty or "ERROR:" one. An exception after the rounds file was written
        // returns false but leaves the new file in place.
        boolean isFinalizado = false;
        try {
            String params = "method=sincroniza_rondas";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_version_cod=" + "118";
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String resp = sb.toString();
            if (!resp.isEmpty()) {
                if(resp.startsWith("ERROR:"))
                {
                    tools.log_croll(ctx, "ERROR RONDA:" + resp);
                }
                else
                {
                    tools.writeToFileConfig(resp, ctx, tools.getStringVar(R.string.ARCHIVO_RONDAS, ctx));
                    
                    // Guardar la última actualización de rondas
                    String fechaHora = new SimpleDateFormat("dd-MM-yyyy HH:mm").format(Calendar.getInstance().getTime());
                    // The same timestamp string is later passed as the day to the counter sync, so
                    // that call receives "dd-MM-yyyy HH:mm" including the time. Its boolean result
                    // is not used.
                    tools.writeToFileConfig(fechaHora, ctx, tools.getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA, ctx));

                    String[] registros = resp.split("§");
                    if (registros[0].split("¶")[0].equals("SI")) {
                        // The summary is built from the first record's ¶ fields as "f3¶f15
                        // f18¶f1": field 3, then fields 15 and 18 joined by a space, then field 1.
                        // The record needs at least 19 fields; fewer throws, and the catch returns
                        // false.
                        tools.writeToFileConfig(registros[0].split("¶")[3] + "¶" + registros[0].split("¶")[15] + " " + registros[0].split("¶")[18] + "¶" + registros[0].split("¶")[1], ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, ctx));
                    }

                    // Sincronizar contadores después de obtener las rondas
                    SINCRONIZAR_CONTADORES_RONDA_WS_BG(ctx, fechaHora);

                }
                isFinalizado = true;
            }
            isFinalizado = true;
        }catch (IOException ex)
        {
            ex.printStackTrace();
            tools.log_croll(ctx,"EX:18215195-"+ex.getMessage());
            return isFinalizado;
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX:RONDAS-" + ex.getMessage());
            return isFinalizado;
        }
        return isFinalizado;
    }
    /**
     * Fetches round counters for dia and stores the raw body in the counters file. A body starting
     * with "ERROR:" is only logged. dia is sent unchanged: the rounds sync passes date and time,
     * while the round upload passes tools.FORMATO_FECHA output. Returns true after any completed
     * exchange and false after a logged exception.
     */
    public boolean SINCRONIZAR_CONTADORES_RONDA_WS_BG(Context ctx, String dia) {
        boolean isFinalizado = false;
        try {
            String params = "method=get_contadores";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_dia=" + dia;
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String resp = sb.toString();
            if (!resp.isEmpty()) {
                if(resp.startsWith("ERROR:"))
                {
                    tools.log_croll(ctx, "ERROR RONDA CONTADORES:" + resp);
                } else {
                    tools.writeToFileConfig(resp, ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, ctx));
                }
            }
            isFinalizado = true;
        } catch (IOException ex) {
            tools.log_croll(ctx, "EX:SINC_CONT_RONDA_IO-" + ex.getMessage());
            return isFinalizado;
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX:SINC_CONT_RONDA-" + ex.getMessage());
            return isFinalizado;
        }
        return isFinalizado;
    }
    /**
     * Uploads one round with its images. multimedia_ruta must not be null, since its length is
     * read before the try. Images longer than tools.cant_caract_multimedia are sent empty with
     * obj_multimedia_pos_ingreso=true and then uploaded in chunks under the key from "OK¶key".
     * Nothing is queued here on failure. Returns true only for an "OK" body, after the chunk
     * upload, the counter refresh and the pending-round replay have run.
     */
    public boolean ENVIA_RONDA_ONLINE_WS(Context ctx, String objActividad, String multimedia_ruta) {
        String multimedia_partes = "";
        boolean multimedia_pos_ingreso=false;
        if(multimedia_ruta.length()>tools.cant_caract_multimedia) {
            multimedia_pos_ingreso=true;
            multimedia_partes=multimedia_ruta;
            multimedia_ruta="";
        }
        boolean isFinalizado = false;
        try {
            String params = "method=guarda_ronda_online";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_ronda=" + tools.Base64Encode(objActividad);
            params += "&obj_img_ronda=" + tools.Base64Encode(multimedia_ruta);
            params += "&obj_multimedia_pos_ingreso=" + (multimedia_pos_ingreso ? "true" : "false");
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(
                    conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            wr.close();
            reader.close();

            String resp = sb.toString();

            if (!resp.isEmpty()) {
                if(resp.startsWith("OK")) {
                    String id_multimedia = resp.split("¶")[1];
                    if(multimedia_pos_ingreso)
                    {
                        ENVIA_MULTIMEDIA_RONDAS(ctx,id_multimedia,multimedia_partes);
                    }
                    
                    // Actualizar contadores después de enviar la ronda exitosamente
                    String fechaHoy = tools.FORMATO_FECHA.format(Calendar.getInstance().getTime());
                    // On "OK", today's counters are refreshed first and then queued rounds are
                    // replayed. Each successful replayed send calls reenviarRondasPendientes
                    // again, so replays nest. The inner call finds the pending file holding only
                    // rounds the outer loop has already re-appended, and retries them.
                    SINCRONIZAR_CONTADORES_RONDA_WS_BG(ctx, fechaHoy);
                    
                    // Verificar si hay ítems en ARCHIVO_RONDA_REALIZADAS para reenviar
                    reenviarRondasPendientes(ctx);
                    
                    isFinalizado = true;

                } else {
                    tools.log_croll(ctx, "ERROR RONDA:" + resp);
                    isFinalizado = false;
                }
            }
            else {
                tools.log_croll(ctx, "ERROR RONDA:" + resp);
                isFinalizado = false;
            }
        } catch (IOException ex) {
            tools.log_croll(ctx,"EX:18215195-"+ex.getMessage());
            isFinalizado = false;
        }
        return isFinalizado;
    }
    
    /**
     * Replays rounds queued as "ruta[multimedia§" records in the rounds pending file. Returns at
     * once when VersionActivityGate reports blocked or the file is empty. Otherwise the file is
     * emptied first, and every record that fails again or throws is appended back with its
     * trailing §.
     */
    private void reenviarRondasPendientes(Context ctx) {
        if (VersionActivityGate.IsBlocked(ctx)) {
            return;
        }
        
        String pendientes = tools.readFromFileConfig(ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, ctx));
        if (pendientes.isEmpty()) {
            return;
        }
        
        // Limpiar el archivo antes de intentar reenviar
        tools.writeToFileConfig("", ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, ctx));
        
        // Dividir por el separador § y procesar cada ítem
        String[] rondas = pendientes.split("§");
        for (String ronda : rondas) {
            try {
            if (!ronda.isEmpty()) {
                // A record without "[" leaves multimedia as "" through the swallowed index error;
                // any text after a second "[" is ignored.
                String[] dato = ronda.split("\\[");
                    String multimedia = "";
                String ruta = dato[0];
                    try { multimedia = dato[1]; } catch(Exception e) { }
                
                boolean isFinalizado = ENVIA_RONDA_ONLINE_WS(ctx, ruta, multimedia);
                
                if (!isFinalizado) {
                    // Si no se pudo enviar, volver a guardarlo
                        tools.AppendToFileConfig(ronda+"§", ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, ctx));
                }
            }
            } catch (Exception e) {
                // Si hay un error al procesar, guardar el dato original
                tools.AppendToFileConfig(ronda+"§", ctx, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, ctx));
            }
        }
    }

    /**
     * Uploads round photos chunk by chunk under key llave. Photos are separated by "&", and each
     * needs six ¶ fields: four header fields, the long data at index 4 and the extension at index
     * 5. Fewer fields throw out of this method. The data is cut into chunks of
     * tools.cant_caract_multimedia characters. The first failed chunk stops everything and returns
     * [false, ""], leaving the earlier chunks already sent.
     */
    public Object[] ENVIA_MULTIMEDIA_RONDAS(Context ctx, String llave, String multimedia_ruta) {
        Object[] result = new Object[2];
        result[0] = true;
        result[1] = "";

        String[] ArrayPartes = multimedia_ruta.split("&");
        int totalPartes = ArrayPartes.length;

        int fotosValidas = 0;
        int vueltaActual = 0;

        for (String fotografia : ArrayPartes) {
            vueltaActual++;
            if (fotografia.isEmpty())
                continue;

            // vueltaActual counts every element, but fotoNumero counts only non-empty ones. For
            // "p1&&p2", p1 is photo 1, the empty element is skipped, and p2 is photo 2 with
            // vueltaActual 3 equal to totalPartes, so every chunk of p2 carries the last-photo
            // flag. Because split drops trailing empty strings, the last element is empty only
            // when the whole input is.
            boolean ultimaVuelta = vueltaActual == totalPartes;
            fotosValidas++;
            int fotoNumero = fotosValidas;

            String[] ArrayImagen = fotografia.split("¶");
            String fotografiaCorta = ArrayImagen[0] + "¶" + ArrayImagen[1] + "¶" + ArrayImagen[2] + "¶" + ArrayImagen[3];
            String fotografiaExtension = ArrayImagen[5];
            String fotografiaLarga = ArrayImagen[4];

            // Dividir el contenido largo en partes de tamaño fijo
            List<String> partes = new ArrayList<>();
            int inicio = 0;
            while (inicio < fotografiaLarga.length()) {
                int fin = inicio + tools.cant_caract_multimedia;
                partes.add(fotografiaLarga.substring(inicio, Math.min(fin, fotografiaLarga.length())));
                inicio = fin;
            }

            int cantidadPartes = partes.size();
            int parteNumero = 0;
            
            // Enviar cada parte individualmente
            for (String parte : partes) {
                parteNumero++;
                
                boolean exito = enviarParteMultimedia(ctx, llave, fotografiaCorta, fotografiaExtension, parte, 
                                                     parteNumero, cantidadPartes, fotoNumero, ultimaVuelta);
                
                if (!exito) {
                    result[0] = false;
                    return result;  // Si falla un envío, retornamos inmediatamente con error
                }
            }
        }

        return result;
    }

    // Método helper para enviar una parte de multimedia
    private boolean enviarParteMultimedia(Context ctx, String llave, String fotografiaCorta, String extension, 
                                       String parte, int numeroParte, int cantidadPartes, int fotoNumero, boolean ultimaVuelta) {
        // Posts one chunk as Base64 of header¶chunk¶extension, with its part number, part total
        // and photo ordinal; the last-photo flag is "true" or an empty string. Returns the first ¶
        // field of the reply parsed as a boolean. An empty body returns false, as does any
        // exception, which is logged.
        try {
            String params = "method=guarda_ronda_multimedia_por_partes";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_llave=" + tools.Base64Encode(llave);
            params += "&obj_multimedia=" + tools.Base64Encode(fotografiaCorta + "¶" + parte + "¶" + extension);
            params += "&obj_parte=" + numeroParte;
            params += "&obj_parte_total=" + cantidadPartes;
            params += "&obj_corr_multimedia=" + fotoNumero;
            params += "&obj_es_el_ultimo_multimedia=" + (ultimaVuelta ? "true" : "");

            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");
            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            wr.close();
            reader.close();

            String resp = sb.toString();

            if (!resp.isEmpty()) {
                String[] datos = resp.split("¶");
                return Boolean.parseBoolean(datos[0]);
            }
            
            return false;
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX multimedia: " + ex.getMessage());
            return false;
        }
    }
    ///////////////////////FIN RONDAS///////////////////////////

    public Object[] valida_qr_ronda(Context ctx, String emp, String id_ronda) {
        // Sends emp and id_ronda (as obj_id_punto) to the valida_qr_ronda method and returns the
        // reply split on ¶, with no removal of § or other characters. Returns null for an empty
        // body or an IOException; other exceptions reach the caller.
        String params = "method=valida_qr_ronda";
        params += "&obj_version=" + "5.0.0".replace(".", "");
        params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
        params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
        params += "&obj_emp=" + emp;
        params += "&obj_id_punto=" + id_ronda;
        try {
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");
            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(params);
                wr.flush();
            }
            String respuesta;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                respuesta = sb.toString();
            }
            if (!respuesta.isEmpty()) {
                return respuesta.split("¶");
            }
        } catch (IOException ex) {
            tools.log_croll(ctx, "EX:valida_qr_ronda-" + ex.getMessage());
        }
        return null;
    }

    /**
     * Single-method callback; both async methods below invoke it exactly once, on the main thread,
     * whether the call succeeded or not.
     */
    interface WSCallback<T> {
        void onResult(T result);
    }

    /**
     * Links this device on a background thread with five-second timeouts. The device info joins
     * manufacturer, model, two empty fields, device name, the literal "5.0.0", key and a fixed
     * literal with ¶, and obj_COD_CLI is sent empty. On success the callback gets the ¶ fields as
     * Strings with § removed. On any exception it gets [Boolean false, message]. String.valueOf of
     * element 0 therefore reads "true" or "false" in either shape.
     */
    public void SET_VINCULACION_ASYNC(Context ctx, String key, WSCallback<Object[]> callback) {
        new Thread(() -> {
            Object[] respuesta;
            try {
                String datos_dispo = Build.MANUFACTURER + "¶" +
                        Build.MODEL + "¶" +
                        "" + "¶" +
                        "" + "¶" +
                        Build.DEVICE + "¶" +
                        "5.0.0" + "¶" +
                        key + "¶" + "118";

                String params = "method=vincular&obj_COD_CLI=";
                params += "&obj_IMEI=" + tools.GET_ANDROID_ID(ctx);
                params += "&obj_INFO_DISPO=" + datos_dispo;

                java.net.URL url = new java.net.URL("https://www.evdetor.com/ServiceUrlFaceId.aspx");
                java.net.URLConnection conn = VersionActivityGate.OpenLinkConnection(url, "vincular");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream());
                wr.write(params);
                wr.flush();

                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String resp = sb.toString();
                resp = resp.replace("\n", "").replace("§", "");
                respuesta = resp.split("¶");
            } catch (Exception e) {
                respuesta = new Object[]{false, "Error al vincular dispositivo."};
            }
            final Object[] finalRespuesta = respuesta;
            // Posting to a Handler on the main looper runs the callback on the UI thread even
            // though the request ran on the worker thread.
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onResult(finalRespuesta));
        }).start();
    }

    /**
     * Downloads the client configuration on a background thread and posts either a flattened
     * record or null to the callback on the main looper. The record is codCli followed by 38
     * "&"-prefixed values: reply fields 1 to 37, empty where the reply is shorter, then a
     * normalized boolean from field 38 that defaults to false. The result is null for a false
     * flag, fewer than 18 fields, a non-numeric field 2 or 17, or any exception.
     */
    public void GET_CONFIG_ASYNC(String codCli, Context context, WSCallback<String> callback) {
        new Thread(() -> {
            String resp = null;
            try {
                String params = "method=get_config";
                params += "&obj_version=" + "5.0.0".replace(".", "");

                params += "&obj_cod_cli=" + codCli;
                params += "&obj_imei=" + tools.GET_ANDROID_ID(context);

                java.net.URL url = new java.net.URL("https://www.evdetor.com/ServiceUrlFaceId.aspx");
                java.net.URLConnection conn = VersionActivityGate.OpenLinkConnection(url, "get_config");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setDoOutput(true);

                java.io.OutputStreamWriter wr = new java.io.OutputStreamWriter(conn.getOutputStream());
                wr.write(params);
                wr.flush();

                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                String respObj = sb.toString();
                // Limpia caracteres indeseables
                respObj = respObj.replace("\n", "").replace("§", "");
                // The -1 limit keeps trailing empty fields, so "true¶a¶¶" gives four fields rather
                // than two and positions stay aligned.
                String[] camposConfig = respObj.split("¶", -1);
                if (Boolean.parseBoolean(camposConfig[0]) && camposConfig.length >= 18) {
                    // Construir el String con el código de cliente y los campos 1 a 37
                    String registroConfig = codCli;
                    // Missing positions raise index errors that append a bare "&". With 20 reply
                    // fields, indices 1 to 19 are copied and 20 to 37 become 18 empty slots, so
                    // the record always has 39 values.
                    for (int i = 1; i <= 37; i++) {
                        try {
                            registroConfig += "&" + camposConfig[i];
                        } catch (Exception innerEx) {
                            registroConfig += "&";
                        }
                    }

                    // Indicador opcional en camposConfig[38]
                    String usaConsentimientoEnrolamiento = camposConfig.length > 38 ? camposConfig[38] : "false";
                    // parseBoolean turns anything but "true", ignoring case, into false, so this
                    // slot is always "true" or "false".
                    registroConfig += "&" + Boolean.parseBoolean(usaConsentimientoEnrolamiento);

                    // Los campos 2 y 17 deben ser numéricos; si no, la configuración se descarta
                    Integer.parseInt(camposConfig[2]);
                    // These parses run after the record is built but before resp is set. A
                    // NumberFormatException on field 2 or 17 jumps to the catch, and the callback
                    // receives null.
                    Integer.parseInt(camposConfig[17]);

                    resp = registroConfig;
                }
            } catch (Exception e) {
                // Si falla, el callback recibe null
                android.util.Log.w("ws_bg", "No se pudo descargar la configuración de vinculación", e);
            }
            final String finalResp = resp;
            // Invocar callback en hilo UI
            new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> callback.onResult(finalResp));
        }).start();
    }

    /**
     * Fetches companies for the logged-in user and returns [Boolean ok, String message].
     * "false|msg" yields false with msg, and "false" in any case yields false with a generic
     * message. Any other non-empty body is written to the company file and yields true with "".
     * "false|" splits to one piece, because trailing empties are dropped, and falls back to the
     * default message. The prefix check is case-sensitive, so "FALSE|x" is stored as data.
     */
    public Object[] SINCRONIZAR_EMP_CONTROL_COBERTURA_WS_BG(Context ctx) {
        Object[] resultado = new Object[2];
        resultado[0] = false;
        resultado[1] = "";

        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);

            String params = "method=select_empresa_asi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            String resp = sb.toString();

            if (!resp.isEmpty()) {
                if (resp.startsWith("false|")) {
                    String[] partes = resp.split("\\|");

                    String mensaje = partes.length > 1 ? partes[1] : "Error desconocido del servidor.";
                    resultado[0] = false;
                    resultado[1] = mensaje;
                }
                else if (resp.equalsIgnoreCase("false")) {
                    resultado[0] = false;
                    resultado[1] = "Error al obtener datos.";
                }
                else {
                    tools.writeToFileConfigPaso2(resp, ctx, tools.getStringVar(R.string.ARCHIVO_EMPRESA_CC, ctx));
                    resultado[0] = true;
                }
            } else {
                resultado[0] = false;
                resultado[1] = "Respuesta vacía del servidor.";
            }

        } catch (IOException ex) {
            ex.printStackTrace();
            tools.log_croll(ctx, "EX:18215195-" + ex.getMessage());
            resultado[0] = false;
            resultado[1] = "Error de conexión: " + ex.getMessage();
            return resultado;
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX:SYNC_TASK-" + ex.getMessage());
            resultado[0] = false;
            resultado[1] = "Error técnico: " + ex.getMessage();
            return resultado;
        }

        return resultado;
    }

    /**
     * Fetches the groups of company idEmpresaCC for the logged-in user and returns the body
     * trimmed, with no status check or parsing. Returns null after any exception, so an empty
     * string means the exchange completed with no content.
     */
    public String SINCRONIZAR_GRUPOS_CONTROL_COBERTURA_WS_BG(Context ctx, int idEmpresaCC) {
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);

            String params = "method=select_grupo_asi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];
            params += "&obj_emp=" + String.valueOf(idEmpresaCC);

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(params);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString().trim();

        } catch (IOException ex) {
            ex.printStackTrace();
            tools.log_croll(ctx, "EX:18215195-" + ex.getMessage());
            return null;

        } catch (Exception ex) {
            tools.log_croll(ctx, "EX:SYNC_TASK-" + ex.getMessage());
            return null;
        }
    }

    /**
     * Fetches cost centers for a company and group, logging the HTTP status together with both
     * ids. A non-200 status returns null, as does any exception, which is logged only by class
     * name to Log and MiniLog. On success the body comes back trimmed. Timeouts are 30 s to
     * connect and 60 s to read, and the finally disconnects the connection.
     */
    public String SINCRONIZAR_CECOS_CONTROL_COBERTURA_WS_BG(Context ctx, int idEmpresaCC, int idAdpGrupoCC) {
        final String logTag = "CoverageCecos";

        HttpURLConnection conn = null;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);

            String params = "method=select_cecos_asi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];
            params += "&obj_emp=" + idEmpresaCC;
            params += "&obj_grupo=" + idAdpGrupoCC;

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(params);
            wr.flush();
            // The writer is closed before getResponseCode, which sends the finished body and waits
            // for the status line.
            wr.close();

            int responseCode = conn.getResponseCode();
            Log.i(logTag, "http=" + responseCode + " emp=" + idEmpresaCC + " grupo=" + idAdpGrupoCC);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            return sb.toString().trim();

        } catch (Exception e) {
            String mensaje = "CECOS transport_failure emp=" + idEmpresaCC + " grupo=" + idAdpGrupoCC + " type=" + e.getClass().getSimpleName();
            Log.e(logTag, mensaje);
            MiniLog.add(ctx, mensaje);
            return null;

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches detail for one installation identified by company, group, client, cost center and
     * installation ids. Returns the raw, untrimmed body on 200, and the string "false" for any
     * other status or any exception. A server body of exactly "false" therefore looks the same as
     * a failure to callers. Timeouts and disconnect match the cost-center call.
     */
    public String OBTENER_INFO_CECO_CONTROL_COBERTURA_WS_BG(
            Context ctx,
            int idEmpresaCC,
            int idAdpGrupoCC,
            int idClienteCc,
            int idCentroCostoCc,
            int idInstalacionCc
    ) {
        HttpURLConnection conn = null;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);

            String params = "method=get_info_ceco_asi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];
            params += "&obj_emp=" + idEmpresaCC;
            params += "&obj_grupo=" + idAdpGrupoCC;
            params += "&obj_cli=" + idClienteCc;
            params += "&obj_suc=" + idCentroCostoCc;
            params += "&obj_ins=" + idInstalacionCc;

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(params);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return "false";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            return sb.toString();

        } catch (Exception ex) {
            tools.log_croll(ctx, "EX INFO CECO CONTROL COBERTURA: " + ex.getMessage());
            return "false";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Fetches KPI counters for the same five ids plus a day and a desde/hasta range, all sent as
     * given. It follows the same "false" convention as the detail call: a non-200 status is logged
     * with its code, exceptions are logged with their message, and only a 200 returns the body.
     */
    public String SINCRONIZAR_KPIS_CONTROL_COBERTURA_WS_BG(
            Context ctx,
            int idEmpresa,
            int idGrupo,
            int idCliente,
            int idCentroCosto,
            int idInstalacion,
            String fecha,
            String desde,
            String hasta) {

        HttpURLConnection conn = null;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);

            String params = "method=getContadoresAsi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];
            params += "&obj_emp=" + idEmpresa;
            params += "&obj_grupo=" + idGrupo;
            params += "&obj_cli=" + idCliente;
            params += "&obj_suc=" + idCentroCosto;
            params += "&obj_ins=" + idInstalacion;
            params += "&obj_dia=" + fecha;
            params += "&obj_ini=" + desde;
            params += "&obj_fin=" + hasta;

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(params);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                tools.log_croll(ctx, "HTTP ERROR: " + responseCode);
                return "false";
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream()));

            String line = "";
            StringBuilder sb = new StringBuilder();

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            reader.close();

            return sb.toString();

        } catch (IOException ex) {
            tools.log_croll(ctx, "IO EX KPIS: " + ex.getMessage());
            return "false";

        } catch (Exception ex) {
            tools.log_croll(ctx, "EX KPIS: " + ex.getMessage());
            return "false";

        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Sends the same request as the KPI call plus obj_cualDetalleApp taken from cual_detalle;
     * results and failures follow the same "false" convention.
     */
    public String SINCRONIZAR_DETALLE_KPIS_CONTROL_COBERTURA_WS_BG(Context ctx, int idEmpresaCC, int idAdpGrupoCC, int idClienteCc, int idCentroCostoCc, int idInstalacionCc, String fecha, String desde, String hasta, String cual_detalle) {
        HttpURLConnection conn = null;
        try {
            Object[] dto_col_login = tools.get_datos_usu_login(ctx);
            String params = "method=getdetallecontadoresasi";
            params += "&obj_version=" + "5.0.0".replace(".", "");
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + dto_col_login[3];
            params += "&obj_emp=" + idEmpresaCC;
            params += "&obj_grupo=" + idAdpGrupoCC;
            params += "&obj_cli=" + idClienteCc;
            params += "&obj_suc=" + idCentroCostoCc;
            params += "&obj_ins=" + idInstalacionCc;
            params += "&obj_dia=" + fecha;
            params += "&obj_ini=" + desde;
            params += "&obj_fin=" + hasta;
            params += "&obj_cualDetalleApp=" + cual_detalle;

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");
            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(params);
            wr.flush();
            wr.close();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = "";
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                return sb.toString();
            } else {
                tools.log_croll(ctx, "HTTP ERROR: " + responseCode);
                return "false";
            }
        } catch (IOException ex) {
            tools.log_croll(ctx, "IO EX KPIS: " + ex.getMessage());
            return "false";
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX KPIS: " + ex.getMessage());
            return "false";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reports the last marked point with a device timestamp that includes seconds. The reply is
     * drained and discarded: a URLConnection sends its request only when the response is
     * requested, so skipping the read could keep the call from reaching the server. Only
     * IOException is caught and logged.
     */
    public void ultimo_punto_marcado(Context ctx, String ultimo_punto_marcado) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String fecha_hora_ronda = dateFormat.format(c.getTime());

        String params = "method=ultimo_punto_marcado";
        params += "&obj_version=" + "5.0.0".replace(".", "");
        params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
        params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
        params += "&obj_fecha_hora=" + fecha_hora_ronda;
        params += "&obj_punto=" + ultimo_punto_marcado;

        try {
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");
            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(params);
                wr.flush();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Response is ignored for this call
                }
            }
        } catch (IOException ex) {
            tools.log_croll(ctx, "EX:ultimo_punto_marcado-" + ex.getMessage());
        }
    }

    /**
     * Sends the inicia_ronda method with p_codigo_rub, p_id_ronda, p_hora_ronda and p_fecha_ronda
     * as given. The reply is read to the end and ignored, for the same reason as above, and any
     * exception is logged rather than thrown.
     */
    public void ini_ronda_server(Context p_ctx, String p_codigo_rub, String p_id_ronda, String p_hora_ronda, String p_fecha_ronda) {
        String params = "method=inicia_ronda";
        params += "&obj_version=" + "5.0.0".replace(".", "");
        params += "&obj_cod_cli=" + tools.GET_CODCLI(p_ctx);
        params += "&obj_imei=" + tools.GET_ANDROID_ID(p_ctx);
        params += "&obj_emp=" + p_codigo_rub;
        params += "&obj_id_ronda=" + p_id_ronda;
        params += "&obj_hora_ronda=" + p_hora_ronda;
        params += "&obj_fecha_hora=" + p_fecha_ronda;

        try {
            URL url = new URL("https://api.attendance-service.example/ServiceUrlRondas.aspx");
            URLConnection conn = VersionActivityGate.OpenConnection(url);
            conn.setDoOutput(true);
            try (OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream())) {
                wr.write(params);
                wr.flush();
            }
            // Leer la respuesta
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // No hacemos nada con la respuesta
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            tools.log_croll(p_ctx, "EX:ini_ronda_server-" + ex.getMessage());
        }
    }
    /**
     * Checks the device clock against the server, blocking the caller for at most two seconds, and
     * returns [code, detail]. Code 1 means the first field is true, and detail stays Integer 0.
     * Code -1 carries the code from field 1 for a refusal. Code -2 carries a message for a service
     * "ERROR", an unparseable reply, a connection failure, a timeout or an interrupt. The time
     * sent is captured before the worker starts, so it is the moment of the call.
     */
    public Object[] VALIDA_HORA(final Context ctx, final String codigoCodCli) {
        final Calendar c = Calendar.getInstance();

        // Almacenará el resultado: [Integer resultado, Object respuestaServidor]
        final Object[][] holder = new Object[1][1];

        // The worker fills holder before counting down, and an await that returns true guarantees
        // the caller sees that write. After a timeout the worker may still finish, but its result
        // is dropped.
        final CountDownLatch latch = new CountDownLatch(1);

        new Thread(() -> {
            Object[] resultado = new Object[2];
            resultado[0] = 0;
            resultado[1] = 0;

            try {
                // Construimos los parámetros que se enviarán al servicio
                String params = "method=valida_hora";
                params += "&obj_version=" + "5.0.0".replace(".", "");
                params += "&obj_cod_cli=" + codigoCodCli;
                params += "&obj_imei=" + tools.GET_ANDROID_ID(ctx);
                params += "&fecha_hora_dispo=" + tools.FORMATO_FECHA_HORA.format(c.getTime());

                URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");
                URLConnection conn = VersionActivityGate.OpenConnection(url);
                conn.setDoOutput(true);

                OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(params);
                wr.flush();

                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                wr.close();
                reader.close();

                String resp = sb.toString();

                try {
                    resp = resp.replace("\n", "").replace("§", "");
                    String[] dtoRespObj = resp.split("¶");

                    if (Boolean.parseBoolean(dtoRespObj[0])) {
                        // Hora válida
                        resultado[0] = 1;
                    } else {
                        // El servicio devolvió información adicional
                        String código = dtoRespObj[1];
                        // "false¶ERROR¶msg" gives [-2, "msg"] and "false¶X" gives [-1, "X"].
                        // "false" alone throws on field 1, and the inner catch gives [-2,
                        // message].
                        if (código.equals("ERROR")) {
                            // Error en el servicio
                            resultado[0] = -2;
                            resultado[1] = dtoRespObj[2];
                        } else {
                            // Error de negocio
                            resultado[0] = -1;
                            resultado[1] = código;
                        }
                    }
                } catch (Exception exRespuesta) {
                    // Error al analizar la respuesta del servicio
                    resultado[0] = -2;
                    resultado[1] = exRespuesta.getMessage();
                }

            } catch (Exception exConexion) {
                // Error de conexión
                resultado[0] = -2;
                resultado[1] = exConexion.getMessage();
            }

            holder[0] = new Object[] { resultado[0], resultado[1] };
            latch.countDown();
        }).start();

        // Espera la respuesta del hilo con un tiempo máximo
        try {
            boolean respondio = latch.await(2, TimeUnit.SECONDS);
            if (respondio && holder[0] != null) {
                return holder[0];
            } else {
                // No hubo respuesta en el tiempo esperado
                return new Object[] { -2, "Timeout al validar hora con el servidor." };
            }
        } catch (InterruptedException ie) {
            return new Object[] { -2, ie.getMessage() };
        }
    }

    // ── Consulta el consentimiento de uso de marca ───────────
    public String[] VerificarConsentimientoMarca(Context ctx, String pin, String rut) {
        // Queries the consent status for pin and rut, URL-encoding every value as UTF-8. It reads
        // only the first line of the reply and splits it with a -1 limit, so "true¶" gives
        // ["true", ""]. Returns null for a non-200 status, an empty reply or an IOException.
        // Timeouts are 10 s to connect and 15 s to read.
        HttpURLConnection conn = null;
        try {
            String postData =
                    "method=verifica_consentimiento_marca" +
                            "&obj_cod_cli=" + URLEncoder.encode(tools.GET_CODCLI(ctx), "UTF-8") +
                            "&obj_os_id=" + URLEncoder.encode(tools.GET_ANDROID_ID(ctx), "UTF-8") +
                            "&obj_pin=" + URLEncoder.encode(pin, "UTF-8") +
                            "&obj_rut=" + URLEncoder.encode(rut, "UTF-8");

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");
            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(postData);
            writer.close();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            reader.close();
            return line == null ? null : line.split("¶", -1);
        } catch (IOException ex) {
            tools.log_croll(ctx, "Consulta consentimiento no disponible: " + ex.getMessage());
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ── Guarda el consentimiento de uso de marca ───────────────────
    public String saveConsentimiento(Context ctx, String json, String rut, String emp) {
        // Sends a consent JSON for rut and emp and returns the raw reply, or "false" for a non-200
        // status or any exception. Only the JSON is URL-encoded; rut and emp are added as given.
        // The login data is fetched, but its result is not used here.
        HttpURLConnection conn = null;
        try {
            tools.get_datos_usu_login(ctx);

            String params = "method=saveConsentimiento";
            params += "&obj_cod_cli=" + tools.GET_CODCLI(ctx);
            params += "&obj_os_id=" + tools.GET_ANDROID_ID(ctx);
            params += "&obj_rut=" + rut;
            params += "&obj_emp=" + emp;
            // URL-encoding keeps characters such as "&", "=" or "+" inside the JSON from splitting
            // or altering the form fields, so {"a":"b&c"} arrives intact.
            params += "&obj_Json=" + URLEncoder.encode(json, "UTF-8");

            URL url = new URL("https://api.attendance-service.example/ServiceUrlFaceId.aspx");

            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Charset", "UTF-8");

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            wr.write(params);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                tools.log_croll(ctx, "HTTP ERROR: " + responseCode);
                return "false";
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = "";
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) sb.append(line);
            reader.close();

            return sb.toString();
        } catch (IOException ex) {
            tools.log_croll(ctx, "IO EX KPIS: " + ex.getMessage());
            return "false";
        } catch (Exception ex) {
            tools.log_croll(ctx, "EX KPIS: " + ex.getMessage());
            return "false";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
