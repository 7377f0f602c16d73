/*
 * Home activity that fills the static state other classes read (resources, scaled density,
 * tools.contexto_app, tools.activityMain), starts timers, location, the push token check and the
 * update check, then shows the menu. Every screen (menu, marking, rounds, tasks, KPI) is inflated
 * into the one container by muestra, which also stores a screen code in tools.cual_viendo: "" for
 * the menu, then M, R, T or K. Back presses and callbacks that finish later check that code before
 * touching views. Scanner results and push keys come back as intents handled by procesa_intent,
 * both at creation and in onNewIntent. Network and file work runs on new threads or tools.executor
 * and returns to the UI thread through runOnUiThread.
 */
package com.evdetor.controlrollapp3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.luxand.FSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Pantalla de inicio: prepara lo que el resto de la app lee (recursos, densidad, contexto), inicia
 * los timers de envío y sincronización, y muestra el menú desde el que se abre cada pantalla.
 * Recibe lo que devuelven los escáneres (vinculación, ronda, tarea) y las notificaciones push.
 */
public class MainActivity extends Activity {
    /**
     * Static handle assigned in onCreate; null until the first onCreate has run.
     */
    static Resources recursos;
    /**
     * Stays 1.0 until onCreate replaces it with scaledDensity, which folds the user's font scale
     * into the display density.
     */
    static float sDensity = 1.0f;
    /** [0] guarda la actividad en curso como texto separado por ¶, o null si no hay ninguna. */
    static Object[] actividad_en_curso = {null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static handles are assigned before setContentView and before any tools, ws or update
        // call in this method.
        recursos = getResources();
        sDensity = getResources().getDisplayMetrics().scaledDensity;
        tools.contexto_app = getApplicationContext();
        tools.activityMain = this;
        MiniLog.init(this);
        setContentView(R.layout.main);

        // All four permissions are asked for at once with request code 1; requestPermissions
        // returns immediately, so the calls below run before the user answers.
        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);

        tools mytools = new tools();
        mytools.SET_TIMERS(this, false);
        mytools.GetGeolocalizacion(this);
        mytools.VERIFICA_TOKEN_PUSH(this);
        tools2025.update_ult_envio(this);
        new updateApplication(this).execute();

        // The menu goes up before the launch intent is handled, so a scanner result or push key
        // that opens another screen replaces the menu rather than being hidden by it.
        muestra_menu();
        procesa_intent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, the same object procesa_intent
        // strips of its handled extras.
        setIntent(intent);
        procesa_intent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tools.activityMain = this;
        // Other code sets these flags to ask for the rounds or marking screen when this activity
        // comes back; each flag is cleared before the screen is shown so it fires once, and rounds
        // win when both are set.
        if (tools.muestra_control_de_ronda) {
            tools.muestra_control_de_ronda = false;
            muestra_ronda();
        } else if (tools.muestra_marca) {
            tools.muestra_marca = false;
            muestra_marca();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points at this instance, since a newer MainActivity may already
        // have replaced it in its own onCreate or onResume.
        if (tools.activityMain == this) tools.activityMain = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // From any sub-screen back returns to the menu; only from the menu, whose code is "", does
        // the activity close.
        if (tools.cual_viendo.isEmpty()) {
            super.onBackPressed();
        } else {
            muestra_menu();
        }
    }

    /** Lo que vuelve a esta pantalla: escáneres (extra "tipo") y notificaciones (extra "KeyCroll"). */
    private void procesa_intent(Intent intent) {
        // Handled extras are removed from the intent, which stays current through setIntent, so
        // the same push key or scanner result is not handled twice. An intent can carry both a
        // push key and a tipo; the key is handled first, and a missing tipo defaults to "", which
        // matches no branch.
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        String keyCroll = extras.getString("KeyCroll");
        if (keyCroll != null && !keyCroll.isEmpty()) {
            intent.removeExtra("KeyCroll");
            new tools().interpreta_notificacion_push(keyCroll, this);
        }
        String tipo = extras.getString("tipo", "");
        if (tipo.equals("vinculacion")) {
            intent.removeExtra("tipo");
            vincular(extras.getString("llave_vinculacion", ""));
        } else if (tipo.equals("RONDA")) {
            intent.removeExtra("tipo");
            vuelve_de_ronda(extras.getString("llave_ronda", ""));
        } else if (tipo.equals("TASK")) {
            intent.removeExtra("tipo");
            vuelve_de_tarea(extras);
        }
    }

    /** Vincula el dispositivo con el código QR leído y descarga su configuración. */
    void vincular(String llave_vinculacion) {
        try {
            // Success needs resultado[0] to read true and a stored client code that is neither
            // empty nor ERROR; then the client is authorized, its configuration is downloaded and
            // read for the name shown, and the timers are set again with it.
            Object[] resultado = new ws().SET_VINCULACION(this, llave_vinculacion);
            String cod_cli = tools.GET_CODCLI(this);
            if (resultado != null && Boolean.parseBoolean(resultado[0].toString())
                    && !cod_cli.isEmpty() && !cod_cli.equals("ERROR")) {
                VersionActivityGate.AuthorizeLinkedClient(this, cod_cli);
                new ws().GET_CONFIG(cod_cli, this);
                Map<String, Object> config = tools.READ_CONFIG(this);
                tools.showAlert("", "Dispositivo vinculado correctamente a " + config.get("NOMBRE"), this);
                new tools().SET_TIMERS(this, false);
            } else {
                // The server's message in resultado[1] is shown when present; a null result, a
                // one-element result or an empty message falls back to the default text. For
                // example {"false", ""} shows Código de vinculación no válido.
                String mensaje = resultado != null && resultado.length > 1 && !resultado[1].toString().isEmpty()
                        ? resultado[1].toString() : "Código de vinculación no válido.";
                tools.showAlert("", mensaje, this);
            }
        } catch (InterruptedException e) {
            tools.log_croll(this, "EX:vincular-" + e.getMessage());
        }
    }

    /**
     * Entrega al hilo de la interfaz la llave de una notificación push. Sin pantalla abierta, la
     * llave queda en la notificación que abre esta pantalla.
     */
    static void updateMyActivity(Context context, String keyCroll, Activity activity) {
        // With no activity nothing happens; otherwise the key is handed to
        // interpreta_notificacion_push on the UI thread, whatever thread called this.
        if (activity == null) return;
        activity.runOnUiThread(() -> new tools().interpreta_notificacion_push(keyCroll, activity));
    }

    /** Pone un layout en el contenedor de la pantalla principal. */
    private View muestra(int layout, String cual) {
        // Removing the old views first keeps one screen at a time. With attachToRoot true, inflate
        // returns the container itself, not the layout's root, so callers look up the new views
        // through it.
        ViewGroup container = findViewById(R.id.container);
        container.removeAllViews();
        tools.cual_viendo = cual;
        return getLayoutInflater().inflate(layout, container, true);
    }

