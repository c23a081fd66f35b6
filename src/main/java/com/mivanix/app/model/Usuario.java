/*
 * Jackson-bound user record with id, names, identification and phone, the same shape as Taxista
 * without status or shift. Its fields match the USUARIO JSON that the test scenario stores under
 * "Usuario".
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Usuario {

	/**
	 * Boxed so that an absent id stays null rather than 0.
	 */
	private Long id;
	private String nombre;
	private String apellido;
	private String identificacion;
	private String celular;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getApellido() {
		return apellido;
	}

	public void setApellido(String apellido) {
		this.apellido = apellido;
	}

	public String getIdentificacion() {
		return identificacion;
	}

	public void setIdentificacion(String identificacion) {
		this.identificacion = identificacion;
	}

	public String getCelular() {
		return celular;
	}

	public void setCelular(String celular) {
		this.celular = celular;
	}
}
