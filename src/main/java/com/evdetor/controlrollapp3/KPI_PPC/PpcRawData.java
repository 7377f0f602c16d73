/*
 * One flat PPC input row; a non-empty PPC_Det marks a detail row, and Cobertura may be null.
 */
package com.evdetor.controlrollapp3.KPI_PPC;

public class PpcRawData {
    public int orden;
    public String PPC;
    public int Cantidad;
    public int AsistidoPorPersona;
    public int SinCubrir;
    public int NoControlado;
    public Double Cobertura;
    public String PPC_Det;
}