    void muestra_menu() {
        muestra(R.layout.menu_inicio, "");
        ((TextView) findViewById(R.id.lbl_version_screen)).setText("v" + new updateApplication(this).getVersionActual(this));
        // Listeners are bound again on each visit because muestra replaces the views they were on.
        findViewById(R.id.button_vincular).setOnClickListener(v -> abre_scanner("vinculacion"));
        findViewById(R.id.btn_enrolar).setOnClickListener(v -> abre_enrolamiento());
        findViewById(R.id.btasist).setOnClickListener(v -> muestra_marca());
        findViewById(R.id.btnrondas).setOnClickListener(v -> muestra_ronda());
        findViewById(R.id.btctareas).setOnClickListener(v -> muestra_tareas());
        findViewById(R.id.btncontrolCobertura).setOnClickListener(v -> muestra_kpi());
        findViewById(R.id.btn_valida_qr).setOnClickListener(v -> abre_scanner("VALIDA_PUNTO"));
        findViewById(R.id.btn_continuidad).setOnClickListener(v -> abre_scanner("CONTINUIDAD_OP"));
        findViewById(R.id.button_config).setOnClickListener(v -> startActivity(new Intent(this, ConfigApp.class)));
        findViewById(R.id.btn_verasig).setOnClickListener(v -> startActivity(new Intent(this, Ver_Asignados.class)));
    }

    private void abre_scanner(String tipo) {
        Intent intent = new Intent(this, scan_qr.class);
        // The tipo extra sets the scanner's mode; the scanner's answer comes back to
        // procesa_intent with a tipo of its own.
        intent.putExtra("tipo", tipo);
        startActivity(intent);
    }

    /**
     * Con consentimiento de enrolamiento (CL) el RUT se pide y se valida en línea antes de abrir el
     * enrolamiento, que lo recibe en RUT_PREVIAMENTE_VALIDADO.
     */
    private void abre_enrolamiento() {
        Map<String, Object> config = tools.READ_CONFIG(this);
        // The consent step runs only for COD_PAIS CL with the flag stored as Boolean true; a
        // missing flag, false, or the string "true" all open enrolment directly.
        if (!"CL".equals(config.get("COD_PAIS")) || !Boolean.TRUE.equals(config.get("USA_CONSENTIMIENTO_ENROLAMIENTO"))) {
            startActivity(new Intent(this, EnrolarActivity.class));
            return;
        }
        EditText input = new EditText(this);
        // setCancelable(false) leaves Ok or Cancelar as the only ways out of the dialog.
        new AlertDialog.Builder(this).setMessage(Html.fromHtml(tools.get_texto_enrol("CL", this))).setView(input)
                .setPositiveButton("Ok", (dialog, which) -> {
                    try {
                        // Any exception, from formatting the number or from the online check,
                        // shows the invalid ID message; on success the enrolment screen gets
                        // datos[2], the RUT as the server returned it.
                        String rut = tools.formatear_cedula(input.getText().toString(), "CL");
                        Object[] datos = new ws().verifica_rut_enrol_online(this, rut);
                        if (datos != null && Boolean.parseBoolean(datos[0].toString())) {
                            startActivity(new Intent(this, EnrolarActivity.class).putExtra("RUT_PREVIAMENTE_VALIDADO", datos[2].toString()));
                        } else {
                            tools.showAlert("EvdeTor \u00AE", "Colaborador no asignado al dispositivo.", this);
                        }
                    } catch (Exception ex) {
                        tools.showAlert("EvdeTor \u00AE", "N° Cédula no válida", this);
                    }
                }).setNegativeButton("Cancelar", null).setCancelable(false).show();
    }

