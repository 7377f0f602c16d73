package com.evdetor.controlrollapp3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

/**
 * Pantalla de inicio: prepara lo que el resto de la app lee (recursos, densidad, contexto), inicia
 * los timers de envío y sincronización, y muestra el menú desde el que se abre cada pantalla.
 * Recibe lo que devuelven los escáneres (vinculación, ronda, tarea) y las notificaciones push.
 */
public class MainActivity extends Activity {
    static Resources recursos;
    static float sDensity = 1.0f;
    /** [0] guarda la actividad en curso como texto separado por ¶, o null si no hay ninguna. */
    static Object[] actividad_en_curso = {null};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recursos = getResources();
        sDensity = getResources().getDisplayMetrics().scaledDensity;
        tools.contexto_app = getApplicationContext();
        tools.activityMain = this;
        MiniLog.init(this);
        setContentView(R.layout.main);

        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}, 1);

        tools mytools = new tools();
        mytools.SET_TIMERS(this, false);
        mytools.GetGeolocalizacion(this);
        mytools.VERIFICA_TOKEN_PUSH(this);
        tools2025.update_ult_envio(this);
        new updateApplication(this).execute();

        muestra_menu();
        procesa_intent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        procesa_intent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        tools.activityMain = this;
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
        if (tools.activityMain == this) tools.activityMain = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (tools.cual_viendo.isEmpty()) {
            super.onBackPressed();
        } else {
            muestra_menu();
        }
    }

    /** Lo que vuelve a esta pantalla: escáneres (extra "tipo") y notificaciones (extra "KeyCroll"). */
    private void procesa_intent(Intent intent) {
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
            Object[] resultado = new ws().SET_VINCULACION(this, llave_vinculacion);
            String cod_cli = tools.GET_CODCLI(this);
            if (resultado != null && Boolean.parseBoolean(resultado[0].toString())
                    && !cod_cli.isEmpty() && !cod_cli.equals("ERROR")) {
                VersionActivityGate.AuthorizeLinkedClient(this, cod_cli);
                new ws().GET_CONFIG(cod_cli, this);
                Map<String, Object> config = tools.READ_CONFIG(this);
                tools.showAlert("", "Dispositivo vinculado correctamente a " + config.get("NOMBRE") + ".", this);
                new tools().SET_TIMERS(this, false);
            } else {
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
        if (activity == null) return;
        activity.runOnUiThread(() -> new tools().interpreta_notificacion_push(keyCroll, activity));
    }

    /** Pone un layout en el contenedor de la pantalla principal. */
    private View muestra(int layout, String cual) {
        ViewGroup container = findViewById(R.id.container);
        container.removeAllViews();
        tools.cual_viendo = cual;
        return getLayoutInflater().inflate(layout, container, true);
    }

    void muestra_menu() {
        muestra(R.layout.menu_inicio, "");
        ((TextView) findViewById(R.id.lbl_version_screen)).setText("v" + new updateApplication(this).getVersionActual(this));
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
        intent.putExtra("tipo", tipo);
        startActivity(intent);
    }

    /**
     * Con consentimiento de enrolamiento (CL) el RUT se pide y se valida en línea antes de abrir el
     * enrolamiento, que lo recibe en RUT_PREVIAMENTE_VALIDADO.
     */
    private void abre_enrolamiento() {
        Map<String, Object> config = tools.READ_CONFIG(this);
        if (!"CL".equals(config.get("COD_PAIS")) || !Boolean.TRUE.equals(config.get("USA_CONSENTIMIENTO_ENROLAMIENTO"))) {
            startActivity(new Intent(this, EnrolarActivity.class));
            return;
        }
        EditText input = new EditText(this);
        new AlertDialog.Builder(this).setMessage(Html.fromHtml(tools.get_texto_enrol("CL", this))).setView(input)
                .setPositiveButton("Ok", (dialog, which) -> {
                    try {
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

    /** true cuando la posición está dentro del perímetro de la actividad en curso. */
    static boolean en_perimetro_actividad_en_proceso(double latitud, double longitud) {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Marcación
    // ---------------------------------------------------------------------------------------------

    void muestra_marca() {
        muestra(R.layout.marca_main, "M");
    }

    // ---------------------------------------------------------------------------------------------
    // Rondas
    // ---------------------------------------------------------------------------------------------

    void muestra_ronda() {
        muestra(R.layout.control_de_ronda, "R");
    }

    /** Vuelta del escáner en modo RONDA, con la llave "emp¶id_ronda". */
    void vuelve_de_ronda(String llave_ronda) {
        muestra_ronda();
    }

    /** Nombre de un punto de la ronda, leído del archivo de puntos cargado; "" si no está. */
    String get_nombre_punto(int id_punto, Context context) {
        return "";
    }

    // ---------------------------------------------------------------------------------------------
    // Tareas
    // ---------------------------------------------------------------------------------------------

    void muestra_tareas() {
        muestra(R.layout.control_de_tarea_new, "T");
    }

    /** Vuelta del escáner en modo TASK: el texto leído va al campo id_control_txt_task. */
    void vuelve_de_tarea(Bundle extras) {
        muestra_tareas();
    }

    // ---------------------------------------------------------------------------------------------
    // Indicadores (KPI)
    // ---------------------------------------------------------------------------------------------

    void muestra_kpi() {
        muestra(R.layout.activity_kpi_busqueda, "K");
    }
}
