/*
 * End-to-end Robolectric tests of the KPI screens against the seeded backend. entraAKpi links the
 * device, logs the supervisor in through the coverage button and waits for the filter spinners to
 * load. The tests then search, read the summary cards, open the CECO info dialog and open each
 * detail screen. abreTarjeta builds a KpiDetalleActivity from a card's intent and waits for its
 * list or a toast; busca types into the search box and waits for a row count.
 */
package com.evdetor.controlrollapp3;

import static com.evdetor.controlrollapp3.Escenario.espera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class KpiTest {
    private Backend backend;

    @Before
    public void setUp() {
        backend = Escenario.servidor();
        // Static tools state is cleared before each test.
        tools.loading = null;
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    /** Dispositivo vinculado a CR1001, menú → KPI, login de la supervisora y filtros cargados (Zona Centro, CECO "Todos"). */
    private MainActivity entraAKpi() throws Exception {
        MainActivity activity = Escenario.arrancaVinculada();

        activity.findViewById(R.id.btncontrolCobertura).performClick();
        // The login prompt is the latest dialog right after the click, so it is read without
        // waiting.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(login).getView()).setText("11.111.111-1");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner ceco = activity.findViewById(R.id.spCeco);
        espera(() -> ceco.getAdapter() != null && ceco.getAdapter().getCount() == 3);
        ((EditText) activity.findViewById(R.id.etFecha)).setText("10-06-2025");
        return activity;
    }

    @Test
    public void laBusquedaLlenaFiltrosTarjetasYLaInstalacion() throws Exception {
        MainActivity activity = entraAKpi();
        Spinner empresa = activity.findViewById(R.id.spEmpresa), grupo = activity.findViewById(R.id.spGrupo), ceco = activity.findViewById(R.id.spCeco);
        assertEquals("Seguridad Andes Ltda.", empresa.getSelectedItem().toString());
        assertEquals(2, empresa.getCount());
        assertEquals("Zona Centro", grupo.getSelectedItem().toString());
        assertEquals("CC-0123 - Edificio Alameda", ceco.getAdapter().getItem(1));

        activity.findViewById(R.id.btnBuscar).performClick();
        View tarjetas = activity.findViewById(R.id.kpiContainer);
        // The cards become visible only once the search has returned.
        espera(() -> tarjetas.getVisibility() == View.VISIBLE);
        // Zona Centro el 10-06-2025: 4 turnos, 3 presentes (2 con FaceID), 1 ausente sin marcas, 1 refuerzo sin rol en 1-2-3
        assertEquals("4", texto(tarjetas, R.id.kpiTotalValue));
        assertEquals("3", texto(tarjetas, R.id.kpiPresentesValue));
        assertEquals("2", texto(tarjetas, R.id.kpiPresentesFaceIdValue));
        assertEquals("1", texto(tarjetas, R.id.kpiAusentesPpcValue));
        // Both percentages are out of 4 turns: 1 uncontrolled gives 25%, and 3 present give 75%
        // coverage.
        assertEquals("25%", texto(tarjetas, R.id.kpiNoControladosPctValue));
        assertEquals("75%", texto(tarjetas, R.id.kpiCoberturaValue));
        assertEquals("23/48", texto(tarjetas, R.id.kpiHorasPrincipalValue));
        assertEquals("0", texto(tarjetas, R.id.kpiPpcValue));
        assertEquals("1", texto(tarjetas, R.id.kpiMarcasFaceIdSinAsociarValue));
        assertEquals("1", texto(tarjetas, R.id.kpiColaboradoresSinRolValue));
        assertEquals("1", texto(tarjetas, R.id.kpiCecosSobredotacionValue));
        assertEquals("0", texto(tarjetas, R.id.kpiLibresValue));

        // Con "Todos" no hay una instalación que mostrar; con CC-0123, sus datos
        activity.findViewById(R.id.btnInfoCeco).performClick();
        espera(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Seleccione un CECO"));
        // Index 1 is CC-0123 - Edificio Alameda, as checked above.
        ceco.setSelection(1);
        activity.findViewById(R.id.btnInfoCeco).performClick();
        espera(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.tvInfoInstalacion) != null);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        View vista = shadowOf(info).getView();
        assertEquals("Edificio Alameda", texto(vista, R.id.tvInfoInstalacion));
        assertEquals("Seguridad Andes Ltda.", texto(vista, R.id.tvInfoRazonSocial));
        assertEquals("Av. Libertador 1234, Santiago", texto(vista, R.id.tvInfoDireccion));
        assertEquals("Carolina Muñoz", texto(vista, R.id.tvInfoEncargado));
        vista.findViewById(R.id.btnVerMapa).performClick();
        // The map button starts a geo: intent that uses the site's coordinates as both position
        // and query.
        assertEquals("geo:-33.4450,-70.6570?q=-33.4450,-70.6570", shadowOf(activity).getNextStartedActivity().getDataString());
        vista.findViewById(R.id.btnCerrarInfo).performClick();
        // The close button dismisses the dialog.
        assertTrue(!info.isShowing());
    }

    private KpiDetalleActivity abreTarjeta(MainActivity activity, int tarjeta) throws Exception {
        // Reset so that a toast from an earlier card does not end the wait early.
        ShadowToast.reset();
        activity.findViewById(tarjeta).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        KpiDetalleActivity detalle = Robolectric.buildActivity(KpiDetalleActivity.class, intent).setup().get();
        RecyclerView lista = detalle.findViewById(R.id.recyclerViewColaboradores);
        // Results fill the list; an empty result shows a toast instead, and either one ends the
        // wait.
        espera(() -> lista.getAdapter() != null || ShadowToast.getTextOfLatestToast() != null);
        ShadowLooper.idleMainLooper();
        return detalle;
    }

    private static int filas(KpiDetalleActivity detalle) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) detalle.findViewById(R.id.recyclerViewColaboradores)).getAdapter();
        // A list without an adapter counts as zero rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /**
     * Typing triggers the filter, and the wait allows for results published later.
     */
    private static void busca(KpiDetalleActivity detalle, String texto, int esperadas) throws InterruptedException {
        ((EditText) detalle.findViewById(R.id.etBusqueda)).setText(texto);
        espera(() -> filas(detalle) == esperadas);
    }

    @Test
    public void cadaDetalleAbreSusFilasYLaBusquedaLasFiltra() throws Exception {
        MainActivity activity = entraAKpi();

        KpiDetalleActivity presentes = abreTarjeta(activity, R.id.card2);
        // Three rows, matching the presentes card.
        assertEquals(3, filas(presentes));
        RecyclerView lista = presentes.findViewById(R.id.recyclerViewColaboradores);
        View primera = lista.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Juan Pérez Soto", texto(primera, R.id.tvNombre));
        assertEquals("AS", texto(primera, R.id.tvASIIndicator));
        assertEquals("08:00 - 20:00", texto(primera, R.id.tvHorarioPlan));
        assertTrue(texto(primera, R.id.tvRut).endsWith("+56911112222"));
        // El borde del avatar de una fila es propio: su color no pasa a las otras.
        assertNotSame(presentes.getDrawable(R.drawable.bg_circle_avatar_default).getConstantState(),
                primera.findViewById(R.id.ivAvatarContainer).getBackground().getConstantState());
        busca(presentes, "pedro", 1);

        KpiDetalleActivity ppc = abreTarjeta(activity, R.id.card12);
        // cabecera, Titular, Refuerzo y total; el buscador no aplica
        assertEquals(4, filas(ppc));
        assertEquals(View.GONE, ppc.findViewById(R.id.etBusqueda).getVisibility());

        KpiDetalleActivity faceId = abreTarjeta(activity, R.id.card13);
        // The single unassociated FaceID mark matches rojas but not juan.
        assertEquals(1, filas(faceId));
        busca(faceId, "juan", 0);
        busca(faceId, "rojas", 1);

        KpiDetalleActivity sinRol = abreTarjeta(activity, R.id.card14);
        assertEquals(1, filas(sinRol));
        // The hire date is shown as "Ingreso: dd-MM-yyyy".
        assertEquals("Ingreso: 01-01-2024", texto(((RecyclerView) sinRol.findViewById(R.id.recyclerViewColaboradores))
                .findViewHolderForAdapterPosition(0).itemView, R.id.tvFechas));
        busca(sinRol, "bodega", 0);

        KpiDetalleActivity sobredotacion = abreTarjeta(activity, R.id.card15);
        assertEquals(1, filas(sobredotacion));
        View ceco = ((RecyclerView) sobredotacion.findViewById(R.id.recyclerViewColaboradores)).findViewHolderForAdapterPosition(0).itemView;
        // The overstaffed CECO has 2 titulares against 3 hired.
        assertEquals("2", texto(ceco, R.id.tvTitulares));
        assertEquals("3", texto(ceco, R.id.tvContratados));
        busca(sobredotacion, "alameda", 1);

        KpiDetalleActivity libres = abreTarjeta(activity, R.id.card16);
        assertEquals(0, filas(libres));
        // An empty Libres result leaves no adapter, so filas gives 0 and a toast explains why.
        assertEquals("No se encontraron datos", ShadowToast.getTextOfLatestToast());
    }
}
