/*
 * Tests the tasks feature through the screens and through its parsing helpers. Two screen tests
 * link the device, log in on the tasks screen and wait for the two seeded tasks. One of them
 * answers a question, fills another by scanning a QR in TASK mode and sends; the other sends after
 * the server narrows the allowed installations. Unit tests cover how Tarea and Pregunta read
 * ¶-separated fields and ↓-separated rows, the per-task totals, and how TaskSubmissionResult reads
 * the send response.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.qr;
import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class TareasTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
        // codPais is static, so it is set again before every test whatever an earlier test left in
        // it.
        tools.codPais = "CL";
    }

    /** Vincula, abre Tareas desde el menú e ingresa con el RUT de la supervisora de la semilla. */
    private MainActivity ingresaATareas() throws Exception {
        MainActivity activity = Escenario.arrancaVinculada();

        activity.findViewById(R.id.btctareas).performClick();
        ((EditText) activity.findViewById(R.id.txt_login)).setText("11111111-1");
        activity.findViewById(R.id.img_login).performClick();
        LinearLayout lista = activity.findViewById(R.id.cont_tareas_new);
        // The list is filled by app threads after login, so this waits for both seeded tasks
        // before callers index children 0 and 1.
        espera(() -> lista.getChildCount() == 2);
        return activity;
    }

    /** Pulsa Enviar tarea y devuelve el mensaje del diálogo que muestra la respuesta. */
    private static String envia(MainActivity activity) throws InterruptedException {
        // The current dialog is kept so that the wait ends only when sending shows a new one, not
        // on a dialog left from login or an earlier send.
        AlertDialog anterior = ShadowAlertDialog.getLatestAlertDialog();
        activity.findViewById(R.id.btn_fin_task).performClick();
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != anterior);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void laSupervisoraVeSusTareasRespondeEscaneaYEnvia() throws Exception {
        MainActivity activity = ingresaATareas();
        LinearLayout lista = activity.findViewById(R.id.cont_tareas_new);
        // Each row shows the task name, then answered questions out of the total and a media
        // count. All counts are zero because nothing has been answered yet.
        assertEquals("Revisión de libro de novedades\nPreguntas respondidas: 0 de 2 · Multimedia: 0",
                ((TextView) lista.getChildAt(0)).getText().toString());
        assertEquals("Revisión de uniforme\nPreguntas respondidas: 0 de 1 · Multimedia: 0",
                ((TextView) lista.getChildAt(1)).getText().toString());

        lista.getChildAt(0).performClick();
        ViewGroup preguntas = activity.findViewById(R.id.cont_preguntas);
        assertEquals("¿Libro al día?", ((TextView) preguntas.getChildAt(0)).getText().toString());
        // Child 0 is the first question's label and child 1 is its answer row. Child 3 is the
        // second question's row, whose child 0 is the text field and child 1 the QR button.
        ViewGroup fila2 = (ViewGroup) preguntas.getChildAt(3);
        ((EditText) ((ViewGroup) preguntas.getChildAt(1)).getChildAt(0)).setText("Al día");

        // El QR de la segunda pregunta abre el escáner en modo TASK, que vuelve con el texto leído.
        fila2.getChildAt(1).performClick();
        Intent alEscaner = shadowOf(activity).getNextStartedActivity();
        assertEquals("TASK", alEscaner.getStringExtra("tipo"));
        // emp_act carries 10, the first key field of the task, which is also the first field of
        // the info sent below.
        assertEquals("10", alEscaner.getStringExtra("emp_act"));
        scan_qr escaner = Robolectric.buildActivity(scan_qr.class, alEscaner).create().get();
        escaner.handleResult(new Result(qr("FIRMA-0042"), null, null, BarcodeFormat.QR_CODE));
        // Robolectric only records activities that are started and does not launch them. The test
        // therefore hands the scanner's outgoing intent to onNewIntent itself, as the system would
        // on return.
        activity.onNewIntent(shadowOf(escaner).getNextStartedActivity());
        EditText escaneada = (EditText) fila2.getChildAt(0);
        assertEquals(qr("FIRMA-0042"), escaneada.getText().toString());

        assertEquals("Tarea enviada correctamente.", envia(activity));
        // tasks records each submission the server receives, and index 0 is the first one.
        Map<String, String> enviada = backend.state.tasks.get(0);
        assertEquals("11111111", enviada.get("rut"));
        assertEquals("11", enviada.get("id_tarea"));
        assertEquals("1-2-3", enviada.get("ceco"));
        // info joins the answers as ↓-separated rows of key fields, question number, text, sel
        // flag and answer. The scanned QR text is the second question's answer. The rut is stored
        // without the check digit typed at login.
        assertTrue(enviada.get("info"), enviada.get("info").contains("10¶1¶11¶1¶¿Libro al día?¶true¶Al día↓"
                + "10¶1¶11¶2¶¿Firmas completas?¶true¶" + qr("FIRMA-0042")));
    }

    @Test
    public void unaInstalacionQueYaNoEstaPermitidaMuestraElRechazo() throws Exception {
        MainActivity activity = ingresaATareas();
        // El servidor retira 1-2-4 de las instalaciones de la supervisora después de la descarga.
        backend.state.worker("CR1001", "11111111")[11] = "1-2-3";
        ((LinearLayout) activity.findViewById(R.id.cont_tareas_new)).getChildAt(1).performClick();
        ((Spinner) activity.findViewById(R.id.spinner_cecos)).setSelection(1);

        // The spinner still lists the installation that was downloaded before the server changed
        // the row. The server's reply is shown as a rejection, and no task is stored.
        assertTrue(envia(activity).startsWith("La instalación seleccionada no está permitida"));
        assertTrue(backend.state.tasks.isEmpty());
    }

    @Test
    public void tareaYPreguntaLeenLoQueEscribenYRechazanLineasCortas() {
        // Each field is trimmed and anything after the fourth is dropped. " 10¶ 1 ¶11¶¶extra"
        // becomes 10, 1, 11 and an empty name, which prints back as "10¶1¶11¶".
        Tarea tarea = Tarea.fromLine(" 10¶ 1 ¶11¶¶extra");
        assertEquals("10¶1¶11¶", tarea.toFormattedString());
        // filtrarPor keeps only tasks whose first two numbers match. (10,1,11) passes and
        // (10,2,11) fails on the second number, so one task is left.
        assertEquals(1, Tarea.filtrarPor(List.of(tarea, new Tarea(10, 2, 11, "x")), 10, 1).size());

        Pregunta pregunta = Pregunta.fromLine("10¶1¶11¶2¶¿Firmas completas?¶sí¶respuesta");
        // The flag field "sí" gives sel true, and the empty flag checked below gives false.
        assertTrue(pregunta.sel);
        assertEquals("¿Firmas completas?", pregunta.texto);
        // key() joins the first four numbers with dashes, the same form buildMultimediaCount uses
        // for its keys.
        assertEquals("10-1-11-2", pregunta.key());
        // Formatting, parsing and formatting again must give the same line.
        assertEquals(pregunta.toFormattedString(), Pregunta.fromLine(pregunta.toFormattedString()).toFormattedString());
        assertFalse(Pregunta.fromLine("10¶1¶11¶2¶t¶").sel);
        // The text after the last ↓ adds no question, so the two full rows give 2.
        assertEquals(2, Pregunta.cargarPreguntas("10¶1¶11¶1¶a¶false↓10¶1¶11¶2¶b¶1↓").size());

        // Each of these must throw IllegalArgumentException: a task line with three fields, a
        // question row with five fields, and a non-numeric second field.
        rechaza(() -> Tarea.fromLine("10¶1¶11"));
        rechaza(() -> Pregunta.cargarPreguntas("10¶1¶11¶1¶a¶true↓10¶1¶11¶2¶texto"));
        rechaza(() -> Tarea.fromLine("10¶uno¶11¶x"));
    }

    /**
     * Only IllegalArgumentException is caught. The AssertionError from fail and any other
     * exception propagate and fail the test.
     */
    private static void rechaza(Runnable lectura) {
        try {
            lectura.run();
            fail("debía rechazar la línea");
        } catch (IllegalArgumentException esperado) {
        }
    }

    @Test
    public void losTotalesCuentanSoloLaTareaPedidaYSusFotos() {
        List<Pregunta> preguntas = Pregunta.cargarPreguntas(
                "10¶1¶11¶1¶a¶true↓10¶1¶11¶2¶b¶false↓10¶1¶12¶1¶c¶true↓20¶1¶11¶1¶d¶true");
        // Rows are counted per key, the text before ¶. That gives 2 for 10-1-11-1 and 1 for
        // 10-1-12-1.
        Map<String, Integer> fotos = Pregunta.buildMultimediaCount("10-1-11-1¶x↓10-1-11-1¶y↓10-1-12-1¶z↓");
        assertEquals(Map.of("10-1-11-1", 2, "10-1-12-1", 1), fotos);

        // Only the first two rows belong to task 10-1-11, so the total is 2. Row b is false, so
        // sel is 1. Rows 10-1-12 and 20-1-11 are left out.
        TotalesTarea totales = TotalesTarea.calcularTotalesTarea(preguntas, fotos, 10, 1, 11);
        assertEquals(2, totales.preguntasTotales);
        assertEquals(1, totales.preguntasSel);
        // Only photos under the task's questions count, so the 10-1-12-1 photo is excluded and
        // multimedia is 2.
        assertEquals(2, totales.multimedia);
        // A task id with no questions gives zero totals, even with an empty photo map.
        assertEquals(0, TotalesTarea.calcularTotalesTarea(preguntas, new HashMap<>(), 10, 1, 99).preguntasTotales);
    }

    @Test
    public void laRespuestaDelEnvioConfirmaOTraeElMotivoDelRechazo() {
        // "TRUE" in the first field confirms the send, and a null response does not.
        assertTrue(TaskSubmissionResult.ParseResponse("TRUE¶1001").confirmed);
        assertFalse(TaskSubmissionResult.ParseResponse(null).confirmed);

        TaskSubmissionResult noPermitida = TaskSubmissionResult.ParseResponse("false¶x¶CECO_NOT_ALLOWED");
        assertFalse(noPermitida.confirmed);
        // The argument selects the language: true gives the English text here and false the
        // Spanish one.
        assertTrue(noPermitida.GetCecoMessage(true).startsWith("The selected installation is not allowed"));
        assertTrue(TaskSubmissionResult.ParseResponse("false¶x¶CECO_CONFIGURATION_INVALID").GetCecoMessage(false)
                .startsWith("La configuración de instalaciones"));

        // A message comes back only for exactly three fields with false first and a known code. A
        // missing code, an extra fourth field, an unknown code or a different first field each
        // give null.
        for (String sinCodigo : new String[]{"false¶x", "false¶x¶CECO_NOT_ALLOWED¶y", "false¶x¶OTRO", "ERROR¶x¶CECO_NOT_ALLOWED"}) {
            assertNull(sinCodigo, TaskSubmissionResult.ParseResponse(sinCodigo).GetCecoMessage(false));
        }
    }
}
