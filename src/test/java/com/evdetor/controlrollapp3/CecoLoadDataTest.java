/*
 * Unit tests that feed hand-built server responses and round files to CecoLoadData and check the
 * exact reason each input is rejected. The helpers turn every outcome into one string, so a single
 * assertEquals checks stage, reason, point issue, row and field count together.
 */
package com.evdetor.controlrollapp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class CecoLoadDataTest {
    /**
     * Two valid point rows for company 10 and ceco 1-2-3, with point ids 501 and 502; rows are
     * split by § and fields by ¶.
     */
    private static final String PUNTOS = "10¶1¶2¶3¶501¶Acceso principal§10¶1¶2¶3¶502¶Estacionamiento";

    /**
     * Gives "OK" on success, otherwise the Failure fields joined with spaces, for example
     * "POINTS_RESPONSE INVALID_RESPONSE INCOMPLETE_ROW 3/5".
     */
    private static String puntos(String respuesta, String emp, String ceco) {
        try {
            CecoLoadData.ValidatePoints(respuesta, emp, ceco);
            return "OK";
        } catch (CecoLoadTrace.Failure f) {
            return f.stage + " " + f.reason + " " + f.pointIssue + " " + f.row + "/" + f.fieldCount;
        }
    }

    /**
     * Gives the round count, or the IllegalArgumentException message as the rejection code.
     */
    private static String rondas(String archivo) {
        try {
            return CecoLoadData.ReadRounds(archivo).length + " rondas";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    /**
     * Builds one valid round of 31 fields and swaps in a single value; the -1 limit keeps trailing
     * empty fields, so the join restores all 31.
     */
    private static String ronda(int campo, String valor) {
        String[] f = ("SI¶10¶70¶1-2-3¶CC¶R¶08:00¶true¶true¶true¶true¶true¶TRUE¶false¶15¶R¶3¶501¶Ed¶E¶3¶15"
                + "¶0¶0¶d¶e¶100¶1¶2¶3¶01-01-2025 10:00").split("¶", -1);
        f[campo] = valor;
        return String.join("¶", f);
    }

    @Test
    public void losPuntosRecibidosSeRechazanPorSuCausa() {
        assertEquals("OK", puntos(PUNTOS, "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE NO_POINTS NONE 0/0", puntos("ERROR: SIN PUNTOS", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE SERVER_REJECTED NONE 0/0", puntos("ERROR: Cliente no existe", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE EMPTY_BODY 0/0", puntos("  ", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE INVALID_SELECTION 0/0", puntos(PUNTOS, "", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE SERVER_EXCEPTION 0/0", puntos("Ex: timeout", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE HTML_RESPONSE 0/0", puntos("<html>", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE NO_ROWS 0/0", puntos("§", "10", "1-2-3"));
        // The appended third row has only 5 fields, reported as row 3 with 5 fields.
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE INCOMPLETE_ROW 3/5", puntos(PUNTOS + "§10¶1¶2¶3¶503", "10", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE INVALID_POINT_ID 1/6", puntos("10¶1¶2¶3¶P1¶Acceso", "10", "1-2-3"));
        // Company and ceco mismatches are reported on the first row, which has 6 fields.
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE COMPANY_MISMATCH 1/6", puntos(PUNTOS, "11", "1-2-3"));
        assertEquals("POINTS_RESPONSE INVALID_RESPONSE CECO_MISMATCH 1/6", puntos(PUNTOS, "10", "1-2-4"));
    }

    @Test
    public void lasRondasYSusHorasInvalidasSeRechazan() {
        assertEquals("1 rondas", rondas(ronda(0, "SI")));
        assertEquals("MISSING_ROUNDS", rondas(null));
        assertEquals("MISSING_ROUNDS", rondas(" "));
        assertEquals("INVALID_ROUNDS", rondas("§"));
        // Cutting at the last ¶ drops field 30 and leaves 30 fields, which is rejected.
        assertEquals("INVALID_ROUNDS", rondas(ronda(30, "x").substring(0, ronda(30, "x").lastIndexOf('¶'))));
        assertEquals("INVALID_ROUNDS", rondas(ronda(3, "1-2")));
        assertEquals("INVALID_ROUNDS", rondas(ronda(1, "9999999999")));
        assertEquals("INVALID_ROUNDS", rondas(ronda(21, "15m")));
        assertEquals("INVALID_ROUNDS", rondas(ronda(13, "si")));

        // Input is trimmed and split on ';', the trailing empty entry is kept, and X is accepted
        // in place of a digit.
        assertArrayEquals(new String[]{"08:00", "1X:3X", ""}, CecoLoadData.ParseHours(" 08:00;1X:3X;"));
        for (String hora : new String[]{"25:00", "08:00am", "24:XX", "8h"}) {
            try {
                CecoLoadData.ParseHours(hora);
                fail(hora);
            } catch (IllegalArgumentException e) {
                assertEquals("INVALID_HOUR", e.getMessage());
            }
        }
    }

    @Test
    public void laSeleccionDeCincoCamposSeNormaliza() {
        // The leading flag is dropped, and code and name are merged with a space.
        assertEquals("1-2-3¶CC-0123 Edificio Alameda¶10", CecoLoadData.NormalizeSelection("SI¶1-2-3¶CC-0123¶Edificio Alameda¶10"));
        assertEquals("1-2-3¶Edificio¶10", CecoLoadData.NormalizeSelection("1-2-3¶Edificio¶10"));
        assertEquals("", CecoLoadData.NormalizeSelection(null));
    }
}
