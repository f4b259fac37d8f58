/*
 * Immutable holder for the twelve raw text fields of an account trailer record. It holds the
 * account identifiers, the Debe and Haber entry counts and totals, the final balance with its
 * code, the currency key and a free field. No arithmetic or cross-check against the movements
 * happens here; values are stored and returned as given. DecoradorInformeNorma43 can turn the
 * counts, amounts and currency key into display strings.
 */
package com.qualadex.editran.AEB43.beans;

public class RegFinalCuenta {

	/**
	 * The fields are final and there are no setters, so an instance never changes after
	 * construction.
	 */
	private final String codigoRegistro;	
	private final String claveEntidad;
	private final String claveOficina;
	private final String numCuenta;
	/**
	 * Counts can be shown with formatearNumeroEntero, which drops leading zeros and adds no
	 * grouping, so "00012" becomes "12".
	 */
	private final String numApuntesDebe;
	/**
	 * Totals can be shown with formatearImporte, which takes the last two digits as cents, so
	 * "000000150000" becomes 1,500,00 under a locale that groups with commas.
	 */
	private final String totalImportesDebe;
	private final String numApuntesHaber;
	private final String totalImportesHaber;
	/**
	 * descripcionClaveDebeHaber turns "1" into D and "2" into H; any other code gives null.
	 */
	private final String codigoSaldoFinal;
	private final String saldoFinal;
	/**
	 * descripcionClaveDivisa looks this key up as an ISO 4217 numeric code and returns null for no
	 * match or for non-numeric text.
	 */
	private final String claveDivisa;
	private final String libre;
	
	/**
	 * All twelve parameters are Strings, so arguments in the wrong order still compile; callers
	 * must follow this order exactly.
	 */
	public RegFinalCuenta(String codigoRegistro, String claveEntidad, String claveOficina, String numCuenta,
			String numApuntesDebe, String totalImportesDebe, String numApuntesHaber, String totalImportesHaber,
			String codigoSaldoFinal, String saldoFinal, String claveDivisa, String libre) {
	
		this.codigoRegistro = codigoRegistro;
		this.claveEntidad = claveEntidad;
		this.claveOficina = claveOficina;
		this.numCuenta = numCuenta;
		this.numApuntesDebe = numApuntesDebe;
		this.totalImportesDebe = totalImportesDebe;
		this.numApuntesHaber = numApuntesHaber;
		this.totalImportesHaber = totalImportesHaber;
		this.codigoSaldoFinal = codigoSaldoFinal;
		this.saldoFinal = saldoFinal;
		this.claveDivisa = claveDivisa;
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

	public String getNumCuenta() {
		return numCuenta;
	}

	public String getNumApuntesDebe() {
		return numApuntesDebe;
	}

	public String getTotalImportesDebe() {
		return totalImportesDebe;
	}

	public String getNumApuntesHaber() {
		return numApuntesHaber;
	}

	public String getTotalImportesHaber() {
		return totalImportesHaber;
	}

	public String getCodigoSaldoFinal() {
		return codigoSaldoFinal;
	}

	public String getSaldoFinal() {
		return saldoFinal;
	}

	public String getClaveDivisa() {
		return claveDivisa;
	}

	public String getLibre() {
		return libre;
	}

	@Override
	public String toString() {
		// Null fields are skipped, and every present field except libre gets a trailing ", ".
		StringBuilder builder = new StringBuilder();
		builder.append("RegFinalCuenta [");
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
		if (numCuenta != null) {
			builder.append("numCuenta=");
			builder.append(numCuenta);
			builder.append(", ");
		}
		if (numApuntesDebe != null) {
			builder.append("numApuntesDebe=");
			builder.append(numApuntesDebe);
			builder.append(", ");
		}
		if (totalImportesDebe != null) {
			builder.append("totalImportesDebe=");
			builder.append(totalImportesDebe);
			builder.append(", ");
		}
		if (numApuntesHaber != null) {
			builder.append("numApuntesHaber=");
			builder.append(numApuntesHaber);
			builder.append(", ");
		}
		if (totalImportesHaber != null) {
			builder.append("totalImportesHaber=");
			builder.append(totalImportesHaber);
			builder.append(", ");
		}
		if (codigoSaldoFinal != null) {
			builder.append("codigoSaldoFinal=");
			builder.append(codigoSaldoFinal);
			builder.append(", ");
		}
		if (saldoFinal != null) {
			builder.append("saldoFinal=");
			builder.append(saldoFinal);
			builder.append(", ");
		}
		if (claveDivisa != null) {
			builder.append("claveDivisa=");
			builder.append(claveDivisa);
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
