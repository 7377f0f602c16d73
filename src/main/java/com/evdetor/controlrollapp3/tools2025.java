/*
 * Reports whether the device looks online by writing a status string into the activity's
 * `txt_conexion` label and handing the answer to a callback. It can also probe a web service over
 * HTTP, where a plain-text `true` or `false` body decides the result. `update_ult_envio` starts
 * two fixed-rate timers that keep the last-send label and the pending-marks button current. It
 * also rewires the button so a click sends the pending marks on a worker thread, then refreshes
 * both views and, on failure, explains the reason in a dialog. Work that reads files or talks to
 * the network runs off the main thread, and every view change is posted back to it.
 */
package com.evdetor.controlrollapp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class tools2025 {

    private volatile boolean lastResult = false; // conservador
    private volatile long lastCheckedAt = 0L;

    private static final long TTL_MS = 120_000; // 2 min
    /**
     * These bound the server probe, so it gives up after about 1 s trying to connect or 1.5 s of
     * silence while reading.
     */
    private static final int CONNECT_TIMEOUT_MS = 1000;
    private static final int READ_TIMEOUT_MS = 1500;

    private final Object lock = new Object();
    private boolean inFlight = false;
    private final ArrayList<InternetCallback> waiters = new ArrayList<>();

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface InternetCallback { void onResult(boolean ok); }

    /**
     * Indica si hay conexión a Internet según el estado de la red local,
     * actualiza la etiqueta de conexión y entrega el resultado al callback.
     */
    public void tieneInternet(Context ctx, Activity a, InternetCallback cb) {
        // Only the device's own network state is consulted and no request leaves the device, so
        // `true` here means a usable transport exists, not that the server answers.
        if (!isConnectedLocal(ctx)) {
            // The " Local" suffix marks a label set by this device-side check, while " Server"
            // marks one set through `cbWrap`.
            updateUi(a, false, " Local");
            // The callback runs synchronously on the caller's thread before this method returns.
            cb.onResult(false);
            return;
        }
        updateUi(a, true, " Local");
        cb.onResult(true);
    }

    /**
     * Wraps a callback so each result first updates the label with the " Server" suffix and is
     * then forwarded. The activity is held weakly, so a late result does not keep a destroyed
     * activity alive; once it is collected, `updateUi` gets null and skips the label.
     */
    private InternetCallback cbWrap(Activity a, InternetCallback cb) {
        WeakReference<Activity> aRef = (a != null) ? new WeakReference<>(a) : null;
            return ok -> {
                Activity act = (aRef != null) ? aRef.get() : null;
                updateUi(act, ok, " Server");
                cb.onResult(ok);
            };
    }

    private boolean isConnectedLocal(Context ctx) {
        try{
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // On API 23 and later, only Wi-Fi, cellular or Ethernet transports count; a network
            // with only some other transport, such as Bluetooth, gives false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                return nc != null && (
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                                nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo ni = cm.getActiveNetworkInfo();
                // Older releases rely on the deprecated `NetworkInfo` connected flag instead of
                // transport types.
                return ni != null && ni.isConnected();
            }
        } catch (Exception e) {
            // Any failure, such as a `SecurityException` when network-state permission is missing,
            // is reported as offline.
            return false;
        }
    }

    /**
     * Touches a view, so it must run on the main thread; the text is the Spanish status followed
     * by the suffix, e.g. "Conexión CR: ¡Conectado! Local".
     */
    private void updateUi(Activity a, boolean connected, String aux) {
        if (a == null) return;
        TextView txtConexion = a.findViewById(R.id.txt_conexion);
        if (txtConexion != null) {
            String estadoConexion = connected ? "Conexión CR: ¡Conectado!" : "Conexión CR: ¡Sin Conexión!";
            txtConexion.setText(estadoConexion+aux);
        }

    }

    /**
     * Sends a GET with `method=conexion` and reads the whole body. An explicit text answer wins
     * over the HTTP status, which is used only when the body is neither word.
     */
    private boolean checkServerConnection() {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            String urlStr = "https://www.appserver.example"
                    + "/ServiceUrlFaceId.aspx"
                    + "?method=" + "conexion";
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) VersionActivityGate.OpenConnection(url);
            conn.setInstanceFollowRedirects(true); // si hay 3xx, lo seguimos
            conn.setUseCaches(false);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "text/plain");
            conn.setRequestProperty("User-Agent", "CRApp/1.0 (Android)");
            int code = conn.getResponseCode();
            // Non-2xx responses are still read through the error stream, so a 500 whose body is
            // "true" returns true. `getErrorStream` gives null when there is no body, and that
            // counts as false.
            InputStream is = (code >= 200 && code < 300) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return false;

            reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder(32);
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            // Lines are joined without separators and then trimmed, so a body of " TRUE\n" becomes
            // "TRUE" and matches case-insensitively.
            String body = sb.toString().trim();
            // Aceptar true/false como texto plano. Si no es claro, usar código HTTP.
            if ("true".equalsIgnoreCase(body)) return true;
            if ("false".equalsIgnoreCase(body)) return false;
            // Fallback on status alone: a 204 with an empty body gives true, and a 404 HTML page
            // gives false.
            return (code >= 200 && code < 300);
        } catch (Exception e) {
            // Timeouts, DNS failures and malformed responses all read as "no server".
            return false;
        } finally {
            if (reader != null) { try { reader.close(); } catch (Exception ignore) {} }
            if (conn != null) conn.disconnect();
        }
    }


    /**
     * Each call starts two new timers tied to this activity, so it should be called once per
     * activity. Both timers stop themselves on the first tick after the activity is destroyed.
     */
    public static void update_ult_envio(Activity activity) {

        /// MARCACIONES PENDIENTES ///
        TextView lbl_ult_envio = activity.findViewById(R.id.lbl_ult_envio);
        Button btn_envio_pdte = activity.findViewById(R.id.btn_envio_pdte);

        // Se ejecuta cada segundo
        Timer temporizador = new Timer();
        // Every second, re-reads the last-send file and shows its content. Once the activity is
        // destroyed the timer is cancelled.
        temporizador.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity.isDestroyed()) { temporizador.cancel(); return; }
                try {
                    String ARCHIVO_ULTIMO_ENVIO = tools.getStringVar(R.string.ARCHIVO_ULTIMO_ENVIO, activity);
                    tools.readFromFileConfigAsync(activity, ARCHIVO_ULTIMO_ENVIO, ConfigContent -> {
                        lbl_ult_envio.setText(ConfigContent);
                        lbl_ult_envio.refreshDrawableState();
                        lbl_ult_envio.invalidate();
                    });
                } catch (Exception ignored) {
                }
            }

        }, 0, 1000); // cierre Timer 1 sg

        // Se ejecuta cada 10 segundos
        Timer temporizador2 = new Timer();
        // Every 10 seconds, re-reads the pending marks and replaces the click listener, so the
        // count captured below stays current. Once the activity is destroyed the timer is cancelled.
        temporizador2.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (activity.isDestroyed()) { temporizador2.cancel(); return; }
                try {
                    ReadPendingMarks(activity, CantidadMarcasContent -> {
                        // The count is captured as a final value per tick, so the listener acts on
                        // the latest read. For example, 3 pending marks allow a send, and 0 makes
                        // clicks do nothing.
                        final int CantidadMarcasPdte = PendingMarkStore.CountMarks(CantidadMarcasContent);
                        UpdatePendingLabel(btn_envio_pdte, CantidadMarcasContent);
                        btn_envio_pdte.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Checking `isEnabled` stops a second send while one is running,
                                // because the button is disabled here and re-enabled only after
                                // the worker thread finishes.
                                if (CantidadMarcasPdte > 0 && btn_envio_pdte.isEnabled()) {

                                    // desactiva y actualiza botón
                                    btn_envio_pdte.setEnabled(false);

                                    tools.show_loading(activity, "", "Enviado Marcas...");
                                    // Sending involves network and file I/O, which cannot run on
                                    // the main thread.
                                    new Thread() {
                                        public void run() {
                                            MarkSendTrace trace = new MarkSendTrace();
                                            boolean sent = false;
                                            try {
                                                sent = new tools().SendWithDiagnostics(activity, trace);
                                            } catch (RuntimeException e) {
                                                // Only unchecked exceptions are caught; they are
                                                // recorded in the trace as `UNEXPECTED` so the
                                                // dialog can still show a reason.
                                                trace.Fail(MarkSendTrace.Reason.UNEXPECTED, e);
                                            } finally {
                                                // Copied into a final local so the UI lambda can
                                                // capture it.
                                                final boolean sentOk = sent;
                                                activity.runOnUiThread(() -> {
                                                    tools.hide_loading();
                                                    // The button is re-enabled before the lifecycle
                                                    // check, so it is never left disabled.
                                                    btn_envio_pdte.setEnabled(true);

                                                    // Views and dialogs must not be touched once the
                                                    // activity is going away; showing a dialog then
                                                    // would fail with a bad window token.
                                                    if (activity.isFinishing() || activity.isDestroyed()) {
                                                        return;
                                                    }

                                                    // actualiza número de pendientes
                                                    ReadPendingMarks(activity, CantidadMarcasContent -> tools2025.UpdatePendingLabel(btn_envio_pdte, CantidadMarcasContent));

                                                    // muestra la última fecha de envío
                                                    lbl_ult_envio.setText(tools.GET_ULTIMO_ENVIO(activity));

                                                    // Failures show a short message. The "Detalles"
                                                    // button opens a second dialog titled with the trace
                                                    // reference that lists its details.
                                                    if (!sentOk) {
                                                        new AlertDialog.Builder(activity)
                                                                .setTitle("EvdeTor - Envío pendiente")
                                                                .setMessage(trace.Message())
                                                                .setPositiveButton("Cerrar", null)
                                                                .setNeutralButton("Detalles", (d, w) -> new AlertDialog.Builder(activity).setTitle(trace.reference).setMessage(trace.Details()).setPositiveButton("OK", null).show())
                                                                .show();
                                                    }
                                                });
                                            }
                                        }
                                    }.start();
                                }
                            }
                        });
                    });
                } catch (Exception ignored) {
                }
            }
        }, 0, 10000); // cierre Timer 10sg

    } //cierre update_ult_envio


    /**
     * Reads the pending-marks store on the shared `tools` executor and delivers the text on the
     * main thread. The callback is dropped if the activity is finishing. On an `IOException` it is
     * only logged and never called, so the button keeps its previous text.
     */
    private static void ReadPendingMarks(Activity activity, tools.ReadCallback callback) {
        tools.executor.execute(() -> {
            try {
                String PendingMarks = PendingMarkStore.Read(activity);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    callback.onReadComplete(PendingMarks);
                });
            } catch (IOException ex) {
                Log.e("EvdeTorMarks", "No se pudo leer el contador de pendientes", ex);
            }
        });
    }

    /**
     * Builds the button text from the mark count: 0 gives "No registra Marcas Pdte", 1 gives
     * "Enviar 1 Marca Pdte", and 3 gives "Enviar 3 Marcas Pdte".
     */
    private static void UpdatePendingLabel(Button btn, String ConfigContent) {
        int cantidad = PendingMarkStore.CountMarks(ConfigContent);
        String value;
        if (cantidad == 0) {
            value = "No registra Marcas Pdte";
        } else {
            value = "Enviar " + cantidad + " Marca" + (cantidad == 1 ? "" : "s") +" Pdte";
        }
        btn.setText(value);
    }
}
