/*
 * Holds one whole report in three parts: a file header record, a list of per-account record groups
 * and a file trailer record. An instance can be built complete through the three-argument
 * constructor, or built empty and filled through the setters. The list is kept by reference, so
 * later changes the caller makes to it show through getRegistrosCuentas.
 */
package com.qualadex.editran.AEB43.beans;

import java.util.List;

public class InformeNorma43 {

	private RegCabeceraFichero regCabeceraFichero;
	private List<RegistrosCuenta>  registrosCuentas;
	private RegFinalFichero regFinalFichero;
	
	public InformeNorma43(RegCabeceraFichero regCabeceraFichero, List<RegistrosCuenta> registrosCuentas, RegFinalFichero regFinalFichero) {
		this.regCabeceraFichero = regCabeceraFichero;
		this.registrosCuentas = registrosCuentas;
		this.regFinalFichero = regFinalFichero;
	}
	

	/**
	 * All three parts stay null until the setters run.
	 */
	public InformeNorma43() {
		
	}


	public RegCabeceraFichero getRegCabeceraFichero() {
		return regCabeceraFichero;
	}


	public List<RegistrosCuenta> getRegistrosCuentas() {
		return registrosCuentas;
	}


	public RegFinalFichero getRegFinalFichero() {
		return regFinalFichero;
	}

	public void setRegCabeceraFichero(RegCabeceraFichero regCabeceraFichero) {
		this.regCabeceraFichero = regCabeceraFichero;
	}

	public void setRegistrosCuentas(List<RegistrosCuenta> registrosCuentas) {
		this.registrosCuentas = registrosCuentas;
	}


	public void setRegFinalFichero(RegFinalFichero regFinalFichero) {
		this.regFinalFichero = regFinalFichero;
	}

	@Override
	public String toString() {
		// Any part that is null is left out of the text.
		StringBuilder builder = new StringBuilder();
		builder.append("InformeNorma43 [");
		if (regCabeceraFichero != null) {
			builder.append("regCabeceraFichero=");
			builder.append(regCabeceraFichero);
		}
		if (registrosCuentas != null) {
			builder.append("registrosCuentas=");
			builder.append(registrosCuentas);
			builder.append(", ");
		}
		if (regFinalFichero != null) {
			builder.append("regFinalFichero=");
			builder.append(regFinalFichero);
		}
		builder.append("]");
		return builder.toString();
	} 
	
}
