/*
 * Robolectric tests of KPI rules that need no server: how PpcLogic.procesarDatos groups PPC rows,
 * and how four list adapters filter their rows. ppc builds one raw row and derives SinCubrir from
 * the planned and attended counts. filtra runs an adapter's filter and then waits through
 * Escenario.espera, since filter results are published on the main looper.
 */
package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.evdetor.controlrollapp3.KPI_MARCAS_FACEID.FaceIdAdapter;
import com.evdetor.controlrollapp3.KPI_MARCAS_FACEID.FaceIdMarca;
import com.evdetor.controlrollapp3.KPI_PPC.PpcLogic;
import com.evdetor.controlrollapp3.KPI_PPC.PpcRawData;
import com.evdetor.controlrollapp3.KPI_PPC.PpcRowItem;
import com.evdetor.controlrollapp3.KPI_SIN_ROL.ColaboradorSinRol;
import com.evdetor.controlrollapp3.KPI_SIN_ROL.ColaboradorSinRolAdapter;
import com.evdetor.controlrollapp3.KPI_SOBREDOTACION.CecosAdapter;
import com.evdetor.controlrollapp3.KPI_SOBREDOTACION.CecosSobredotacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KpiReglasTest {

    /**
     * SinCubrir is derived: for example, cant 4 and asis 3 give 1. A null cobertura is left for
     * procesarDatos to compute.
     */
    private static PpcRawData ppc(int orden, String nombre, String detalle, int cant, int asis, Double cobertura) {
        PpcRawData d = new PpcRawData();
        d.orden = orden;
        d.PPC = nombre;
        d.PPC_Det = detalle;
        d.Cantidad = cant;
        d.AsistidoPorPersona = asis;
        d.SinCubrir = cant - asis;
        d.Cobertura = cobertura;
        return d;
    }

    @Test
    public void ppcAgrupaPorTipoSumaLosDetallesYTotalizaTitularYRefuerzo() {
        // Title rows (empty detalle) and detail rows arrive out of order. The expected output is
        // header, Titular, Refuerzo, total and Extra.
        List<PpcRowItem> filas = PpcLogic.procesarDatos(Arrays.asList(
                ppc(1, "Titular", "", 99, 99, null),
                ppc(1, "Titular", "CC-1", 4, 3, null),
                ppc(2, "Refuerzo", "", 1, 0, 0.0),
                ppc(1, "Titular", "CC-2", 2, 2, 90.0),
                ppc(3, "Extra", "", 5, 5, null)));

        assertEquals(5, filas.size());
        assertEquals(PpcRowItem.TYPE_HEADER, filas.get(0).type);
        PpcRowItem titular = filas.get(1);
        // el título no suma: cuentan sus detalles; los hijos quedan plegados
        assertEquals("Titular", titular.ppcName);
        // Titular sums only its two details, 4+2 = 6 planned and 3+2 = 5 attended, ignoring the
        // title's 99. That gives 5*100/6 ≈ 83.33%.
        assertEquals(6, titular.cantidad);
        assertEquals(5, titular.asistido);
        assertEquals(5 * 100.0 / 6, titular.porcentajeCobertura, 0.001);
        assertEquals(2, titular.invisibleChildren.size());
        // A null cobertura is computed as 3*100/4 = 75; a given value of 90 is kept.
        assertEquals(75.0, titular.invisibleChildren.get(0).porcentajeCobertura, 0.001);
        assertEquals(90.0, titular.invisibleChildren.get(1).porcentajeCobertura, 0.001);
        assertEquals(1, filas.get(2).cantidad);
        // el total va antes del primer orden > 2 y solo cuenta Titular y Refuerzo
        PpcRowItem total = filas.get(3);
        assertEquals(PpcRowItem.TYPE_TOTAL, total.type);
        // The total covers orders 1 and 2 only: 6+1 = 7 planned and 5+0 = 5 attended. Extra, with
        // order 3, follows it.
        assertEquals(7, total.cantidad);
        assertEquals(5, total.asistido);
        assertEquals("Extra", filas.get(4).ppcName);

        // Empty input yields no rows, not even a header or a total.
        assertTrue(PpcLogic.procesarDatos(new ArrayList<>()).isEmpty());
    }

    /**
     * Waits until the adapter's item count reaches the expected number.
     */
    private static void filtra(RecyclerView.Adapter<?> adapter, String texto, int esperadas) throws InterruptedException {
        ((Filterable) adapter).getFilter().filter(texto);
        Escenario.espera(() -> adapter.getItemCount() == esperadas);
    }

    @Test
    public void losFiltrosDeLasListasBuscanEnSusCamposYSeRestauranVacios() throws Exception {
        List<Colaborador> colaboradores = new ArrayList<>(Arrays.asList(
                new Colaborador("Juan Pérez", "12345678-5", "CC-0123", "Edificio Alameda", "Guardia", "D", "08:00", "20:00", "", "", "AS", null, ""),
                new Colaborador("Ana Torres", "16789012-1", "CC-0511", "Planta Antofagasta", "Conserje", "N", "08:00", "18:00", "", "", "Libre", null, "")));
        ColaboradorAdapter colaboradorAdapter = new ColaboradorAdapter(RuntimeEnvironment.getApplication(), colaboradores, c -> { });
        // Matching ignores case and covers the site field: ANTOFA finds Planta Antofagasta.
        filtra(colaboradorAdapter, "ANTOFA", 1);
        filtra(colaboradorAdapter, "zz", 0);
        // Empty text restores both rows.
        filtra(colaboradorAdapter, "", 2);

        FaceIdMarca marca1 = new FaceIdMarca(), marca2 = new FaceIdMarca();
        marca1.EMPL_NOMBRE_COMPLETO = "Pedro Rojas";
        marca1.CECOS = "CC-0123";
        marca2.EMPL_RUT_DV = "9876543-3";
        FaceIdAdapter faceIdAdapter = new FaceIdAdapter(new ArrayList<>(Arrays.asList(marca1, marca2)));
        // Lowercase cc-0123 matches CECOS CC-0123; 9876543 matches marca2's RUT without its check
        // digit.
        filtra(faceIdAdapter, "cc-0123", 1);
        filtra(faceIdAdapter, "9876543", 1);
        // A single space also brings back both rows.
        filtra(faceIdAdapter, " ", 2);

        ColaboradorSinRol sinRol1 = new ColaboradorSinRol(), sinRol2 = new ColaboradorSinRol();
        sinRol1.SUCURSAL = "2";
        sinRol1.CARGO = "Guardia";
        sinRol2.Rut = "16789012-1";
        ColaboradorSinRolAdapter sinRolAdapter = new ColaboradorSinRolAdapter(new ArrayList<>(Arrays.asList(sinRol1, sinRol2)));
        // guardia matches CARGO, and an RUT without check digit matches Rut.
        filtra(sinRolAdapter, "guardia", 1);
        filtra(sinRolAdapter, "16789012", 1);
        filtra(sinRolAdapter, "", 2);

        CecosSobredotacion ceco1 = new CecosSobredotacion(), ceco2 = new CecosSobredotacion();
        ceco1.INSTALACION = "Edificio Alameda";
        ceco1.Titulares = 3;
        ceco2.Cliente = "CC-0511";
        CecosAdapter cecosAdapter = new CecosAdapter(new ArrayList<>(Arrays.asList(ceco1, ceco2)));
        filtra(cecosAdapter, "alameda", 1);
        // Numeric fields such as Titulares are not searched, so 3 finds nothing.
        filtra(cecosAdapter, "3", 0);
        filtra(cecosAdapter, "", 2);
    }
}
