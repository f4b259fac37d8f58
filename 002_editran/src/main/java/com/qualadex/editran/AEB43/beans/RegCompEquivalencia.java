/*
 * Immutable holder for one equivalence complement record: register and data codes, an origin
 * currency key, an amount and a free field, all as raw text. Nothing is parsed here;
 * descripcionClaveDivisa and formatearImporte in DecoradorInformeNorma43 accept text of this form
 * and turn it into display strings.
 */
package com.qualadex.editran.AEB43.beans;

public class RegCompEquivalencia {

	private final String codigoRegistro;
	private final String codigoDato;
	/**
	 * descripcionClaveDivisa compares this key, read as an integer, with ISO 4217 numeric codes,
	 * so leading zeros make no difference.
	 */
	private final String claveDivisaOrigen;
	/**
	 * formatearImporte reads the last two digits of such text as cents, so "12345" shows as
	 * 123,45.
	 */
	private final String importe;
	private final String libre;
	
	/**
	 * Arguments are assigned in field order, and no value is checked.
	 */
	public RegCompEquivalencia(String codigoRegistro, String codigoDato, String claveDivisaOrigen, String importe,
			String libre) {
		this.codigoRegistro = codigoRegistro;
		this.codigoDato = codigoDato;
		this.claveDivisaOrigen = claveDivisaOrigen;
		this.importe = importe;
		this.libre = libre;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getCodigoDato() {
		return codigoDato;
	}

	public String getClaveDivisaOrigen() {
		return claveDivisaOrigen;
	}

	public String getImporte() {
		return importe;
	}

	public String getLibre() {
		return libre;
	}

	@Override
	public String toString() {
		// Null fields are omitted, and only libre is written without a trailing ", ".
		StringBuilder builder = new StringBuilder();
		builder.append("RegCompEquivalencia [");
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
		if (claveDivisaOrigen != null) {
			builder.append("claveDivisaOrigen=");
			builder.append(claveDivisaOrigen);
			builder.append(", ");
		}
		if (importe != null) {
			builder.append("importe=");
			builder.append(importe);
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
