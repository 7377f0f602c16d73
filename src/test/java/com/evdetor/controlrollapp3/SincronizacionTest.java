/*
 * Checks one timer run against the test server. The device is linked, a log line is written and a
 * config change is queued on the server before SET_TIMERS runs. The run must report the connection
 * with the client code, apply the new config, and upload and empty the log. A later GET_CONFIG
 * that fails must leave the saved config file unchanged.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;
import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
    }

    @Test
    public void elTimerInformaConexionBajaConfiguracionYSubeElLog() throws Exception {
        MainActivity activity = Dispositivo.arranca(MainActivity.class).get();
        activity.vincular(Escenario.qrVinculacion());
        String archivoLog = tools.getStringVar(R.string.ARCHIVO_LOG, activity);
        tools.writeToFileConfigPaso2("EX:1-error de prueba", activity, archivoLog);
        backend.state.changeConfig("CR1001", 1, "Andes Norte Ltda.");

        new tools().SET_TIMERS(activity, false);

        // The timers work on other threads, so this waits until the server has no pending config
        // and the local log file is empty before asserting.
        espera(() -> backend.state.pendingConfig.isEmpty() && tools.readFromFileConfig(activity, archivoLog).isEmpty());
        assertTrue(backend.state.lastConnection.values().stream().anyMatch(c -> c.get("cod_cli").equals("CR1001")));
        assertTrue(backend.state.logs.get(0).contains("error de prueba"));
        tools.tools_READ_CONFIG = null;
        assertEquals("Andes Norte Ltda.", tools.READ_CONFIG(activity).get("NOMBRE"));

        // El servidor corta la conexión al pedir la configuración: la guardada se conserva.
        String archivoConfig = tools.getStringVar(R.string.ARCHIVO_CONFIG, activity);
        String guardada = tools.readFromFileConfig(activity, archivoConfig);
        // The seeded config row holds only the client code. The assert after GET_CONFIG requires
        // the saved file text to be exactly what it was before the call.
        backend.state.seed.put("config", List.<String[]>of(new String[]{"CR1001"}));
        new ws().GET_CONFIG("CR1001", activity);
        assertEquals(guardada, tools.readFromFileConfig(activity, archivoConfig));
    }
}
