/*
 * Robolectric tests that call the ws and ws_bg server methods and the tools helpers directly, with
 * no screen, against the fake server from Escenario. Most tests first link the device through
 * vincula. They then check both the returned arrays or strings and the records kept in the Backend
 * state. Files that tools writes on its executor are read only after esperaArchivos, so assertions
 * see finished writes. tools.cant_caract_multimedia is static and shared, so setUp and tearDown
 * both reset it to 204800.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.qr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import launcher.Dispositivo;

/** Llamadas al servidor que ninguna pantalla alcanza: se prueban tal como el código las escribe. */
@RunWith(RobolectricTestRunner.class)
public class ServiciosSinPantallaTest {
    /**
     * The supervisor RUT can log in as a user, while the guard RUT is refused there but accepted
     * for the round login.
     */
    private static final String RUT_SUPERVISORA = "11111111-1", RUT_GUARDIA = "12345678-5";
    private Backend backend;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        backend = Escenario.servidor();
        tools.cant_caract_multimedia = 204800;
        ctx = RuntimeEnvironment.getApplication();
        Dispositivo.iniciaSistema();
        Dispositivo.iniciaProveedores();
    }

    @After
    public void tearDown() {
        tools.cant_caract_multimedia = 204800;
    }

    /**
     * Links the device to client CR1001 with the given code inside a VINCULAR QR. The MALO case
     * shows that a refused code leaves no client code for later calls.
     */
    private void vincula(String codigo) throws Exception {
        new ws().SET_VINCULACION(ctx, qr("VINCULAR¶CR1001¶" + codigo));
    }

    /** Espera las escrituras de archivo encoladas por tools.writeToFileConfig. */
    private static void esperaArchivos() throws Exception {
        // Blocks until an empty task, submitted behind any queued file writes, has run on
        // tools.executor.
        tools.executor.submit(() -> { }).get();
    }

    /**
     * Reads the file named by the string resource nombre, once pending writes are done.
     */
    private String archivo(int nombre) throws Exception {
        esperaArchivos();
        return tools.readFromFileConfig(ctx, tools.getStringVar(nombre, ctx));
    }

    @Test
    public void lasLlamadasDeVinculacionLleganAlServidorYUnCodigoErradoSeRechaza() throws Exception {
        vincula("VINC-ANDES-7781");
        String imei = tools.GET_ANDROID_ID(ctx);
        Object[] cod = new ws().GET_COD_SIMPLE_IMEI(imei, ctx);
        // After linking, the lookup by device id returns true, the client and the second field of
        // that client's server record.
        assertArrayEquals(new Object[]{"true", "CR1001", backend.state.client("CR1001")[1]}, cod);

        ws_bg bg = new ws_bg();
        AtomicReference<Object[]> errado = new AtomicReference<>();
        // The code that linked CR1001 is refused for CR2002, and the callback receives false with
        // the error text. The right code then relinks the device to CR2002 on the server.
        bg.SET_VINCULACION_ASYNC(ctx, qr("VINCULAR¶CR2002¶VINC-ANDES-7781"), errado::set);
        // The callbacks arrive in the background, so each result is polled for.
        Escenario.espera(() -> errado.get() != null);
        assertArrayEquals(new Object[]{"false", "Código de vinculación no válido"}, errado.get());

        AtomicReference<Object[]> vinculado = new AtomicReference<>();
        bg.SET_VINCULACION_ASYNC(ctx, qr("VINCULAR¶CR2002¶VINC-PACIF-3349"), vinculado::set);
        Escenario.espera(() -> vinculado.get() != null);
        assertEquals("CR2002", vinculado.get()[1]);
        assertEquals("CR2002", backend.state.linkedDevices.get(imei));

        AtomicReference<String> config = new AtomicReference<>();
        bg.GET_CONFIG_ASYNC("CR2002", ctx, config::set);
        Escenario.espera(() -> config.get() != null);
        // The config comes back as the client followed by the server's stored config, with ;
        // turned into &.
        assertEquals("CR2002&" + backend.state.first("config", 0, "CR2002")[1].replace(';', '&'), config.get());
    }

    @Test
    public void elStandbyIngresadoEsElActualHastaQuitarlo() throws Exception {
        vincula("VINC-ANDES-7781");
        ws w = new ws();
        // The reasons list starts with true, followed by §-separated entries of id ¶ name.
        assertTrue(w.gmotivos_standby(ctx).startsWith("true§1¶Colación§2¶"));

        // An empty reason id is refused and leaves no standby. A valid one starts a standby that
        // rondaEnStandBy sees and that standby_actual returns with the reason name and the text in
        // fields 1 and 2.
        assertTrue(w.ingreso_standby(ctx, "", "Sin motivo").startsWith("false¶"));
        assertFalse(new tools().rondaEnStandBy(ctx, null));

        assertTrue(w.ingreso_standby(ctx, "1", "Turno noche").startsWith("true¶"));
        assertTrue(new tools().rondaEnStandBy(ctx, null));
        String[] actual = w.standby_actual(ctx).split("¶");
        assertEquals("Colación", actual[1]);
        assertEquals("Turno noche", actual[2]);

        assertTrue(w.quitar_standby(ctx).startsWith("true¶"));
        assertFalse(new tools().rondaEnStandBy(ctx, null));
    }

    @Test
    public void elBotonDePanicoConfiguradoAlertaYConectaUnoAjenoNo() throws Exception {
        vincula("VINC-ANDES-7781");
        Object[] boton = new ws().GetBotonPanico(ctx);
        assertEquals("true", boton[0]);

        // Activating and connecting the configured button succeed, while a button id not
        // configured for the device fails. Two alerts are recorded in all, and the first has type
        // ALERTA.
        assertEquals("true", new ws().ActivarBotonPanico(ctx, boton[1].toString())[0]);
        assertEquals("true", new ws().ConexionBotonPanico(ctx, boton[1].toString())[0]);
        assertEquals("false", new ws().ActivarBotonPanico(ctx, "BP-OTRO")[0]);

        assertEquals(2, backend.state.panicAlerts.size());
        assertEquals("ALERTA", backend.state.panicAlerts.get(0).get("tipo"));
    }

    @Test
    public void losTiposDeSolicitudLleganYUnaSolicitudSinDetalleSeRechaza() throws Exception {
        vincula("VINC-ANDES-7781");
        List<Map<String, Object>> tipos = new tools().getSolicitudesTipo("CR1001", RUT_GUARDIA, ctx);
        // Four request types come back. The last has id_tipo -1, and the second, used below, has
        // hrs_vence 24.
        assertEquals(4, tipos.size());
        assertEquals("Cambio de turno", tipos.get(1).get("tipo"));
        assertEquals(24, tipos.get(1).get("hrs_vence"));
        assertEquals(-1, tipos.get(3).get("id_tipo"));

        String tipo = tipos.get(1).get("id_tipo").toString();
        // A request with an empty detail is refused and not stored, so only the second request is
        // recorded.
        assertEquals("false", new ws().NuevaSolicitud(1, "10", RUT_GUARDIA, tipo, "", ctx, "")[0]);
        assertEquals("true", new ws().NuevaSolicitud(1, "10", RUT_GUARDIA, tipo, "Cambio con Pedro el sábado", ctx, "")[0]);

        assertEquals(1, backend.state.requests.size());
        assertEquals("Cambio con Pedro el sábado", backend.state.requests.get(0).get("texto"));
    }

    @Test
    public void unaSugerenciaLlegaConSuAdjuntoYUnaVaciaSeRechaza() throws Exception {
        vincula("VINC-ANDES-7781");
        // An empty suggestion is refused; the accepted one is stored with its attachment text.
        assertEquals("false", new ws().EnviaSugerencia(ctx, "", 1, "10", RUT_GUARDIA, "")[0]);
        assertEquals("true", new ws().EnviaSugerencia(ctx, "Agregar modo nocturno", 1, "10", RUT_GUARDIA, "captura")[0]);

        assertEquals(1, backend.state.suggestions.size());
        assertEquals("captura", backend.state.suggestions.get(0).get("adjunto"));
    }

    @Test
    public void unTrenGuardadoSeVeEnElMantenimientoYLaLimpieza() throws Exception {
        vincula("VINC-ANDES-7781");
        // Maintenance needs the supervisor login, whose files are written in the background, hence
        // the wait.
        assertTrue(new ws().LOGIN_USU_WS(ctx, RUT_SUPERVISORA));
        esperaArchivos();
        ws w = new ws();
        assertTrue(w.GetDatosMantenimiento(ctx, "10-06-2025"));
        assertTrue(archivo(R.string.ARCHIVO_MANT_CECOS).contains("10¶1-2-3¶Edificio Alameda"));
        // trenes_limpieza_viendo is 0 before any train is saved and becomes 1 after reloading.
        assertEquals(0, tools.trenes_limpieza_viendo);

        // An empty train name is refused with its message before anything is saved.
        // id_limpieza_viendo is the value left by the maintenance load.
        assertArrayEquals(new Object[]{false, "Debe indicar el tren"},
                w.SaveTren(ctx, "10", "10-06-2025", "", RUT_GUARDIA, "LIMPIO", "", tools.id_limpieza_viendo, 1));
        assertEquals(true, w.SaveTren(ctx, "10", "10-06-2025", "T-01", RUT_GUARDIA, "LIMPIO", "Sin novedad", tools.id_limpieza_viendo, 1)[0]);

        assertTrue(w.GetDatosMantenimiento(ctx, "10-06-2025"));
        assertEquals(1, tools.trenes_limpieza_viendo);
        // Syncing the cleaning writes the viewed-cleaning file, which then holds the saved train
        // and its state.
        assertTrue(w.SincronizaLimpieza(ctx, "10", "10-06-2025", "1-2-3", "D", 1, "limpieza@andes.example", tools.id_limpieza_viendo));
        assertTrue(archivo(R.string.ARCHIVO_MANT_LIMPIEZA_VIENDO).contains("§T-01¶LIMPIO"));
    }

    @Test
    public void elControlDeServicioSincronizaEnviaSusPartesYReenviaLaColaConSuMultimedia() throws Exception {
        vincula("VINC-ANDES-7781");
        assertTrue(new ws().LOGIN_USU_WS(ctx, RUT_SUPERVISORA));
        esperaArchivos();
        ws w = new ws();
        // Each sync has a ws form and a ws_bg form; together they fill the activities, questions
        // and supervisor cecos files.
        assertTrue(w.SINCRONIZAR_CONTROL_SS_WS(ctx));
        assertTrue(archivo(R.string.ARCHIVO_ACTIVIDADES).startsWith("10¶1¶Supervisión de servicio"));
        assertTrue(new ws_bg().SINCRONIZAR_CONTROL_SS_WS_BG(ctx));
        assertTrue(archivo(R.string.ARCHIVO_PREGUNTAS).contains("¿Uniforme completo?"));
        assertTrue(w.GET_CECOS_SUPERVISOR_WS(ctx));
        assertTrue(new ws_bg().GET_CECOS_SUPERVISOR_WS_BG(ctx));
        assertTrue(archivo(R.string.ARCHIVO_CECOS_SUP).contains("1-2-4"));

        // Multimedia más larga que el límite: va después, en partes ligadas a la llave.
        tools.cant_caract_multimedia = 8;
        // With the limit at 8, the 12 multimedia characters exceed it. The server still ends up
        // with the whole string in multimedia_1, and the pending multimedia file is emptied.
        tools.writeToFileConfigPaso2("P¶1¶AAAABBBBCCCC", ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, ctx));
        assertTrue(w.ENVIA_CONTROL_SS_ONLINE_WS(ctx, new Object[]{"1-2-3", "1", "11", RUT_SUPERVISORA}));
        assertEquals("AAAABBBBCCCC", backend.state.controlActivities.get(0).get("multimedia_1"));
        assertEquals("", archivo(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA));

        // Sin código de cliente el envío falla y queda en cola con su multimedia en línea.
        tools.cant_caract_multimedia = 204800;
        // After relinking with MALO there is no client code, so the next send fails. The control
        // is queued in ARCHIVO_CONTROL_SS_REALIZADAS with its multimedia inline.
        vincula("MALO");
        tools.writeToFileConfigPaso2("P¶2¶FOTO", ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, ctx));
        assertFalse(w.ENVIA_CONTROL_SS_ONLINE_WS(ctx, new Object[]{"1-2-3", "1", "12", RUT_SUPERVISORA}));
        assertFalse(archivo(R.string.ARCHIVO_CONTROL_SS_REALIZADAS).isEmpty());

        vincula("VINC-ANDES-7781");
        // The multimedia file is emptied so the new control carries no photo. This successful send
        // stores the new control and then the queued one, for three records; the third has task 12
        // and P¶2¶FOTO, and the queue file is emptied.
        tools.writeToFileConfigPaso2("", ctx, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS_MULTIMEDIA, ctx));
        assertTrue(w.ENVIA_CONTROL_SS_ONLINE_WS(ctx, new Object[]{"1-2-4", "1", "11", RUT_SUPERVISORA}));
        assertEquals(3, backend.state.controlActivities.size());
        Map<String, String> reenviada = backend.state.controlActivities.get(2);
        assertEquals("12", reenviada.get("tarea"));
        assertEquals("P¶2¶FOTO", reenviada.get("multimedia"));
        assertEquals("", archivo(R.string.ARCHIVO_CONTROL_SS_REALIZADAS));
    }

    @Test
    public void losLoginsEscribenSusArchivosYUnRutNoAutorizadoNo() throws Exception {
        vincula("VINC-ANDES-7781");
        ws w = new ws();
        // The guard login fails and writes nothing. The supervisor login stores the RUT without
        // its check digit in field 3 of the login data.
        assertFalse(w.LOGIN_USU_WS(ctx, RUT_GUARDIA));
        assertEquals("", archivo(R.string.ARCHIVO_LOGIN));
        assertTrue(w.LOGIN_USU_WS(ctx, RUT_SUPERVISORA));
        esperaArchivos();
        assertEquals("11111111", tools.get_datos_usu_login(ctx)[3]);

        // The guard's round login fails for company 20 and succeeds for 10. It writes a six-field
        // record holding the RUT body and the company.
        assertFalse(w.LOGIN_COL_WS(ctx, RUT_GUARDIA, "20"));
        assertTrue(w.LOGIN_COL_WS(ctx, RUT_GUARDIA, "10"));
        assertTrue(archivo(R.string.ARCHIVO_LOGIN_RONDA).matches("true¶.+¶12345678¶10¶.+¶.+"));

        // param_login_ronda answers true for company 10 and false for 11.
        assertTrue(w.param_login_ronda(ctx, "10"));
        assertFalse(w.param_login_ronda(ctx, "11"));
    }

    @Test
    public void unFeriadoQuedaEnLaListaYUnDiaHabilNo() throws Exception {
        vincula("VINC-ANDES-7781");
        // A working day adds nothing. Each holiday checked is appended to the holidays file with a
        // trailing comma, in the order asked.
        assertFalse(tools.es_feriado("17-09-2025", ctx));
        assertEquals("", archivo(R.string.ARCHIVO_DIAS_FERIADOS));
        assertTrue(tools.es_feriado("18-09-2025", ctx));
        assertEquals("18-09-2025,", archivo(R.string.ARCHIVO_DIAS_FERIADOS));
        assertTrue(tools.es_feriado("19-09-2025", ctx));
        assertEquals("18-09-2025,19-09-2025,", archivo(R.string.ARCHIVO_DIAS_FERIADOS));
    }

    @Test
    public void laHoraDelDispositivoSeValidaYUnaDesfasadaSeRechaza() throws Exception {
        vincula("VINC-ANDES-7781");
        new ws().GET_CONFIG("CR1001", ctx);
        // With the config loaded and Android's AUTO_TIME set to 0, meaning automatic time is off,
        // the device clock is still accepted with code 1.
        Settings.Global.putInt(ctx.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals(1, tools.hora_dispo_valida(ctx)[0]);

        TimeZone zona = tools.FORMATO_FECHA_HORA.getTimeZone();
        // Moving the static FORMATO_FECHA_HORA zone three hours (3 × 3 600 000 ms) past the
        // current offset makes the device time disagree. That gives -1 and a message containing
        // difiere. The zone is restored in finally because the formatter is shared.
        tools.FORMATO_FECHA_HORA.setTimeZone(new SimpleTimeZone(zona.getOffset(System.currentTimeMillis()) + 3 * 3600000, "desfase"));
        try {
            Object[] desfasada = tools.hora_dispo_valida(ctx);
            assertEquals(-1, desfasada[0]);
            assertTrue(desfasada[1].toString().contains("difiere"));
        } finally {
            tools.FORMATO_FECHA_HORA.setTimeZone(zona);
        }
    }

    @Test
    public void elConsentimientoDeMarcaSeGuardaYUnPinErradoNoLoConsulta() throws Exception {
        vincula("VINC-ANDES-7781");
        ws_bg bg = new ws_bg();
        // A wrong PIN gives false. The right PIN for a guard with no consent gives true, NO and an
        // empty third field.
        assertEquals("false", bg.VerificarConsentimientoMarca(ctx, "9999", RUT_GUARDIA)[0]);
        assertArrayEquals(new String[]{"true", "NO", ""}, bg.VerificarConsentimientoMarca(ctx, "1234", RUT_GUARDIA));

        // The consent JSON is stored unchanged, including the & inside its text. Afterwards the
        // check answers SI.
        assertEquals("true", bg.saveConsentimiento(ctx, "{\"acepta\":true,\"texto\":\"Uso de marca & foto\"}", RUT_GUARDIA, "10"));
        assertEquals("SI", bg.VerificarConsentimientoMarca(ctx, "1234", RUT_GUARDIA)[1]);
        assertEquals("{\"acepta\":true,\"texto\":\"Uso de marca & foto\"}", backend.state.consents.get(0).get("json"));
    }
}
