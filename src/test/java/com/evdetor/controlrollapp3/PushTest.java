/*
 * Robolectric test that feeds push messages to MyFirebaseMessagingService and checks what each one
 * changes in a linked MainActivity. Every message is a RemoteMessage whose only data entry is
 * KeyCroll. The test links the device through the QR from Escenario before any push, so the config
 * command has a client to fetch for.
 */
package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import backend.Backend;
import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Fake server whose state the test edits and reads; setUp replaces it before each test.
     */
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
        tools.muestra_control_de_ronda = false;
    }

    /**
     * Each call builds and creates a new service, so no service state carries from one message to
     * the next. Idling the main looper afterwards runs whatever the handler posted before the
     * assertions.
     */
    private static void entrega(String keyCroll) {
        RemoteMessage mensaje = new RemoteMessage.Builder("servidor@fcm").addData("KeyCroll", keyCroll).build();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(mensaje);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void losComandosPushCambianConfiguracionColaboradoresYPantalla() throws Exception {
        ActivityController<MainActivity> controller = Dispositivo.arranca(MainActivity.class);
        MainActivity activity = controller.get();
        activity.vincular(Escenario.qrVinculacion());

        backend.state.changeConfig("CR1001", 1, "Andes Norte Ltda.");
        entrega("GET_CONFIG");
        // tools_READ_CONFIG is set to null before READ_CONFIG so that the checked value is read
        // after the push.
        tools.tools_READ_CONFIG = null;
        assertEquals("Andes Norte Ltda.", tools.READ_CONFIG(activity).get("NOMBRE"));

        String colaboradores = tools.getStringVar(R.string.ARCHIVO_COLABORADORES, activity);
        // Two collaborators are added so the test can show that the push removes only the one it
        // names. An empty .croll file is created so its deletion can be checked too.
        tools.add_colaborador_archivo_principal(activity, false, "12345678", "5", "1234", "", "", "");
        tools.add_colaborador_archivo_principal(activity, false, "9876543", "3", "5555", "", "", "");
        activity.openFileOutput("12345678.croll", Context.MODE_PRIVATE).close();
        entrega("DEL_RUT_12345678");
        assertFalse(new File(activity.getFilesDir(), "12345678.croll").exists());
        // The trailing & ties the match to the start of an entry rather than any occurrence of the
        // digits.
        assertFalse(tools.readFromFileConfig(activity, colaboradores).contains("12345678&"));
        assertTrue(tools.readFromFileConfig(activity, colaboradores).contains("9876543&"));

        entrega("RONDA");
        NotificationManager notificaciones = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notificaciones).size());
        PendingIntent primera = shadowOf(notificaciones).getAllNotifications().get(0).contentIntent;
        // Otra notificación de ronda con otros datos (en otro milisegundo) no cambia los de la primera.
        Thread.sleep(3);
        // This push carries a different KeyCroll value, yet the intent saved by the first
        // notification must still hold plain RONDA.
        entrega("RONDA¶2");
        assertEquals("RONDA", shadowOf(primera).getSavedIntent().getStringExtra("KeyCroll"));
        // A pause and resume cycle is expected to leave tools.cual_viendo set to R.
        controller.pause().resume();
        assertEquals("R", tools.cual_viendo);
    }
}
