/*
 * Immutable holder for the four raw text fields of the file trailer record: register code, nueves,
 * record count and a free field.
 */
package com.qualadex.editran.AEB43.beans;

public class RegFinalFichero {

	private final String codigoRegistro;
	private final String nueves;
	private final String numeroRegistros;
	private final String libre;
	
	/**
	 * Parameter order differs from field order: libre comes second and numeroRegistros last, so
	 * callers must pass the free field before nueves.
	 */
	public RegFinalFichero(String codigoRegistro, String libre, String nueves, String numeroRegistros) {
		this.codigoRegistro = codigoRegistro;
		this.libre = libre;
		this.nueves = nueves;
		this.numeroRegistros = numeroRegistros;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getNueves() {
		return nueves;
	}

	public String getNumeroRegistros() {
		return numeroRegistros;
	}

	public String getLibre() {
		return libre;
	}

	@Override
	public String toString() {
		// Fields are listed in declaration order rather than constructor order, and null fields
		// are skipped.
		StringBuilder builder = new StringBuilder();
		builder.append("RegFinalFichero [");
		if (codigoRegistro != null) {
			builder.append("codigoRegistro=");
			builder.append(codigoRegistro);
			builder.append(", ");
		}
		if (nueves != null) {
			builder.append("nueves=");
			builder.append(nueves);
			builder.append(", ");
		}
		if (numeroRegistros != null) {
			builder.append("numeroRegistros=");
			builder.append(numeroRegistros);
			builder.append(", ");
		}
		if (libre != null) {
			builder.append("libre=");
			builder.append(libre);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
