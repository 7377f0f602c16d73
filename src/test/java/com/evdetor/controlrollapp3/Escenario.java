package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.Backend;
import launcher.Dispositivo;

/** Lo que comparten las pruebas: el servidor de reemplazo recién sembrado, los QR y la espera. */
final class Escenario {
    private Escenario() {
    }

    /** Servidor de reemplazo con la semilla recién cargada; la configuración en memoria se olvida. */
    static Backend servidor() {
        Backend backend = Backend.start();
        backend.reset();
        tools.tools_READ_CONFIG = null;
        return backend;
    }

    /** Arranca la app y le entrega el QR de vinculación de CR1001, como lo devuelve el escáner. */
    static MainActivity arrancaVinculada() throws Exception {
        MainActivity main = Dispositivo.arranca(MainActivity.class).get();
        Intent intent = new Intent(main, MainActivity.class);
        intent.putExtra("tipo", "vinculacion");
        intent.putExtra("llave_vinculacion", qrVinculacion());
        main.onNewIntent(intent);
        ShadowLooper.idleMainLooper();
        return main;
    }

    static String qr(String texto) {
        return Base64.encodeToString(texto.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** QR de vinculación del cliente CR1001 de la semilla. */
    static String qrVinculacion() {
        return qr("VINCULAR¶CR1001¶VINC-ANDES-7781");
    }

    /** Atiende el hilo principal hasta que se cumple la condición (a lo más 30 s). */
    static void espera(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 300 && !condicion.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("no se cumplió a tiempo", condicion.getAsBoolean());
    }
}
