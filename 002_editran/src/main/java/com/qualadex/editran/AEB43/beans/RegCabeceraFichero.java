/*
 * Immutable holder for the four raw text fields of a file header record, set once by the
 * constructor and read through getters. fechaContable is kept exactly as given; formatting it for
 * display is left to helpers such as formatearFecha.
 */
package com.qualadex.editran.AEB43.beans;

public class RegCabeceraFichero {

	private final String codigoRegistro;
	private final String claveEntidad;
	private final String fechaContable;
	private final String libre;

	/**
	 * Parameters follow the field order, and none is checked for null, length or content.
	 */
	public RegCabeceraFichero(String codigoRegistro, String claveEntidad, String fechaContable, String libre) {
		this.codigoRegistro = codigoRegistro;
		this.claveEntidad = claveEntidad;
		this.fechaContable = fechaContable;
		this.libre = libre;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getClaveEntidad() {
		return claveEntidad;
	}

	public String getFechaContable() {
		return fechaContable;
	}

	public String getLibre() {
		return libre;
	}
	
	@Override
	public String toString() {

		// Null fields are skipped; libre, when present, closes the list without a trailing
		// separator.
		StringBuilder builder = new StringBuilder();
		builder.append("RegCabeceraCuenta [");
		if (codigoRegistro != null) {
			builder.append("codigoRegistro=");
			builder.append(codigoRegistro);
			builder.append(", ");
		}
		if (claveEntidad != null) {
			builder.append("claveEntidad=");
			builder.append(claveEntidad);
			builder.append(", ");
		}
		if (fechaContable != null) {
			builder.append("fechaContable=");
			builder.append(fechaContable);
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
