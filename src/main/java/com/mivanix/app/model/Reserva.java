/*
 * Jackson-bound record of an id, a date-time, origin and destination strings and a nested Taxista,
 * with unknown JSON keys ignored. The accessors only store and return references, so the Date
 * passed to setFechaHora is the same mutable instance that getFechaHora hands back.
 */
package com.mivanix.app.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Reserva {

	/**
	 * Boxed, so it stays null when the JSON has no id, unlike a primitive that would read as 0.
	 */
	private Long id;
	private Date fechaHora;
	private String origen;
	private String destino;
	private Taxista taxista;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getFechaHora() {
		return fechaHora;
	}

	public void setFechaHora(Date fechaHora) {
		this.fechaHora = fechaHora;
	}

	public String getOrigen() {
		return origen;
	}

	public void setOrigen(String origen) {
		this.origen = origen;
	}

	public String getDestino() {
		return destino;
	}

	public void setDestino(String destino) {
		this.destino = destino;
	}

	public Taxista getTaxista() {
		return taxista;
	}

	public void setTaxista(Taxista taxista) {
		this.taxista = taxista;
	}
}
