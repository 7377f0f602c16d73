/*
 * Covers the version gate, the settings and diagnostics screens, and the update check, all against
 * the test server. Firing the 12 o'clock alarm queues a VersionCheckJobService job, whose run asks
 * the server whether the client's version is active. While the client is suspended,
 * VersionActivityGate stops config fetches and relinking, and a later check lifts the block.
 * Settings must save limits to files and report the version state, diagnostics must show config
 * values and clear the log, and startup must offer an update only when the server's version is
 * newer.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class VersionYAjustesTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
    }

    /** Espera (acotado) a lo que escriben los hilos de la app, dejando correr el hilo principal. */

    private static String mensaje(AlertDialog dialog) {
        // A missing dialog gives an empty string, so the equality asserts fail with a readable
        // message instead of a NullPointerException.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    private MainActivity arrancaVinculado() throws Exception {
        MainActivity activity = Dispositivo.arranca(MainActivity.class).get();
        activity.vincular(Escenario.qrVinculacion());
        // Runs any work queued on the main thread before the stored client code is read.
        ShadowLooper.idleMainLooper();
        assertEquals("CR1001", tools.GET_CODCLI(activity));
        return activity;
    }

    private <T extends android.app.Activity> T abreDesdeElMenu(MainActivity activity, int boton, Class<T> pantalla) {
        activity.findViewById(boton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        // The menu click only records the start intent. The screen is built and set up from that
        // same intent after checking that it targets the expected class.
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    private boolean llamo(String metodo) {
        // The server logs each request as page name plus method, so this checks whether the app
        // called that method on serviceurlfaceid.aspx.
        return backend.state.calls.contains("serviceurlfaceid.aspx " + metodo);
    }

    @Test
    public void laAlarmaDeLasDoceSuspendeAlClienteHastaQueElServidorLoReactiva() throws Exception {
        MainActivity activity = arrancaVinculado();
        // Marking the client inactive before the alarm fires makes the job's check return
        // suspended.
        backend.state.versionActive.put("CR1001", false);

        // La alarma de las 12, tal como la dejó EvdeTorApplication al arrancar.
        ShadowAlarmManager alarmas = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Three alarms are armed at startup. The 12 o'clock one is found by the hour extra in its
        // saved intent.
        assertEquals(3, alarmas.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarma = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarmas.getScheduledAlarms())
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("hour", -1) == 12) alarma = a;
        assertNotNull(alarma);
        alarmas.fireAlarm(alarma);
        ShadowLooper.idleMainLooper();

        // El receptor dejó el trabajo en cola y volvió a armar la alarma de las 12.
        JobScheduler jobs = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job under this id shows that the receiver queued the check. The alarm count
        // staying at 3 shows that the 12 o'clock alarm was set again without adding a fourth.
        assertNotNull(shadowOf(jobs).getPendingJob(24211));
        assertEquals(3, alarmas.getScheduledAlarms().size());
        ServiceController<VersionCheckJobService> servicio = Robolectric.buildService(VersionCheckJobService.class).create();
        // The job is not run by the scheduler here, so onStartJob is called directly. Returning
        // true means the work goes on in another thread, so the test waits for the job to report
        // that it finished.
        assertTrue(servicio.get().onStartJob(null));
        espera(() -> shadowOf(servicio.get()).getIsJobFinished());

        assertTrue(llamo("esta_version_activa"));
        assertTrue(VersionActivityGate.IsBlocked(activity));
        // Clearing the call log lets the next assert prove that GET_CONFIG sent no request at all
        // while blocked.
        backend.state.calls.clear();
        new ws().GET_CONFIG("CR1001", activity);
        assertFalse(llamo("get_config"));
        // Volver a vincular con el QR también queda rechazado mientras dura la suspensión.
        activity.vincular(Escenario.qrVinculacion());
        assertFalse(llamo("vincular"));
        assertEquals("Comunicaciones suspendidas.", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

        // El servidor reactiva al cliente: la siguiente revisión levanta el bloqueo.
        backend.state.versionActive.put("CR1001", true);
        ServiceController<VersionCheckJobService> otro = Robolectric.buildService(VersionCheckJobService.class).create();
        // A new service instance runs the check again, now with the client active.
        otro.get().onStartJob(null);
        espera(() -> shadowOf(otro.get()).getIsJobFinished());
        assertFalse(VersionActivityGate.IsBlocked(activity));
        new ws().GET_CONFIG("CR1001", activity);
        assertTrue(llamo("get_config"));
    }

    @Test
    public void ajustesGuardaLosLimitesYConsultaLaVersion() throws Exception {
        MainActivity activity = arrancaVinculado();
        ConfigApp ajustes = abreDesdeElMenu(activity, R.id.button_config, ConfigApp.class);

        ((EditText) ajustes.findViewById(R.id.input_precision)).setText("025");
        ((EditText) ajustes.findViewById(R.id.input_antiguedad)).setText("10");
        ajustes.findViewById(R.id.btn_save_presicion).performClick();
        assertEquals("Cambios guardados correctamente.", mensaje(ShadowAlertDialog.getLatestAlertDialog()));
        // Saving finishes on app threads. The test waits until the minutes file holds 10 before
        // opening a second ConfigApp, which must load both values; the precision typed as "025"
        // reads back as "25".
        espera(() -> tools.readFromFileConfig(ajustes, "minutos_ubicacion.croll").equals("10"));
        ConfigApp otra = Robolectric.buildActivity(ConfigApp.class).setup().get();
        assertEquals("25", ((EditText) otra.findViewById(R.id.input_precision)).getText().toString());
        assertEquals("10", ((EditText) otra.findViewById(R.id.input_antiguedad)).getText().toString());

        View revisar = ajustes.findViewById(R.id.btn_check_version_activity);
        revisar.performClick();
        // The button is enabled again only after the check has returned, so waiting for it means
        // the result dialog is showing.
        espera(revisar::isEnabled);
        assertEquals("Versión activa. Comunicaciones habilitadas.", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

        backend.state.versionActive.put("CR1001", false);
        revisar.performClick();
        espera(revisar::isEnabled);
        assertEquals("Versión suspendida. Comunicaciones bloqueadas.", mensaje(ShadowAlertDialog.getLatestAlertDialog()));
        // The check from settings also sets the gate, not only the scheduled job.
        assertTrue(VersionActivityGate.IsBlocked(ajustes));
    }

    @Test
    public void diagnosticoMuestraLaConfiguracionYBorraElLog() throws Exception {
        MainActivity activity = arrancaVinculado();
        // El mantenimiento se lee del campo en que GET_CONFIG lo guarda.
        assertEquals("NO", tools.READ_CONFIG(activity).get("verMantenimiento"));
        // One line is written straight to the log file and another goes through MiniLog, so the
        // log is not empty before the delete.
        tools.AppendToFileConfig("♦linea previa\n", activity, activity.getString(R.string.ARCHIVO_LOG));
        MiniLog.add(activity, "revisión de diagnóstico");

        Ver_Asignados diagnostico = abreDesdeElMenu(activity, R.id.btn_verasig, Ver_Asignados.class);
        // Lets the diagnostics screen fill its texts from the main thread before they are read.
        ShadowLooper.idleMainLooper();

        String datos = ((TextView) diagnostico.findViewById(R.id.textView3)).getText().toString();
        // Config values appear one per line in the form "-NAME: value", in this order.
        assertTrue(datos, datos.contains("-TS_INACTIVIDAD_ENVIO_MARCA: 60 \n-TS_CONSULTA_SERVIDOR: 300\n-TOKEN PUSH: \n-KEY: DEMO...DEMO\n"));
        assertTrue(datos, datos.contains("-GPS Provider Set: BestProvider"));
        assertTrue(((TextView) diagnostico.findViewById(R.id.logCorriendo)).getText().toString().contains("revisión de diagnóstico"));

        diagnostico.findViewById(R.id.btn_del_log).performClick();
        // Deleting finishes on another thread, so this waits until the log file reads empty.
        espera(() -> tools.readFromFileConfig(diagnostico, diagnostico.getString(R.string.ARCHIVO_LOG)).isEmpty());
        assertEquals("", tools.readFromFileConfig(diagnostico, diagnostico.getString(R.string.ARCHIVO_LOG)));
    }

    @Test
    public void unaVersionNuevaAbreElDialogoDeActualizacionYUnaIgualNo() throws Exception {
        Dispositivo.arranca(MainActivity.class);
        espera(() -> backend.state.calls.contains("cr.data.aspx controlrollappversion"));
        // The first start runs with the server version equal to the installed 5.0.0. It must query
        // the version page, and after a short sleep and an idle still show no dialog, so a late
        // dialog would be caught.
        assertTrue(backend.state.calls.contains("cr.data.aspx controlrollappversion"));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A server version above the installed one makes the next start show the update notice.
        backend.state.appVersion = "5.0.1";
        MainActivity activity = Dispositivo.arranca(MainActivity.class).get();
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ya esta disponible nueva actualización de versión, versión actual: 5.0.0, nueva versión: 5.0.1. Mas información Aquí", mensaje(aviso));

        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Dialog opciones = ShadowDialog.getLatestDialog();
        RadioGroup grupo = opciones.findViewById(R.id.radio_group);
        // The options dialog has two choices. The second opens a browser VIEW intent for the new
        // version's download and closes the dialog.
        assertEquals(2, grupo.getChildCount());
        grupo.getChildAt(1).performClick();
        Intent navegador = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navegador.getAction());
        assertEquals("https://www.appserver.example/CR.data.aspx?dowloadcrapp=5.0.1", navegador.getDataString());
        assertFalse(opciones.isShowing());
    }

    @Test
    public void laComparacionDeVersionesMiraLasTresPartesEnOrden() {
        updateApplication u = new updateApplication(RuntimeEnvironment.getApplication());
        // Parts are compared left to right, and a shorter version is older when the shared parts
        // match: 5.0 is older than 5.0.1, and 4.9.9 is older than 5.0. 5.1.0 is newer than 5.0.9,
        // and a "-beta" suffix does not make 5.0.1-beta require an update over 5.0.0.
        assertTrue(u.isUpdateRequired("5.0", "5.0.1"));
        assertTrue(u.isUpdateRequired("4.9.9", "5.0"));
        assertFalse(u.isUpdateRequired("5.1.0", "5.0.9"));
        assertFalse(u.isUpdateRequired("5.0.0", "5.0.1-beta"));
    }
}
