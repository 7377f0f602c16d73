package com.evdetor.controlrollapp3;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Mixes static helpers with instance methods; callers create throwaway instances with new tools(),
 * so instance state such as the reachability cache and countDeSincro lives only as long as that
 * instance.
 */
public class tools {
    /**
     * Application context that both location listeners pass to MiniLog, config reads and alerts;
     * they read it at call time rather than capturing their own.
     */
    static Context contexto_app;
    /**
     * The single progress dialog slot: show_loading overwrites it with a new dialog, and every
     * alert helper calls hide_loading first, which dismisses whichever dialog it holds.
     */
    static ProgressDialog loading;
    static BluetoothDevice con_dev;
    /**
     * reconfig_app(Context, Activity, String) refuses to reconfigure while bajando_colaboradores
     * is true.
     */
    static boolean bajando_colaboradores, CANDADO_ABIERTO;
    static boolean APP_ABIERTA;
    static String LETRA_FILTRO_VIENDO = "";
    static int MAX_LETRAS_FILTRO_FACENAME = 119;
    static String MARCACION_OK = "";
    /**
     * VERIFICA_TOKEN_PUSH sends the FCM token only when it differs from this value.
     */
    static String TOKEN_PUSH_DISPOSITIVO = "";
    static HomeWatcher mHomeWatcher;
    static int cant_caract_multimedia = 204800;
    /**
     * Each of these Timers is replaced by a new instance instead of being rescheduled, because a
     * cancelled java.util.Timer rejects further tasks.
     */
    static Timer TimerEnviaMarca = new Timer(), TimerConsultaServer = new Timer();
    /**
     * Serialises marksActivityGeneration updates, TimerEnviaMarca replacement and the
     * last-activity file write; Java monitors are reentrant, so SendPendingRecords can call
     * SET_ULTIMA_ACTIVIDAD while already holding it.
     */
    static final Object marksTimerLock = new Object();
    /**
     * Incremented by every SET_ULTIMA_ACTIVIDAD call. A send snapshots it before starting and
     * clears the last-activity stamp only if it is unchanged at the end: with a snapshot of 7, a
     * new mark during the send raises it to 8, so the stamp survives for the next cycle.
     */
    private static long marksActivityGeneration = 0L;
    /**
     * True while a marks-timer run is inside enviaTodoAlServidor; a run that finds it set returns
     * at once.
     */
    static boolean timer_marcas_ejecutandoce = false;
    /**
     * Created lazily by GetGeolocalizacion_2025 and reused; locationCallback below is the callback
     * currently registered with it, kept so StopGetGeolocalizacion_2025 can remove it before a new
     * request replaces it.
     */
    public static FusedLocationProviderClient fusedLocationClient;
    public static LocationCallback locationCallback;
    static Timer TimerPmin = new Timer();
    static boolean TimerPminFinalizado = false;

    //Pantallas
    static boolean muestra_marca = false, muestra_reconocimiento = false, muestra_inicio = false, muestra_control_service = false, muestra_control_task = false, muestra_control_service_menu = false, muestra_mantenimiento_menu = false, muestra_limpieza_trenes = false, muestra_control_de_ronda = false, muestra_informes_ss = false;
    static String cual_viendo = "", TipoMarcacionHace = "";
    static String emp_ronda_a_iniciar = "", fecha_y_hora_ronda_a_iniciar = "", quien_llama_login = "";
    static boolean login_ronda_ok = false;
    static int id_ronda_a_iniciar = 0;
    static String ronda_en_progreso = "";

    /**
     * Timeouts used by checkServerConnection: up to 1000 ms to connect and 1500 ms for each
     * blocking read.
     */
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 1500;
    /**
     * How long tieneInternetSync_old trusts lastResult: 120_000 ms, that is two minutes.
     */
    private static final long TTL_MS = 120_000L; // 2 min
    public Handler mHandler;
    /**
     * Cached reachability answer and its timestamp, read by tieneInternetSync_old; while
     * lastCheckedAt is 0 the computed age exceeds TTL_MS, so the cache counts as stale.
     */
    private volatile boolean lastResult = false;
    private volatile long lastCheckedAt = 0L;

    /**
     * Listener for LocationManager updates. It always records the raw position, then publishes it
     * to the filtered geo_* fields only if it meets metrosUbicacion and minutosUbicacion. A
     * network-provider result may start a fused request, and with an activity in progress the
     * position is written to the route file and checked against the activity perimeter.
     */
    private final LocationListener locationListenerBest = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Set on every callback, before any check, so it shows only that the listener fired.
            pasoListen = true;

            try {
                // The unfiltered fields are written first, so they hold the newest raw position
                // even when a check below rejects it.
                geo_latitud_actual_sinFiltro = location.getLatitude();
                geo_longitud_actual_sinFiltro = location.getLongitude();
                geo_provider_utilizado_sinFiltro = location.getProvider();

                // Accuracy check: with metrosUbicacion 30, a reported accuracy of 45 m returns
                // here and the filtered fields keep their previous values; a value of 0, or a
                // position without accuracy, skips the check.
                if (metrosUbicacion > 0 && location.hasAccuracy() && location.getAccuracy() > metrosUbicacion) {
                    MiniLog.add(contexto_app, "Descartada baja precisión: " + location.getAccuracy());
                    Log.w("Ubicacion", "Ubicación descartada por baja precisión: " + location.getAccuracy());
                    return;
                }

                // Age check in milliseconds: with minutosUbicacion 2 the cutoff is now minus 120
                // 000 ms, and an older position returns here; 0 turns the check off.
                if (minutosUbicacion > 0 && location.getTime() < System.currentTimeMillis() - minutosUbicacion * 60000) {
                    MiniLog.add(contexto_app, "Descartada antigüedad > " + minutosUbicacion + "min");
                    Log.w("Ubicacion", "Ubicación descartada por ser antigua mas de 2 min");
                    return;
                }

                // Only positions that passed both checks reach the filtered fields the rest of the
                // app reads.
                geo_latitud_actual = geo_latitud_actual_sinFiltro;
                geo_longitud_actual = geo_longitud_actual_sinFiltro;
                geo_provider_utilizado = geo_provider_utilizado_sinFiltro;

                // Si llegó por red y el GPS está disponible, vuelve a pedir la ubicación
                if (geo_provider_utilizado.equals("network")) {
                    Criteria criterio = new Criteria();
                    criterio.setAccuracy(Criteria.ACCURACY_FINE);
                    criterio.setAltitudeRequired(false);
                    criterio.setBearingRequired(false);
                    criterio.setCostAllowed(true);

                    // For a network result, asks LocationManager for the best enabled provider
                    // with fine accuracy; when that is gps and gps_provider_set.croll is empty or
                    // BestProvider, GetGeolocalizacion starts a fused request.
                    String Provider = locationManager.getBestProvider(criterio, true);
                    String my_gps_provider_set = readFromFileConfig(contexto_app, "gps_provider_set.croll");

                    if (Provider.equals("gps") && (my_gps_provider_set.isEmpty() || my_gps_provider_set.equals("BestProvider"))) {
                        GetGeolocalizacion(contexto_app);
                    }
                }

                // An activity in progress is stored as a ¶-delimited value whose first two fields
                // must parse as integers; a parsing failure lands in the catch below.
                if (MainActivity.actividad_en_curso[0] != null) {
                    String[] actividad = MainActivity.actividad_en_curso[0].toString().split("¶");

                    // The record is id¶id¶lat¶lon↓, and writeToFileConfig replaces the file, so
                    // the route file holds only the latest point.
                    writeToFileConfig(Integer.parseInt(actividad[0]) + "¶" + Integer.parseInt(actividad[1]) + "¶" + geo_latitud_actual + "¶" + geo_longitud_actual + "↓", contexto_app, getStringVar(R.string.ARCHIVO_RUTA_ACTIVIDAD, contexto_app));

                    // Every accepted position that falls outside the activity perimeter shows a
                    // blocking alert.
                    if (!MainActivity.en_perimetro_actividad_en_proceso(geo_latitud_actual, geo_longitud_actual)) {
                        showAlert("", "Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", contexto_app);
                    }
                }
            } catch (Exception ex) {
                // Any failure, such as a non-numeric activity field, ends the callback with a
                // toast; the filtered fields may already be updated by then.
                Toast.makeText(contexto_app, "Catch en locationListenerBest.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Raw (_sinFiltro) and filtered position of the device; both location paths overwrite the raw
     * set on every result and the filtered set only for results they accept.
     */
    static String geo_provider_utilizado = "", geo_provider_utilizado_sinFiltro = "";
    static double geo_latitud_actual, geo_longitud_actual, geo_latitud_actual_sinFiltro, geo_longitud_actual_sinFiltro;
    static String providerGPSEnable = "", providerNetworkEnable = "", providerFusedEnable = "";
    static LocationManager locationManager;

    //Constantes para fechas
    static final SimpleDateFormat FORMATO_FECHA_HORA = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"), FORMATO_FECHA_HORA_YY = new SimpleDateFormat("dd-MM-yy HH:mm:ss");
    /**
     * Shared formatters: FORMATO_FECHA_HORA writes the last-activity stamp that
     * GET_ULTIMA_ACTIVIDAD parses by hand, FORMATO_FECHA keys the daily counter, and
     * FORMATO_FECHA_SIN_GUION names the per-day EC files.
     */
    static final SimpleDateFormat FORMATO_FECHA = new SimpleDateFormat("dd-MM-yyyy"), FORMATO_FECHA_SIN_GUION = new SimpleDateFormat("ddMMyyyy"), FORMATO_HORA = new SimpleDateFormat("HH:mm"), FORMATO_FECHA_HORA_JUNTO = new SimpleDateFormat("ddMMyyyyHHmmss");

    //Pasos
    static boolean realizando_actividad_ss = false;

    //enrolamiento opitmo
    static float EnrolamientoOptimoLeft = 59, EnrolamientoOptimoTop = 139, EnrolamientoOptimoRight = 422, EnrolamientoOptimoBottom = 502, EnrolamientoOptimoTolerancia = 40, EnrolamientoOptimoRatio = 1.5f, EnrolamientoAnchoBordeAzul = 34;
    /**
     * Paint for the enrolment box; setMedidasCuadroAzul sets its stroke width and recomputes the
     * EnrolamientoOptimo bounds and tolerance from the view size.
     */
    static Paint mPaintEnrolOptimTransparent = new Paint();
    static int widthCamera = 0, heightCamera = 0;
    static TextView txt_tit_enrol = null;
    static int por_enrolamiento_velocidad = 15;
    static int phoneWidth = 0, phoneHeight = 0;
    static String rut_vi = "", solicitud_mensaje = "";
    static int id_limpieza_viendo = 0, trenes_limpieza_viendo = 0;
    static Activity activityMain = null;
    static int widthMultimedia = 150, heigthMultimedia = 150;
    static String re_enrol = "NO";
    static boolean modo_dev = false;
    static String verMantenimiento = "NO", codPais = "CL";
    static EditText obsFocus = null;
    static String lvalues_cecos_new_task[] = null;
    static Activity activityNewtask = null;
    static TextView txt_conexion = null;
    public static Map<String, Object> tools_READ_CONFIG = null;
    /**
     * One worker thread for queued writes and async reads: tasks run one at a time in submission
     * order, so a queued read sees every write queued before it.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that delivers readFromFileConfigAsync results on the UI thread.
     */
    static final Handler handler = new Handler(Looper.getMainLooper());

    public static Boolean entroGeolocalizacion = false, pasoPermisos = false;
    public static Boolean pasoLocation = false;
    public static String geoProviderInit = "";
    public static Boolean pasoListen = false;
    /**
     * Limits for locationListenerBest: maximum accuracy in metres and maximum age in minutes; 0
     * disables the matching check.
     */
    public static int metrosUbicacion = 0;
    public static int minutosUbicacion = 0;

    //Suavizado
    private static final float DISTANCIA_MINIMA_MOVIMIENTO = 10.0f; // metros
    /**
     * Thresholds for the fused callback: a move implying more than 40 km/h is dropped as a jump, a
     * move under 20 m within five minutes of the last accepted position is ignored, and one under
     * 1 km/h and under 10 m goes to the smoothing buffer.
     */
    private static final float VELOCIDAD_MIN_KMH = 1.0f;           // km/h
    private static final float VELOCIDAD_MAX_KMH = 40.0f;          // km/h
    private static final float RADIO_QUIETUD_METROS = 20.0f; // metros
    /**
     * Last position accepted by the fused callback, or seeded from the cached location; an
     * ultimaHora of 0 means none yet, which skips the speed and distance checks.
     */
    private static double ultimaLat = 0, ultimaLon = 0;
    private static long ultimaHora = 0;
    /**
     * Most recent slow positions, oldest first, capped at MAX_BUFFER_SIZE and averaged by
     * agregarYSuavizar.
     */
    private static final List<Location> bufferUbicaciones = new ArrayList<>();
    private static final int MAX_BUFFER_SIZE = 5;
    /**
     * Last smoothed centre; both values at 0 means none yet, which skips the jump check.
     */
    private static double ultimaLatSuavizada = 0;
    private static double ultimaLonSuavizada = 0;

    /**
     * Country code taken from the COD_PAIS config field, or from the mobile network's country when
     * that field is empty. The upper-cased result is also stored in codPais, which selects English
     * or Spanish texts in the enrolment helpers.
     */
    public static String getPais(Context context){
        String pais = "";

        try{
            // Any failure while reading the key leaves pais empty, which falls through to the
            // network country.
            pais = READ_CONFIG(context).get("COD_PAIS").toString();
        }catch (Exception ex){}

        if(pais.isEmpty()){
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getNetworkCountryIso gives an empty string when no mobile network is registered, so
            // the method can return "".
            pais = tm.getNetworkCountryIso().toUpperCase();
        }

        codPais = pais.toUpperCase();
        return pais.toUpperCase();
    }


    /**
     * Linked client code; an empty result is treated elsewhere as an unlinked device.
     */
    public static String GET_CODCLI(Context context) {
        return readFromFileConfig(context, getStringVar(R.string.ARCHIVO_CODCLI, context));
    }

    public static String GET_ANDROID_ID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Records the current time as the last activity, or clears it when limpiar is true, and
     * restarts the marks timer. Everything runs under marksTimerLock, so a send in progress can
     * tell from the generation counter that new activity arrived.
     */
    public static void SET_ULTIMA_ACTIVIDAD(Context context, boolean limpiar) {

        synchronized (marksTimerLock) {
            marksActivityGeneration++;
            Calendar calendar = Calendar.getInstance();
            String fecha_y_hora = FORMATO_FECHA_HORA.format(calendar.getTime());

            // An empty stamp makes GET_ULTIMA_ACTIVIDAD return null.
            writeToFileConfig(limpiar ? "" : fecha_y_hora, context, getStringVar(R.string.ARCHIVO_ULTIMA_ACTIVIDAD, context));

            guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Seteo ultima actividad con "+(limpiar ? "" : fecha_y_hora), context);

            // Restarting the timer puts the next automatic send 10 s after this activity.
            new tools().SET_TIMER_MARCAS(context);

            guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: FIN SET_ULTIMA_ACTIVIDAD", context);
        }
    }

    /**
     * Parses the dd-MM-yyyy HH:mm:ss stamp by hand into a Calendar in the device time zone;
     * returns null when no stamp is stored.
     */
    public static Calendar GET_ULTIMA_ACTIVIDAD(Context context) {

        String fecha_y_hora = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_ULTIMA_ACTIVIDAD, context));

        if (fecha_y_hora.isEmpty())
            return null;

        String fecha = fecha_y_hora.split(" ")[0];
        String hora = fecha_y_hora.split(" ")[1];

        Calendar calendar = Calendar.getInstance();
        // The month has 1 subtracted because Calendar months start at 0, so month 03 becomes 2;
        // milliseconds keep the value getInstance gave, so two parses of one stamp can differ
        // below one second.
        calendar.set(Integer.parseInt(fecha.split("-")[2]), Integer.parseInt(fecha.split("-")[1]) - 1, Integer.parseInt(fecha.split("-")[0]), Integer.parseInt(hora.split(":")[0]), Integer.parseInt(hora.split(":")[1]), Integer.parseInt(hora.split(":")[2]));

        return calendar;
    }

