/*
 * Robolectric tests of attendance marks. pantallaDeMarcacion links the device, syncs two
 * collaborators and opens the mark screen. marca types a PIN, presses a mark button and returns
 * the next dialog's message, and cola reads the pending queue that PendingMarkStore keeps. Entries
 * end in § and their fields are split by ¶. The tests cover queuing, draining by the send button
 * and the timer, and how Confirm keeps marks that were not acknowledged.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.luxand.FSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MarcacionTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
        // Static field cleared so that no mark type is already chosen when a test starts.
        tools.TipoMarcacionHace = "";
    }

    /** Dispositivo vinculado a CR1001, dos colaboradores sincronizados y la pantalla de marcación abierta. */
    private MainActivity pantallaDeMarcacion() throws Exception {
        MainActivity activity = Escenario.arrancaVinculada();
        // Syncs the two RUTs the tests mark with, so their PINs are known on the device.
        new tools().SINCRONIZAR_WS_NUEVO("SINCRONIZAR_RUT", "12345678", "", "", activity);
        new tools().SINCRONIZAR_WS_NUEVO("SINCRONIZAR_RUT", "11111111", "", "", activity);
        activity.findViewById(R.id.btasist).performClick();
        return activity;
    }

    /** Pulsa el botón de marca (con el PIN escrito, si hay) y devuelve el mensaje del resultado. */
    private static String marca(MainActivity activity, String pin, int boton) throws InterruptedException {
        // The previous dialog is kept so the wait ends on the result dialog, compared by identity.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) activity.findViewById(R.id.txt_login)).setText(pin);
        activity.findViewById(boton).performClick();
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String cola() {
        try {
            // The IOException is wrapped so cola can be called inside espera lambdas.
            return PendingMarkStore.Read(RuntimeEnvironment.getApplication());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void dosColaboradoresMarcanEntradaConPinYUnPinErradoNoMarca() throws Exception {
        MainActivity activity = pantallaDeMarcacion();

        assertEquals("Marca EG registrada: 12345678", marca(activity, "1234", R.id.btn_entrada));
        assertEquals("Marca EG registrada: 11111111", marca(activity, "4321", R.id.btn_entrada));
        assertEquals("PIN no válido.", marca(activity, "9999", R.id.btn_entrada));

        // Each entry ends with §, so splitting gives one element per mark.
        String[] marcas = cola().split("§");
        assertEquals(2, marcas.length);
        // Field 1 is the type, EG, and the last field is the method, PIN.
        assertTrue(marcas[0].startsWith("12345678¶EG¶") && marcas[0].endsWith("¶PIN"));
        assertTrue(marcas[1].startsWith("11111111¶EG¶"));
        // Field 5 counts up in queue order, 1 then 2.
        assertEquals("1", marcas[0].split("¶")[5]);
        assertEquals("2", marcas[1].split("¶")[5]);
        // The backend saw two online checks across the three attempts.
        assertEquals(2, backend.state.onlineMarkChecks.size());
    }

    @Test
    public void unRostroReconocidoMarcaYElInicioDeColacionEsUnoAlDia() throws Exception {
        MainActivity activity = pantallaDeMarcacion();
        // La licencia del SDK rechaza: no hay cámara, se marca desde un ID ya reconocido.
        espera(() -> ((TextView) activity.findViewById(R.id.lbl_marcacion)).getText().toString().contains("no disponible"));
        ProcessImageAndDrawResults overlay = new ProcessImageAndDrawResults(activity);
        overlay.mTracker = new FSDK.HTracker();
        FSDK.CreateTracker(overlay.mTracker);
        // Names tracker id 7 with the RUT, as recognition would.
        FSDK.SetName(overlay.mTracker, 7, "12345678");

        assertEquals("12345678", overlay.marca_reconocido(7));   // sin tipo elegido no marca
        assertEquals("", cola());
        // Choosing the start-of-colación type lets the recognised face mark.
        activity.findViewById(R.id.btn_entcola).performClick();
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("12345678", overlay.marca_reconocido(7));
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        // Face marks end with FACEID.
        assertTrue(cola().startsWith("12345678¶EC¶") && cola().endsWith("¶FACEID§"));

        // A second EC mark on the same day is refused, and the queue still holds one mark.
        assertEquals("Ya registró el inicio de colación hoy.", marca(activity, "1234", R.id.btn_entcola));
        assertEquals(1, PendingMarkStore.CountMarks(cola()));
    }

    @Test
    public void lasMarcasPendientesSeEnvianConElBotonYConElTimer() throws Exception {
        MainActivity activity = pantallaDeMarcacion();
        marca(activity, "1234", R.id.btn_entrada);
        marca(activity, "4321", R.id.btn_entrada);
        // Cancelled so that only the button sends the first two marks.
        tools.TimerEnviaMarca.cancel();
        TextView boton = activity.findViewById(R.id.btn_envio_pdte);
        // The button text shows the pending count.
        espera(() -> boton.getText().toString().equals("Enviar 2 Marcas Pdte"));

        boton.performClick();
        espera(() -> boton.getText().toString().equals("No registra Marcas Pdte"));
        assertEquals("", cola());
        assertEquals(2, backend.state.marks.size());
        assertEquals("12345678", backend.state.marks.get(0).get("rut"));
        assertEquals("11111111", backend.state.marks.get(1).get("rut"));
        // After the send, the label shows the stored last-send time.
        assertEquals(tools.GET_ULTIMO_ENVIO(activity), ((TextView) activity.findViewById(R.id.lbl_ult_envio)).getText().toString());

        // Una marca nueva reinicia el timer de envío; si un envío falla por una excepción, el
        // siguiente ciclo la manda igual.
        Map<String, Object> config = tools.READ_CONFIG(activity);
        // Removing NOTIFICA_PUSH from the cached config makes the next send fail with an
        // exception, recorded as reason=UNEXPECTED in mark_send_diagnostic.
        Object notificaPush = config.remove("NOTIFICA_PUSH");
        marca(activity, "1234", R.id.btn_salida);
        SharedPreferences diagnostico = activity.getSharedPreferences("mark_send_diagnostic", Context.MODE_PRIVATE);
        espera(() -> diagnostico.getString("details", "").contains("reason=UNEXPECTED"));
        // Restored so that a later cycle sends the same mark successfully.
        config.put("NOTIFICA_PUSH", notificaPush);
        espera(() -> backend.state.marks.size() == 3);
        espera(() -> cola().isEmpty());
    }

    @Test
    public void laColaConservaLoQueNoSeConfirma() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Two marks are queued, A and B.
        PendingMarkStore.Write(ctx, "A§B§");
        MarkSendTrace trace = new MarkSendTrace();
        // The number of acks does not match the two marks sent, so nothing is removed.
        assertFalse(PendingMarkStore.Confirm(ctx, "A§B§", "true§true¶1§", trace));   // un acuse para dos marcas
        assertEquals(MarkSendTrace.Reason.ACK_COUNT, trace.reason);
        assertEquals("A§B§", cola());

        trace = new MarkSendTrace();
        // The second ack is a rejection: A is removed, B stays, and the result is false.
        assertFalse(PendingMarkStore.Confirm(ctx, "A§B§", "true§true¶1§false¶Colaborador no registrado§", trace));
        assertEquals(MarkSendTrace.Reason.REJECTED, trace.reason);
        assertEquals("B§", cola());

        // La cola se reescribió durante el envío: no se confirma nada.
        PendingMarkStore.Write(ctx, "C§");
        trace = new MarkSendTrace();
        try {
            // The queue holds C§, not the sent B§, so Confirm throws and C stays.
            PendingMarkStore.Confirm(ctx, "B§", "true§true¶2§", trace);
            fail();
        } catch (IOException esperado) {
            assertEquals(MarkSendTrace.Reason.QUEUE_CHANGED, trace.reason);
        }
        assertEquals("C§", cola());

        // Una marca agregada durante el envío queda pendiente.
        PendingMarkStore.Append(ctx, "D§");
        trace = new MarkSendTrace();
        // The sent C§ is confirmed, but the appended D§ stays queued and the reason is NEW_MARKS.
        assertFalse(PendingMarkStore.Confirm(ctx, "C§", "true§true¶3§", trace));
        assertEquals(MarkSendTrace.Reason.NEW_MARKS, trace.reason);
        assertEquals("D§", cola());
    }
}
