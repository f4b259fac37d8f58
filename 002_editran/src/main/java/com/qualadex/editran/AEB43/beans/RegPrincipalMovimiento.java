/*
 * Immutable holder for the twelve raw text fields of a main movement record. It holds the source
 * office, the operation and value dates, the common and own concept codes, the Debe/Haber key, the
 * amount, a document number and two references. Values stay as given. DecoradorInformeNorma43
 * provides helpers for the dates, the key, the amount and the common concept, and each works on
 * the raw strings held here.
 */
package com.qualadex.editran.AEB43.beans;

public class RegPrincipalMovimiento {

	private final String codigoRegistro;
	private final String libre;
	private final String claveOficinaOrigen;
	/**
	 * formatearFecha accepts only six-digit yyMMdd text and throws otherwise, so fechaOperacion
	 * and fechaValor must be in that form to be shown.
	 */
	private final String fechaOperacion;
	private final String fechaValor;
	/**
	 * descripcionClaveConceptoComun parses this with Integer.parseInt, so blank or non-numeric
	 * text throws NumberFormatException rather than returning null.
	 */
	private final String conceptoComun;
	private final String conceptoPropio;
	/**
	 * descripcionClaveDebeHaber returns D only for "1" and H only for "2".
	 */
	private final String claveDebeOHaber;
	/**
	 * formatearImporte reads the last two digits as cents, so "000000012345" shows as 123,45, with
	 * the default locale's grouping for the integer part.
	 */
	private final String importe;
	private final String numDocumento;
	private final String referencia1;
	private final String referencia2;
	
	/**
	 * libre is the second parameter, matching the field order; since all twelve parameters are
	 * Strings, a swap still compiles.
	 */
	public RegPrincipalMovimiento(String codigoRegistro, String libre, String claveOficinaOrigen, String fechaOperacion,
			String fechaValor, String conceptoComun, String conceptoPropio, String claveDebeOHaber, String importe,
			String numDocumento, String referencia1, String referencia2) {
		
		this.codigoRegistro = codigoRegistro;
		this.libre = libre;
		this.claveOficinaOrigen = claveOficinaOrigen;
		this.fechaOperacion = fechaOperacion;
		this.fechaValor = fechaValor;
		this.conceptoComun = conceptoComun;
		this.conceptoPropio = conceptoPropio;
		this.claveDebeOHaber = claveDebeOHaber;
		this.importe = importe;
		this.numDocumento = numDocumento;
		this.referencia1 = referencia1;
		this.referencia2 = referencia2;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getLibre() {
		return libre;
	}

	public String getClaveOficinaOrigen() {
		return claveOficinaOrigen;
	}

	public String getFechaOperacion() {
		return fechaOperacion;
	}

	public String getFechaValor() {
		return fechaValor;
	}

	public String getConceptoComun() {
		return conceptoComun;
	}

	public String getConceptoPropio() {
		return conceptoPropio;
	}

	public String getClaveDebeOHaber() {
		return claveDebeOHaber;
	}

	public String getImporte() {
		return importe;
	}

	public String getNumDocumento() {
		return numDocumento;
	}

	public String getReferencia1() {
		return referencia1;
	}

	public String getReferencia2() {
		return referencia2;
	}

	@Override
	public String toString() {
		// Null fields are omitted, and referencia2 is the only field written without a trailing ",
		// ".
		StringBuilder builder = new StringBuilder();
		builder.append("RegPrincipalMovimiento [");
		if (codigoRegistro != null) {
			builder.append("codigoRegistro=");
			builder.append(codigoRegistro);
			builder.append(", ");
		}
		if (libre != null) {
			builder.append("libre=");
			builder.append(libre);
			builder.append(", ");
		}
		if (claveOficinaOrigen != null) {
			builder.append("claveOficinaOrigen=");
			builder.append(claveOficinaOrigen);
			builder.append(", ");
		}
		if (fechaOperacion != null) {
			builder.append("fechaOperacion=");
			builder.append(fechaOperacion);
			builder.append(", ");
		}
		if (fechaValor != null) {
			builder.append("fechaValor=");
			builder.append(fechaValor);
			builder.append(", ");
		}
		if (conceptoComun != null) {
			builder.append("conceptoComun=");
			builder.append(conceptoComun);
			builder.append(", ");
		}
		if (conceptoPropio != null) {
			builder.append("conceptoPropio=");
			builder.append(conceptoPropio);
			builder.append(", ");
		}
		if (claveDebeOHaber != null) {
			builder.append("claveDebeOHaber=");
			builder.append(claveDebeOHaber);
			builder.append(", ");
		}
		if (importe != null) {
			builder.append("importe=");
			builder.append(importe);
			builder.append(", ");
		}
		if (numDocumento != null) {
			builder.append("numDocumento=");
			builder.append(numDocumento);
			builder.append(", ");
		}
		if (referencia1 != null) {
			builder.append("referencia1=");
			builder.append(referencia1);
			builder.append(", ");
		}
		if (referencia2 != null) {
			builder.append("referencia2=");
			builder.append(referencia2);
		}
		builder.append("]");
		return builder.toString();
	}
	
}
