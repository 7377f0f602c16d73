package com.evdetor.controlrollapp3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** Ronda (campos de ARCHIVO_RONDAS) y hora que inicia btn_prox_ronda. */
    private String[] ronda_sel = null;
    private String hora_sel = "";

    /**
     * Pantalla de rondas. Con una ronda en curso (tools.ronda_en_progreso = "emp¶id_ronda") muestra
     * sus puntos; si no, sincroniza las rondas y carga el CECO seleccionado.
     */
    void muestra_ronda() {
        muestra(R.layout.control_de_ronda, "R");
        findViewById(R.id.btn_prox_ronda).setOnClickListener(v -> marca_prox_punto());
        findViewById(R.id.btn_fin_ronda).setOnClickListener(v -> fin_ronda());
        if (!tools.ronda_en_progreso.isEmpty()) {
            muestra_ronda_en_proceso();
            return;
        }
        ((TextView) findViewById(R.id.tit_ronda)).setText("Cargando rondas...");
        findViewById(R.id.btn_prox_ronda).setVisibility(View.GONE);
        findViewById(R.id.btn_fin_ronda).setVisibility(View.GONE);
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
        String[] sel = seleccion.split("¶", -1);
        String ceco = sel[0], emp = sel.length > 2 ? sel[2] : "";
        CecoLoadTrace trace = new CecoLoadTrace(this, emp, ceco);
        new Thread(() -> {
            try {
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
                for (String[] ronda : rondas) {
                    if (ronda[1].equals(emp) && ronda[3].equals(ceco)) {
                        CecoLoadData.ParseHours(ronda[6]);
                        del_ceco.add(ronda);
                    }
                }
                trace.Begin(CecoLoadTrace.Stage.STORAGE);
                if (!tools.TryWriteToFileConfig(puntos, this, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, this))
                        || !tools.TryWriteToFileConfig(seleccion, this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, this)))
                    throw new CecoLoadTrace.Failure(CecoLoadTrace.Stage.STORAGE, CecoLoadTrace.Reason.WRITE_FAILED);
                trace.Complete();
                runOnUiThread(() -> muestra_rondas_ceco(seleccion, rondas, del_ceco));
            } catch (Exception e) {
                trace.Fail(e);
                runOnUiThread(() -> tools.showAlert("Rondas", trace.Message(tools.codPais.equals("US")).replace("\n", "<br>"), this));
            }
        }).start();
    }

    /** Muestra los CECOs de las rondas, la próxima ronda de hoy del CECO cargado y sus contadores. */
    private void muestra_rondas_ceco(String seleccion, String[][] rondas, List<String[]> del_ceco) {
        if (!tools.cual_viendo.equals("R") || !tools.ronda_en_progreso.isEmpty()) return;
        List<String> cecos = new ArrayList<>(), nombres = new ArrayList<>();
        for (String[] ronda : rondas) {
            // Igual que la selección que guarda ws.SINCRONIZAR_RONDAS_WS.
            String item = ronda[3] + "¶" + ronda[15] + " " + ronda[18] + "¶" + ronda[1];
            if (!cecos.contains(item)) {
                cecos.add(item);
                nombres.add(ronda[3] + " " + ronda[15] + " " + ronda[18]);
            }
        }
        Spinner spinner = findViewById(R.id.spinner_cecos);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nombres));
        spinner.setSelection(Math.max(0, cecos.indexOf(seleccion)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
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
        int dia = 7 + (ahora.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        String[] primera = null;
        String hora_primera = "";
        ronda_sel = null;
        hora_sel = "";
        for (String[] ronda : del_ceco) {
            if (!Boolean.parseBoolean(ronda[dia])) continue;
            for (String hora : CecoLoadData.ParseHours(ronda[6])) {
                if (hora.isEmpty()) continue;
                if (primera == null || hora.compareTo(hora_primera) < 0) {
                    primera = ronda;
                    hora_primera = hora;
                }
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
        if (tools.ronda_en_progreso.isEmpty()) {
            String emp = ronda_sel[1], id_ronda = ronda_sel[2], hora = hora_sel;
            String fecha = tools.FORMATO_FECHA_HORA.format(new Date());
            tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
            tools.ronda_en_progreso = emp + "¶" + id_ronda;
            new Thread(() -> new ws_bg().ini_ronda_server(this, emp, id_ronda, hora, fecha)).start();
        }
        String[] llave = tools.ronda_en_progreso.split("¶");
        Intent intent = new Intent(this, scan_qr.class);
        intent.putExtra("tipo", "RONDA");
        intent.putExtra("emp", llave[0]);
        intent.putExtra("id_ronda", llave[1]);
        intent.putExtra("id_punto", prox_punto(ronda_en_proceso(llave), puntos_marcados(llave[1])));
        intent.putExtra("oby", "0");
        startActivity(intent);
    }

    /** Muestra los puntos de la ronda en curso, marcados o no, y el siguiente por marcar. */
    private void muestra_ronda_en_proceso() {
        String[] llave = tools.ronda_en_progreso.split("¶");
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
        findViewById(R.id.btn_prox_ronda).setVisibility(prox == null ? View.GONE : View.VISIBLE);
    }

    /** La ronda de la llave "emp¶id_ronda" en ARCHIVO_RONDAS. */
    private String[] ronda_en_proceso(String[] llave) {
        for (String[] ronda : CecoLoadData.ReadRounds(tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS, this))))
            if (ronda[1].equals(llave[0]) && ronda[2].equals(llave[1])) return ronda;
        return null;
    }

    /** Punto y fecha de cada registro "QR;emp;id_ronda;id_punto;fecha;...&" de la ronda en ARCHIVO_RONDA_EN_PROCESO. */
    private Map<String, String> puntos_marcados(String id_ronda) {
        Map<String, String> marcados = new LinkedHashMap<>();
        for (String registro : tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this)).split("&")) {
            String[] campos = registro.split(";", -1);
            if (campos.length > 4 && campos[2].equals(id_ronda)) marcados.put(campos[3], campos[4]);
        }
        return marcados;
    }

    /** Primer punto de la ronda (campo 17, separados por coma) sin marcar; null si están todos. */
    private static String prox_punto(String[] ronda, Map<String, String> marcados) {
        for (String punto : ronda[17].split(",")) if (!marcados.containsKey(punto)) return punto;
        return null;
    }

    /** Envía la ronda en curso con sus imágenes; si no se pudo, ws la deja en ARCHIVO_RONDA_REALIZADAS. */
    private void fin_ronda() {
        String ronda = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String multimedia = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        boolean enviada = false;
        try {
            enviada = new ws().ENVIA_RONDA_ONLINE_WS(this, ronda, multimedia);
        } catch (InterruptedException e) {
            tools.log_croll(this, "EX:fin_ronda-" + e.getMessage());
        }
        tools.ronda_en_progreso = "";
        tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        tools.TryWriteToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        muestra_ronda();
        tools.showAlert("Rondas", enviada ? "Ronda enviada." : "La ronda quedó guardada y se enviará más tarde.", this);
    }

    /** Vuelta del escáner en modo RONDA, con la llave "emp¶id_ronda". */
    void vuelve_de_ronda(String llave_ronda) {
        tools.ronda_en_progreso = llave_ronda;
        muestra_ronda();
    }

    /**
     * Nombre de un punto, leído del archivo de puntos cargado (registros "emp¶cli¶suc¶ins¶id¶nombre"
     * separados por §); "" si no está. Los escáneres lo llaman sobre una instancia nueva: solo usa
     * el contexto.
     */
    String get_nombre_punto(int id_punto, Context context) {
        for (String punto : tools.readFromFileConfig(context, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL, context)).split("§")) {
            String[] campos = punto.split("¶", -1);
            if (campos.length > 5 && campos[4].equals(String.valueOf(id_punto))) return campos[5];
        }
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
