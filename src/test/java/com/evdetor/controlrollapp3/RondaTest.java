/*
 * Robolectric tests of the round flow on MainActivity against the fake server from Escenario. They
 * cover reading the next round, marking points by scanning QR codes, rejecting codes that do not
 * belong, and sending the finished round. The scanner runs without a camera: escanea starts
 * scan_qr from the intent MainActivity last launched and hands it a decoded Result, and vuelve
 * feeds the intent scan_qr launched back into MainActivity.onNewIntent. Dialogs are read and
 * accepted through ShadowAlertDialog, and every step idles the main looper so posted work finishes
 * first. setUp empties the static tools.ronda_en_progreso, so each test starts without a round in
 * progress.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.qr;
import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Map;

import backend.Backend;
import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class RondaTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
        tools.ronda_en_progreso = "";
    }

    /**
     * Presses the positive button of the most recent dialog and runs whatever the click posted.
     */
    private static void acepta() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns an empty string when no dialog has been shown, so callers can poll with startsWith
     * without a null check.
     */
    private static String mensaje() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        return dialogo == null ? "" : shadowOf(dialogo).getMessage().toString();
    }

    /** Abre el escáner que pidió la pantalla y le entrega el código como lo haría la cámara. */
    private static scan_qr escanea(MainActivity main, String texto) {
        // The intent is taken from MainActivity's queue of started activities, so each call
        // consumes one scan request that the screen made.
        scan_qr scan = Robolectric.buildActivity(scan_qr.class, shadowOf(main).getNextStartedActivity()).setup().get();
        scan.handleResult(new Result(qr(texto), null, null, BarcodeFormat.QR_CODE));
        ShadowLooper.idleMainLooper();
        return scan;
    }

    /** Entrega a la pantalla principal lo que el escáner devuelve. */
    private static void vuelve(MainActivity main, scan_qr scan) {
        main.onNewIntent(shadowOf(scan).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
    }

    private static String puntos(MainActivity main) {
        StringBuilder texto = new StringBuilder();
        ViewGroup cont = main.findViewById(R.id.cont_puntos);
        // Joins the text of every child of cont_puntos, one per line, in display order; each child
        // is cast to TextView.
        for (int i = 0; i < cont.getChildCount(); i++) texto.append(((TextView) cont.getChildAt(i)).getText()).append('\n');
        return texto.toString();
    }

    @Test
    public void unaRondaDeLaSemillaSeMarcaYSeEnvia() throws Exception {
        MainActivity main = Escenario.arrancaVinculada();
        main.findViewById(R.id.btnrondas).performClick();
        TextView prox = main.findViewById(R.id.lbl_prox_ronda_nombre);
        // The next-round label is filled in the background, so the test polls until it has text.
        espera(() -> prox.getText().length() > 0);
        assertTrue(prox.getText().toString(), prox.getText().toString().startsWith("Próxima ronda: Ronda perimetral"));

        main.findViewById(R.id.btn_prox_ronda).performClick();
        // Two codes are scanned in turn; afterwards the first two points show ✔ and the remaining
        // one shows ○.
        vuelve(main, escanea(main, "QR_RONDA&10&501"));
        main.findViewById(R.id.btn_prox_ronda).performClick();
        vuelve(main, escanea(main, "QR_RONDA&10&502"));
        String marcados = puntos(main);
        assertTrue(marcados, marcados.startsWith("✔ Acceso principal") && marcados.contains("✔ Estacionamiento subterráneo")
                && marcados.contains("○ Sala de bombas"));

        // Un punto de otra instalación no es de la ronda: se rechaza y la ronda sigue.
        main.findViewById(R.id.btn_prox_ronda).performClick();
        scan_qr scan = escanea(main, "QR_RONDA&10&601");
        assertEquals("Código QR no válido para esta ronda.", mensaje());
        // The rejection dialog is accepted before returning to the main screen, and the label must
        // still name the unmarked point.
        acepta();
        vuelve(main, scan);
        assertEquals("Siguiente punto: Sala de bombas", ((TextView) main.findViewById(R.id.lbl_prox_ronda_nombre)).getText().toString());

        // Un QR que no es de ronda tampoco se toma como punto marcado.
        main.findViewById(R.id.btn_prox_ronda).performClick();
        scan = escanea(main, "VINCULAR¶CR1001¶VINC-ANDES-7781");
        assertEquals("Inconveniente con lectura de código QR, contacte a soporte@company.example", mensaje());
        acepta();
        vuelve(main, scan);

        // The valid scans reach the server in the background, so the test waits for both before
        // finishing the round. The two rejected codes must not have added scans.
        espera(() -> backend.state.scans.size() == 2);
        main.findViewById(R.id.btn_fin_ronda).performClick();
        assertEquals("Ronda enviada.", mensaje());
        // Exactly one round is stored, with two valid points and zero invalid ones. The
        // completed-rounds file ends up empty because the send succeeded.
        assertEquals(1, backend.state.rounds.size());
        Map<String, String> ronda = backend.state.rounds.get(0);
        assertEquals("70", ronda.get("id_ronda"));
        assertEquals("2", ronda.get("puntos_validos"));
        assertEquals("0", ronda.get("puntos_invalidos"));
        for (Map<String, String> punto : backend.state.scans) assertEquals("true", punto.get("valido"));
        assertEquals("", tools.readFromFileConfig(main, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, main)));
    }

    @Test
    public void elMenuValidaUnPuntoYTrasUnQrIlegibleElEscanerSigueLeyendo() throws Exception {
        MainActivity main = Escenario.arrancaVinculada();
        main.findViewById(R.id.btn_valida_qr).performClick();
        scan_qr scan = escanea(main, "");
        assertEquals("Error en lectura de QR, vuelva a generarlo para verificar.", mensaje());
        acepta();
        // An empty QR text gives the read-error dialog. After it is accepted, the private
        // cameraRequested flag must be true again; it is read by reflection because it has no
        // accessor.
        Field pedida = scan_qr.class.getDeclaredField("cameraRequested");
        pedida.setAccessible(true);
        assertTrue("la cámara se vuelve a pedir", (Boolean) pedida.get(scan));

        scan.handleResult(new Result(qr("QR_RONDA&10&501"), null, null, BarcodeFormat.QR_CODE));
        // Validation answers in the background, so the test waits for a dialog starting with
        // Punto; accepting that dialog finishes scan_qr.
        espera(() -> mensaje().startsWith("Punto"));
        assertEquals("Punto válido: Acceso principal - Edificio Alameda", mensaje());
        acepta();
        assertTrue(scan.isFinishing());

        // ScanActivity, con un QR de punto sin sus campos, avisa y sigue leyendo.
        ScanActivity otro = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("tipo", "VALIDA_PUNTO")).setup().get();
        // The private lectura callback is invoked by reflection in place of a camera decode. The
        // code given to it has only two &-separated fields.
        Field lectura = ScanActivity.class.getDeclaredField("lectura");
        lectura.setAccessible(true);
        ((BarcodeCallback) lectura.get(otro)).barcodeResult(new BarcodeResult(new Result(qr("QR_RONDA&10"), null, null, BarcodeFormat.QR_CODE), null));
        ShadowLooper.idleMainLooper();
        assertEquals("Error en lectura de QR, vuelva a generarlo para verificar.", mensaje());
    }

    @Test
    public void sinRondasDescargadasLaCargaMuestraElMensajeDelFallo() throws Exception {
        // Started without linking, so no rounds have been downloaded; the failure dialog includes
        // the error code.
        MainActivity main = Dispositivo.arranca(MainActivity.class).get();
        main.findViewById(R.id.btnrondas).performClick();
        espera(() -> mensaje().startsWith("Falta"));
        assertTrue(mensaje(), mensaje().startsWith("Falta la información local de rondas."));
        assertTrue(mensaje(), mensaje().contains("RON-03 / MISSING_ROUNDS"));
    }

    @Test
    public void unaRondaNoEnviadaQuedaEnEsperaConSuMultimedia() throws Exception {
        MainActivity main = Dispositivo.arranca(MainActivity.class).get();
        // cant_caract_multimedia is a static shared by all tests, so it is lowered to 10 here and
        // restored in finally. With that limit, the image field of the multimedia record is longer
        // than the online send allows.
        int limite = tools.cant_caract_multimedia;
        tools.cant_caract_multimedia = 10;
        try {
            // Sin vincular el servidor rechaza la ronda; la imagen supera el límite del envío en línea.
            String multimedia = "10¶70¶501¶0¶AAAAAAAAAAAAAAAAAAAA¶IMG¶01012025100000¶CAP&";
            assertTrue(!new ws().ENVIA_RONDA_ONLINE_WS(main, "QR;10;70;501;01-01-2025 10:00:00&", multimedia));
            // The refused round stays in ARCHIVO_RONDA_REALIZADAS as the round record, followed by
            // its multimedia opened with [ and closed with §.
            assertEquals("QR;10;70;501;01-01-2025 10:00:00&[" + multimedia + "§",
                    tools.readFromFileConfig(main, tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, main)));
        } finally {
            tools.cant_caract_multimedia = limite;
        }
    }
}
