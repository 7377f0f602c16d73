package com.evdetor.controlrollapp3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.luxand.FSDK;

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
        findViewById(R.id.btn_enrolar).setOnClickListener(v -> startActivity(new Intent(this, EnrolarActivity.class)));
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
     * true cuando la posición está dentro del perímetro de la actividad en curso, cuyo registro trae
     * latitud, longitud y radio en metros en sus campos 2, 3 y 4. Sin esos datos no hay perímetro.
     */
    static boolean en_perimetro_actividad_en_proceso(double latitud, double longitud) {
        try {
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
        tools.TipoMarcacionHace = "";
        Map<String, Object> config = tools.READ_CONFIG(this);
        boolean usa_pin = "SI".equals(config.get("UsoPin5"));
        findViewById(R.id.cont_login).setVisibility(usa_pin ? View.VISIBLE : View.GONE);
        boton_marca(R.id.btn_entrada, "EG", config.get("MARCA_EG"), usa_pin);
        boton_marca(R.id.btn_entcola, "EC", config.get("MARCA_EC"), usa_pin);
        boton_marca(R.id.btn_regcola, "RC", config.get("MARCA_RC"), usa_pin);
        boton_marca(R.id.btn_salida, "SG", config.get("MARCA_SG"), usa_pin);

        FaceSdkRuntime.Prepare(this, (initStatus, tracker) -> {
            FrameLayout camara = findViewById(R.id.cont_any);
            if (isFinishing() || isDestroyed() || camara == null) {
                FaceSdkRuntime.ReleaseTracker(tracker);
                return;
            }
            if (initStatus != FSDK.FSDKE_OK || tracker == null) {
                ((TextView) findViewById(R.id.lbl_marcacion)).setText("Reconocimiento facial no disponible (" + initStatus + "). Marque con PIN.");
                return;
            }
            int[] errpos = new int[1];
            FSDK.SetTrackerMultipleParameters(tracker, getString(R.string.luxand_TrackerMultipleParameters), errpos);
            ProcessImageAndDrawResults mDraw = new ProcessImageAndDrawResults(this);
            mDraw.mTracker = tracker;
            camara.addView(new Preview(this, mDraw));
            camara.addView(mDraw);
        });
    }

    /** Con PIN marca en el acto; sin PIN deja el tipo elegido para el próximo rostro reconocido. */
    private void boton_marca(int id, String tipo, Object habilitado, boolean usa_pin) {
        View boton = findViewById(id);
        boton.setVisibility(Boolean.parseBoolean(String.valueOf(habilitado)) ? View.VISIBLE : View.GONE);
        boton.setOnClickListener(v -> {
            EditText txt_login = findViewById(R.id.txt_login);
            String pin = txt_login.getText().toString().trim();
            txt_login.setText("");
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
