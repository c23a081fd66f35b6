/*
 * Rating record that links a Taxista to a CriterioPuntuacion and keeps two int totals, acumulado
 * and cantidad, beside an int id. It has only getters and setters with no checks, so both totals
 * start at zero.
 */
package com.mivanix.app.model;

public class Puntuacion {

    private int id;

	private Taxista taxista;
	private CriterioPuntuacion criterio;
	private int acumulado;
	private int cantidad;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Taxista getTaxista() {
		return taxista;
	}
	public void setTaxista(Taxista taxista) {
		this.taxista = taxista;
	}
	public CriterioPuntuacion getCriterio() {
		return criterio;
	}
	public void setCriterio(CriterioPuntuacion criterio) {
		this.criterio = criterio;
	}
	public int getAcumulado() {
		return acumulado;
	}
	public void setAcumulado(int acumulado) {
		this.acumulado = acumulado;
	}
	public int getCantidad() {
		return cantidad;
	}
	public void setCantidad(int cantidad) {
		this.cantidad = cantidad;
	}
	

}
