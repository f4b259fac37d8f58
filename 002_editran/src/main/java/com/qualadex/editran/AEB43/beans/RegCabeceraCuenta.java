/*
 * Immutable holder for the fields of one account header record, each kept as the raw text it was
 * built from, with no parsing or checks. Dates, the Debe/Haber key, the opening balance and the
 * currency key stay unformatted; DecoradorInformeNorma43's helpers turn such text into display
 * values. Apart from the constructor, the class offers only getters and a toString for logging.
 */
package com.qualadex.editran.AEB43.beans;

public class RegCabeceraCuenta {

	/**
	 * All twelve fields are final and set once in the constructor, so an instance cannot change
	 * after creation; any of them may be null.
	 */
	private final String codigoRegistro;
	private final String claveEntidad;
	private final String claveOficina;
	private final String numeroCuenta;
	/**
	 * To show fechaInicial or fechaFinal through formatearFecha, the text must be six digits in
	 * yyMMdd order, or parsing throws.
	 */
	private final String fechaInicial;
	private final String fechaFinal;
	/**
	 * descripcionClaveDebeHaber maps only "1" and "2"; any other value here comes out as null.
	 */
	private final String claveDebeOHaber;
	/**
	 * formatearImporte treats the last two digits of such text as cents, so "000000012345" shows
	 * as 123,45.
	 */
	private final String importeSaldoInicial;
	/**
	 * descripcionClaveDivisa looks this key up as an ISO 4217 numeric code and returns null when
	 * nothing matches.
	 */
	private final String claveDivisa;
	private final String modalidadInformacion;
	private final String nombreAbreviado;
	private final String libre;
	
	/**
	 * All twelve parameters are Strings, so two swapped arguments still compile and land in the
	 * wrong fields; callers must keep this exact order.
	 */
	public RegCabeceraCuenta(String codigoRegistro, String claveEntidad, String claveOficina, String numeroCuenta,
			String fechaInicial, String fechaFinal, String claveDebeOHaber, String importeSaldoInicial,
			String claveDivisa, String modalidadInformacion, String nombreAbreviado, String libre) {
		this.codigoRegistro = codigoRegistro;
		this.claveEntidad = claveEntidad;
		this.claveOficina = claveOficina;
		this.numeroCuenta = numeroCuenta;
		this.fechaInicial = fechaInicial;
		this.fechaFinal = fechaFinal;
		this.claveDebeOHaber = claveDebeOHaber;
		this.importeSaldoInicial = importeSaldoInicial;
		this.claveDivisa = claveDivisa;
		this.modalidadInformacion = modalidadInformacion;
		this.nombreAbreviado = nombreAbreviado;
		this.libre = libre;
	}

	public String getCodigoRegistro() {
		return codigoRegistro;
	}

	public String getClaveEntidad() {
		return claveEntidad;
	}

	public String getClaveOficina() {
		return claveOficina;
	}

	public String getNumeroCuenta() {
		return numeroCuenta;
	}

	public String getFechaInicial() {
		return fechaInicial;
	}

	public String getFechaFinal() {
		return fechaFinal;
	}

	public String getClaveDebeOHaber() {
		return claveDebeOHaber;
	}

	public String getImporteSaldoInicial() {
		return importeSaldoInicial;
	}

	public String getClaveDivisa() {
		return claveDivisa;
	}

	public String getModalidadInformacion() {
		return modalidadInformacion;
	}

	public String getNombreAbreviado() {
		return nombreAbreviado;
	}

	public String getLibre() {
		return libre;
	}

	@Override
	public String toString() {
		// Null fields are skipped, and every present field except libre is followed by ", ". With
		// only codigoRegistro "11" set, the result is "RegCabeceraCuenta [codigoRegistro=11, ]".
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
		if (claveOficina != null) {
			builder.append("claveOficina=");
			builder.append(claveOficina);
			builder.append(", ");
		}
		if (numeroCuenta != null) {
			builder.append("numeroCuenta=");
			builder.append(numeroCuenta);
			builder.append(", ");
		}
		if (fechaInicial != null) {
			builder.append("fechaInicial=");
			builder.append(fechaInicial);
			builder.append(", ");
		}
		if (fechaFinal != null) {
			builder.append("fechaFinal=");
			builder.append(fechaFinal);
			builder.append(", ");
		}
		if (claveDebeOHaber != null) {
			builder.append("claveDebeOHaber=");
			builder.append(claveDebeOHaber);
			builder.append(", ");
		}
		if (importeSaldoInicial != null) {
			builder.append("importeSaldoInicial=");
			builder.append(importeSaldoInicial);
			builder.append(", ");
		}
		if (claveDivisa != null) {
			builder.append("claveDivisa=");
			builder.append(claveDivisa);
			builder.append(", ");
		}
		if (modalidadInformacion != null) {
			builder.append("modalidadInformacion=");
			builder.append(modalidadInformacion);
			builder.append(", ");
		}
		if (nombreAbreviado != null) {
			builder.append("nombreAbreviado=");
			builder.append(nombreAbreviado);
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