    /**
     * true cuando la posición está dentro del perímetro de la actividad en curso, cuyo registro trae
     * latitud, longitud y radio en metros en sus campos 2, 3 y 4. Sin esos datos no hay perímetro.
     */
    static boolean en_perimetro_actividad_en_proceso(double latitud, double longitud) {
        try {
            // Example: "a¶b¶10.0¶20.0¶150" is a 150 m radius around latitude 10.0, longitude 20.0.
            // A null entry, too few fields or a field that won't parse throws and returns true, so
            // the check never blocks marking when there is no perimeter.
            String[] actividad = actividad_en_curso[0].toString().split("¶");
            return tools.DistanciaEntreDosPuntos(Double.parseDouble(actividad[2]), Double.parseDouble(actividad[3]),
                    latitud, longitud) <= Integer.parseInt(actividad[4]);
        } catch (Exception e) {
            return true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Marcación
    // ---------------------------------------------------------------------------------------------

    /**
     * Pantalla de marcación: los tipos de marca que habilita la configuración, el PIN si UsoPin5 es
     * SI, y la cámara con el reconocimiento cuando Face SDK queda listo (su licencia lo decide).
     */
    void muestra_marca() {
        muestra(R.layout.marca_main, "M");
        // Cleared so a type chosen on an earlier visit can't be applied to the next recognised
        // face.
        tools.TipoMarcacionHace = "";
        Map<String, Object> config = tools.READ_CONFIG(this);
        // The PIN field is used only when UsoPin5 is exactly SI.
        boolean usa_pin = "SI".equals(config.get("UsoPin5"));
        findViewById(R.id.cont_login).setVisibility(usa_pin ? View.VISIBLE : View.GONE);
        boton_marca(R.id.btn_entrada, "EG", config.get("MARCA_EG"), usa_pin);
        boton_marca(R.id.btn_entcola, "EC", config.get("MARCA_EC"), usa_pin);
        boton_marca(R.id.btn_regcola, "RC", config.get("MARCA_RC"), usa_pin);
        boton_marca(R.id.btn_salida, "SG", config.get("MARCA_SG"), usa_pin);

        // Prepare answers later, by which time the activity may be closing or another screen may
        // have replaced this one, leaving cont_any absent; the tracker is then released instead of
        // used.
        FaceSdkRuntime.Prepare(this, (initStatus, tracker) -> {
            FrameLayout camara = findViewById(R.id.cont_any);
            if (isFinishing() || isDestroyed() || camara == null) {
                FaceSdkRuntime.ReleaseTracker(tracker);
                return;
            }
            // When the SDK is not ready only the label changes; the marking buttons still work
            // with a PIN.
            if (initStatus != FSDK.FSDKE_OK || tracker == null) {
                ((TextView) findViewById(R.id.lbl_marcacion)).setText("Reconocimiento facial no disponible (" + initStatus + "). Marque con PIN.");
                return;
            }
            int[] errpos = new int[1];
            FSDK.SetTrackerMultipleParameters(tracker, getString(R.string.luxand_TrackerMultipleParameters), errpos);
            ProcessImageAndDrawResults mDraw = new ProcessImageAndDrawResults(this);
            mDraw.mTracker = tracker;
            // Preview is added before the drawing view, so the FrameLayout draws the face results
            // on top of the camera image.
            camara.addView(new Preview(this, mDraw));
            camara.addView(mDraw);
        });
    }

    /** Con PIN marca en el acto; sin PIN deja el tipo elegido para el próximo rostro reconocido. */
    private void boton_marca(int id, String tipo, Object habilitado, boolean usa_pin) {
        View boton = findViewById(id);
        // String.valueOf then parseBoolean shows the button for Boolean true or any casing of the
        // text true; null becomes "null" and hides it.
        boton.setVisibility(Boolean.parseBoolean(String.valueOf(habilitado)) ? View.VISIBLE : View.GONE);
        boton.setOnClickListener(v -> {
            EditText txt_login = findViewById(R.id.txt_login);
            String pin = txt_login.getText().toString().trim();
            txt_login.setText("");
            // The field is cleared on each tap. In PIN mode with an empty field, and always when
            // PINs are off, the tap falls back to face marking by setting TipoMarcacionHace.
            if (usa_pin && !pin.isEmpty()) {
                ProcessImageAndDrawResults.marca_en_hilo(this, pin, "", tipo);
            } else {
                tools.TipoMarcacionHace = tipo;
                ((TextView) findViewById(R.id.lbl_marcacion)).setText("Mire la cámara para marcar " + ((TextView) boton).getText() + ".");
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Rondas
    // ---------------------------------------------------------------------------------------------

    /** Ronda (campos de ARCHIVO_RONDAS) y hora que inicia btn_prox_ronda. */
    private String[] ronda_sel = null;
    private String hora_sel = "";

    /**
     * Pantalla de rondas. Con una ronda en curso (tools.ronda_en_progreso = "emp¶id_ronda") muestra
     * sus puntos; si no, sincroniza las rondas y carga el CECO seleccionado.
     */
    void muestra_ronda() {
        muestra(R.layout.control_de_ronda, "R");
        // Both buttons are bound before the branch below, so they work on the in-progress view as
        // well as on the list.
        findViewById(R.id.btn_prox_ronda).setOnClickListener(v -> marca_prox_punto());
        findViewById(R.id.btn_fin_ronda).setOnClickListener(v -> fin_ronda());
        if (!tools.ronda_en_progreso.isEmpty()) {
            muestra_ronda_en_proceso();
            return;
        }
        ((TextView) findViewById(R.id.tit_ronda)).setText("Cargando rondas...");
        findViewById(R.id.btn_prox_ronda).setVisibility(View.GONE);
        findViewById(R.id.btn_fin_ronda).setVisibility(View.GONE);
        // Synchronisation and the selection read run off the UI thread; an interrupted
        // synchronisation is only logged, and the stored selection is still loaded.
        new Thread(() -> {
            try {
                new ws().SINCRONIZAR_RONDAS_WS(this);
            } catch (InterruptedException e) {
                tools.log_croll(this, "EX:muestra_ronda-" + e.getMessage());
            }
            // Se lee en la misma cola que las escrituras de la sincronización.
            tools.readFromFileConfigAsync(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, this),
                    seleccion -> carga_ceco(CecoLoadData.NormalizeSelection(seleccion)));
        }).start();
    }

    /**
     * Carga las rondas y los puntos del CECO de la selección "ceco¶nombre¶emp", etapa por etapa de
     * CecoLoadTrace; si falla, muestra su mensaje.
     */
    private void carga_ceco(String seleccion) {
        // The -1 limit keeps empty trailing fields. Example: "12¶Centro¶3" gives ceco 12 and emp
        // 3; "12" alone gives emp "".
        String[] sel = seleccion.split("¶", -1);
        String ceco = sel[0], emp = sel.length > 2 ? sel[2] : "";
        CecoLoadTrace trace = new CecoLoadTrace(this, emp, ceco);
        new Thread(() -> {
            try {
                // Each Begin records the current stage, so a failure caught below is reported with
                // the stage that was running when it happened.
                trace.Begin(CecoLoadTrace.Stage.LOCAL_ROUNDS);
                String[][] rondas = CecoLoadData.ReadRounds(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS, this)));
                trace.Begin(CecoLoadTrace.Stage.POINTS_NETWORK);
                trace.PointsSource(CecoLoadTrace.PointSource.SERVER);
                String puntos = new ws().GetPuntosCecos(this, ceco, emp);
                trace.PointsResponse(puntos);
                trace.Begin(CecoLoadTrace.Stage.POINTS_RESPONSE);
                CecoLoadData.ValidatePoints(puntos, emp, ceco);
                trace.Begin(CecoLoadTrace.Stage.SCHEDULE);
                List<String[]> del_ceco = new ArrayList<>();
                // Rounds match on emp in field 1 and CECO in field 3; ParseHours is called here
                // only for its check on field 6, and its result is not kept.
                for (String[] ronda : rondas) {
                    if (ronda[1].equals(emp) && ronda[3].equals(ceco)) {
                        CecoLoadData.ParseHours(ronda[6]);
                        del_ceco.add(ronda);
                    }
                }
                trace.Begin(CecoLoadTrace.Stage.STORAGE);
                // The points file is written before the selection and || stops at the first
                // failure, so a failed points write also skips the selection write and throws
                // WRITE_FAILED.
                if (!tools.TryWriteToFileConfig(puntos, this, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, this))
                        || !tools.TryWriteToFileConfig(seleccion, this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, this)))
                    throw new CecoLoadTrace.Failure(CecoLoadTrace.Stage.STORAGE, CecoLoadTrace.Reason.WRITE_FAILED);
                trace.Complete();
                runOnUiThread(() -> muestra_rondas_ceco(seleccion, rondas, del_ceco));
            } catch (Exception e) {
                trace.Fail(e);
                // The message is asked for in English when codPais is US; its newlines are turned
                // into <br> before showAlert.
                runOnUiThread(() -> tools.showAlert("Rondas", trace.Message(tools.codPais.equals("US")).replace("\n", "<br>"), this));
            }
        }).start();
    }

    /** Muestra los CECOs de las rondas, la próxima ronda de hoy del CECO cargado y sus contadores. */
    private void muestra_rondas_ceco(String seleccion, String[][] rondas, List<String[]> del_ceco) {
        // The load finishes later on another thread, so the result is dropped if the user has left
        // the rounds screen or a round has started meanwhile.
        if (!tools.cual_viendo.equals("R") || !tools.ronda_en_progreso.isEmpty()) return;
        List<String> cecos = new ArrayList<>(), nombres = new ArrayList<>();
        for (String[] ronda : rondas) {
            // Igual que la selección que guarda ws.SINCRONIZAR_RONDAS_WS.
            String item = ronda[3] + "¶" + ronda[15] + " " + ronda[18] + "¶" + ronda[1];
            // Entries are kept once each in first-seen order, so several rounds of the same CECO
            // and company give a single spinner item.
            if (!cecos.contains(item)) {
                cecos.add(item);
                nombres.add(ronda[3] + " " + ronda[15] + " " + ronda[18]);
            }
        }
        Spinner spinner = findViewById(R.id.spinner_cecos);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nombres));
        // A selection that is not in the list gives indexOf -1, which becomes the first item.
        spinner.setSelection(Math.max(0, cecos.indexOf(seleccion)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinners also report their initial selection; comparing with the loaded
                // selection keeps that report, or a reselection of the same CECO, from starting
                // another load.
                if (!cecos.get(position).equals(seleccion)) carga_ceco(cecos.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        String[] sel = seleccion.split("¶", -1);
        ((TextView) findViewById(R.id.tit_ronda)).setText(sel.length > 1 ? sel[1] : sel[0]);
        ((TextView) findViewById(R.id.lbl_ult_actualiza_ronda)).setText("Actualizado: "
                + tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA, this)));

        // Próxima ronda de hoy (campos 7 a 13: lunes a domingo): la primera hora desde ahora; si no
        // queda ninguna, la primera del día.
        Calendar ahora = Calendar.getInstance();
        String hora_actual = tools.FORMATO_HORA.format(ahora.getTime());
        // Maps Calendar's day to the day flags in fields 7 to 13: Monday (2) gives 7 + 0 = 7,
        // Sunday (1) gives 7 + 6 = 13.
        int dia = 7 + (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String[] primera = null;
        String hora_primera = "";
        ronda_sel = null;
        hora_sel = "";
        for (String[] ronda : del_ceco) {
            // Rounds not flagged true for today are skipped.
            if (!Boolean.parseBoolean(ronda[dia])) continue;
            for (String hora : CecoLoadData.ParseHours(ronda[6])) {
                if (hora.isEmpty()) continue;
                // Hours are compared as text, which orders them correctly only when ParseHours and
                // FORMATO_HORA give the same zero-padded format.
                if (primera == null || hora.compareTo(hora_primera) < 0) {
                    primera = ronda;
                    hora_primera = hora;
                }
                // Example: at 10:15 with hours 08:00, 12:00 and 18:00, ronda_sel is the 12:00
                // round and primera the 08:00 one; at 19:00 none is later, so the fallback below
                // picks 08:00.
                if (hora.compareTo(hora_actual) >= 0 && (ronda_sel == null || hora.compareTo(hora_sel) < 0)) {
                    ronda_sel = ronda;
                    hora_sel = hora;
                }
            }
        }
        if (ronda_sel == null) {
            ronda_sel = primera;
            hora_sel = hora_primera;
        }
        ((TextView) findViewById(R.id.lbl_prox_ronda_nombre)).setText(ronda_sel == null
                ? "Sin rondas para hoy." : "Próxima ronda: " + ronda_sel[5] + " " + hora_sel);
        findViewById(R.id.btn_prox_ronda).setVisibility(ronda_sel == null ? View.GONE : View.VISIBLE);

        // Contadores "id_ronda¶nombre¶realizadas¶total" separados por §.
        int realizadas = 0, total = 0;
        // Each counter is "id_ronda¶nombre¶realizadas¶total"; entries with fewer than four fields
        // or with numbers that won't parse add nothing. Example: "5¶A¶2¶6" for round 5 gives 2
        // done, 6 in total and 4 pending.
        for (String contador : tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, this)).split("§")) {
            String[] c = contador.split("¶", -1);
            for (String[] ronda : del_ceco) {
                if (c.length < 4 || !c[0].equals(ronda[2])) continue;
                try {
                    realizadas += Integer.parseInt(c[2]);
                    total += Integer.parseInt(c[3]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        ((TextView) findViewById(R.id.lbl_rondas_realizada)).setText("Realizadas hoy: " + realizadas);
        ((TextView) findViewById(R.id.lbl_rondas_pendientes)).setText("Pendientes: " + (total - realizadas));
        ((TextView) findViewById(R.id.lbl_total_rondas)).setText("Total del día: " + total);
    }

    /** Inicia la ronda seleccionada si no hay una en curso y abre el escáner para su siguiente punto. */
    private void marca_prox_punto() {
        // ronda_sel is only null when the button is hidden. Starting a round empties both
        // in-progress files and sets the key before the scanner opens, so the screen shows the
        // round in progress when the user comes back.
        if (tools.ronda_en_progreso.isEmpty()) {
            String emp = ronda_sel[1], id_ronda = ronda_sel[2], hora = hora_sel;
            String fecha = tools.FORMATO_FECHA_HORA.format(new Date());
            tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
            tools.ronda_en_progreso = emp + "¶" + id_ronda;
            // The server is told of the start on a separate thread; the scanner opens without
            // waiting for it.
            new Thread(() -> new ws_bg().ini_ronda_server(this, emp, id_ronda, hora, fecha)).start();
        }
        String[] llave = tools.ronda_en_progreso.split("¶");
        Intent intent = new Intent(this, scan_qr.class);
        intent.putExtra("tipo", "RONDA");
        intent.putExtra("emp", llave[0]);
        intent.putExtra("id_ronda", llave[1]);
        // The scanner is sent the first unmarked point of the round, in the order of field 17.
        intent.putExtra("id_punto", prox_punto(ronda_en_proceso(llave), puntos_marcados(llave[1])));
        intent.putExtra("oby", "0");
        startActivity(intent);
    }

    /** Muestra los puntos de la ronda en curso, marcados o no, y el siguiente por marcar. */
    private void muestra_ronda_en_proceso() {
        String[] llave = tools.ronda_en_progreso.split("¶");
        // Every point of field 17 gets a label, with a check mark and the stored date once it has
        // been scanned.
        String[] ronda = ronda_en_proceso(llave);
        Map<String, String> marcados = puntos_marcados(llave[1]);
        ((TextView) findViewById(R.id.tit_ronda)).setText(ronda[5]);
        findViewById(R.id.spinner_cecos).setVisibility(View.GONE);
        LinearLayout cont_puntos = findViewById(R.id.cont_puntos);
        for (String punto : ronda[17].split(",")) {
            TextView lbl = new TextView(this);
            String nombre = get_nombre_punto(Integer.parseInt(punto), this);
            lbl.setText(marcados.containsKey(punto) ? "✔ " + nombre + " (" + marcados.get(punto) + ")" : "○ " + nombre);
            cont_puntos.addView(lbl);
        }
        String prox = prox_punto(ronda, marcados);
        ((TextView) findViewById(R.id.lbl_prox_ronda_nombre)).setText(prox == null
                ? "Todos los puntos marcados." : "Siguiente punto: " + get_nombre_punto(Integer.parseInt(prox), this));
        ((Button) findViewById(R.id.btn_prox_ronda)).setText("Marcar siguiente punto");
        // With all points marked the button hides, which leaves fin_ronda as the way to close the
        // round.
        findViewById(R.id.btn_prox_ronda).setVisibility(prox == null ? View.GONE : View.VISIBLE);
    }

    /** La ronda de la llave "emp¶id_ronda" en ARCHIVO_RONDAS. */
    private String[] ronda_en_proceso(String[] llave) {
        // The first round whose company (field 1) and id (field 2) match the key; null when none
        // does.
        for (String[] ronda : CecoLoadData.ReadRounds(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS, this))))
            if (ronda[1].equals(llave[0]) && ronda[2].equals(llave[1])) return ronda;
        return null;
    }

    /** Punto y fecha de cada registro "QR;emp;id_ronda;id_punto;fecha;...&" de la ronda en ARCHIVO_RONDA_EN_PROCESO. */
    private Map<String, String> puntos_marcados(String id_ronda) {
        Map<String, String> marcados = new LinkedHashMap<>();
        // Example: "QR;3;7;21;f1&QR;3;7;22;f2" for round 7 gives {21=f1, 22=f2}; a point scanned
        // twice keeps its first place with the later date.
        for (String registro : tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this)).split("&")) {
            String[] campos = registro.split(";", -1);
            if (campos.length > 4 && campos[2].equals(id_ronda)) marcados.put(campos[3], campos[4]);
        }
        return marcados;
    }

    /** Primer punto de la ronda (campo 17, separados por coma) sin marcar; null si están todos. */
    private static String prox_punto(String[] ronda, Map<String, String> marcados) {
        // Example: points "21,22,23" with 21 and 22 marked give "23".
        for (String punto : ronda[17].split(",")) if (!marcados.containsKey(punto)) return punto;
        return null;
    }

    /** Envía la ronda en curso con sus imágenes; si no se pudo, ws la deja en ARCHIVO_RONDA_REALIZADAS. */
    private void fin_ronda() {
        String ronda = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String multimedia = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        boolean enviada = false;
        try {
            // The round is sent before the files are emptied; emptying them first would leave
            // nothing to send.
            enviada = new ws().ENVIA_RONDA_ONLINE_WS(this, ronda, multimedia);
        } catch (InterruptedException e) {
            tools.log_croll(this, "EX:fin_ronda-" + e.getMessage());
        }
        // The in-progress state is cleared whether the send worked or not, and muestra_ronda then
        // reloads the list of rounds.
        tools.ronda_en_progreso = "";
        tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        muestra_ronda();
        tools.showAlert("Rondas", enviada ? "Ronda enviada." : "La ronda quedó guardada y se enviará más tarde.", this);
    }

    /** Vuelta del escáner en modo RONDA, con la llave "emp¶id_ronda". */
    void vuelve_de_ronda(String llave_ronda) {
        // The key from the scanner becomes the round in progress, so muestra_ronda shows its
        // points instead of the list.
        tools.ronda_en_progreso = llave_ronda;
        muestra_ronda();
    }

    /**
     * Nombre de un punto, leído del archivo de puntos cargado (registros "emp¶cli¶suc¶ins¶id¶nombre"
     * separados por §); "" si no está. Los escáneres lo llaman sobre una instancia nueva: solo usa
     * el contexto.
     */
    String get_nombre_punto(int id_punto, Context context) {
        // Example: "3¶1¶2¶4¶21¶Porton" gives Porton for point 21; entries with fewer than six
        // fields are skipped.
        for (String punto : tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, context)).split("§")) {
            String[] campos = punto.split("¶", -1);
            if (campos.length > 5 && campos[4].equals(String.valueOf(id_punto))) return campos[5];
        }
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // Tareas
    // ---------------------------------------------------------------------------------------------

    /** Tarea abierta en el detalle y el campo de respuesta de cada una de sus preguntas. */
    private Tarea tarea_viendo;
    private final Map<Pregunta, EditText> respuestas_tarea = new LinkedHashMap<>();

    void muestra_tareas() {
        muestra(R.layout.control_de_tarea_new, "T");
        findViewById(R.id.img_login).setOnClickListener(v -> login_tareas());
        findViewById(R.id.btn_fin_task).setOnClickListener(v -> envia_tarea());
        // The login record must have more than three fields, since envia_tarea reads its fourth;
        // otherwise the list waits for the login button.
        if (tools.get_datos_usu_login(this).length > 3) carga_tareas();
    }

    /** Ingresa con el RUT escrito; el usuario queda en ARCHIVO_LOGIN. */
    private void login_tareas() {
        try {
            String rut = ((EditText) findViewById(R.id.txt_login)).getText().toString().trim();
            // The list loads only after the login has reached its file, since carga_tareas needs
            // it.
            if (new ws().LOGIN_USU_WS(this, rut)) {
                // El login se escribe en segundo plano: se sigue cuando ya está en el archivo.
                tools.readFromFileConfigAsync(this, tools.getStringVar(R.string.ARCHIVO_LOGIN, this), login -> carga_tareas());
            } else {
                tools.showAlert("", "RUT no autorizado.", this);
            }
        } catch (InterruptedException e) {
            tools.log_croll(this, "EX:login_tareas-" + e.getMessage());
        }
    }

    /** Descarga las tareas del usuario, las preguntas y sus instalaciones, y luego las lista. */
    private void carga_tareas() {
        try {
            // The three downloads run one after another; an interruption stops the rest, is
            // logged, and the list is still built from the files already stored.
            ws mi_ws = new ws();
            mi_ws.SINCRONIZAR_CONTROL_TASK_WS(this);
            mi_ws.SINCRONIZAR_CONTROL_SS_WS(this);
            mi_ws.GET_CECOS_SUPERVISOR_WS(this);
        } catch (InterruptedException e) {
            tools.log_croll(this, "EX:carga_tareas-" + e.getMessage());
        }
        tools.readFromFileConfigAsync(this, tools.getStringVar(R.string.ARCHIVO_CECOS_SUP, this), this::lista_tareas);
    }

    /** Lista las tareas de ARCHIVO_TAREAS_NEW con sus totales; cecos: emp¶cli-suc-ins¶código¶nombre↓... */
    private void lista_tareas(String cecos) {
        // Skipped if the user left the tasks screen before the CECO file was read.
        if (!tools.cual_viendo.equals("T")) return;
        findViewById(R.id.cont_login).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.lbl_user_name_tn)).setText(tools.userNameFormat(this));

        List<String> nombres = new ArrayList<>(), codigos = new ArrayList<>();
        // Example: "1¶10-2-3¶C01¶Centro" gives code 10-2-3 and spinner text C01 Centro; entries
        // with fewer than four fields are skipped.
        for (String ceco : cecos.split("↓")) {
            String[] c = ceco.split("¶");
            if (c.length < 4) continue;
            codigos.add(c[1]);
            nombres.add(c[2] + " " + c[3]);
        }
        // Kept in the same order as the spinner items, so envia_tarea can turn the selected
        // position into a CECO code.
        tools.lvalues_cecos_new_task = codigos.toArray(new String[0]);
        ((Spinner) findViewById(R.id.spinner_cecos)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nombres));

        List<Pregunta> preguntas = Pregunta.cargarPreguntas(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, this)));
        Map<String, Integer> fotos = Pregunta.buildMultimediaCount(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_TASK_MULTIMEDIA, this)));
        LinearLayout cont = findViewById(R.id.cont_tareas_new);
        cont.removeAllViews();
        for (String linea : tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_TAREAS_NEW, this)).split("↓")) {
            if (linea.isEmpty()) continue;
            Tarea tarea = Tarea.fromLine(linea);
            // Totals are worked out per task from the stored questions and the media count.
            TotalesTarea totales = TotalesTarea.calcularTotalesTarea(preguntas, fotos, tarea.empAct, tarea.idAct, tarea.idTarea);
            TextView fila = new TextView(this);
            fila.setPadding(0, 16, 0, 16);
            fila.setText(tarea.nombre + "\n" + texto_totales(totales));
            fila.setOnClickListener(v -> muestra_det_tarea(tarea, preguntas, totales));
            cont.addView(fila);
        }
        ((TextView) findViewById(R.id.lbl_tareas_new)).setText(cont.getChildCount() == 0
                ? "Sin tareas asignadas." : "Tareas asignadas: " + cont.getChildCount());
    }

    private static String texto_totales(TotalesTarea totales) {
        return "Preguntas respondidas: " + totales.preguntasSel + " de " + totales.preguntasTotales
                + " · Multimedia: " + totales.multimedia;
    }

    /** Detalle de una tarea: cada pregunta con su respuesta, escrita o leída con el escáner. */
    private void muestra_det_tarea(Tarea tarea, List<Pregunta> preguntas, TotalesTarea totales) {
        tarea_viendo = tarea;
        respuestas_tarea.clear();
        findViewById(R.id.view_det_tareas_new).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.lbl_tit_viendo_tn)).setText(tarea.nombre);
        ((TextView) findViewById(R.id.lbl_det_tareas_new)).setText(texto_totales(totales));
        LinearLayout cont = findViewById(R.id.cont_preguntas);
        cont.removeAllViews();
        for (Pregunta pregunta : preguntas) {
            // Only questions of this task, matched on company, activity and task ids, get a field.
            if (pregunta.empAct != tarea.empAct || pregunta.idAct != tarea.idAct || pregunta.idTarea != tarea.idTarea) continue;
            TextView texto = new TextView(this);
            texto.setText(pregunta.texto);
            EditText respuesta = new EditText(this);
            // A generated id makes each answer field findable by number when the scanner returns.
            respuesta.setId(View.generateViewId());
            Button qr = new Button(this);
            qr.setText("QR");
            qr.setOnClickListener(v -> abre_scanner_tarea(respuesta.getId(), tarea));
            LinearLayout fila = new LinearLayout(this);
            fila.addView(respuesta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            fila.addView(qr);
            cont.addView(texto);
            cont.addView(fila);
            respuestas_tarea.put(pregunta, respuesta);
        }
    }

    private void abre_scanner_tarea(int id_input, Tarea tarea) {
        Intent intent = new Intent(this, scan_qr.class);
        intent.putExtra("tipo", "TASK");
        intent.putExtra("idinput", String.valueOf(id_input));
        intent.putExtra("emp_act", String.valueOf(tarea.empAct));
        intent.putExtra("id_act", String.valueOf(tarea.idAct));
        startActivity(intent);
    }

    /** Vuelta del escáner en modo TASK: el texto leído va al campo id_control_txt_task. */
    void vuelve_de_tarea(Bundle extras) {
        if (!tools.cual_viendo.equals("T")) muestra_tareas();
        View campo = findViewById(Integer.parseInt(extras.getString("id_control_txt_task", "0")));
        if (campo instanceof EditText) ((EditText) campo).setText(extras.getString("llave_task", ""));
    }

    /**
     * Envía la tarea vista: "empAct¶idAct¶idTarea¶nombre¶rut¶cli-suc-ins¶fecha§" y sus preguntas
     * (sel = respondida) con la respuesta como séptimo campo, separadas por ↓.
     */
    private void envia_tarea() {
        // With no selection the position is -1 and the CECO is sent empty.
        int sel = ((Spinner) findViewById(R.id.spinner_cecos)).getSelectedItemPosition();
        String ceco = sel < 0 ? "" : tools.lvalues_cecos_new_task[sel];
        List<String> preguntas = new ArrayList<>();
        for (Map.Entry<Pregunta, EditText> e : respuestas_tarea.entrySet()) {
            Pregunta p = e.getKey();
            String respuesta = e.getValue().getText().toString();
            // The question is rebuilt with its answered flag set from whether the field is empty,
            // and the answer text goes after it as an extra field.
            preguntas.add(new Pregunta(p.empAct, p.idAct, p.idTarea, p.idPregunta, !respuesta.isEmpty(), p.texto).toFormattedString()
                    + "¶" + respuesta);
        }
        // Field 3 of the login record is the user's RUT, which is why muestra_tareas needs more
        // than three fields.
        String info = tarea_viendo.toFormattedString() + "¶" + tools.get_datos_usu_login(this)[3] + "¶" + ceco
                + "¶" + tools.FORMATO_FECHA_HORA.format(new Date()) + "§" + String.join("↓", preguntas);
        // The send runs on its own thread; a result that is not confirmed and has no CECO message
        // shows the generic failure text.
        new Thread(() -> {
            TaskSubmissionResult resultado = new ws_bg().SendNewTask(this, info);
            String mensaje = resultado.confirmed ? "Tarea enviada correctamente." : resultado.GetCecoMessage(tools.codPais.equals("US"));
            tools.showAlertInThread("", mensaje != null ? mensaje : "No se pudo enviar la tarea, intente nuevamente.", this);
        }).start();
    }

    // ---------------------------------------------------------------------------------------------
    // Indicadores (KPI)
    // ---------------------------------------------------------------------------------------------

    private List<EmpresaItem> kpi_empresas = new ArrayList<>();
    private List<GrupoItem> kpi_grupos = new ArrayList<>();
    private List<CecoItem> kpi_cecos = new ArrayList<>();

    /**
     * Búsqueda de KPI de cobertura del supervisor conectado (archivo de login; sin él, lo pide con
     * LOGIN_USU_WS): empresa → grupo → CECO, contadores en las tarjetas y, al tocar la tarjeta N,
     * su detalle en KpiDetalleActivity con TIPO "N".
     */
    void muestra_kpi() {
        // The date starts as today; choosing a company loads its groups, and choosing a group
        // loads its CECOs.
        View vista = muestra(R.layout.activity_kpi_busqueda, "K");
        ((EditText) vista.findViewById(R.id.etFecha)).setText(tools.FORMATO_FECHA.format(new Date()));
        al_elegir_kpi(R.id.spEmpresa, this::carga_grupos_kpi);
        al_elegir_kpi(R.id.spGrupo, this::carga_cecos_kpi);
        vista.findViewById(R.id.btnBuscar).setOnClickListener(v -> busca_kpi());
        vista.findViewById(R.id.btnInfoCeco).setOnClickListener(v -> info_ceco_kpi());
        int[] tarjetas = {R.id.card1, R.id.card2, R.id.card3, R.id.card4, R.id.card5, R.id.card6, R.id.card7, R.id.card8,
                R.id.card9, R.id.card10, R.id.card11, R.id.card12, R.id.card13, R.id.card14, R.id.card15, R.id.card16};
        for (int i = 0; i < tarjetas.length; i++) {
            // Card N opens the detail with TIPO "N", for N from 1 to 16.
            String tipo = String.valueOf(i + 1);
            vista.findViewById(tarjetas[i]).setOnClickListener(v -> abre_detalle_kpi(tipo));
        }
        // The login record needs more than three fields, as on the tasks screen; without it the
        // RUT is asked for first.
        if (tools.get_datos_usu_login(this).length > 3) carga_empresas_kpi();
        else pide_login_kpi();
    }

    private void pide_login_kpi() {
        EditText rut = new EditText(this);
        rut.setHint("RUT del supervisor");
        new AlertDialog.Builder(this).setTitle("Indicadores (KPI)").setView(rut)
                .setPositiveButton("Ingresar", (d, w) -> {
                    try {
                        if (new ws().LOGIN_USU_WS(this, rut.getText().toString().trim())) carga_empresas_kpi();
                        else tools.showAlert("", "Usuario no autorizado.", this);
                    } catch (InterruptedException e) {
                        tools.log_croll(this, "EX:login_kpi-" + e.getMessage());
                    }
                })
                .setNegativeButton("Cancelar", (d, w) -> muestra_menu())
                .show();
    }

    /**
     * Llama al servicio fuera del hilo de la interfaz y entrega la respuesta en él. Corre en el
     * executor de tools, detrás de las escrituras de archivos pendientes (el login se guarda ahí).
     */
    private <T> void en_segundo_plano_kpi(Callable<T> llamada, Consumer<T> fin) {
        // The loading indicator is hidden in every case; an exception from the call is logged and
        // null is passed to fin, which must handle it.
        tools.show_loading(this, "", "Cargando información…");
        tools.executor.execute(() -> {
            T respuesta = null;
            try {
                respuesta = llamada.call();
            } catch (Exception e) {
                tools.log_croll(this, "EX:kpi-" + e.getMessage());
            }
            // Copied into a final local so the lambda can capture it.
            T r = respuesta;
            runOnUiThread(() -> {
                tools.hide_loading();
                fin.accept(r);
            });
        });
    }

    /**
     * Spinners also report the first item once an adapter is set, so loading companies cascades on
     * its own into groups and then CECOs.
     */
    private void al_elegir_kpi(int spinner, Runnable accion) {
        ((Spinner) findViewById(spinner)).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                accion.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private static <T> List<T> lista_kpi(String json, Class<T[]> tipo) {
        // Gson gives null for null input and Arrays.asList then throws, so null or malformed JSON
        // returns an empty list.
        try {
            return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, tipo)));
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    private int posicion_kpi(int spinner) {
        return ((Spinner) findViewById(spinner)).getSelectedItemPosition();
    }

    private void carga_empresas_kpi() {
        en_segundo_plano_kpi(() -> new ws_bg().SINCRONIZAR_EMP_CONTROL_COBERTURA_WS_BG(this), r -> {
            // The list is read from the company file the sync stores, not from the reply; on
            // failure r[1] holds the message.
            if (!Boolean.TRUE.equals(r[0])) {
                tools.showAlert("", r[1].toString(), this);
                return;
            }
            kpi_empresas = lista_kpi(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_EMPRESA_CC, this)), EmpresaItem[].class);
            ((Spinner) findViewById(R.id.spEmpresa)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kpi_empresas));
        });
    }

    private void carga_grupos_kpi() {
        // The company id is read on the UI thread before the call, so a later spinner change
        // doesn't alter this request.
        int emp = kpi_empresas.get(posicion_kpi(R.id.spEmpresa)).EMP;
        en_segundo_plano_kpi(() -> new ws_bg().SINCRONIZAR_GRUPOS_CONTROL_COBERTURA_WS_BG(this, emp), json -> {
            kpi_grupos = lista_kpi(json, GrupoItem[].class);
            ((Spinner) findViewById(R.id.spGrupo)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, kpi_grupos));
            // An empty adapter reports no selection, so the CECO spinner is emptied here;
            // otherwise it would keep the previous group's CECOs.
            if (kpi_grupos.isEmpty()) llena_cecos_kpi(new ArrayList<>());
        });
    }

    private void carga_cecos_kpi() {
        GrupoItem grupo = kpi_grupos.get(posicion_kpi(R.id.spGrupo));
        en_segundo_plano_kpi(() -> new ws_bg().SINCRONIZAR_CECOS_CONTROL_COBERTURA_WS_BG(this, grupo.emp, grupo.id),
                json -> llena_cecos_kpi(lista_kpi(json, CecoItem[].class)));
    }

    private void llena_cecos_kpi(List<CecoItem> cecos) {
        kpi_cecos = cecos;
        // The all entry goes first only when there are CECOs, so an empty list stays empty and
        // filtros_kpi refuses it.
        if (!cecos.isEmpty()) kpi_cecos.add(0, CecoItem.CrearTodos());
        String[] nombres = new String[kpi_cecos.size()];
        for (int i = 0; i < nombres.length; i++) nombres[i] = kpi_cecos.get(i).toString();
        ((Spinner) findViewById(R.id.spCeco)).setAdapter(new CustomCecosAdapter(this, nombres));
    }

    /** {emp, grupo, cli, suc, ins} elegidos, o null (con aviso) si falta alguno. */
    private int[] filtros_kpi() {
        // Position 0 of the CECO spinner is the all entry; the result is {grupo.emp, grupo.id,
        // cli, suc, ins}.
        if (kpi_cecos.isEmpty()) {
            tools.showAlert("", "Seleccione empresa, grupo y CECO.", this);
            return null;
        }
        CecoItem ceco = kpi_cecos.get(posicion_kpi(R.id.spCeco));
        GrupoItem grupo = kpi_grupos.get(posicion_kpi(R.id.spGrupo));
        return new int[]{grupo.emp, grupo.id, ceco.cli, ceco.suc, ceco.ins};
    }

    private String texto_kpi(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private static void pon_kpi(View raiz, int id, Object valor) {
        ((TextView) raiz.findViewById(id)).setText(valor == null ? "" : String.valueOf(valor));
    }

    private void busca_kpi() {
        int[] f = filtros_kpi();
        if (f == null) return;
        // Filters and texts are read on the UI thread before the call starts.
        String dia = texto_kpi(R.id.etFecha), desde = texto_kpi(R.id.etHoraDesde), hasta = texto_kpi(R.id.etHoraHasta);
        en_segundo_plano_kpi(() -> new ws_bg().SINCRONIZAR_KPIS_CONTROL_COBERTURA_WS_BG(this, f[0], f[1], f[2], f[3], f[4], dia, desde, hasta), json -> {
            KpiResponse k = null;
            try {
                k = new Gson().fromJson(json, KpiResponse.class);
            } catch (Exception e) {
                tools.log_croll(this, "EX:kpi-" + e.getMessage());
            }
            // A reply that fails to parse, or that doesn't report ok, shows one alert and leaves
            // the cards as they were.
            if (k == null || !k.ok) {
                tools.showAlert("", "No se pudo sincronizar información.", this);
                return;
            }
            View v = findViewById(R.id.kpiContainer);
            pon_kpi(v, R.id.kpiNotaValue, "Última actualización: " + k.ultima_actualizacion);
            pon_kpi(v, R.id.kpiTotalValue, k.total_a_controlar);
            pon_kpi(v, R.id.kpiPresentesValue, k.presentes);
            pon_kpi(v, R.id.kpiPresentesFaceIdValue, k.turnos_as_ok_faceid);
            pon_kpi(v, R.id.kpiAusentesPpcValue, k.ausentes_mas_ppc);
            pon_kpi(v, R.id.kpiSinCubrirValue, k.ausentes_ppc_sin_cubrir);
            pon_kpi(v, R.id.kpiCubiertoValue, k.ausentes_ppc_con_cubrir);
            pon_kpi(v, R.id.kpiNoControladosValue, k.total_sin_controlar);
            pon_kpi(v, R.id.kpiNoControladosPctValue, k.por_total_sin_controlar);
            pon_kpi(v, R.id.kpiCoberturaValue, k.por_cobertura);
            pon_kpi(v, R.id.kpiPresentesCicValue, k.turnos_clic);
            pon_kpi(v, R.id.kpiHorasPrincipalValue, k.horas_principal);
            pon_kpi(v, R.id.kpiHPreSubValue, k.hr_pre);
            pon_kpi(v, R.id.kpiHRolSubValue, k.hr_pla);
            pon_kpi(v, R.id.kpiPorTotalPlani, k.por_plani);
            pon_kpi(v, R.id.kpiTS1Value, k.total_ts1);
            pon_kpi(v, R.id.kpiTS2Value, k.total_ts2);
            pon_kpi(v, R.id.kpiTS3Value, k.total_ts3);
            pon_kpi(v, R.id.kpiTS4Value, k.total_ts4);
            // total_d1..d5: filas de los detalles 12..16 (tarjetas 12..16)
            pon_kpi(v, R.id.kpiPpcValue, k.total_d1);
            pon_kpi(v, R.id.kpiMarcasFaceIdSinAsociarValue, k.total_d2);
            pon_kpi(v, R.id.kpiColaboradoresSinRolValue, k.total_d3);
            pon_kpi(v, R.id.kpiCecosSobredotacionValue, k.total_d4);
            pon_kpi(v, R.id.kpiLibresValue, k.total_d5);
            // The container becomes visible only after a successful reply has filled every value.
            v.setVisibility(View.VISIBLE);
        });
    }

    private void info_ceco_kpi() {
        int[] f = filtros_kpi();
        if (f == null) return;
        // Same filters as the search, without date or hours.
        en_segundo_plano_kpi(() -> new ws_bg().OBTENER_INFO_CECO_CONTROL_COBERTURA_WS_BG(this, f[0], f[1], f[2], f[3], f[4]), json -> {
            InstalacionInfo info = null;
            try {
                info = new Gson().fromJson(json, InstalacionInfo.class);
            } catch (Exception e) {
                tools.log_croll(this, "EX:info_ceco-" + e.getMessage());
            }
            if (info == null || !info.ok) {
                tools.showAlert("", "Seleccione un CECO para ver la información de su instalación.", this);
                return;
            }
            View v = getLayoutInflater().inflate(R.layout.dialog_instalacion_info, null);
            pon_kpi(v, R.id.tvInfoInstalacion, info.instalacion);
            pon_kpi(v, R.id.tvInfoRazonSocial, info.razonSocial);
            pon_kpi(v, R.id.tvInfoCliente, info.cliente);
            pon_kpi(v, R.id.tvInfoDireccion, info.direccion);
            pon_kpi(v, R.id.tvInfoEncargado, info.encargado);
            pon_kpi(v, R.id.tvInfoController, info.controller);
            pon_kpi(v, R.id.tvInfoPlanner, info.planner);
            pon_kpi(v, R.id.tvInfoBomberos, info.bomberos);
            pon_kpi(v, R.id.tvInfoCarabineros, info.carabineros);
            pon_kpi(v, R.id.tvInfoAmbulancia, info.ambulancia);
            pon_kpi(v, R.id.tvInfoMutual, info.mutual);
            pon_kpi(v, R.id.tvInfoTelefono1, info.telefono1);
            pon_kpi(v, R.id.tvInfoTelefono2, info.telefono2);
            pon_kpi(v, R.id.tvInfoContactoNombre, info.contactoNombre);
            pon_kpi(v, R.id.tvInfoContactoFono, info.contactoFono);
            pon_kpi(v, R.id.tvInfoContactoEmail, info.contactoEmail);
            pon_kpi(v, R.id.tvInfoObservacionEss, info.observacionEss);
            pon_kpi(v, R.id.tvInfoObservacionInstalacion, info.observacionInstalacion);
            AlertDialog dialogo = new AlertDialog.Builder(this).setView(v).create();
            // The same coordinates go in the geo URI and in its query, as in
            // geo:1.5,2.5?q=1.5,2.5, so a maps app opens there with a pin.
            String geo = info.latitud + "," + info.longitud;
            v.findViewById(R.id.btnVerMapa).setOnClickListener(b -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + geo + "?q=" + geo))));
            v.findViewById(R.id.btnCerrarInfo).setOnClickListener(b -> dialogo.dismiss());
            dialogo.show();
        });
    }

    /**
     * Ids go as int extras and date and hours as the text typed; nothing opens when filtros_kpi
     * refuses.
     */
    private void abre_detalle_kpi(String tipo) {
        int[] f = filtros_kpi();
        if (f == null) return;
        Intent intent = new Intent(this, KpiDetalleActivity.class);
        intent.putExtra("EMP", f[0]);
        intent.putExtra("GRUPO", f[1]);
        intent.putExtra("CLI", f[2]);
        intent.putExtra("SUC", f[3]);
        intent.putExtra("INS", f[4]);
        intent.putExtra("DIA", texto_kpi(R.id.etFecha));
        intent.putExtra("INI", texto_kpi(R.id.etHoraDesde));
        intent.putExtra("FIN", texto_kpi(R.id.etHoraHasta));
        intent.putExtra("TIPO", tipo);
        startActivity(intent);
    }
}
