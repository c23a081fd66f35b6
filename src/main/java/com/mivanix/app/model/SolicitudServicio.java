/*
 * Jackson-bound message about a service request: a type string, a yes/no answer, a push id, a
 * duration as text and in seconds, a position, a message and a driver given as a plain string
 * rather than a Taxista. Primitive fields keep false, 0 or 0.0 when their key is missing from the
 * JSON.
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SolicitudServicio {

	private String tipo;
	private boolean respuesta;
	private String pushid;
	private String duracion;
	/**
	 * The JSON key comes from the getter name, so it is "duracion_segundos" with the underscore
	 * kept.
	 */
	private int duracion_segundos;
	private double latitud;
	private double longitud;
	private String mensaje;
	private String taxista;

	public String getTipo() {
		return tipo;
	}

	public void setTipo(String tipo) {
		this.tipo = tipo;
	}

	/**
	 * This getter and isRespuesta both read the same field; the two annotations pick this one as
	 * the JSON accessor for respuesta.
	 */
	@JsonProperty
	public boolean getRespuesta() {
		return respuesta;
	}

	@JsonIgnore
	public boolean isRespuesta() {
		return respuesta;
	}

	public void setRespuesta(boolean respuesta) {
		this.respuesta = respuesta;
	}

	public String getPushid() {
		return pushid;
	}

	public void setPushid(String pushid) {
		this.pushid = pushid;
	}

	public String getDuracion() {
		return duracion;
	}

	public void setDuracion(String duracion) {
		this.duracion = duracion;
	}

	public int getDuracion_segundos() {
		return duracion_segundos;
	}

	public void setDuracion_segundos(int duracion_segundos) {
		this.duracion_segundos = duracion_segundos;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTaxista() {
		return taxista;
	}

	public void setTaxista(String taxista) {
		this.taxista = taxista;
	}
}
