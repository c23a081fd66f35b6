/*
 * Vehicle record with an id, a plate, a brand, a model, a number, a state and an Empresa. It also
 * holds the assigned Taxista set and four expiry dates. The class has only accessors, so any rules
 * about expiry or state live elsewhere.
 */
package com.mivanix.app.model;

import java.util.Date;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips JSON properties with no matching field instead of failing, so extra server fields
 * do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Taxi {

	private Long id;
	private String placa;
	private String marca;
	private Modelo modelo;
	/**
	 * The setter stores the caller's Set as given and the getter returns that same object.
	 */
	private Set<Taxista> taxistas;
	private String numero;
	private Date fechaVencimientoSeguro;
	private Date fechaVencimientoTecnicoMecanica;
	private String estado;
	private Date fechaVencimientoPoliza;
	private Date fechaVencimientoTarjetaOperacion;
	private Empresa empresa;



	public Empresa getEmpresa() {
		return empresa;
	}
	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}
	/**
	 * The no-argument constructor lets Jackson create the object before filling it through
	 * setters.
	 */
	public Taxi() {

	}
	/**
	 * Sets only modelo. Every other field stays null until set.
	 */
	public Taxi(Modelo modelo) {
		this.modelo=modelo;
	}
	public Set<Taxista> getTaxistas() {
		return taxistas;
	}
	public void setTaxistas(Set<Taxista> taxistas) {
		this.taxistas = taxistas;
	}
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getPlaca() {
		return placa;
	}
	public void setPlaca(String placa) {
		this.placa = placa;
	}
	public String getMarca() {
		return marca;
	}
	public void setMarca(String marca) {
		this.marca = marca;
	}
	public Modelo getModelo() {
		return modelo;
	}
	public void setModelo(Modelo modelo) {
		this.modelo = modelo;
	}
	public String getNumero() {
		return numero;
	}
	public void setNumero(String numero) {
		this.numero = numero;
	}
	public Date getFechaVencimientoSeguro() {
		return fechaVencimientoSeguro;
	}
	public void setFechaVencimientoSeguro(Date fechaVencimientoSeguro) {
		this.fechaVencimientoSeguro = fechaVencimientoSeguro;
	}
	public Date getFechaVencimientoTecnicoMecanica() {
		return fechaVencimientoTecnicoMecanica;
	}
	public void setFechaVencimientoTecnicoMecanica(Date fechaVencimientoTecnicoMecanica) {
		this.fechaVencimientoTecnicoMecanica = fechaVencimientoTecnicoMecanica;
	}
	public String getEstado() {
		return estado;
	}
	public void setEstado(String estado) {
		this.estado = estado;
	}
	public Date getFechaVencimientoPoliza() {
		return fechaVencimientoPoliza;
	}
	public void setFechaVencimientoPoliza(Date fechaVencimientoPoliza) {
		this.fechaVencimientoPoliza = fechaVencimientoPoliza;
	}
	public Date getFechaVencimientoTarjetaOperacion() {
		return fechaVencimientoTarjetaOperacion;
	}
	public void setFechaVencimientoTarjetaOperacion(Date fechaVencimientoTarjetaOperacion) {
		this.fechaVencimientoTarjetaOperacion = fechaVencimientoTarjetaOperacion;
	}
}
