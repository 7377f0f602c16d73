/*
 * Plain data for one cost centre: its location text and the two integer counts that CecosAdapter
 * shows and compares.
 */
package com.evdetor.controlrollapp3.KPI_SOBREDOTACION;

public class CecosSobredotacion {
    
    public int EMP;
    
    public String CECOS;
    
    public String Cliente;
    
    public String SUCURSAL;
    
    public String INSTALACION;

    public int Titulares;
    public int Asistidos;

}
