/*
 * Robolectric tests of MainActivity start-up and threading. The first checks that the app launches
 * through launcher.Dispositivo as the manifest declares and registers the activity in tools'
 * static fields. The second calls tools.tieneInternet from a background thread. It then checks
 * that the timers started by tools2025.update_ult_envio end when the activity is destroyed.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Set;
import java.util.stream.Collectors;

import launcher.Dispositivo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaComoLoDeclaraElManifiesto() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof EvdeTorApplication);
        ActivityController<MainActivity> controller = Dispositivo.arranca(MainActivity.class);
        MainActivity activity = controller.get();

        assertNotNull(activity.findViewById(R.id.txt_conexion));
        assertNotNull(activity.findViewById(R.id.btn_envio_pdte));
        assertEquals("Vincular dispositivo", ((TextView) activity.findViewById(R.id.button_vincular)).getText().toString());
        assertEquals(activity, tools.activityMain);
        assertNotNull(MainActivity.recursos);
        controller.destroy();
    }

    private static Set<Thread> timers() {
        // java.util.Timer threads are named "Timer-N" by default, so this collects every live
        // timer thread.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void laConexionSeInformaDesdeOtroHiloYLosTimersDeLaPantallaTerminanConElla() throws Exception {
        ActivityController<MainActivity> controller = Dispositivo.arranca(MainActivity.class);
        MainActivity activity = controller.get();

        // A one-element array lets the lambda hand back any throwable; join makes the write
        // visible to the test thread.
        Throwable[] error = {null};
        Thread hilo = new Thread(() -> {
            try {
                // Runs off the main thread, and any exception or error fails the test through
                // error[0].
                new tools().tieneInternet(activity, activity);
            } catch (Throwable t) {
                error[0] = t;
            }
        });
        hilo.start();
        hilo.join();
        assertNull(error[0]);

        // Los timers de update_ult_envio (cada 1 s y cada 10 s) se detienen al destruirse la pantalla.
        Set<Thread> antes = timers();
        tools2025.update_ult_envio(activity);
        // The set difference keeps only the timers this call created.
        Set<Thread> nuevos = timers();
        nuevos.removeAll(antes);
        controller.pause().stop().destroy();
        // Destroying the activity must end those threads; espera allows up to 30 s.
        espera(() -> nuevos.stream().noneMatch(Thread::isAlive));
    }
}
