/*
 * Jackson-bound shift record linking an id and a push id string to a Taxi, a Taxista and a
 * TurnoPosicion. Each nested object is filled through its own setters, and keys the classes do not
 * declare are skipped.
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Turno {

	private Long id;
	/**
	 * Getter and setter names make the JSON key "pushId" in camel case, unlike SolicitudServicio's
	 * "pushid".
	 */
	private String pushId;
	private Taxi taxi;
	private Taxista taxista;
	private TurnoPosicion posicion;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPushId() {
		return pushId;
	}

	public void setPushId(String pushId) {
		this.pushId = pushId;
	}

	public Taxi getTaxi() {
		return taxi;
	}

	public void setTaxi(Taxi taxi) {
		this.taxi = taxi;
	}

	public Taxista getTaxista() {
		return taxista;
	}

	public void setTaxista(Taxista taxista) {
		this.taxista = taxista;
	}

	public TurnoPosicion getPosicion() {
		return posicion;
	}

	public void setPosicion(TurnoPosicion posicion) {
		this.posicion = posicion;
	}
}
