/*
 * Jackson-bound pair of a name and a nested Marca, which is filled through Marca's own setter;
 * unknown JSON keys are dropped at both levels.
 */
package com.mivanix.app.model;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Modelo {

	private String nombre;
	private Marca marca;

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public Marca getMarca() {
		return marca;
	}

	public void setMarca(Marca marca) {
		this.marca = marca;
	}
}
