/*
 * Immutable holder for one concept complement record: a register code, a data code and two concept
 * text fields. All four are raw strings set by the constructor and only read afterwards.
 */
package com.qualadex.editran.AEB43.beans;

public class RegCompConcepto {

	private final String codigoRegistro;
	private final String codigoDato;
	private final String concepto1;
	private final String concepto2;
	
	/**
	 * Values are stored with no trimming or validation, so any padding the caller passes stays in
	 * the strings.
	 */
	public RegCompConcepto(String codigoRegistro, String codigoDato, String concepto1, String concepto2) 
	{
		this.codigoRegistro = codigoRegistro;
		this.codigoDato = codigoDato;
		this.concepto1 = concepto1;
		this.concepto2 = concepto2;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getCodigoDato() {
		return codigoDato;
	}

	public String getConcepto1() {
		return concepto1;
	}

	public String getConcepto2() {
		return concepto2;
	}

	@Override
	public String toString() {
		// Null fields are skipped; when concepto2 is null, the text ends in ", ]" after concepto1.
		StringBuilder builder = new StringBuilder();
		builder.append("RegCompConcepto [");
		if (codigoRegistro != null) {
			builder.append("codigoRegistro=");
			builder.append(codigoRegistro);
			builder.append(", ");
		}
		if (codigoDato != null) {
			builder.append("codigoDato=");
			builder.append(codigoDato);
			builder.append(", ");
		}
		if (concepto1 != null) {
			builder.append("concepto1=");
			builder.append(concepto1);
			builder.append(", ");
		}
		if (concepto2 != null) {
			builder.append("concepto2=");
			builder.append(concepto2);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