    /**
     * Stores the time of the last full send with a two-digit year, or clears it when limpiar is
     * true.
     */
    public static void SET_ULTIMO_ENVIO(Context context, boolean limpiar) {
        Calendar calendar = Calendar.getInstance();
        String fecha_y_hora = FORMATO_FECHA_HORA_YY.format(calendar.getTime());
        writeToFileConfig(limpiar ? "" : fecha_y_hora, context, getStringVar(R.string.ARCHIVO_ULTIMO_ENVIO, context));
    }

    /**
     * Shows "-" when no full send has been recorded.
     */
    public static String GET_ULTIMO_ENVIO(Context context) {
        String fecha_y_hora = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_ULTIMO_ENVIO, context));

        return fecha_y_hora.isEmpty() ? "-" : fecha_y_hora;
    }
    /**
     * Public entry point: runs a send with a fresh MarkSendTrace and returns true only when
     * SendPendingMarks and ENVIA_ENROLAMIENTOS both returned true.
     */
    public boolean enviaTodoAlServidor(Context context){
        return SendWithDiagnostics(context, new MarkSendTrace());
    }
    /**
     * Holds PendingMarkStore.sendLock for the whole send, so callers synchronising on that lock
     * never overlap, and persists the trace in the finally block whether the send returns, fails
     * or throws.
     */
    boolean SendWithDiagnostics(Context context, MarkSendTrace trace){
        synchronized (PendingMarkStore.sendLock){
            try{
                return SendPendingRecords(context, trace);
            }catch (RuntimeException ex){
                // Unchecked failures are recorded as UNEXPECTED and rethrown, so the marks timer
                // task still catches and logs them.
                trace.Fail(MarkSendTrace.Reason.UNEXPECTED, ex);
                throw ex;
            }finally{
                // Ninguna salida queda sin evidencia local del motivo antes de esperar el siguiente ciclo
                trace.Persist(context);
            }
        }
    }
    /**
     * Runs SendPendingMarks, then ENVIA_ENROLAMIENTOS, and records the outcome in trace. Success
     * needs both; only then is the last-send time stored and, if no activity arrived meanwhile,
     * the last-activity stamp cleared.
     */
    private boolean SendPendingRecords(Context context, MarkSendTrace trace){
        // A blocked version stops here, before any network work, with VERSION_SUSPENDED in the
        // trace.
        if(VersionActivityGate.IsBlocked(context)){
            trace.Fail(MarkSendTrace.Reason.VERSION_SUSPENDED, null);
            return false;
        }

        boolean marcas_enviadas = false, enrolados_enviados = false;
        guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Inicia enviaTodoAlServidor", context);
        long generation;
        // Snapshot of the activity generation taken before sending; compared again after a full
        // success.
        synchronized (marksTimerLock){ generation = marksActivityGeneration; }
        boolean notifica_push = Boolean.parseBoolean(READ_CONFIG(context).get("NOTIFICA_PUSH").toString());

        // tieneInternet only checks local network state, so the calls below can still fail with a
        // network present.
        if(tieneInternet(context, null)) {
            guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Tengo Internet en enviaTodoAlServidor", context);
            ws myws = new ws();

            try {
                marcas_enviadas = myws.SendPendingMarks(context, trace);
                guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Paso  ENVIA_MARCACIONES", context);
                // ENVIA_ENROLAMIENTOS runs even when SendPendingMarks returned false; the stage
                // moves to ENROL only if the first step left no failure reason, so that reason
                // stays in the trace.
                if(trace.reason==MarkSendTrace.Reason.NONE) trace.stage="ENROL";
                enrolados_enviados = myws.ENVIA_ENROLAMIENTOS(context);
                if(!enrolados_enviados) trace.Fail(MarkSendTrace.Reason.ENROL_PENDING, null);
                guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Paso ENVIA_ENROLAMIENTOS", context);

                // Both steps must succeed before the send time is written.
                if (marcas_enviadas && enrolados_enviados) {
                    trace.stage="COMPLETE";
                    SET_ULTIMO_ENVIO(context, false);
                    synchronized (marksTimerLock) {
                        // An unchanged generation means no SET_ULTIMA_ACTIVIDAD ran during the
                        // send, so the stamp can be cleared; otherwise the newer activity keeps
                        // it.
                        if (generation == marksActivityGeneration)
                            SET_ULTIMA_ACTIVIDAD(context, true);
                    }
                }

            } catch (InterruptedException e) {
                // Checked failures from either step are recorded as ENROL_PENDING, and the method
                // falls through to return false.
                trace.Fail(MarkSendTrace.Reason.ENROL_PENDING, e);
                guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Paso al catch1", context);
                e.printStackTrace();
                log_croll(context, "EX:521106454-" + e.getMessage());
            } catch (IOException e) {
                trace.Fail(MarkSendTrace.Reason.ENROL_PENDING, e);
                guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Paso al catch2", context);
                e.printStackTrace();
                log_croll(context, "EX:023123154-" + e.getMessage());
            }
        } else {
            trace.Fail(MarkSendTrace.Reason.NO_NETWORK, null);
            guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: SIN ACCESO AL SERVIDOR AL ENVIAR TODO", context);
            log_croll(context, "EX:2224185515, SIN ACCESO AL SERVIDOR AL ENVIAR TODO");
        }

        guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Termino enviaTodoAlServidor", context);
        return marcas_enviadas && enrolados_enviados;
    }
    /**
     * Schedules the version checks, restarts the marks timer and, unless senal_desde_aca is true,
     * replaces the one-minute server polling timer. A failure while building the schedule is
     * logged and shown with showAlert, so the context must be able to show dialogs.
     */
    public void SET_TIMERS(final Context context, boolean senal_desde_aca) {
        VersionCheckScheduler.ScheduleAll(context);

        SET_TIMER_MARCAS(context);

        // TIMER QUE CONSULTA EL SERVIDOR CADA MINUTO.
        try {
            final Map<String, Object> CONFIG_MAP = READ_CONFIG(context);
            final String COD_CLI = GET_CODCLI(context);

            if (CONFIG_MAP.size() > 0 && !senal_desde_aca) {

                TimerTask conexion_task = new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            // Each minute, with a network present: report the last connection,
                            // reload the config when baja_config answers true, then upload the
                            // local log.
                            if (tieneInternet(context, null)) {
                                new ws().ENVIA_ULTIMA_CONEXION(context);

                                if (new ws().baja_config(context))
                                {
                                    new ws().GET_CONFIG(COD_CLI, context);
                                }

                                // The log is URL-encoded as UTF-8 before upload and cleared only
                                // when guarda_log_error_app reports success, so a failed upload
                                // keeps it for the next minute.
                                final String log_croll = URLEncoder.encode(readFromFileConfig(context, getStringVar(R.string.ARCHIVO_LOG, context)), "UTF-8");
                                if (!log_croll.isEmpty()) {

                                    if (new ws().guarda_log_error_app(context, log_croll)) {
                                        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_LOG, context));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            tools.log_croll(context, "EX:6664561245-" + ex.getMessage());
                        }
                    }
                };

                TimerConsultaServer.cancel();
                TimerConsultaServer.purge();
                TimerConsultaServer = new Timer();
                // The first run has delay 0, so the poll starts as soon as the timer is set and
                // then repeats every 60 000 ms at a fixed rate.
                TimerConsultaServer.scheduleAtFixedRate(conexion_task, 0, 1000 * 60);
            }
        } catch (Exception ex) {
            tools.log_croll(context, "EX:324818-" + ex.getMessage());
            tools.showAlert("Error", "Error al obtener configuración del dispositivo.", context);
        }
    }
    /**
     * Replaces TimerEnviaMarca with a new timer that calls enviaTodoAlServidor every 10 s.
     * Replacement and scheduling happen under marksTimerLock, so concurrent calls leave exactly
     * one uncancelled marks timer.
     */
    public void SET_TIMER_MARCAS(final Context context) {
        // The task holds only the application context, so a long-lived timer does not keep an
        // Activity alive.
        final Context appContext = context.getApplicationContext();

        synchronized (marksTimerLock) {
            // Cancelling stops future runs of the old timer, but a run already executing finishes,
            // which is why the flag check below exists.
            TimerEnviaMarca.cancel();
            TimerEnviaMarca.purge();

            Timer currentTimer = new Timer();
            TimerEnviaMarca = currentTimer;
            TimerTask enviatodo_task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Skips a run while another run started by any timer has not finished, so
                        // a replaced timer and its successor do not both enter a send. The flag is
                        // reset when enviaTodoAlServidor returns or throws.
                        if(timer_marcas_ejecutandoce){
                            return;
                        }

                        guardarTextoEnArchivo("miArchivo.txt", "Ref.EFMO2F3: Activando Timer", appContext);
                        timer_marcas_ejecutandoce = true;
                        enviaTodoAlServidor(appContext);
                        timer_marcas_ejecutandoce = false;
                    } catch (Exception ex) {
                        timer_marcas_ejecutandoce = false;
                        log_croll(appContext, "EX:149949081151 - "+ex.getMessage());
                    }
                }
            };

            // First run after 10 000 ms, then 10 000 ms after each run ends (fixed delay), so a
            // slow send stretches the cycle instead of queuing runs.
            currentTimer.schedule(enviatodo_task, 10000, 10000);
        }
    }

    public static String getStringVar(int constante, Context context) {
        return context.getResources().getString(constante);
    }

    /**
     * Returns the device config as a map built once from the &-delimited config file and cached in
     * the static tools_READ_CONFIG. Later calls return the same map until that field is set back
     * to null, so a rewritten file is not seen before then.
     */
    public static Map<String, Object> READ_CONFIG(Context context) {
        Map<String, Object> tools_READ_CONFIG = tools.tools_READ_CONFIG;

        if (tools_READ_CONFIG == null) {
            tools_READ_CONFIG = new HashMap<String, Object>();
            String DATOS_TELEFONO = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_CONFIG, context));
            // An empty file splits into one empty item, and each guarded field from 18 on then
            // keeps its default.
            String[] items = DATOS_TELEFONO.split("&");

            tools_READ_CONFIG.put("COD_CLI", DATOS_TELEFONO.isEmpty() ? "" : items[0]);
            tools_READ_CONFIG.put("NOMBRE", DATOS_TELEFONO.isEmpty() ? "" : items[1]);
            // Fields 0 to 17 are read without guards: a non-empty file needs at least 18 fields,
            // with integers at 2 and 17.
            tools_READ_CONFIG.put("TS_INACTIVIDAD_ENVIO_MARCA", DATOS_TELEFONO.isEmpty() ? 0 : Integer.parseInt(items[2]));
            tools_READ_CONFIG.put("TIPO_MARCACION", DATOS_TELEFONO.isEmpty() ? "" : items[3]);
            // With an empty file these flags hold the String "false", otherwise a Boolean; reading
            // them through toString gives the same text in both cases.
            tools_READ_CONFIG.put("UTILIZA_GEO", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[4]));
            tools_READ_CONFIG.put("IMPRIME_EG", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[5]));
            tools_READ_CONFIG.put("IMPRIME_EC", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[6]));
            tools_READ_CONFIG.put("IMPRIME_RC", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[7]));
            tools_READ_CONFIG.put("IMPRIME_SG", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[8]));
            tools_READ_CONFIG.put("EMP_RSOCIAL", DATOS_TELEFONO.isEmpty() ? "" : items[9]);
            tools_READ_CONFIG.put("MARCA_EG", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[10]));
            tools_READ_CONFIG.put("MARCA_EC", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[11]));
            tools_READ_CONFIG.put("MARCA_RC", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[12]));
            tools_READ_CONFIG.put("MARCA_SG", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[13]));
            tools_READ_CONFIG.put("MAIL_DISPO", DATOS_TELEFONO.isEmpty() ? "" : items[14]);
            tools_READ_CONFIG.put("MAIL_PASS_DISPO", DATOS_TELEFONO.isEmpty() ? "" : items[15]);
            tools_READ_CONFIG.put("PERMITE_ENROLAR", DATOS_TELEFONO.isEmpty() ? "false" : Boolean.parseBoolean(items[16]));
            int ts_consulta_servidor = DATOS_TELEFONO.isEmpty() ? 0 : Integer.parseInt(items[17]);
            // An interval of 0, including the empty-file case, is stored as 300.
            tools_READ_CONFIG.put("TS_CONSULTA_SERVIDOR", ts_consulta_servidor == 0 ? 300 : ts_consulta_servidor);
            // Each optional field from 18 on keeps the default assigned just above it when it is
            // missing or unparsable.
            String PASS_ENROL = "";
            try{PASS_ENROL=items[18];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("PASS_ENROL", PASS_ENROL);
            String PASS_CROLL = "";
            try{PASS_CROLL=items[19];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("PASS_CROLL", PASS_CROLL);
            Boolean FORZAR_APERTURA = false;
            try{FORZAR_APERTURA = Boolean.parseBoolean(items[20]);}catch (Exception ex){}
            tools_READ_CONFIG.put("FORZAR_APERTURA", FORZAR_APERTURA);
            Boolean REMPLAZA_TEMPLATE = false;
            try{REMPLAZA_TEMPLATE = Boolean.parseBoolean(items[21]);}catch (Exception ex){}
            tools_READ_CONFIG.put("REMPLAZA_TEMPLATE", REMPLAZA_TEMPLATE);
            String KEY_LUXAND_SDK = "";
            try{KEY_LUXAND_SDK=items[22];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("KEY_LUXAND_SDK", KEY_LUXAND_SDK);
            Boolean NOTIFICA_PUSH = false;
            try{NOTIFICA_PUSH=Boolean.parseBoolean(items[23]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("NOTIFICA_PUSH", NOTIFICA_PUSH);
            Boolean MARCA_ONLINE = false;
            try{MARCA_ONLINE=Boolean.parseBoolean(items[24]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MARCA_ONLINE", MARCA_ONLINE);
            double GMT_DISPO = 0;
            try{GMT_DISPO=Double.parseDouble(items[25]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("GMT_DISPO", GMT_DISPO);
            Boolean MARCA_MR = false;
            try{MARCA_MR=Boolean.parseBoolean(items[26]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MARCA_MR", MARCA_MR);
            Boolean VALIDA_MARCA_ONLINE = false;
            try{VALIDA_MARCA_ONLINE=Boolean.parseBoolean(items[27]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("VALIDA_MARCA_ONLINE", VALIDA_MARCA_ONLINE);
            String COD_PAIS = "";
            try{COD_PAIS=items[28];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("COD_PAIS", COD_PAIS);
            String COD_CUENTA_PDC = "";
            try{COD_CUENTA_PDC=items[29];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("COD_CUENTA_PDC", COD_CUENTA_PDC);
            String MAXIMO_MULTIMEDIAS_RONDA = "0";
            try{MAXIMO_MULTIMEDIAS_RONDA=items[30];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MAXIMO_MULTIMEDIAS_RONDA", MAXIMO_MULTIMEDIAS_RONDA);
            String MAXIMO_MULTIMEDIAS_CONTROL_SS = "0";
            try{MAXIMO_MULTIMEDIAS_CONTROL_SS=items[31];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MAXIMO_MULTIMEDIAS_CONTROL_SS", MAXIMO_MULTIMEDIAS_CONTROL_SS);
            String DURACION_MAXIMA_VIDEO_RONDA = "0";
            try{DURACION_MAXIMA_VIDEO_RONDA=items[32];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("DURACION_MAXIMA_VIDEO_RONDA", DURACION_MAXIMA_VIDEO_RONDA);
            String DURACION_MAXIMA_VIDEO_CONTROL_SS = "0";
            try{DURACION_MAXIMA_VIDEO_CONTROL_SS=items[33];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("DURACION_MAXIMA_VIDEO_CONTROL_SS", DURACION_MAXIMA_VIDEO_CONTROL_SS);
            String MENSAJE_ENROLAMIENTO = "INGRESAR CÉDULA";
            try{MENSAJE_ENROLAMIENTO=items[34];}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MENSAJE_ENROLAMIENTO", MENSAJE_ENROLAMIENTO);
            boolean MODO_DEV = false;
            try{MODO_DEV=Boolean.parseBoolean(items[35]);}
            catch (Exception ex){}
            tools_READ_CONFIG.put("MODO_DEV", MODO_DEV);
            String verMantenimiento = "NO";
            try{verMantenimiento=items[36].toString();}
            catch (Exception ex){}
            tools_READ_CONFIG.put("verMantenimiento", verMantenimiento);
            String UsoPin5 = "NO";
            try{UsoPin5=items[37].toString().toUpperCase();}
            catch (Exception ex){}
            tools_READ_CONFIG.put("UsoPin5", UsoPin5);
            // True only with more than 38 fields and field 38 reading true.
            tools_READ_CONFIG.put("USA_CONSENTIMIENTO_ENROLAMIENTO", items.length>38&&Boolean.parseBoolean(items[38]));
            // The map is published only after every key is filled, so a concurrent caller either
            // builds its own map or gets a complete one.
            tools.tools_READ_CONFIG = tools_READ_CONFIG;
        }

        return tools_READ_CONFIG;
    }

    /**
     * Empties the employee, marks, enrolled, daily counter, EC and sync-token files; the marks
     * file goes to PendingMarkStore on this thread, and the others are queued writes.
     */
    public void limpiar_archivo_vinculacion(Context context) {
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_MARCACIONES, context));
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_ENROLADOS, context));
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_CORRELATIVO, context));
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_EC, context));
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_TOKEN_SINCRO, context));
    }

    /**
     * Parses the main employee file into one Object[6] per ¶ record: rut, letra, pin, pin5Digito,
     * cod_pdc, numi. Returns null, not an empty array, when the file is empty.
     */
    public Object[] get_empleados_archivo(Context context) {
        String colaboradores = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));
        Object lista[] = null;

        if (!colaboradores.isEmpty()) {
            String[] items = colaboradores.split("¶");
            lista = new Object[items.length];
            int pos = 0;

            for (String item : items) {
                String[] datos = item.split("&");
                // Missing trailing fields stay empty: the record 15&a yields {15, a, "", "", "",
                // ""}.
                String rut = datos[0].toString(), letra = "", pin = "", pin5Digito = "", cod_pdc = "", numi = "";

                try {
                    letra = datos[1].toString();
                } catch (Exception e) {
                }
                try {
                    pin = datos[2].toString();
                } catch (Exception e) {
                }
                try {
                    pin5Digito = datos[3].toString();
                } catch (Exception e) {
                }
                try {
                    cod_pdc = datos[4].toString();
                } catch (Exception e) {
                }
                try {
                    numi = datos[5].toString();
                } catch (Exception e) {
                }

                lista[pos] = new Object[]{rut, letra, pin, pin5Digito, cod_pdc, numi};
                pos++;
            }
        }

        return lista;
    }

    /**
     * Returns the first record whose field 0 equals rut, wrapped so that element 0 of the result
     * is that record's String[] of fields; null when nothing matches or the file is empty.
     */
    public Object[] get_empleado_archivo(Context context, String rut) {
        String colaboradores = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));

        if (!colaboradores.isEmpty()) {
            String[] items = colaboradores.split("¶");

            for (String item : items) {
                String[] datos = item.split("&");

                if (datos[0].equals(rut)) {
                    return new Object[]{datos};
                }
            }
        }

        return null;
    }

    /**
     * Reads the <rut>.croll file written by sync, laid out
     * cod_cli&rut&dv&imagen&nombre&cod_pdc&numi, and returns the fields of its first ¶ record, or
     * an empty array when the file is missing or empty.
     */
    public Object[] get_empleado_archivo_rut(Context context, String rut) {
        String colaboradores = readFromFileConfig(context, rut + ".croll");
        Object[] datos = new Object[]{};

        if (!colaboradores.isEmpty()) {
            String[] items = colaboradores.split("¶");

            if (items != null && items.length > 0) {
                datos = items[0].split("&");
            }
        }

        return datos;
    }

    /**
     * Linear scan for the first employee whose field 2 equals pin; returns that employee's field
     * 0, or "" when nothing matches or parsing fails.
     */
    public String get_rut_empleado_por_pin(Context context, String pin) {
        try {
            Object[] array_colaboradores = get_empleados_archivo(context);

            if (array_colaboradores != null && array_colaboradores.length > 0) {
                for (Object colaboradores : array_colaboradores) {
                    if (colaboradores != null) {
                        Object[] colaborador = (Object[]) colaboradores;

                        if (pin.equals(colaborador[2].toString())) {
                            return colaborador[0].toString();
                        }
                    }
                }
            }
            return "";
        } catch (Exception ex) {
            log_croll(context, "EX:4531815451-" + ex.getMessage() + "----" + ex.getStackTrace().toString());
            return "";
        }
    }

    /**
     * Inserts, replaces or removes the rut record in the main employee file, whose records are
     * rut&letra&pin&pin5Digito&cod_pdc&numi¶. Both write paths run on the calling thread, so a
     * read right after sees the change.
     */
    public static void add_colaborador_archivo_principal(Context context, boolean eliminar, String rut, String letra, String pin, String pin5Digito, String cod_pdc, String numi) {
        try {
            final String ENROLAMIENTO = rut + "&" + letra + "&" + pin + "&" + pin5Digito + "&" + cod_pdc + "&" + numi + "¶";
            String colaboradores = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));

            if (!colaboradores.isEmpty()) {
                boolean encontro = false;
                StringBuilder lista = new StringBuilder();
                String[] items = colaboradores.split("¶");

                for (String item : items) {
                    String[] datos = item.split("&");
                    int idCol = 0;

                    // Field 0 must parse as a nonzero int; records such as abc&… or 0&… are logged
                    // and left out of the rebuilt list.
                    try {
                        idCol = Integer.parseInt(datos[0]);
                    } catch (Exception exr) {
                    }

                    if(idCol!=0) {
                        // A matching record is replaced by the new one, or dropped when eliminar
                        // is true.
                        if (datos[0].equals(rut)) {
                            //ACTUALIZA EL REGISTRO

                            if (!eliminar) {
                                lista.append(ENROLAMIENTO);
                            }

                            encontro = true;
                        } else {
                            lista.append(item + "¶");
                        }
                    }else{
                        tools.log_croll(context, "EX:95418189- Colaborador KEY: ("+item+") no agregado.");
                    }
                }

                // The list is rewritten only when rut was found; otherwise the new record is
                // appended and the existing lines stay as they were.
                if (encontro) {
                    writeToFileConfigPaso2(lista.toString(), context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));
                } else {
                    AppendToFileConfig(ENROLAMIENTO, context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));
                }
            } else {
                writeToFileConfigPaso2(ENROLAMIENTO, context, getStringVar(R.string.ARCHIVO_COLABORADORES, context));
            }
        } catch (Exception ex) {
            log_croll(context, "EX:18218455195-" + ex.getMessage() + "----" + ex.getStackTrace().toString());
        }
    }

    /**
     * Decodes a file at a reduced power-of-two scale so the bitmap stays at least reqWidth by
     * reqHeight where the source allows, without first loading the full image.
     */
    public static Bitmap decodeSampledBitmapFromResource(String pathName, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Largest power of two that keeps both halved dimensions at or above the request. Example: a
     * 4000 by 3000 image with 1000 by 750 requested has halves 2000 by 1500; factors 1 and 2 pass
     * and 4 fails (375 < 750), so the result is 4 and the decode is 1000 by 750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // A source already within the request keeps a factor of 1, full size.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight
                    && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Daily counter stored as corr&dd-MM-yyyy: the same day returns corr + 1, and a new day starts
     * at 1. For EC, unless soloConsulta, a Pin5Digitos already in today's EC list returns -1 and
     * writes nothing, and a new one is added to the list. soloConsulta returns the next value
     * without writing either file.
     */
    public int GET_CORR_DIARIO_(Context context, String TipoRegistro, String Pin5Digitos, boolean soloConsulta) { //TipoRegistro = EG,EC,SG,RC
        try {
            String ARCHIVO_CORRELATIVO = getStringVar(R.string.ARCHIVO_CORRELATIVO, context);
            String ARCHIVO_EC = getStringVar(R.string.ARCHIVO_EC, context);

            String correlativo_diario = readFromFileConfig(context, ARCHIVO_CORRELATIVO);
            Calendar calendar = Calendar.getInstance();
            String fecha = FORMATO_FECHA.format(calendar.getTime());
            int correlativo = 1;
            String corr = "", fecha_corr = "", registrados = "";

            try {
                // A missing or malformed file leaves corr and fecha_corr empty, so the date
                // comparison fails and counting restarts at 1.
                corr = correlativo_diario.split("&")[0];
                fecha_corr = correlativo_diario.split("&")[1];
            } catch (Exception ex) {
            }

            if (TipoRegistro.equals("EC") && !soloConsulta)//EC
                registrados = readFromFileConfig(context, ARCHIVO_EC);

            // A stored 4&<today> returns 5 and, outside soloConsulta, writes 5&<today> back.
            if (fecha_corr.equals(fecha)) {
                //SIGUE CONTANDO SI TIPO MARCACION NO ES EC O SI ES EC NO HA MARCADO.

                correlativo = Integer.parseInt(corr) + 1;

                if (TipoRegistro.equals("EC") && !soloConsulta) {//EC
                    // Today's EC list is pin&pin&…; a duplicate pin means this person already has
                    // an EC today.
                    for (String pin : registrados.split("&")) {
                        if (pin.equals(Pin5Digitos)) {
                            correlativo = -1;
                            break;
                        }
                    }

                    if (correlativo != -1) {
                        registrados += Pin5Digitos + "&";
                        writeToFileConfig(registrados, context, ARCHIVO_EC);
                    }

                }
            } else {
                //PARTE DE NUEVO

                if (TipoRegistro.equals("EC") && !soloConsulta) {//EC
                    // On a new day the EC list is reset to this pin alone.
                    registrados = Pin5Digitos + "&";
                    writeToFileConfig(registrados, context, ARCHIVO_EC);
                }
            }

            // On success the counter is written, unless only consulting.
            if (correlativo != -1 && !soloConsulta)
                writeToFileConfig(correlativo + "&" + fecha, context, ARCHIVO_CORRELATIVO);

            return correlativo;

        } catch (Exception ex) {
            // Errors, such as a non-numeric stored counter, also return -1, the same value as a
            // duplicate EC.
            log_croll(context, "EX:1564651 (CORR EC)-" + ex.getMessage());
            return -1;
        }
    }

    /**
     * Per-day EC guard: deletes yesterday's ddMMyyyy.croll, returns false if pin is already in
     * today's list, and otherwise appends pin& to that list and returns true. Any error returns
     * false.
     */
    public boolean PUEDE_MARCAR_EC(Context context, String pin) {
        try {

            Calendar calendar = Calendar.getInstance();

            String fecha = FORMATO_FECHA_SIN_GUION.format(calendar.getTime());

            calendar.add(Calendar.DAY_OF_MONTH, -1);

            String fecha_ayer = FORMATO_FECHA_SIN_GUION.format(calendar.getTime());

            // Only the file of the previous calendar day is removed; older day files stay.
            File archivo = new File(context.getFilesDir(), fecha_ayer + ".croll");

            if (archivo.exists())
                archivo.delete();


            String colaboradores = readFromFileConfig(context, fecha + ".croll");
            boolean puede = true;

            // An empty list splits to one empty item, so any non-empty pin passes. Example: with
            // the list 123&456&, pin 456 returns false, while pin 789 queues 123&456&789&.
            String[] items = colaboradores.split("&");

            for (String item : items) {
                if (item.equals(pin)) {
                    puede = false;
                    break;
                }
            }

            // The append goes through the queued writer, so the file changes after this method
            // returns.
            if (puede) {
                //REGISTRA AL PERSONAL QUE COLACIONO

                writeToFileConfig(colaboradores + pin + "&", context, fecha + ".croll");
            }

            return puede;
        } catch (Exception ex) {
            log_croll(context, "EX:65465484(PUEDE_MARCAR)-" + ex.getMessage());
            return false;
        }
    }

    /**
     * Same membership check as PUEDE_MARCAR_EC, without deleting yesterday's file or recording the
     * pin; it pairs with RegistrarInicioColacion when the check and the record happen at separate
     * moments. Errors return false.
     */
    boolean PuedeMarcarEcSinRegistrar(Context context, String pin){
        try{
            Calendar calendar = Calendar.getInstance();
            String fecha = FORMATO_FECHA_SIN_GUION.format(calendar.getTime());
            String colaboradores = readFromFileConfig(context, fecha+".croll");
            String[] items = colaboradores.split("&");

            for(String item : items)
                if(item.equals(pin))
                    return false;

            return true;
        }catch(Exception ex){
            log_croll(context, "EX:65465484(PUEDE_MARCAR)-" + ex.getMessage());
            return false;
        }
    }
    /**
     * Appends pin& to today's list on the calling thread and returns whether the write succeeded;
     * it does not check for a duplicate.
     */
    boolean RegistrarInicioColacion(Context context, String pin){
        try{
            Calendar calendar = Calendar.getInstance();
            String fecha = FORMATO_FECHA_SIN_GUION.format(calendar.getTime());
            String colaboradores = readFromFileConfig(context, fecha+".croll");

            return TryWriteToFileConfig(colaboradores+pin+"&", context, fecha+".croll");
        }catch(Exception ex){
            log_croll(context, "EX:65465484(REGISTRAR_EC)-" + ex.getMessage());
            return false;
        }
    }
    /**
     * Copies src to dst in 1 KB chunks, replacing dst.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    /**
     * App-specific external Pictures/albumName folder; getExternalFilesDir gives null when shared
     * storage is not available.
     */
    public static File getStorageDir(final Context context, final String albumName) {
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES + "/" + albumName);
    }

    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Read access also covers media mounted read-only.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Only in dev mode: appends ♦<date time>: text and a newline to the app log file, which the
     * SET_TIMERS poll uploads, then passes the same text to the external log.
     */
    public static void log_croll(Context context, String texto) {
        if (!modo_dev)
            return;

        Calendar calendar = Calendar.getInstance();
        String fecha = FORMATO_FECHA_HORA.format(calendar.getTime());
        AppendToFileConfig("♦" + fecha + ": " + texto + "\n", context, getStringVar(R.string.ARCHIVO_LOG, context));
        log_croll_fisico(context, texto);
    }

    /**
     * Only in dev mode: rewrites log_fisico.txt in the app's external Pictures folder with its old
     * content plus texto, creating the file first if needed.
     */
    public static void log_croll_fisico(Context context, String texto) {
        if (!modo_dev)
            return;

        Calendar calendar = Calendar.getInstance();

        //Ruta del archivo

        File ruta_sd = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File f = new File(ruta_sd.getAbsolutePath() + "/log_fisico.txt");

        if(!f.exists()){
            try {
                f.createNewFile();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedReader fin = null;
        StringBuilder content = new StringBuilder();
        //Leer el texto del archivo

        try {
            fin = new BufferedReader(new FileReader(f));
            String line;
            while ((line = fin.readLine()) != null) {
                content.append(line);
                content.append('\n');
            }
            fin.close();
        } catch (IOException ignore) {
        }

        try {
            FileOutputStream fOut = new FileOutputStream(f);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);

            // The re-read adds a newline after every line, so text written here without one still
            // ends up on its own line: a file holding A then B is read back as A\nB\n before C is
            // added.
            myOutWriter.append(content + texto);

            myOutWriter.close();

            fOut.close();

        } catch (java.io.FileNotFoundException e) {
            e.printStackTrace();
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocking, non-cancellable alert with an HTML message and clickable links. It builds views
     * directly, so it must run on the UI thread, and it dismisses the loading dialog first.
     */
    public static void showAlert(String txt_titulo, String txt_menssage, Context context) {
        hide_loading();

        AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(context);
        constructorDialogo.setTitle(txt_titulo);
        constructorDialogo.setMessage(Html.fromHtml(txt_menssage));
        constructorDialogo.setCancelable(false);
        constructorDialogo.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });

        final AlertDialog dialogo = constructorDialogo.create();
        // The message TextView exists only after show(), so link handling is attached afterwards.
        dialogo.show();

        ((TextView) dialogo.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Same as showAlert with the SOS icon added; interpreta_notificacion_push uses it for CR_SOS
     * messages.
     */
    public static void showAlertPanico(String txt_titulo, String txt_menssage, Context context) {
        hide_loading();

        AlertDialog.Builder constructorDialogo = new AlertDialog.Builder(context);
        constructorDialogo.setTitle(txt_titulo);
        constructorDialogo.setMessage(Html.fromHtml(txt_menssage));
        constructorDialogo.setCancelable(false);
        constructorDialogo.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            }
        });
        constructorDialogo.setIcon(R.drawable.icono_sos);
        final AlertDialog dialogo = constructorDialogo.create();
        dialogo.show();

        ((TextView) dialogo.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Posts an alert to the UI thread, so any thread can call it; a CharSequence message keeps any
     * spans, and an empty title is replaced by a built-in default title.
     */
    public static void showAlertInThreadCharSequence(final String txt_titulo, final CharSequence txt_menssage, final Activity activity) {
        hide_loading();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(txt_titulo.isEmpty() ? "EvdeTor ®" : txt_titulo)
                        .setMessage(txt_menssage)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        });
    }

    /**
     * String variant of the threaded alert, with the same default for an empty title.
     */
    public static void showAlertInThread(final String txt_titulo, final String txt_menssage, final Activity activity) {
        hide_loading();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(txt_titulo.isEmpty() ? "EvdeTor ®" : txt_titulo)
                        .setMessage(txt_menssage)
                        .setPositiveButton("Ok", null)
                        .show();
            }
        });
    }

    /**
     * Success-styled alert that closes itself after 2 s unless the user closes it first.
     */
    public static void showAlertMarcaOKAutoClose(final String txt_titulo, final String txt_menssage, final Activity activity) {
        hide_loading();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertMarcaOk);

                builder.setTitle(txt_titulo.isEmpty() ? "EvdeTor ®" : txt_titulo)
                        .setMessage(txt_menssage)
                        .setPositiveButton("Ok", null);

                final AlertDialog alert = builder.create();
                alert.show();

                // Cerrar automáticamente después de 2 segundos
                Handler handler = new Handler();
                // The Handler created just above takes the looper of the thread it was made on,
                // the UI thread here, so the delayed close runs there too.
                Runnable autoClose = new Runnable() {
                    @Override
                    public void run() {
                        if (alert.isShowing()) {
                            alert.dismiss();
                        }
                    }
                };

                // Si el usuario cierra manualmente, cancelamos el handler
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(autoClose);
                    }
                });

                // Closing by hand removes the pending close through the dismiss listener, so no
                // stale runnable outlives the dialog.
                handler.postDelayed(autoClose, 2000); // 2 segundos
            }
        });
    }

    /**
     * Failure-styled alert that closes itself, staying longer for the GPS tolerance message.
     */
    public static void showAlertMarcaNOOKAutoClose(final String txt_titulo, final String txt_menssage, final Activity activity) {
        hide_loading();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertMarcaNoOk);

                builder.setTitle(txt_titulo.isEmpty() ? "EvdeTor ®" : txt_titulo)
                        .setMessage(txt_menssage)
                        .setPositiveButton("Ok", null);

                final AlertDialog alert = builder.create();
                alert.show();

                // Cerrar automáticamente después de 3 segundos (5 si está fuera de tolerancia por GPS)
                Handler handler = new Handler();
                Runnable autoClose = new Runnable() {
                    @Override
                    public void run() {
                        if (alert.isShowing()) {
                            alert.dismiss();
                        }
                    }
                };

                // Si el usuario cierra manualmente, cancelamos el handler
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        handler.removeCallbacks(autoClose);
                    }
                });

                // A message containing fuera de tolerancia por GPS stays 5000 ms, any other 3000
                // ms.
                int tiempo = txt_menssage.contains("fuera de tolerancia por GPS") ? 5000 : 3000;
                handler.postDelayed(autoClose, tiempo);
            }
        });
    }

    /**
     * Same as the five-argument form with an empty obj_valor_int.
     */
    public static void showAlertInThreadWithOK(String txt_titulo, String txt_menssage, Activity activity, String tipo_metodo) {
        showAlertInThreadWithOK(txt_titulo, txt_menssage, activity, tipo_metodo, "");
    }

    /**
     * Threaded alert whose OK button, for tipo_metodo KEY_SDK and with a network present, fetches
     * the config again for the linked client code; for other methods it only closes.
     */
    public static void showAlertInThreadWithOK(String txt_titulo, String txt_menssage, Activity activity, String tipo_metodo, String obj_valor_int) {
        hide_loading();

        activity.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(txt_titulo.isEmpty() ? "EvdeTor ®" : txt_titulo)
                        .setMessage(txt_menssage)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (tipo_metodo.equals("KEY_SDK")) {
                                    if (new tools().tieneInternet(activity, activity)) {

                                        try {
                                            new ws().GET_CONFIG(tools.GET_CODCLI(activity), activity);
                                        } catch (InterruptedException e) {
                                            tools.log_croll(activity, "EX:3333415475-" + e.getMessage());
                                        }
                                        return;
                                    }
                                }
                            }
                        })
                        .show();
            }
        });
    }
    /**
     * Asks Firebase Messaging for the current FCM token; the listener sends it through
     * ENVIA_TOKEN_PUSH_old only when it differs from TOKEN_PUSH_DISPOSITIVO, a network is present
     * and the device is linked.
     */
    public void VERIFICA_TOKEN_PUSH(final Context context){

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // A failed fetch is only logged; nothing is sent.
                        if (!task.isSuccessful()) {
                            Log.w("FCM", "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get the FCM token
                        String token = task.getResult();

                        if(token!=null) {

                            if (!TOKEN_PUSH_DISPOSITIVO.equals(token)) {
                                try {
                                    if (new tools().tieneInternet(context, null)) {
                                        if (!GET_CODCLI(context).isEmpty())
                                            new ws().ENVIA_TOKEN_PUSH_old(context, token);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }


                        // Log the token
                        Log.d("FCM Token", token);
                    }
                });
    }
    /**
     * Synchronous writer kept beside the queued one; it uses the platform default charset and
     * replaces the file.
     */
    static void writeToFileConfig_old(String data, Context context, String NOMBRE_ARCHIVO) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(NOMBRE_ARCHIVO, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            log_croll(context, "EX:77984810019 Error al escribir archivo: " + e.getMessage());
        }
    }

    /**
     * Config file writer. The marks file is written at once through PendingMarkStore; any other
     * file is queued on the single-thread executor, so it changes after this call returns, and a
     * direct read on another thread may still see the old content.
     */
    static void writeToFileConfig(String data, Context context, String NOMBRE_ARCHIVO){
        if(NOMBRE_ARCHIVO.equals(context.getString(R.string.ARCHIVO_MARCACIONES))){
            PendingMarkStore.Write(context, data);
            return;
        }
        // readFromFileConfigAsync goes through the same queue, so it sees every write queued
        // before it.
        executor.execute(() -> tools.writeToFileConfigPaso2(data, context, NOMBRE_ARCHIVO));
    }

    /**
     * Synchronous write on the calling thread; the success result is dropped.
     */
    static void writeToFileConfigPaso2(String data, Context context, String NOMBRE_ARCHIVO) {
        TryWriteToFileConfig(data, context, NOMBRE_ARCHIVO);
    }
    /**
     * Replaces the file with data in UTF-8 on the calling thread and returns whether that
     * succeeded; the marks file is delegated to PendingMarkStore, and its result is returned.
     */
    static boolean TryWriteToFileConfig(String data, Context context, String NOMBRE_ARCHIVO){
        if(NOMBRE_ARCHIVO.equals(context.getString(R.string.ARCHIVO_MARCACIONES)))
            return PendingMarkStore.Write(context, data);
        try{
            FileOutputStream fos = context.openFileOutput(NOMBRE_ARCHIVO, Context.MODE_PRIVATE);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));

            bw.write(data);
            bw.flush();
            bw.close();
            return true;
        }catch(IOException e){
            log_croll(context, "EX:77984810019 Error al escribir archivo: "+e.getMessage());
            return false;
        }
    }
    /**
     * Void wrapper that drops the success result.
     */
    static void AppendToFileConfig(String data, Context context, String NOMBRE_ARCHIVO){
        TryAppendToFileConfig(data, context, NOMBRE_ARCHIVO);
    }
    /**
     * Appends data on the calling thread and returns success; the marks file is delegated to
     * PendingMarkStore.Append.
     */
    static boolean TryAppendToFileConfig(String data, Context context, String NOMBRE_ARCHIVO){
        if(NOMBRE_ARCHIVO.equals(context.getString(R.string.ARCHIVO_MARCACIONES)))
            return PendingMarkStore.Append(context, data);
        try{
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(NOMBRE_ARCHIVO, Context.MODE_APPEND));
            outputStreamWriter.append(data);
            outputStreamWriter.close();
            return true;
        }catch(IOException e){
            log_croll(context, "EX:0708949821 Error al escribir archivo: "+e.getMessage());
            return false;
        }
    }
    /**
     * Older reader: returns "" for a missing or zero-length file, and otherwise the whole file
     * decoded as UTF-8.
     */
    static String readFromFileConfig_Old_10112025(Context context, String NOMBRE_ARCHIVO) {
        try {
            File archivo = new File(context.getFilesDir(), NOMBRE_ARCHIVO);

            if (!archivo.exists() || archivo.length() == 0) {
                return "";
            }

            FileInputStream fis = new FileInputStream(archivo);
            InputStream inputStream = new BufferedInputStream(fis);

            // The buffer is the file size capped at 4096 bytes and never below 1.
            byte[] buffer = new byte[Math.max(1, Math.min((int) archivo.length(), 4096))];
            int leidos;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            while ((leidos = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, leidos);
            }

            inputStream.close();
            fis.close();

            return baos.toString("UTF-8");

        } catch (IOException e) {
            log_croll(context, "EX:89511080 Cannot read file: " + e.getMessage());
            return "";
        }
    }
    /**
     * Reads a whole app-private file as UTF-8. Returns "" for a null context, a null or empty
     * name, a missing file or a read error; only read errors are logged.
     */
    static String readFromFileConfig(Context context, String NOMBRE_ARCHIVO) {
        if (context == null || NOMBRE_ARCHIVO == null || NOMBRE_ARCHIVO.length() == 0) {
            return "";
        }

        Context appContext = context.getApplicationContext();
        boolean restoreThreadPolicy = false;
        StrictMode.ThreadPolicy oldPolicy = null;

        // On the main thread, StrictMode disk-read detection is relaxed for this read and the
        // previous policy is restored in finally; other threads are left untouched.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            oldPolicy = StrictMode.getThreadPolicy();
            StrictMode.setThreadPolicy(
                    new StrictMode.ThreadPolicy.Builder(oldPolicy)
                            .permitDiskReads()
                            .build()
            );
            restoreThreadPolicy = true;
        }

        try (FileInputStream fis = appContext.openFileInput(NOMBRE_ARCHIVO);
             BufferedInputStream inputStream = new BufferedInputStream(fis);
             ByteArrayOutputStream baos = new ByteArrayOutputStream(4 * 1024)) {

            byte[] buffer = new byte[8 * 1024];
            int leidos;

            while ((leidos = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, leidos);
            }

            return baos.toString("UTF-8");

        } catch (FileNotFoundException ignore) {
            // A missing file is the normal empty case and is not logged.
            return "";
        } catch (IOException e) {
            log_croll(context, "EX:89511080 Cannot read file: " + e.getMessage());
            return "";
        } finally {
            if (restoreThreadPolicy) {
                StrictMode.setThreadPolicy(oldPolicy);
            }
        }
    }
    /**
     * Receives the file text on the main thread.
     */
    interface ReadCallback {
        void onReadComplete(String content);
    }
    /**
     * Reads on the executor after any writes queued earlier, then posts the text to the main
     * thread; "" follows the same rules as readFromFileConfig.
     */
    static void readFromFileConfigAsync(Context context, String NOMBRE_ARCHIVO, ReadCallback callback) {
        executor.execute(() -> {
            String content = readFromFileConfig(context, NOMBRE_ARCHIVO);
            // Callback en UI thread:
            handler.post(() -> callback.onReadComplete(content));
        });
    }
    /**
     * Line-by-line reader that drops line breaks: a file with a and b on two lines reads as ab.
     */
    static String readFromFileConfig_old(Context context, String NOMBRE_ARCHIVO) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(NOMBRE_ARCHIVO);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                inputStreamReader.close();
                bufferedReader.close();
                ret = stringBuilder.toString();
            }
        }
        catch (java.io.FileNotFoundException e) {
        }
        catch (IOException e) {
            log_croll(context, "EX:89511080 Can not read file: " + e.getMessage());
        }catch(Exception e){
            log_croll(context, "EX:74108651 " + e.getMessage());
        }

        return ret;
    }

    /**
     * Writes data to an arbitrary file in the platform default charset, replacing it; errors are
     * only logged.
     */
    static void writeToFile(String data, File file) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (!file.exists() ) {
                file.createNewFile();
            }
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
        }
        catch(Exception ex){
            Log.e("Exception", "Error al escribir archivo: " + ex.getMessage().toString());
        }
    }

    /**
     * Reads a file as its lines joined without separators; returns "" on error.
     */
    static String readToFile(File file) {
        String result = "";
        try {
            FileReader fr = new FileReader(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(fr);
            BufferedReader r = new BufferedReader(new FileReader(file.getAbsolutePath()));
            String linea = "";

            while (true) {
                linea = r.readLine();

                if (linea == null) break;

                result += linea;
            }
            reader.close();
            r.close();
        }
        catch (Exception ex) {
            Log.e("Exception", "Error al leer archivo: " + ex.getMessage().toString());
        }

        return result;
    }

    // Escalado proporcional en memoria, sin tocar disco
    static Bitmap scaleDown(Bitmap source, int maxDim) {
        // Shrinks only, keeping the aspect ratio: 4000 by 3000 with maxDim 1000 gives a ratio of
        // 0.25 and 1000 by 750; a source already within maxDim is returned as is, not copied.
        int w = source.getWidth();
        int h = source.getHeight();
        float ratio = Math.min(1f, (float) maxDim / Math.max(w, h));
        if (ratio >= 1f) return source;
        int nw = Math.round(w * ratio);
        int nh = Math.round(h * ratio);
        return Bitmap.createScaledBitmap(source, nw, nh, true);
    }

    // Bitmap -> Base64 JPEG con calidad controlada
    static String bitmapToBase64(Bitmap bmp, int quality) {
        // Single-line Base64 (NO_WRAP) of a JPEG at the given quality; a null bitmap gives null.
        if (bmp == null) return null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    // Reduce tamaño y ajusta calidad hasta estar cerca del tope de kB
    static String bitmapToBase64Capped(Bitmap bmp, int maxDim, int maxKB) {
        // Scales down to maxDim, then lowers JPEG quality in steps of 5 from 85 until the bytes
        // fit maxKB.
        if (bmp == null) return null;

        // 1) reescalar
        Bitmap scaled = scaleDown(bmp, maxDim);

        // 2) iterar calidad hasta un tope razonable
        int q = 85;
        // At most six encodings, at 85, 80, 75, 70, 65 and 60; the one at 60 is returned even if
        // it is still above maxKB.
        while (true) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, q, baos);
            byte[] data = baos.toByteArray();
            if (data.length <= maxKB * 1024 || q <= 60) {
                return Base64.encodeToString(data, Base64.NO_WRAP);
            }
            q -= 5;
        }
    }

    /**
     * The DEFAULT flag inserts a line break every 76 output characters.
     */
    static String convertByteArrayToString(byte[] input) {
        return Base64.encodeToString(input, Base64.DEFAULT);
    }

    static byte[] convertStringBase64ToByteArray(String input) {
        return Base64.decode(input.getBytes(), Base64.DEFAULT);
    }

    static String Base64Encode(String txt) {
        return Base64.encodeToString(txt.getBytes(), Base64.DEFAULT);
    }

    /**
     * Replaces every - with = and every " with 2 before decoding; for example QQ-- becomes QQ==.
     */
    static String ArreglaBase64(String txt) {
        if (txt.contains("-"))
            txt = txt.replace("-", "=");

        if (txt.contains("\""))
            txt = txt.replace("\"", "2");

        return txt;
    }

    /**
     * Decodes Base64 after that repair and returns "" on any error; the bytes become text in the
     * platform charset.
     */
    static String Base64Decode(String txt) {
        try {
            txt = ArreglaBase64(txt);
            return new String(Base64.decode(txt.getBytes(), Base64.DEFAULT));
        } catch (Exception ex) {
            return "";
        }
    }
    // Variante que no bloquea el hilo de UI
    private boolean isConnectedLocal(Context context) {
        // Local check with no request: on API 23 and later the active network must report WiFi,
        // cellular or ethernet transport, and before that it must report being connected.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network net = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            return caps != null && (
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            );
        } else {
            NetworkInfo ni = cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        }
    }
    /**
     * Probe that treats a body of true as up and false as down, and otherwise accepts any 2xx
     * status; errors, timeouts and a missing stream all count as down.
     */
    private boolean checkServerConnection() {
        HttpURLConnection http = null;
        BufferedReader br = null;
        boolean ok = false;

        try {
            URL url = new URL("https://www.evdetor.com/ServiceUrlFaceId.aspx?method=conexion");
            http = (HttpURLConnection) VersionActivityGate.OpenConnection(url);

            http.setInstanceFollowRedirects(true);
            http.setUseCaches(false);
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(READ_TIMEOUT_MS);
            http.setRequestMethod("GET");
            http.setRequestProperty("Accept", "text/plain");
            http.setRequestProperty("User-Agent", "CRApp/1.0 (Android)");

            // Non-2xx responses are read through the error stream, so the body check still applies
            // to them.
            int code = http.getResponseCode();
            InputStream isOk = null, isErr = null;
            if (code >= 200 && code < 300) {
                isOk = http.getInputStream();
            } else {
                isErr = http.getErrorStream();
            }
            InputStream in = (isOk != null) ? isOk : isErr;
            if (in == null) return false;

            br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder(32);
            String line;
            while ((line = br.readLine()) != null) sb.append(line);

            String body = sb.toString().trim();
            if ("true".equalsIgnoreCase(body)) {
                ok = true;
            } else if ("false".equalsIgnoreCase(body)) {
                ok = false;
            } else {
                // Si responde 2xx, con esto alcanza.
                ok = (code >= 200 && code < 300);
            }

        } catch (Exception e) {
            ok = false;
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignore) {}
            try { if (http != null) http.disconnect(); } catch (Exception ignore) {}
        }
        return ok;
    }
    /**
     * Sets the connection label on the UI thread; does nothing without an activity or when it has
     * no txt_conexion view.
     */
    private void updateUi(Activity activity, boolean conectado) {
        if (activity == null) return;
        TextView t = activity.findViewById(R.id.txt_conexion);
        if (t != null) {
            activity.runOnUiThread(() -> t.setText(conectado ? "Conexión CR: ¡Conectado!" : "Conexión CR: ¡Sin Conexión!"));
        }
    }
    /**
     * Reachability from local network state only, shown on the label when an activity is given.
     * When offline it also empties ARCHIVO_LOG_INTERNET through the queued writer.
     */
    public boolean tieneInternetSync(Context context, Activity activity) {
        boolean conectado = isConnectedLocal(context);
        updateUi(activity, conectado);
        if (!conectado) {
            writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_LOG_INTERNET, context));
        }
        return conectado;
    }

    /**
     * Older check: an offline state is answered locally; otherwise a cached answer newer than
     * TTL_MS is reused, the main thread gets true at once, and a worker waits up to 2 s for
     * tools2025's answer.
     */
    public boolean tieneInternetSync_old(Context context, Activity activity) {

        if (!isConnectedLocal(context)) {
            updateUi(activity, false);
            writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_LOG_INTERNET, context));
            return false;
        }

        long ahora = System.currentTimeMillis();
        long delta = ahora - lastCheckedAt;
        // A negative delta, as after a clock change, skips the cache.
        if (delta >= 0 && delta <= TTL_MS) {
            boolean cached = lastResult;
            updateUi(activity, cached);
            return cached;
        }

        // Si estás en MAIN, no bloquees: devolvé true
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateUi(activity, true);
            return true;

        }

        // En WORKER: hacelo sincrónico, con RESULTADO VISIBLE.
        final boolean[] result = { false };
        // The latch lets this worker block on the async callback; result stays false if the
        // callback never arrives.
        CountDownLatch latch = new CountDownLatch(1);
        new tools2025().tieneInternet(context, activity, (ok) -> {
            result[0] = ok;
            latch.countDown();
        });

        try {
            latch.await(2, TimeUnit.SECONDS); // tope 2s
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A timeout or an interrupt returns false.
        return result[0];
    }

    /**
     * Boxed form of tieneInternetSync, used across the code as the network gate.
     */
    public Boolean tieneInternet(Context context, Activity activity) {
        return tieneInternetSync(context, activity);
    }

    /**
     * WiFi first, then mobile, both through the per-type NetworkInfo API.
     */
    private Boolean estaConectado(Context context) {
        return (conectadoWifi(context)) ? true : conectadoRedMovil(context);
    }

    private Boolean conectadoWifi(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                if (info != null)
                    if (info.isConnected())
                        return true;
            }

            return false;
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
    }

    private Boolean conectadoRedMovil(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                if (info != null)
                    if (info.isConnected())
                        return true;
            }

            return false;
        } catch (Exception ex) {
            ex.getMessage();
            return false;
        }
    }

    /**
     * Replaces the stored dialog with a new non-cancellable one; an empty title or message is left
     * unset. A failure dismisses whatever is stored and is logged.
     */
    public static void show_loading(Context context, String titulo, String mensaje) {
        try {
            loading = new ProgressDialog(context);

            if (!titulo.isEmpty())
                loading.setTitle(titulo);

            if (!mensaje.isEmpty())
                loading.setMessage(mensaje);

            loading.setCancelable(false);
            loading.show();

        } catch (Exception ex) {
            hide_loading();
            log_croll(context, "EX:545487123469 ERROR: " + ex.getMessage());
        }
    }

    /**
     * Dismisses the last dialog show_loading created; the reference itself is kept.
     */
    public static void hide_loading() {
        if (loading != null)
            loading.dismiss();
    }

    /**
     * Returns {1} when automatic time is on and the whole-hour zone offset equals GMT_DISPO;
     * otherwise returns the array from ws_bg().VALIDA_HORA, or {-2, message} when that call
     * throws.
     */
    static public Object[] hora_dispo_valida(Context context) {
        Map<String, Object> configuracion = READ_CONFIG(context);
        double gmt_dispo = Double.parseDouble(configuracion.get("GMT_DISPO").toString());
        String cod_cli = configuracion.get("COD_CLI").toString();
        boolean horaAutomatica = isTimeAutomatic(context);
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        // Integer division keeps whole hours only: an offset of -10 800 000 ms gives -3 and gmt
        // -3.0, and a -03:30 zone also gives -3.0.
        int hora = offset / (60 * 60 * 1000);
        // An offset of 0 builds the string +0, which parses as 0.0.
        double gmt = Double.parseDouble((offset >= 0 ? "+" : "-") + Math.abs(hora));


        if (horaAutomatica && gmt == gmt_dispo) {
            return new Object[]{1};
        } else {
            try {
                return new ws_bg().VALIDA_HORA(context, cod_cli);
            } catch (Exception e) {
                e.printStackTrace();
                return new Object[]{-2, e.getMessage()};
            }
        }

    }

    /**
     * Same check, delegating to ws().VALIDA_HORA_old; only InterruptedException becomes {-2,
     * message}.
     */
    static public Object[] hora_dispo_valida_old(Context context) {
        Map<String, Object> configuracion = READ_CONFIG(context);
        double gmt_dispo = Double.parseDouble(configuracion.get("GMT_DISPO").toString());
        String cod_cli = configuracion.get("COD_CLI").toString();
        boolean horaAutomatica = isTimeAutomatic(context);
        Calendar calendar = Calendar.getInstance();
        TimeZone timeZone = calendar.getTimeZone();
        int offset = timeZone.getOffset(calendar.getTimeInMillis());
        int hora = offset / (60 * 60 * 1000);
        double gmt = Double.parseDouble((offset >= 0 ? "+" : "-") + Math.abs(hora));


        if (horaAutomatica && gmt == gmt_dispo) {
            return new Object[]{1};
        } else {
            try {
                return new ws().VALIDA_HORA_old(context, cod_cli);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                return new Object[]{-2, ie.getMessage()};
            }
        }

    }

    /**
     * Returns null when StrDate does not match format.
     */
    public static Date stringDateToDate(String StrDate, SimpleDateFormat format) {
        Date dateToReturn = null;

        try {
            dateToReturn = format.parse(StrDate);
        } catch (ParseException e) {
            e.printStackTrace();

        }

        return dateToReturn;
    }

    /**
     * Reads the global automatic-time setting, treating an unset value as 0.
     */
    public static boolean isTimeAutomatic(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 1;
    }

    public static boolean isZoneAutomatic(Context c) {
        return Settings.Global.getInt(c.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 1;
    }

    /**
     * Target height is newHeight in dp times screen density, and the width keeps the aspect:
     * newHeight 100 at density 2.0 gives 200, and a 400 by 300 photo becomes 266 by 200 after
     * truncation.
     */
    public static Bitmap scaleDownBitmap(Bitmap photo, int newHeight, Context context) {
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;

        int h = (int) (newHeight * densityMultiplier);
        int w = (int) (h * photo.getWidth() / ((double) photo.getHeight()));

        photo = Bitmap.createScaledBitmap(photo, w, h, true);

        return photo;
    }

    /**
     * Stores the current time as ddMMyyyyHHmmss in the sync-token file through the queued writer.
     */
    public static void set_token_sincro(Context context) {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");
        String token = simpleDateFormat.format(calendar.getTime());
        writeToFileConfig(token, context, getStringVar(R.string.ARCHIVO_TOKEN_SINCRO, context));
    }

    public static void del_token_sincro(Context context) {
        writeToFileConfig("", context, getStringVar(R.string.ARCHIVO_TOKEN_SINCRO, context));
    }

    public static String get_token_sincro(Context context) {
        return readFromFileConfig(context, getStringVar(R.string.ARCHIVO_TOKEN_SINCRO, context));
    }

    /**
     * Adds or removes fecha in the comma-separated holiday list, keeping the other entries in
     * order. Example: the list d1,d2, with fecha d2 and es_feriado false becomes d1,, while fecha
     * d3 with true gives d1,d2,d3,.
     */
    public static void set_feriado(String fecha, Context context, boolean es_feriado) {
        String feriados = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_DIAS_FERIADOS, context));
        StringBuilder feriados_array = new StringBuilder();

        if (!feriados.isEmpty())
        {
            String[] feriados_datos = feriados.split(",");

            for (String dia : feriados_datos) {
                if (dia.equals(fecha)) {
                    if (es_feriado) {
                        feriados_array.append(dia + ",");
                    }
                } else {
                    //EXISTE OTRO DIA EN LA LISTA, AGREGA
                    feriados_array.append(dia + ",");
                }
            }
        }
        // A holiday not yet in the list is added at its end.
        if (es_feriado && !Arrays.asList(feriados.split(",")).contains(fecha)) {
            // This also covers the empty list, where split gives one empty item.
            feriados_array.append(fecha + ",");
        }

        writeToFileConfig(feriados_array.toString(), context, getStringVar(R.string.ARCHIVO_DIAS_FERIADOS, context));
    }

    /**
     * Online, asks the server and caches the answer in the holiday list; offline, looks fecha up
     * in that list. An interrupted request or an empty list returns false.
     */
    public static boolean es_feriado(String fecha, Context context) {
        if (new tools().tieneInternet(context, null)) {
            try {
                boolean es_feriado = new ws().ES_DIA_FERIADO_WS(context, fecha);
                set_feriado(fecha, context, es_feriado);

                return es_feriado;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            String feriados = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_DIAS_FERIADOS, context));

            if (!feriados.isEmpty()) {
                String[] feriados_datos = feriados.split(",");
                boolean es_feriado = false;

                for (String dia : feriados_datos) {
                    if (dia.equals(fecha)) {
                        es_feriado = true;
                    }
                }

                return es_feriado;
            }
        }
        return false;
    }

    /**
     * Login data as ¶ fields; an empty file yields one empty element.
     */
    public static Object[] get_datos_usu_login(Context context) {
        String datos_usu_login = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_LOGIN, context));
        return datos_usu_login.split("¶");
    }

    /**
     * Same for the round login file.
     */
    public static Object[] get_datos_usu_login_ronda(Context context) {
        String datos_usu_login = readFromFileConfig(context, getStringVar(R.string.ARCHIVO_LOGIN_RONDA, context));
        return datos_usu_login.split("¶");
    }

    /**
     * Formats field 1 and up to 15 characters of field 2 as field1(field2); a field 2 of 20
     * characters keeps its first 15 followed by .... Any missing data gives S/I.
     */
    public static String userNameFormat(Context context) {
        try {
            Object[] user = get_datos_usu_login(context);

            if (user != null)
                if (user.length > 1)
                    return user[1].toString().trim() + "(" + (user[2].toString().length() > 15 ? user[2].toString().substring(0, 15) + "..." : user[2].toString()) + ")";
                else
                    return "S/I";
            else
                return "S/I";
        } catch (Exception ex) {
            return "S/I";
        }
    }

    /**
     * Marks that a location request was started and delegates to GetGeolocalizacion_2025.
     */
    public void GetGeolocalizacion(final Context context) {
        entroGeolocalizacion = true;
        GetGeolocalizacion_2025(context);
    }
    /**
     * Fused location: without a location permission it returns at once. It first tries the cached
     * last location and then, from the success listener, registers for fresh updates, so no update
     * request is made unless getLastLocation succeeds.
     */
    public void GetGeolocalizacion_2025(Context context) {
        Log.d("Location", "Inicio GetGeolocalizacion_2025: ");
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (fusedLocationClient == null) {
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
        }

        String metros_ubicacion_archivo_str = readFromFileConfig(context, "metros_ubicacion.croll");
        String minutos_ubicacion_archivo_str = readFromFileConfig(context, "minutos_ubicacion.croll");

        // Accuracy limit from metros_ubicacion.croll, 30 m when the file is empty or holds 0.
        int metros_ubicacion_captura = !metros_ubicacion_archivo_str.isEmpty() && Integer.parseInt(metros_ubicacion_archivo_str) != 0 ? Integer.parseInt(metros_ubicacion_archivo_str) : 30;
        // antigüedad máxima aceptada de la ubicación (si está vacío o =0, solo aceptar últimos 2 min)
        int minutos_ubicacion_captura = minutos_ubicacion_archivo_str.isEmpty() ? 0 : Integer.parseInt(minutos_ubicacion_archivo_str);
        // An empty or 0 minute setting still limits the cached location to 2 minutes: the cutoff
        // is now minus 120 000 ms.
        long tiempo_limite = System.currentTimeMillis() - (minutos_ubicacion_captura > 0 ? minutos_ubicacion_captura : 2) * 60 * 1_000L;

        // Paso 1: obtener última ubicación de caché
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {

            // The cached location sets the filtered fields and seeds the movement reference only
            // when it has no accuracy or an accuracy within the limit and is newer than the
            // cutoff; the raw fields take it regardless.
            if (location != null) {
                geo_latitud_actual_sinFiltro = location.getLatitude();
                geo_longitud_actual_sinFiltro = location.getLongitude();
                geo_provider_utilizado_sinFiltro = location.getProvider();

                int precision_metros_final = metros_ubicacion_captura > 0 ? metros_ubicacion_captura : 30;
                if ((!location.hasAccuracy() || location.getAccuracy() <= precision_metros_final) && location.getTime() >= tiempo_limite) {
                    tools.geo_latitud_actual = geo_latitud_actual_sinFiltro;
                    tools.geo_longitud_actual = geo_longitud_actual_sinFiltro;
                    tools.geo_provider_utilizado = geo_provider_utilizado_sinFiltro;
                    // Guardar datos iniciales para la lógica de movimiento
                    ultimaLat = location.getLatitude();
                    ultimaLon = location.getLongitude();
                    ultimaHora = location.getTime();
                    Log.d("Location", "Ubicación rápida de caché usada: " + location);
                }
            }

            // Paso 2: solicitar ubicación nueva en segundo plano
            solicitarUbicacionNueva(context, metros_ubicacion_captura, minutos_ubicacion_captura);
        });

    }

    /**
     * Asks for high-accuracy fixes every 3 s, at most every 2 s. Each call first removes the
     * callback of the previous one, and StopGetGeolocalizacion_2025 removes the one stored last.
     */
    private void solicitarUbicacionNueva(Context context, int metros_ubicacion, int minutos_ubicacion) {
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(3000)   // actualizar cada 3 s
                .setFastestInterval(2000);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Removes the previous callback first, so repeated calls never leave two registered.
        StopGetGeolocalizacion_2025();
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) return;

                Location nuevaLocation = locationResult.getLastLocation();
                if (nuevaLocation == null) return;

                geo_latitud_actual_sinFiltro = nuevaLocation.getLatitude();
                geo_longitud_actual_sinFiltro = nuevaLocation.getLongitude();
                geo_provider_utilizado_sinFiltro = nuevaLocation.getProvider();

                // Both limits come from GetGeolocalizacion_2025, where metros is never 0, so the
                // accuracy check below always runs; the age check runs only when a minute count is
                // configured, unlike the 2-minute cutoff applied to the cached location.
                long ahora = System.currentTimeMillis();
                long tiempo_limite = ahora - ((minutos_ubicacion > 0 ? minutos_ubicacion : 2) * 60 * 1_000L);

                // ---------- filtros estrictos ----------
                if (metros_ubicacion > 0 && nuevaLocation.hasAccuracy() && nuevaLocation.getAccuracy() > (metros_ubicacion > 0 ? metros_ubicacion : 30)) {
                    MiniLog.add(contexto_app, "Descartada precisión: " + nuevaLocation.getAccuracy() + "m / " + metros_ubicacion + "m");
                    Log.d("Ubicacion", "Ubicación descartada por baja precisión: " + nuevaLocation.getAccuracy() + "m");
                    return;
                }

                if (minutos_ubicacion > 0 && nuevaLocation.getTime() < tiempo_limite) {
                    MiniLog.add(contexto_app, "Descartada antigüedad > "+tiempo_limite+"min");
                    Log.d("Ubicacion", "Ubicación descartada por antigüedad");
                    return;
                }
                // ---------------------------------------

                // distancia y velocidad con la última válida
                float[] resultado = new float[1];
                Location.distanceBetween(ultimaLat, ultimaLon,
                        nuevaLocation.getLatitude(), nuevaLocation.getLongitude(), resultado);
                float distancia = resultado[0];
                // Whole seconds between this position and the last accepted one; under 1 s the
                // speed checks are skipped.
                long delta = (nuevaLocation.getTime() - ultimaHora) / 1000;

                if (ultimaHora > 0 && delta > 0) {
                    // Example: 100 m in 5 s is (100 / 5) × 3.6 = 72 km/h, above 40, so it is
                    // dropped as a jump; 15 m in 60 s is 0.9 km/h.
                    float velocidadKmh = (distancia / delta) * 3.6f;
                    if (velocidadKmh > VELOCIDAD_MAX_KMH) {
                        MiniLog.add(contexto_app, "Salto descartado (velocidad irreal): " + velocidadKmh + " km/h");
                        Log.d("Ubicacion", "Salto descartado (velocidad irreal): " + velocidadKmh + " km/h");
                        return;
                    }
                    // ignorar si está dentro de un radio estable y no es muy viejo
                    if (distancia < RADIO_QUIETUD_METROS && System.currentTimeMillis() - ultimaHora < 5 * 60_000) {
                        MiniLog.add(contexto_app, "Zona de quietud, ignorada (D: " + distancia + ")");
                        Log.d("Ubicacion", "Posición dentro de la zona de quietud, ignorada (D: " + distancia + ")");
                        return;
                    }
                    // movimiento mínimo
                    if (velocidadKmh < VELOCIDAD_MIN_KMH && distancia < DISTANCIA_MINIMA_MOVIMIENTO) {
                        // Closer recent positions already returned at the stillness check, so this
                        // branch is reached only when the last accepted position is at least five
                        // minutes old.
                        agregarYSuavizar(nuevaLocation);
                        return;
                    }
                }

                // guardar ubicación aceptada
                tools.geo_latitud_actual = nuevaLocation.getLatitude();
                tools.geo_longitud_actual = nuevaLocation.getLongitude();
                tools.geo_provider_utilizado = nuevaLocation.getProvider();
                MiniLog.add(contexto_app, "Ubicación válida → Lat: " + tools.geo_latitud_actual + " Lon: " + tools.geo_longitud_actual);
                // actualizar última usada
                ultimaLat = nuevaLocation.getLatitude();
                // The reference moves only here, so rejected, ignored and smoothed positions never
                // change it.
                ultimaLon = nuevaLocation.getLongitude();
                ultimaHora = nuevaLocation.getTime();

                Log.d("Location", "Ubicación nueva obtenida: " + nuevaLocation);
            }
        };

        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback,Looper.getMainLooper());
    }

    /**
     * Static so screens can stop updates without an instance; does nothing until a callback has
     * been registered.
     */
    public static void StopGetGeolocalizacion_2025(){
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            Log.d("Location", "Obtención de Ubicación detenida.");
        }
    }

    /**
     * Smooths slow positions. It drops one with accuracy over 20 m and publishes it raw when its
     * speed from the last accepted position exceeds 1 km/h. Otherwise it buffers it, averages the
     * buffer without points more than 15 m from its centre, and ignores a new centre that jumps
     * over 15 m from the previous one. It never moves ultimaLat, ultimaLon or ultimaHora.
     */
    private void agregarYSuavizar(Location nuevaLocation) {
        // filtro de precisión
        if (nuevaLocation.hasAccuracy() && nuevaLocation.getAccuracy() > 20f) {
            MiniLog.add(contexto_app, "Suavizado, Descartado precisión: " + nuevaLocation.getAccuracy() + "m");
            Log.w("Suavizado", "Descartado por baja precisión: " + nuevaLocation.getAccuracy() + "m");
            return;
        }

        // validar velocidad real
        if (ultimaHora > 0) {
            float[] resultado = new float[1];
            Location.distanceBetween(
                    ultimaLat, ultimaLon,
                    nuevaLocation.getLatitude(), nuevaLocation.getLongitude(),
                    resultado
            );
            float distancia = resultado[0];
            long delta = (nuevaLocation.getTime() - ultimaHora) / 1000; // segundos

            if (delta > 0) {
                float velocidadKmh = (distancia / delta) * 3.6f;
                if (velocidadKmh > VELOCIDAD_MIN_KMH) {
                    MiniLog.add(contexto_app, "Suavizado, Movimiento detectado (" + velocidadKmh + " km/h)");
                    Log.d("Suavizado", "Movimiento detectado (" + velocidadKmh + " km/h), no se aplica suavizado");
                    geo_latitud_actual = nuevaLocation.getLatitude();
                    geo_longitud_actual = nuevaLocation.getLongitude();
                    return;
                }
            }
        }

        // acumular en el buffer
        bufferUbicaciones.add(nuevaLocation);
        // Once six entries are held the oldest is dropped, keeping five.
        if (bufferUbicaciones.size() > MAX_BUFFER_SIZE) {
            bufferUbicaciones.remove(0);
        }

        // centro tentativo
        double latTentativa = 0, lonTentativa = 0;
        // The tentative centre is the plain mean of the buffered latitudes and longitudes.
        for (Location l : bufferUbicaciones) {
            latTentativa += l.getLatitude();
            lonTentativa += l.getLongitude();
        }
        latTentativa /= bufferUbicaciones.size();
        lonTentativa /= bufferUbicaciones.size();

        // filtrar outliers respecto al centro tentativo
        List<Location> filtradas = new ArrayList<>();
        for (Location l : bufferUbicaciones) {
            float[] resultado = new float[1];
            Location.distanceBetween(l.getLatitude(), l.getLongitude(), latTentativa, lonTentativa, resultado);
            float distCentro = resultado[0];
            // Example: four points within 5 m of the centre and one 30 m away; the far one is
            // dropped and the final centre averages the other four.
            if (distCentro <= 15f) {
                filtradas.add(l);
            } else {
                MiniLog.add(contexto_app, "Suavizado, descartado por outlier: " + distCentro + "m");
                Log.w("Suavizado", "Punto descartado por outlier: " + distCentro + "m");
            }
        }

        // With every point dropped, the raw position is published without updating the smoothed
        // centre.
        if (filtradas.isEmpty()) {
            MiniLog.add(contexto_app, "Suavizado, Todos los puntos descartados. Usando ubicación cruda.");
            Log.w("Suavizado", "Todos los puntos descartados. Usando ubicación cruda.");
            geo_latitud_actual = nuevaLocation.getLatitude();
            geo_longitud_actual = nuevaLocation.getLongitude();
            return;
        }

        // promedio final
        double lat = 0;
        double lon = 0;
        for (Location l : filtradas) {
            lat += l.getLatitude();
            lon += l.getLongitude();
        }
        lat /= filtradas.size();
        lon /= filtradas.size();

        // filtro de estabilidad
        if (ultimaLatSuavizada != 0 && ultimaLonSuavizada != 0) {
            float[] resultado = new float[1];
            Location.distanceBetween(ultimaLatSuavizada, ultimaLonSuavizada, lat, lon, resultado);
            float saltoCentro = resultado[0];
            // Jump check against the last smoothed centre; an ignored centre is not stored, so the
            // next one is compared with the same older centre.
            if (saltoCentro > 15f) {
                MiniLog.add(contexto_app, "Suavizado, se desplazó bruscamente: " + saltoCentro + "m → Ignorado");
                Log.w("Suavizado", "Centro suavizado se desplazó bruscamente: " + saltoCentro + "m → Ignorado");
                return;
            }
        }

        // guardar válida
        geo_latitud_actual = lat;
        geo_longitud_actual = lon;
        ultimaLatSuavizada = lat;
        ultimaLonSuavizada = lon;
        MiniLog.add(contexto_app, "Suavizado, válida → Lat: " + lat + " Lon: " + lon);
        Log.d("Location", "Ubicación suavizada validada → Lat: " + lat + " Lon: " + lon);
    }

    /**
     * Loads the app's store listing page on a new thread, reads the text of the eighth element
     * matching the selector, strips its dots and compares it with 500, from the built-in 5.0.0.
     * Any failure, such as a changed page layout, returns false.
     */
    public static boolean valida_version(final Activity activity) {
        final boolean[] debe_actualizar = {false};

        try {
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Document doc = Jsoup.connect("https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "&hl=it")
                                .timeout(30000)
                                .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                                .referrer("http://www.google.com")
                                .get();

                        Elements masinfo = doc.select(".hAyfc .htlgb");
                        String str = masinfo.get(7).ownText();
                        int player_store_version = Integer.parseInt(str.replace(".", ""));

                        // Example: a listed 5.1.2 becomes 512, above 500, so an update is due.
                        if (Integer.parseInt("5.0.0".replace(".", "")) < player_store_version) {
                            debe_actualizar[0] = true;
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            thread.start();
            // join blocks the caller until the thread ends, which can take up to the 30 s page
            // timeout, so this must not run on the UI thread.
            thread.join();
        } catch (Exception ex) {
            ex.getMessage();
        }

        return debe_actualizar[0];
    }

    /**
     * Re-downloads the config for the linked client after checking, in order, that the device is
     * linked, no employee download is running and a network is present; each failed check shows an
     * alert and stops.
     */
    public void reconfig_app(Context context, Activity activity, String accion) {
        final String PASS_ENROL = READ_CONFIG(context).get("PASS_ENROL").toString();

        if (GET_CODCLI(context).isEmpty() || GET_CODCLI(context).equals("ERROR"))
        {
            tools.showAlert("", "Dispositivo no vinculado.", new ContextThemeWrapper(context, R.style.myDialog));
            return;
        }

        if (bajando_colaboradores) {
            tools.showAlert("", "En proceso de obtención de colaboradores espere para reconfigurar.", new ContextThemeWrapper(context, R.style.myDialog));
            return;
        }

        if (new tools().tieneInternet(context, activity) == false) {
            tools.showAlert("EvdeTor ®", context.getString(R.string.mensaje_sin_internet), context);
            return;
        }

        try {
            new ws().GET_CONFIG(GET_CODCLI(context), context);

            tools.showAlert("", "FaceID Reconfigurado correctamente.", context);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Great-circle distance in whole metres by the spherical law of cosines. Example: (0, 0) to
     * (0, 1) gives an angle of 1 degree, which the factors below turn into about 111 189 m.
     */
    public static int DistanciaEntreDosPuntos(double latitudA, double longitudA, double latitudB, double longitudB) {
        // convierto los grados en radianes
        latitudA = latitudA * Math.PI / 180;
        latitudB = latitudB * Math.PI / 180;
        longitudA = longitudA * Math.PI / 180;
        longitudB = longitudB * Math.PI / 180;

        // aplico la fórmula
        double distancia;

        try {
            distancia = Math.acos((Math.sin(latitudA) * Math.sin(latitudB)) + (Math.cos(latitudA) * Math.cos(latitudB)) * Math.cos(longitudA - longitudB));
        } catch (Exception ex) {
            return -4;
        }

        distancia = distancia * 180 / Math.PI;// lo convierto en grados
        // 60 × 1.1515 turns degrees into statute miles, 1.609344 turns miles into kilometres and
        // 1000 turns kilometres into metres.
        distancia = distancia * 60 * 1.1515 * 1.609344 * 1000;// convierto en metros

        return (int) distancia;
    }

    /**
     * For CL and UY, drops the part after - or, without a -, the last character: 12345678-9 and
     * 123456789 both give 12345678. Input containing any letter, or from another country, comes
     * back unchanged.
     */
    public static String formatear_cedula(String pin, String pais) {
        if (containsLetters(pin))
            return pin;

        if (!pais.equals("CL") && !pais.equals("UY"))
            return pin;

        if (pin.contains("-"))
            return pin.split("-")[0];

        return pin.substring(0, pin.length() - 1);
    }

    public static boolean containsLetters(String input) {
        for (char c : input.toCharArray()) {
            if (Character.isLetter(c)) {
                return true; // si encontramos una letra, retornamos true
            }
        }
        return false; // si no se encontraron letras
    }

    /**
     * Returns the configured enrolment prompt; READ_CONFIG always fills this key, using INGRESAR
     * CÉDULA when the file lacks it, so the fallback here applies only if the lookup throws.
     */
    public static String get_texto_enrol(String pin, Context context) {
        Map<String, Object> configuracion = READ_CONFIG(context);
        String texto = "";

        try {
            texto = configuracion.get("MENSAJE_ENROLAMIENTO").toString();
        } catch (Exception ex) {
            texto = "INGRESAR CÉDULA:";
        }

        return texto;
    }
    /**
     * English text when codPais is US, Spanish otherwise.
     */
    public static String textFlotanteEnrol(){
        if(codPais.equals("US"))
            return "Line up to the blue square";

        return "Alineate al cuadro azul";
    }
    /**
     * Compares the first detected face rectangle with the target box. Every edge within the
     * tolerance means optimal, with a hold-still message. Otherwise the first hint that matches
     * wins, tried in this order: too close, left, down, right, up; a case matching none keeps the
     * come-closer text.
     */
    public static Object[] enEnrolamientoOptimo(FaceRectangle[] rectangle) {
        //x1 y1 x2 y2 coordenadas de la cara
        //   izq arriba derecha abajo
        boolean en_enrolamiento_optimo = false;
        // Come closer is the default; with the initial Left of 59 and tolerance of 40, x1 must lie
        // between 19 and 99 for that edge to count as aligned.
        String mensaje = codPais.equals("US") ? "Come closer slowly" : "Acércate lentamente";

        //Si la cara no está dentro del área delimitada
        if (rectangle[0].x1 < (EnrolamientoOptimoLeft - EnrolamientoOptimoTolerancia) || rectangle[0].x1 > (EnrolamientoOptimoLeft + EnrolamientoOptimoTolerancia) || rectangle[0].y1 < (EnrolamientoOptimoTop - EnrolamientoOptimoTolerancia) || rectangle[0].y1 > (EnrolamientoOptimoTop + EnrolamientoOptimoTolerancia) || rectangle[0].x2 > (EnrolamientoOptimoRight + EnrolamientoOptimoTolerancia) || rectangle[0].x2 < (EnrolamientoOptimoRight - EnrolamientoOptimoTolerancia) || rectangle[0].y2 > (EnrolamientoOptimoBottom + EnrolamientoOptimoTolerancia) || rectangle[0].y2 < (EnrolamientoOptimoBottom - EnrolamientoOptimoTolerancia)) {
            // A face extending past the box on all four sides is too close.
            if (rectangle[0].x1 < EnrolamientoOptimoLeft && rectangle[0].y1 < EnrolamientoOptimoTop && rectangle[0].x2 > EnrolamientoOptimoRight && rectangle[0].y2 > EnrolamientoOptimoBottom) {
                //aleja
                mensaje = codPais.equals("US") ? "Walk away slowly" : "Aléjate lentamente";
            } else if (rectangle[0].x1 < EnrolamientoOptimoLeft && rectangle[0].x2 < EnrolamientoOptimoRight) {
                //Si la explorada esta a la izquierda del area delimitada, mover a izquierda
                mensaje = codPais.equals("US") ? "Move cell phone to the left" : "Mueve celular a la izquierda";
            } else if (rectangle[0].y1 > EnrolamientoOptimoTop && rectangle[0].y2 > EnrolamientoOptimoBottom) {
                //Si la explorada esta abajo del area delimitada, mover hacia abajo
                mensaje =  codPais.equals("US") ? "Move cell phone down" : "Mueve celular hacia abajo";
            } else if (rectangle[0].x2 > EnrolamientoOptimoRight && rectangle[0].x1 > EnrolamientoOptimoLeft) {
                mensaje =  codPais.equals("US") ? "Move cell phone to the right" : "Mueve celular hacia la derecha";
            } else if (rectangle[0].y1 < EnrolamientoOptimoTop && rectangle[0].y2 < EnrolamientoOptimoBottom) {
                mensaje =  codPais.equals("US") ? "Move cell phone up" : "Mueve celular hacia arriba";
            }
        } else {
            en_enrolamiento_optimo = true;
            mensaje =  codPais.equals("US") ? "Do not move." : "No te muevas.";
        }

        return new Object[]{en_enrolamiento_optimo, mensaje};
    }

    /**
     * Sizes the square target box from the view: border width and tolerance double above a 960 px
     * height, the top offset grows with height, and the side is 72 % of the width minus the
     * border. Example: 720 by 1280 gives border 68, tolerance 80, Left 34 + 100.8 = 134.8, Top 34
     * + 358.4 = 392.4, Right 134.8 + 518.4 − 68 = 585.2 and Bottom 392.4 + 518.4 − 68 = 842.8.
     */
    public static void setMedidasCuadroAzul(int widthView, int heightView) {
        int porcentajePositionWidth = 14;
        int porcentajePositionHeight = 5;
        int porcentajeResolucionCamara = 28;
        float anchoCuadroBordeAzul = 34f;
        float toleranciaOpt = 40f; //Tolerancia en Pixeles (px)

        if (heightView <= 640) {
            porcentajeResolucionCamara = 28;
            porcentajePositionHeight = 20;
        } else if (heightView <= 960) {
            porcentajePositionHeight = 25;
            porcentajeResolucionCamara = 28;
            porcentajePositionHeight = 25;
        } else if (heightView <= 1440) {
            anchoCuadroBordeAzul *= 2;
            toleranciaOpt *= 2;
            porcentajeResolucionCamara = 28;
            porcentajePositionHeight = 28;
        } else if (heightView <= 1920) {
            anchoCuadroBordeAzul *= 2;
            toleranciaOpt *= 2;
            porcentajeResolucionCamara = 28;
            porcentajePositionHeight = 28;
        } else if (heightView > 1920) {
            anchoCuadroBordeAzul *= 2;
            toleranciaOpt *= 2;
            porcentajeResolucionCamara = 28;
            // Taller views derive the top percentage from the height: 2400 px gives 2400 / 55 = 43
            // %.
            porcentajePositionHeight = heightView / 55;
        }

        EnrolamientoAnchoBordeAzul = anchoCuadroBordeAzul;
        EnrolamientoOptimoTolerancia = toleranciaOpt;

        mPaintEnrolOptimTransparent.setStrokeWidth(EnrolamientoAnchoBordeAzul);//ancho borde del cuadro azul
        //BORDE AZUL
        EnrolamientoOptimoLeft = ((0 + (EnrolamientoAnchoBordeAzul / 2)) + (float) (porcentajePositionWidth / 100D) * widthView);
        EnrolamientoOptimoTop = ((0 + (EnrolamientoAnchoBordeAzul / 2)) + (float) (heightView * (porcentajePositionHeight / 100D)));
        EnrolamientoOptimoRight = (float) (EnrolamientoOptimoLeft + (widthView * ((100 - porcentajeResolucionCamara) / 100D))) - EnrolamientoAnchoBordeAzul;
        // Bottom also adds a width-based length, so the box is square whatever the view's aspect.
        EnrolamientoOptimoBottom = (float) (EnrolamientoOptimoTop + (widthView * ((100 - porcentajeResolucionCamara) / 100D))) - EnrolamientoAnchoBordeAzul;
    }

    /**
     * Device identifier from TelephonyManager, read only with READ_PHONE_STATE granted; any
     * exception, such as a security exception, gives "".
     */
    public static String GET_IMEI(Context context) {
        String imei = "";

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception ex) {
            imei = "";
        }

        return imei;
    }

    /**
     * Builds the request type list. Element 0 of the reply must read true before element 1 is
     * used; element 1 is Base64 text of ¶-separated items, each itself Base64 of ¶-separated
     * fields. A built-in entry with id_tipo -1 is always appended last.
     */
    public List<Map<String, Object>> getSolicitudesTipo(String cod_cli, String rut, Context context) {
        List<Map<String, Object>> solicitudesTipo = new ArrayList<>();
        Object[] listado = new ws().SolicitudesTipo(cod_cli, rut, context);
        boolean resultado = Boolean.parseBoolean(listado[0].toString());

        if (resultado) {
            final String[] tipo_solicitud_array = Base64Decode(listado[1].toString()).split("¶");

            for (int i = 0; i < tipo_solicitud_array.length; i++) {
                final String[] datos_solic = Base64Decode(tipo_solicitud_array[i]).split("¶");

                Map<String, Object> map_tipo_solicitud = new HashMap<>();

                map_tipo_solicitud.put("id_tipo", datos_solic[0]); //ID 0
                map_tipo_solicitud.put("tipo", datos_solic[1]); //tipo 1
                map_tipo_solicitud.put("ulog", datos_solic[2]); //ulogin 2
                map_tipo_solicitud.put("flog", datos_solic[3]); //flogin 3
                // A missing or non-numeric field 4 gives 0 hours.
                int horas_vencimiento = 0;
                try {
                    horas_vencimiento = Integer.parseInt(datos_solic[4]);
                } catch (Exception exs) {
                }

                map_tipo_solicitud.put("hrs_vence", horas_vencimiento); //VenceEn 4

                solicitudesTipo.add(map_tipo_solicitud);
            }
        }

        Map<String, Object> map_tipo_solicitud = new HashMap<>();

        map_tipo_solicitud.put("id_tipo", -1);
        map_tipo_solicitud.put("tipo", "Sugerencia al Desarrollador");
        map_tipo_solicitud.put("ulog", "");
        map_tipo_solicitud.put("flog", "");
        map_tipo_solicitud.put("hrs_vence", 0);

        solicitudesTipo.add(map_tipo_solicitud);

        return solicitudesTipo;
    }

    /**
     * Starts a version sync with a new sync token and repeats until SINCRONIZAR_WS_NUEVO reports
     * it finished; when offline it clears sincronizando and shows Sin conexión... on the sync
     * label.
     */
    public void SINCRONIZAR_VERSION_NUEVO(Activity activity) {
        if (new tools().tieneInternet(activity, activity)) {
            set_token_sincro(activity);
            String token_sincro = get_token_sincro(activity);
            boolean termino = false;

            try {
                termino = SINCRONIZAR_WS_NUEVO("SINCRONIZAR_VERSION", "0", "", token_sincro, activity);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (termino) {
                sincronizando = false;
            } else {
                sincronizando = true;
                // Each repeat is a recursive call that stores a new token before asking again.
                SINCRONIZAR_VERSION_NUEVO(activity);
            }
        } else {

            sincronizando = false;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    TextView mySincro = activity.findViewById(R.id.txt_sicronizando);

                    if (mySincro != null) {
                        mySincro.setText("Sin conexión...");
                        mySincro.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    /**
     * True while a version sync still has work left.
     */
    static boolean sincronizando = false;
    /**
     * Suffix for naming request threads; each thread increments it when it starts.
     */
    static int count_ws = 0;
    /**
     * Total fichas received across calls on this instance.
     */
    public int countDeSincro = 0;

    /**
     * Checks that a SINCRONIZAR_RUT reply belongs to the requested employee, whose rut must equal
     * rutSolicitado. A keySinc that splits on | into fewer than two parts, or whose second part is
     * not NEW, accepts on rut alone. With NEW it needs exactly three parts, part 0 equal to
     * flagModoObj and part 2 equal to keyRespuestaObj. Example: A|NEW|B accepts only when those
     * values are A and B.
     */
    static boolean EsFichaSincronizadaSolicitada(String rutSolicitado, String keySinc, Object flagModoObj, Object rutRespuestaObj, Object keyRespuestaObj) {
        if (rutSolicitado == null || flagModoObj == null || rutRespuestaObj == null || keyRespuestaObj == null || !rutSolicitado.equals(rutRespuestaObj.toString())) return false;
        // The -1 limit keeps empty trailing parts, so A|NEW| has three parts with an empty last
        // one.
        String[] key = keySinc == null ? new String[0] : keySinc.split("\\|", -1);
        if (key.length < 2 || !"NEW".equals(key[1])) return true;
        return key.length == 3 && key[0].equals(flagModoObj.toString()) && key[2].equals(keyRespuestaObj.toString());
    }

    /**
     * Runs one sync request on a new thread and blocks the caller until it ends, returning whether
     * the sync finished. Replies are §-separated records of ¶ fields: employee records are stored
     * in <rut>.croll and the main list, while command records delete, re-pin, re-enrol or end the
     * sync. Progress and errors go to the txt_sicronizando label.
     */
    public boolean SINCRONIZAR_WS_NUEVO(String flag_noti, String rut, String key_sinc, String token_sincro, Activity activity) throws InterruptedException {
        final boolean[] termino = {false};

        // While sincronizar_dinamico answers true, every flag except SINCRONIZAR_RUT returns true
        // here at once, without a request, after clearing the label.
        if (sincronizar_dinamico(activity) && !flag_noti.equals("SINCRONIZAR_RUT")) {
            termino[0] = true;

            activity.runOnUiThread(new Runnable() {
                public void run() {

                    TextView mySincro = activity.findViewById(R.id.txt_sicronizando);

                    if (mySincro != null) {
                        mySincro.setText("");
                        mySincro.setVisibility(View.VISIBLE);
                    }
                }
            });

            return termino[0];
        } else {
            // The worker fills termino[0]; the caller reads it only after join, which makes the
            // write visible.
            Thread thread = new Thread("ws_"+count_ws) {
                public void run() {
                    count_ws++;

                    String method = "nuevo_sincronizar";

                    //PARAMETROS
                    String data = "";
                    try {
                        // Form body: method, client code, device id, flag, rut, sync key and
                        // version 500 from 5.0.0, each URL-encoded as UTF-8.
                        data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("" + method, "UTF-8");
                        data += "&" + URLEncoder.encode("obj_COD_CLI", "UTF-8") + "=" + URLEncoder.encode("" + GET_CODCLI(activity), "UTF-8");
                        data += "&" + URLEncoder.encode("obj_IMEI", "UTF-8") + "=" + URLEncoder.encode("" + GET_ANDROID_ID(activity), "UTF-8");
                        data += "&" + URLEncoder.encode("obj_FLAG_NOTI", "UTF-8") + "=" + URLEncoder.encode("" + flag_noti, "UTF-8");
                        data += "&" + URLEncoder.encode("obj_RUT", "UTF-8") + "=" + URLEncoder.encode("" + rut, "UTF-8");
                        data += "&" + URLEncoder.encode("obj_KEY_SINC", "UTF-8") + "=" + URLEncoder.encode("" + key_sinc, "UTF-8");
                        data += "&" + URLEncoder.encode("obj_version", "UTF-8") + "=" + URLEncoder.encode("" + "5.0.0".replace(".", ""), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    String SERVER = "https://www.evdetor.com/ServiceUrlFaceId.aspx";

                    URL url = null;
                    try {
                        url = new URL(SERVER);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    String responseStr = "";

                    try {
                        URLConnection conexion = VersionActivityGate.OpenConnection(url);
                        conexion.setDoOutput(true);
                        // Only SINCRONIZAR_RUT sets explicit timeouts, 10 s to connect and 15 s to
                        // read.
                        if("SINCRONIZAR_RUT".equals(flag_noti)){
                            conexion.setConnectTimeout(10000);
                            conexion.setReadTimeout(15000);
                        }

                        OutputStreamWriter wr = new OutputStreamWriter(conexion.getOutputStream());

                        wr.write(data);
                        wr.flush();

                        // Response lines are joined without separators; an IOException leaves
                        // responseStr empty, which skips all parsing.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(conexion.getInputStream()));
                        StringBuilder sb = new StringBuilder();
                        String line = null;

                        while ((line = reader.readLine()) != null)
                            sb.append(line);
                        wr.close();
                        reader.close();

                        responseStr = sb.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        String[] datos = null;
                        String[] fichas = null;
                        String mensaje_final = "";

                        if (!responseStr.isEmpty()) {
                            fichas = responseStr.split("§");
                        }

                        if (fichas != null) {
                            // cant_sync is the number of records in this reply and feeds the
                            // progress count below.
                            countDeSincro += fichas.length;
                            int cant_sync = fichas.length;
                            final String inicia = "Sincronizando ";
                            String enviados = "/";
                            String mensaje = "";
                            final String termina = "Sincronización Completa";
                            int cant_actual = 0, cant_loop = 0;

                            for (int i = 0; i < fichas.length; i++) {

                                if (fichas[i] != null) {
                                    datos = fichas[i].split("¶");

                                    // A field 0 of true marks an employee record: cod_cli, rut,
                                    // dv, imagen and nombre, then optional cod_pdc, cant_loop,
                                    // tiene_imagen, cant_actual and numi at 6 to 10.
                                    boolean es_ficha = Boolean.parseBoolean(datos[0].toString());

                                    if (es_ficha) {
                                        String cod_cli = datos[1];
                                        String rut_ficha = datos[2];
                                        String dv = datos[3];
                                        Object imagen = datos[4];
                                        String nombre = datos[5];
                                        // A mismatched identity throws, which ends the whole reply
                                        // through the catch below: termino becomes true and the
                                        // error text is shown.
                                        if("SINCRONIZAR_RUT".equals(flag_noti) && !EsFichaSincronizadaSolicitada(rut, key_sinc, cod_cli, rut_ficha, nombre)) {
                                            throw new IllegalStateException("La ficha recibida no coincide con la identidad solicitada.");
                                        }

                                        boolean tiene_imagen = true;
                                        String numi = "NO";

                                        String cod_pdc = "";
                                        try {
                                            cod_pdc = datos[6];
                                        } catch (Exception ext) {
                                            cod_pdc = "";
                                        }

                                        try {
                                            cant_loop = Integer.parseInt(datos[7].toString());
                                        } catch (Exception ext) {
                                            cant_loop = 0;
                                        }

                                        try {
                                            tiene_imagen = Boolean.parseBoolean(datos[8].toString());
                                        } catch (Exception ex) {
                                        }

                                        try {
                                            cant_actual = Integer.parseInt(datos[9].toString());
                                        } catch (Exception ext) {
                                            cant_actual = 0;
                                        }

                                        try {
                                            numi = datos[10];
                                        } catch (Exception ext) {
                                        }

                                        StringBuilder nuevosColaboradores = new StringBuilder();

                                        // When tiene_imagen is false, the image from the existing
                                        // <rut>.croll is kept: for SINCRONIZAR_RUT only when its
                                        // cod_cli and rut match and its image is non-empty, and
                                        // for other flags always; a missing file leaves the
                                        // received value.
                                        if(!tiene_imagen){
                                            Object[] datos_emp = new tools().get_empleado_archivo_rut(activity, rut_ficha.toString());

                                            // Conserva la imagen local cuando el servidor no envía una
                                            try{
                                                if("SINCRONIZAR_RUT".equals(flag_noti)){
                                                    if(datos_emp.length >= 5 && cod_cli.toString().equals(datos_emp[0].toString()) && rut_ficha.toString().equals(datos_emp[1].toString()))
                                                    {
                                                        if(datos_emp[3]!=null && !datos_emp[3].toString().trim().isEmpty()){
                                                            imagen = datos_emp[3];
                                                        }
                                                    }
                                                }else{
                                                    imagen = datos_emp[3];
                                                }
                                            }catch (Exception ex){}
                                        }

                                        // Per-rut record layout
                                        // cod_cli&rut&dv&imagen&nombre&cod_pdc&numi¶, the one
                                        // get_empleado_archivo_rut reads back.
                                        nuevosColaboradores.append(cod_cli + "&" + rut_ficha + "&" + dv + "&" + imagen + "&" + nombre + "&" + cod_pdc.toString() + "&" + numi.toString() + "¶");

                                        if (!nuevosColaboradores.toString().isEmpty()) {
                                            // SINCRONIZAR_RUT writes on this thread, so the file
                                            // is complete by the time the caller returns from
                                            // join; other flags queue the write.
                                            if("SINCRONIZAR_RUT".equals(flag_noti))
                                                tools.writeToFileConfigPaso2(nuevosColaboradores.toString(), activity, rut_ficha + ".croll");
                                            else
                                                tools.writeToFileConfig(nuevosColaboradores.toString(), activity, rut_ficha + ".croll");
                                        }

                                        // Main list entry by position: the letra slot gets the
                                        // literal letra, the pin slot gets nombre and the
                                        // pin5Digito slot gets cod_cli, followed by cod_pdc and
                                        // numi.
                                        tools.add_colaborador_archivo_principal(activity, false, rut_ficha.toString(), "letra", nombre.toString(), cod_cli.toString(), cod_pdc.toString(), numi.toString());

                                    } else {
                                        //NONE¶ || DEL¶RUT¶CODIGO || PIN¶RUT¶CODIGO
                                        String CMD = datos[1].toString();

                                        // Command records: NONE does nothing; DEL, PIN and R-ENROL
                                        // carry a rut, cant_loop and cant_actual at 2 to 4; ERROR,
                                        // FIN and any unknown command end the sync.
                                        if (CMD.equals("NONE")) {
                                            //NO HAY ACCIONES A TOMAR
                                        } else if (CMD.equals("DEL")) {
                                            //BORRA COLABORADOR
                                            String rut_a_borrar = datos[2].toString();

                                            try {
                                                cant_loop = Integer.parseInt(datos[3].toString());
                                            } catch (Exception ext) {
                                                cant_loop = 0;
                                            }

                                            try {
                                                cant_actual = Integer.parseInt(datos[4].toString());
                                            } catch (Exception ext) {
                                                cant_actual = 0;
                                            }

                                            // Deletes <rut>.croll and removes the rut from the
                                            // main list.
                                            if (!rut_a_borrar.isEmpty()) {
                                                File file = new File(activity.getFilesDir(), rut_a_borrar + ".croll");
                                                file.delete();

                                                tools.add_colaborador_archivo_principal(activity, true, rut_a_borrar.toString(), "", "", "", "", "");
                                            }
                                        } else if (CMD.equals("PIN")) {
                                            // PIN carries the new value at 5 and a new pdc at 6.
                                            String rut_a_pin = datos[2].toString();
                                            try {
                                                cant_loop = Integer.parseInt(datos[3].toString());
                                            } catch (Exception ext) {
                                                cant_loop = 0;
                                            }

                                            try {
                                                cant_actual = Integer.parseInt(datos[4].toString());
                                            } catch (Exception ext) {
                                                cant_actual = 0;
                                            }

                                            String nuevo_pin = "";
                                            try {
                                                nuevo_pin = datos[5].toString();
                                            } catch (Exception ext) {
                                            }

                                            String nuevo_pdc = "";
                                            try {
                                                nuevo_pdc = datos[6].toString();
                                            } catch (Exception ext) {
                                            }

                                            if (!rut_a_pin.isEmpty()) {
                                                StringBuilder nuevosColaboradores = new StringBuilder();
                                                Object[] datos_emp = new tools().get_empleado_archivo_rut(activity, rut_a_pin.toString());

                                                // Rewrites the stored record with field 4 replaced
                                                // by nuevo_pin and field 6 by nuevo_pdc; a missing
                                                // per-rut file makes datos_emp empty, and the index
                                                // error ends the reply through the catch.
                                                nuevosColaboradores.append(datos_emp[0] + "&" + datos_emp[1] + "&" + datos_emp[2] + "&" + datos_emp[3] + "&" + nuevo_pin + "&" + datos_emp[5] + "&" + nuevo_pdc.toString() + "¶");

                                                if (!nuevosColaboradores.toString().isEmpty()) {
                                                    tools.writeToFileConfig(nuevosColaboradores.toString(), activity, rut_a_pin + ".croll");
                                                }

                                                //ACTUALIZA PRINCIPAL
                                                tools.add_colaborador_archivo_principal(activity, false, rut_a_pin.toString(), "letra", nuevo_pin.toString(), datos_emp[0].toString(), datos_emp[5].toString(), nuevo_pdc);
                                            }
                                        } else if (CMD.equals("R-ENROL")) {
                                            String rut_enrolar = datos[2].toString();
                                            try {
                                                cant_loop = Integer.parseInt(datos[3].toString());
                                            } catch (Exception ext) {
                                                cant_loop = 0;
                                            }

                                            try {
                                                cant_actual = Integer.parseInt(datos[4].toString());
                                            } catch (Exception ext) {
                                                cant_actual = 0;
                                            }

                                            String new_imagen = "";
                                            try {
                                                new_imagen = datos[5].toString();
                                            } catch (Exception ext) {
                                            }

                                            String imagenes = "";
                                            try {
                                                imagenes = datos[6].toString();
                                            } catch (Exception ext) {
                                            }

                                            if (!rut_enrolar.isEmpty()) {
                                                StringBuilder nuevosColaboradores = new StringBuilder();
                                                Object[] datos_emp = new tools().get_empleado_archivo_rut(activity, rut_enrolar.toString());

                                                // R-ENROL keeps fields 0 to 5 of the stored record
                                                // and replaces field 6 with imagenes.
                                                nuevosColaboradores.append(datos_emp[0] + "&" + datos_emp[1] + "&" + datos_emp[2] + "&" + datos_emp[3] + "&" + datos_emp[4] + "&" + datos_emp[5] + "&" + imagenes.toString() + "¶");

                                                if (!nuevosColaboradores.toString().isEmpty()) {
                                                    tools.writeToFileConfig(nuevosColaboradores.toString(), activity, rut_enrolar + ".croll");
                                                }

                                                tools.add_colaborador_archivo_principal(activity, false, rut_enrolar.toString(), "letra", new_imagen.toString(), datos_emp[0].toString(), datos_emp[5].toString(), imagenes);
                                            }
                                        }
                                        else if (CMD.equals("ERROR")) {
                                            // ERROR ends the sync without changing the message,
                                            // while FIN and unknown commands also set the message
                                            // shown to the user.
                                            String error_texto = datos[2].toString();

                                            termino[0] = true;
                                        }
                                        else if (CMD.equals("FIN")) {
                                            //TERMINO SINCRONIZACION
                                            mensaje = datos[2].toString();
                                            termino[0] = true;
                                        }else/*CASO ESPECIAL*/{
                                            mensaje = datos[1].toString();
                                            termino[0] = true;
                                        }
                                    }
                                }
                            }

                            // Example: cant_loop 100, cant_actual 60 and 20 records in this reply
                            // give 60, shown as Sincronizando 60/100.
                            int msj_cant_actual = cant_loop - cant_actual + cant_sync;

                            // A count past cant_loop ends the sync and clears any message, so the
                            // progress text is built instead.
                            if(msj_cant_actual > cant_loop && !termino[0]) {
                                termino[0] = true;
                                mensaje = "";
                            }

                            if (mensaje.isEmpty())
                                mensaje_final = inicia + msj_cant_actual + enviados + cant_loop;
                            else
                                mensaje_final = mensaje;

                            // A positive count with a cant_loop of 0 shows the completion text
                            // instead.
                            if (msj_cant_actual > 0 && cant_loop == 0) {
                                mensaje_final = termina;
                            }

                            // A per-rut sync is always a single round.
                            if(flag_noti.equals("SINCRONIZAR_RUT"))
                                termino[0] = true;
                        }

                        // A newer sync token means another version sync has started, so this one
                        // stops without touching the label.
                        if(!get_token_sincro(activity).equals(token_sincro) && flag_noti.equals("SINCRONIZAR_VERSION")){
                            termino[0] = true;
                            return;
                        }

                        // Per-rut syncs update files only, never the label.
                        if(flag_noti.equals("SINCRONIZAR_RUT")) {
                            return;
                        }
                        String finalMensaje_usuario = mensaje_final;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                TextView mySincro = activity.findViewById(R.id.txt_sicronizando);

                                if (mySincro != null) {
                                    mySincro.setText(finalMensaje_usuario);
                                    mySincro.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Any parse or storage failure ends the sync and shows a built-in error
                        // text with code 00045.
                        tools.log_croll(activity, "EX:21818248-"+ex.getMessage()+", Trace: "+ex.getStackTrace().toString()+", Linea: "+ex.getStackTrace()[0].getLineNumber());

                        termino[0] = true;

                        final String error = "Error de Sincronización (Cod. 00045)";

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                TextView mySincro = activity.findViewById(R.id.txt_sicronizando);

                                if (mySincro != null) {
                                    mySincro.setText(error);
                                    mySincro.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }

                }
            };

            thread.start();
            // The caller blocks here until the request and its parsing finish.
            thread.join();

            return termino[0];
        }
    }


    /**
     * Reconfigures with messages shown.
     */
    public void reconfig_app(Activity activity){
        reconfig_app(activity, true);
    }

    /**
     * Re-downloads the config for the linked client, showing alerts only when mensaje is true; it
     * returns early when the device is unlinked or offline, and uses English texts when codPais is
     * US.
     */
    public void reconfig_app(Activity activity, boolean mensaje){
        final String PASS_ENROL = READ_CONFIG(activity).get("PASS_ENROL").toString();

        if (GET_CODCLI(activity).isEmpty() || GET_CODCLI(activity).equals("ERROR"))
        {
            final String  mensaje_final = codPais.equals("US") ? "Device not linked." : "Dispositivo no vinculado.";

            if(mensaje)
                tools.showAlert("", mensaje_final, new ContextThemeWrapper(activity, R.style.myDialog));

            return;
        }

        if (new tools().tieneInternet(activity, activity) == false) {
            if(mensaje)
                tools.showAlert("EvdeTor ®", activity.getString(R.string.mensaje_sin_internet), activity);

            return;
        }

        try {
            new ws().GET_CONFIG(GET_CODCLI(activity), activity);

            final String  mensaje_final = codPais.equals("US") ? "Device Reconfigured Successfully." : "Dispositivo Reconfigurado correctamente.";

            if(mensaje)
                tools.showAlert("", mensaje_final, activity);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on a push message: DEL_RUT_<rut> removes one employee, UPDATE_RUT_<rut> runs a per-rut
     * sync, DEL_ALL empties the employee list, GET_CONFIG reconfigures silently, RONDA switches
     * the screen flags and CR_SOS¶title¶text shows the SOS alert. The notification sound plays
     * after any message, even an unknown one.
     */
    public void interpreta_notificacion_push(String mensaje, Activity activity) {
        if (mensaje.contains("DEL_RUT")) { //DEL_RUT_<rut>
            // The rut is the third _-separated part, so DEL_RUT_123 gives 123.
            String rut_borrar = mensaje.split("_")[2];

            if (!rut_borrar.isEmpty()) {
                File file = new File(activity.getFilesDir(), rut_borrar + ".croll");
                file.delete();

                tools.add_colaborador_archivo_principal(activity, true, rut_borrar.toString(), "", "", "", "", "");
            }
        } else if (mensaje.contains("UPDATE_RUT")) { //UPDATE_RUT_<rut>
            String rut_actualizar = mensaje.split("_")[2];

            try {
                // Blocks this thread until the per-rut request and its file writes finish.
                SINCRONIZAR_WS_NUEVO("SINCRONIZAR_RUT", rut_actualizar, "", "", activity);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else if (mensaje.equals("DEL_ALL")) {
            writeToFileConfig("", activity, getStringVar(R.string.ARCHIVO_COLABORADORES,activity));
        } else if (mensaje.equals("GET_CONFIG")) {
            reconfig_app(activity, false);
        }else if (mensaje.equals("RONDA")) {
            muestra_marca = false;
            muestra_control_de_ronda = true;
        }else if (mensaje.contains("CR_SOS")) {
            tools.showAlertPanico(mensaje.split("¶")[1], mensaje.split("¶")[2], activity);
        }

        try {
            // Sound failures are ignored so they never affect the handling above.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(activity, notification);
            r.play();
        } catch (Exception ex) {}
    }

    /**
     * True only when a network is present and the first ¶ field of standby_actual's answer reads
     * true.
     */
    public boolean rondaEnStandBy(Context context, Activity activity) {
        String standby = "";
        try {
            if(new tools().tieneInternet(context, activity))
                standby = new ws().standby_actual(context);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return !standby.isEmpty() && Boolean.parseBoolean(standby.split("¶")[0]);
    }

    /**
     * Goes through writeToFileConfig, which replaces the file, so nombreArchivo holds only the
     * most recent text.
     */
    public static void guardarTextoEnArchivo(String nombreArchivo, String texto, Context context){
        writeToFileConfig(texto, context, nombreArchivo);
    }

    /**
     * Returns true unconditionally; SINCRONIZAR_WS_NUEVO uses it to skip the request for every
     * flag except SINCRONIZAR_RUT.
     */
    public static boolean sincronizar_dinamico(Activity activity){
        return true;
    }
}
