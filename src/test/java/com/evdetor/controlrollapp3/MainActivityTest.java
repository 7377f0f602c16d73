package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}
