/*
 * Checks linking from a scanned QR by handing MainActivity the intent the scanner returns, with
 * tipo "vinculacion" and the scanned key. A valid scenario QR must store the client code, load the
 * config name, register the device on the server and show a dialog. A QR whose last field is wrong
 * must leave both the client code and the config's COD_CLI empty.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.qr;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import backend.Backend;
import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class VinculacionTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
    }

    private MainActivity vuelveDelEscaner(MainActivity activity, String llave) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("tipo", "vinculacion");
        intent.putExtra("llave_vinculacion", llave);
        activity.onNewIntent(intent);
        // Lets work that onNewIntent queued on the main thread finish before the caller asserts.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void unQrDeLaSemillaVinculaYLeeLaConfiguracion() throws Exception {
        MainActivity activity = Dispositivo.arranca(MainActivity.class).get();

        vuelveDelEscaner(activity, Escenario.qrVinculacion());

        assertEquals("CR1001", tools.GET_CODCLI(activity));
        assertEquals("Seguridad Andes Ltda.", tools.READ_CONFIG(activity).get("NOMBRE"));
        assertTrue(backend.state.linkedDevices.containsValue("CR1001"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null);
    }

    @Test
    public void unQrErradoNoVincula() throws Exception {
        MainActivity activity = Dispositivo.arranca(MainActivity.class).get();

        vuelveDelEscaner(activity, qr("VINCULAR¶CR1001¶MALO"));

        assertEquals("", tools.GET_CODCLI(activity));
        assertEquals("", tools.READ_CONFIG(activity).get("COD_CLI"));
    }
}
