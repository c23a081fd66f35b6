/*
 * Jackson-bound holder for a single name; unknown JSON properties are skipped instead of failing
 * deserialization.
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Marca {

	private String nombre;

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
}
