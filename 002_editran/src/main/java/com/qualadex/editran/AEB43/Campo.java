/*
 * Describes one fixed-position field of a record (name, start and end position, length and
 * format), holds its current value, and checks a string against the format. The one-argument
 * validar checks strictly, while the two-argument form takes a mode that only loosens alphanumeric
 * fields. validarFormato picks one check per format, and a currency field must be all digits and
 * also match a numeric currency code known to the JVM. Null content is rejected before any check
 * runs, and setValor stores a value without validating it.
 */
package com.qualadex.editran.AEB43;

import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Currency;

public class Campo implements Validador{
	// Strict, so a day the month does not have (31 of February) is refused, not moved to its last day.
	static final DateTimeFormatter formatoFecha = DateTimeFormatter.ofPattern("uuMMdd").withResolverStyle(ResolverStyle.STRICT);

	private final String nombre;
	private final int posicionDesde;
	private final int posicionHasta;
	private final int longitud;
	private final FormatoCampo formato;
	private String valor;
	
	private static final String CODIGO_NUMERICO_EURO = "978";	
	
	public Campo(String nombre, int posicionDesde, int posicionHasta, int longitud, FormatoCampo formato) {
		this.nombre = nombre;
		this.posicionDesde = posicionDesde;
		this.posicionHasta = posicionHasta;
		this.longitud = longitud;
		this.formato = formato;
	}

	@Override
	public boolean validar(String contenido) {
		if (contenido == null)
			return false;
		return validarFormato(contenido, TipoValidacion.Estricta);
	}

	public boolean validar(String contenido, TipoValidacion tipoValidacion) {
		if (contenido == null)
			return false;
		return validarFormato(contenido, tipoValidacion);
	}

	/**
	 * A format not listed here, null included, gives false because the constant's equals never
	 * matches it. Permisiva relaxes only alphanumeric fields. Numeric, date and currency checks
	 * stay the same in every mode, and a null mode acts as strict.
	 */
	private boolean validarFormato(String contenido, TipoValidacion tipoValidacion) {
		if (FormatoCampo.ALFANUMERICO.equals(formato)) {
			if (tipoValidacion != null && tipoValidacion.equals(TipoValidacion.Permisiva))
				return true;
			return validarAlfanumerico(contenido);
		} else if (FormatoCampo.NUMERICO.equals(formato)) {
			return validarNumero(contenido);
		} else if (FormatoCampo.LIBRE.equals(formato)) {
			return validarLibre(contenido);
		} else if (FormatoCampo.FECHA.equals(formato)) {
			return validarFecha(contenido);
		} else if (FormatoCampo.DIVISA.equals(formato)) {
			return validarNumero(contenido) && validarDivisa(contenido);
		} else {
			return false;
		}
	}

	public String getNombre() {
		return nombre;
	}
	
	public int getPosicionDesde() {
		return posicionDesde;
	}
	
	public int getPosicionHasta() {
		return posicionHasta;
	}
	
	public int getLongitud() {
		return longitud;
	}

	public FormatoCampo getFormato() {
		return formato;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}	

	boolean validarNumero(String contenido) {
		// The star lets an empty string pass, so an empty numeric field is valid. "12a" fails.
		return contenido.matches("[\\d]*");
	}


	boolean validarFecha(String contenido) {
		try {
			// Pattern uuMMdd, e.g. "240131". Any exception, not only a parse error, gives false.
			formatoFecha.parse(contenido);
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	boolean validarDivisa(String contenido) {
		// El código numérico del euro es 978
		if (contenido.equals(CODIGO_NUMERICO_EURO))
			return true;
		// Codes are compared as ints, so leading zeros do not matter: "036" matches numeric code
		// 36. An empty or overlong digit string is no currency.
		int codigoNumericoDivisa;
		try {
			// Input here is already all digits, so only an empty string or one above the unsigned
			// int range throws.
			codigoNumericoDivisa = Integer.parseUnsignedInt(contenido);
		} catch (NumberFormatException e) {
			return false;
		}
		// Each call scans every available currency, with no cache.
		for (Currency currency : Currency.getAvailableCurrencies()) {
			if (currency.getNumericCode() == codigoNumericoDivisa)
				return true;
		}
		return false;
	}

	boolean validarLibre(String contenido) {
		// Any non-null content is accepted. Null was already refused in validar.
		return true;
	}

	protected boolean validarAlfanumerico(String contenido) {
		// Accepts space, ASCII letters plus Ñ and ñ, digits and ASCII punctuation, so "CAÑA 1."
		// passes and "á" fails. An empty string passes.
		return contenido.matches ("[ A-ZÑa-zñ0-9\\p{Punct}]*");
	}

}
