/*
 * Robolectric tests of face enrolment. Each test starts from a freshly reset Backend and an app
 * linked through Escenario, then opens EnrolarActivity either from the menu button or directly.
 * Because the face SDK does not start under test, every opening first shows an error dialog. A
 * hand-built ProcessImageAndDrawResults_enrol then supplies a recognised face so that enrolar or
 * enrolar_Ley21719 can run. esperaDialogo catches each new dialog in turn, and the tests check the
 * written files, the enrolment image and what the backend received.
 */
package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import com.luxand.FSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class EnrolamientoTest {
    /**
     * Backend returned by Escenario.servidor; the second test reads its state.enrolments list to
     * see what the send timer posted.
     */
    private Backend backend;

    @Before
    public void setUp() {
        // Reset before each test, which also forgets the cached config, so enrolments from an
        // earlier test don't break the size-1 check.
        backend = Escenario.servidor();
        // Cleared so that the later assertTrue(tools.muestra_marca) proves a successful enrolment
        // set it.
        tools.muestra_marca = false;
    }

    private MainActivity arrancaVinculado() throws Exception {
        MainActivity main = Escenario.arrancaVinculada();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    /**
     * Idles the main looper between checks because dialogs may be posted from other threads, and
     * gives up after 100 rounds of 50 ms (about 5 s). Passing null accepts any showing dialog.
     */
    private static AlertDialog esperaDialogo(AlertDialog anterior) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Identity comparison: the dialog passed in was already handled, so the loop keeps
            // waiting for a newer one.
            if (d != null && d != anterior && d.isShowing()) return d;
            Thread.sleep(50);
        }
        throw new AssertionError("sin diálogo");
    }

    private static String mensaje(AlertDialog d) {
        // Reads the standard message view; a dialog built around a custom view has none, and the
        // call would then fail with a null view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void desdeElMenuElEnrolamientoAbreYAvisaQueElSdkNoInicio() throws Exception {
        MainActivity main = arrancaVinculado();
        // Kept so that esperaDialogo waits for the enrolment error rather than returning this
        // linking dialog.
        AlertDialog vinculado = ShadowAlertDialog.getLatestAlertDialog();

        main.findViewById(R.id.btn_enrolar).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EnrolarActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the start, so the intent is built into a running activity here.
        EnrolarActivity enrolar = Robolectric.buildActivity(EnrolarActivity.class, intent).setup().get();

        AlertDialog error = esperaDialogo(vinculado);
        // The SDK reports FSDKE_NOT_ACTIVATED under test, and that code appears inside the
        // message.
        assertEquals("No se pudo iniciar el enrolamiento (" + FSDK.FSDKE_NOT_ACTIVATED + "). Intente nuevamente.", mensaje(error));
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the start error closes the enrolment screen.
        assertTrue(enrolar.isFinishing());
    }

    /** Lo que deja onDraw cuando el tracker reconoce el rostro id 7 dentro del cuadro, tras un frame de la cámara. */
    private static ProcessImageAndDrawResults_enrol rostroReconocido(EnrolarActivity enrolar) {
        // Tracker, a 64x48 image and a blank RGB buffer of 64*48*3 = 9216 bytes (three per pixel)
        // are enough for enrolar to run without a camera frame.
        ProcessImageAndDrawResults_enrol draw = new ProcessImageAndDrawResults_enrol(enrolar);
        draw.mTracker = new FSDK.HTracker();
        assertEquals(FSDK.FSDKE_OK, FSDK.CreateTracker(draw.mTracker));
        draw.mImageWidth = 64;
        draw.mImageHeight = 48;
        draw.mRGBData = new byte[64 * 48 * 3];
        // Computes the optimal box bounds from 480 and 640; the face rectangle below copies them,
        // so the face lies exactly inside the box.
        tools.setMedidasCuadroAzul(480, 640);
        FaceRectangle cara = new FaceRectangle();
        cara.x1 = (int) tools.EnrolamientoOptimoLeft;
        cara.y1 = (int) tools.EnrolamientoOptimoTop;
        cara.x2 = (int) tools.EnrolamientoOptimoRight;
        cara.y2 = (int) tools.EnrolamientoOptimoBottom;
        draw.mFacePositions[0] = cara;
        // Slot 0 pairs that rectangle with tracker id 7.
        draw.mIDs[0] = 7;
        return draw;
    }

    /** Abre la pantalla de enrolamiento (el SDK no inicia), y detrás del control enrola al rostro con el RUT digitado. */
    private EnrolarActivity enrola(String rut) throws Exception {
        // Captured first so the start error of the new activity is recognised as a new dialog.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        EnrolarActivity enrolar = Robolectric.buildActivity(EnrolarActivity.class).setup().get();
        AlertDialog noInicio = esperaDialogo(anterior);
        // Dismissed instead of accepted, because accepting finishes the activity, as the first
        // test shows.
        noInicio.dismiss();
        rostroReconocido(enrolar).enrolar();
        // With no previously validated RUT, enrolar asks for one in a dialog whose view is an
        // EditText.
        AlertDialog pideRut = esperaDialogo(noInicio);
        ((EditText) shadowOf(pideRut).getView()).setText(rut);
        pideRut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted validation; callers then look for the result dialog or check whether the
        // activity finished.
        ShadowLooper.idleMainLooper();
        return enrolar;
    }

    @Test
    public void trasElControlEnrolaAlConocidoRechazaAlDesconocidoYElTimerEnviaElEnrolamiento() throws Exception {
        MainActivity main = arrancaVinculado();
        // File names come from string resources, so the checks follow whatever names the app uses.
        String colaboradores = tools.getStringVar(R.string.ARCHIVO_COLABORADORES, main);
        String enrolados = tools.getStringVar(R.string.ARCHIVO_ENROLADOS, main);

        // An RUT the device refuses; both files must stay empty afterwards.
        EnrolarActivity rechazado = enrola("22222222-2");
        // null accepts any showing dialog; the RUT prompt has closed on its button click, so this
        // is the refusal.
        AlertDialog noAsignado = esperaDialogo(null);
        assertEquals("Colaborador no asignado al dispositivo.", mensaje(noAsignado));
        noAsignado.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rechazado.isFinishing());
        // Neither a .croll record nor an enrolled entry was written for the refused RUT.
        assertEquals("", tools.readFromFileConfig(main, "22222222.croll"));
        assertEquals("", tools.readFromFileConfig(main, enrolados));

        EnrolarActivity enrolar = enrola("12345678-5");
        // A known RUT finishes the screen right after the click and returns to MainActivity.
        assertTrue(enrolar.isFinishing());
        Intent vuelta = shadowOf(enrolar).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), vuelta.getComponent().getClassName());
        assertTrue(tools.muestra_marca);
        // Los archivos se escriben en el hilo de escritura de tools: se espera la ficha y el registro.
        Escenario.espera(() -> tools.readFromFileConfig(main, "12345678.croll").startsWith("Juan Pérez Soto&")
                && tools.readFromFileConfig(main, enrolados).startsWith("12345678&"));
        // The collaborators file holds the record for 12345678 with its name, Juan Pérez Soto.
        assertTrue(tools.readFromFileConfig(main, colaboradores).startsWith("12345678&letra&1234&Juan Pérez Soto&"));
        // Fields are split on &: 0 is the name, 2 the RUT with check digit, and 3 Base64 data
        // whose decoded text contains the RUT.
        String[] croll = tools.readFromFileConfig(main, "12345678.croll").split("&");
        assertEquals("Juan Pérez Soto", croll[0]);
        assertEquals("12345678-5", croll[2]);
        assertTrue(new String(Base64.decode(croll[3], Base64.DEFAULT), StandardCharsets.UTF_8).contains("12345678"));
        // The enrolment image was written and is not empty.
        assertTrue(new File(tools.getStorageDir(main, tools.getStringVar(R.string.DIR_IMG_MARCACIONES, main)), "img_enrol.jpg").length() > 0);
        String registro = tools.readFromFileConfig(main, enrolados);
        assertTrue(registro.startsWith("12345678&"));
        // The enrolled-file record embeds the same Base64 field and name as the .croll file.
        assertTrue(registro.contains("&" + croll[3] + "&Juan Pérez Soto&"));

        // Waits up to 30 s (300 x 100 ms) for the send timer to post the enrolment.
        for (int i = 0; i < 300 && backend.state.enrolments.isEmpty(); i++) Thread.sleep(100);
        assertEquals(1, backend.state.enrolments.size());
        Map<String, String> recibido = backend.state.enrolments.get(0);
        assertEquals("CR1001", recibido.get("cod_cli"));
        // The posted data equals the file record minus its last character, so each stored record
        // ends with a one-character terminator.
        assertEquals(registro.substring(0, registro.length() - 1), recibido.get("data"));
        // The enrolled file is emptied after a successful send.
        assertEquals("", tools.readFromFileConfig(main, enrolados));
    }

    @Test
    public void conConsentimientoElMenuValidaElRutAntesDeAbrirYElEnrolamientoLoUsaSinPedirlo() throws Exception {
        MainActivity main = arrancaVinculado();
        // Consent mode is switched on by editing the config map that READ_CONFIG caches.
        tools.READ_CONFIG(main).put("USA_CONSENTIMIENTO_ENROLAMIENTO", true);

        main.findViewById(R.id.btn_enrolar).performClick();
        // With consent on, the menu button asks for the RUT before opening anything.
        AlertDialog pideRut = esperaDialogo(null);
        ((EditText) shadowOf(pideRut).getView()).setText("22222222-2");
        pideRut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog noAsignado = esperaDialogo(pideRut);
        assertEquals("Colaborador no asignado al dispositivo.", mensaje(noAsignado));
        // A refused RUT starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.btn_enrolar).performClick();
        pideRut = esperaDialogo(noAsignado);
        ((EditText) shadowOf(pideRut).getView()).setText("12345678-5");
        pideRut.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The validated RUT travels without its check digit: 12345678-5 becomes 12345678.
        assertEquals("12345678", intent.getStringExtra("RUT_PREVIAMENTE_VALIDADO"));

        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        EnrolarActivity enrolar = Robolectric.buildActivity(EnrolarActivity.class, intent).setup().get();
        esperaDialogo(anterior).dismiss();
        // enrolar_Ley21719 takes the RUT from the intent, so no prompt appears and the screen
        // finishes.
        rostroReconocido(enrolar).enrolar_Ley21719();
        ShadowLooper.idleMainLooper();
        assertTrue(enrolar.isFinishing());
        assertTrue(tools.readFromFileConfig(main, tools.getStringVar(R.string.ARCHIVO_ENROLADOS, main)).startsWith("12345678&"));

        // Abierto sin RUT validado, el enrolamiento lo pide en vez de quedar detenido.
        anterior = ShadowAlertDialog.getLatestAlertDialog();
        // Opened without the extra, so enrolar_Ley21719 must ask for the RUT.
        EnrolarActivity sinRut = Robolectric.buildActivity(EnrolarActivity.class).setup().get();
        AlertDialog noInicio = esperaDialogo(anterior);
        noInicio.dismiss();
        rostroReconocido(sinRut).enrolar_Ley21719();
        // The new dialog's custom view is the RUT input.
        assertTrue(shadowOf(esperaDialogo(noInicio)).getView() instanceof EditText);
    }
}
