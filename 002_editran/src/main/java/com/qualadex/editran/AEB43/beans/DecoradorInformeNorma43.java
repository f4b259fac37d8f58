/*
 * Static helpers that turn the raw text of the record beans into display strings. Dates in yyMMdd
 * become dd/MM/yyyy, and Debe/Haber keys become D or H. Amounts with two implied decimals become
 * grouped numbers with a comma before the cents, numeric currency keys become ISO currency codes,
 * and common-concept keys become localized descriptions through ConceptosComunes. The class keeps
 * no mutable state, and its two formatters are immutable and shareable between threads. Most
 * helpers return null for null input, but formatearImporte returns an empty string.
 */
package com.qualadex.editran.AEB43.beans;

import com.qualadex.editran.AEB43.ConceptosComunes;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Currency;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class DecoradorInformeNorma43 {

	/**
	 * formatearImporteRol returns this in place of the amount when its flag is true.
	 */
	public static final String IMPORTE_OFUSCADO = "---";
	
	/**
	 * With the pattern yy, two-digit years resolve into 2000-2099, so "991231" parses as
	 * 31/12/2099.
	 */
	private static DateTimeFormatter n43Formatter = DateTimeFormatter.ofPattern("yyMMdd");
	private static DateTimeFormatter decoratorFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	public static String formatearFecha(String fechaAAMMDD) {
		
		if (fechaAAMMDD == null) {
			return null;
		}

		// Throws DateTimeParseException unless the text is six digits forming a date; for example,
		// "240115" becomes "15/01/2024".
		LocalDate fecha = LocalDate.parse(fechaAAMMDD, n43Formatter);
		return fecha.format(decoratorFormatter);
	}
	
	public static String descripcionClaveDebeHaber(String claveDebeHaber) {
		
		if (claveDebeHaber == null) {
			return null;
		}
		
		String descripcion = null;
		// Only "1" gives D and only "2" gives H; any other key, such as "0" or " 1", returns null.
		if (claveDebeHaber.equals("1")) {
			descripcion = "D";
		}
		if (claveDebeHaber.equals("2")) {
			descripcion = "H";
		}
		return descripcion;
	}
	
	public static String formatearImporte(String importe) {
		String signo = "";
		
		if (importe == null || importe.length() == 0 ) {
			return "";
		}
		
		// The minus sign is removed before splitting and put back in front of the result, so "-5"
		// becomes "-0,05".
		if (importe.startsWith("-")) {
			signo = "-";
			importe = importe.substring(1);
		}
		
		String parteEntera = null;
		String decimales = null;

		// The last two characters are always the cents: "5" gives 0 and "05", "12" gives 0 and
		// "12", and "12345" gives 123 and "45".
		if (importe.length() == 1) {
			parteEntera = "0";
			decimales = "0" + importe;
		} else if (importe.length() == 2) {
			parteEntera = "0";
			decimales = importe;
		} else {
			parteEntera = importe.substring(0, importe.length()-2);
			decimales = importe.substring(importe.length()-2, importe.length());
		}

		// BigDecimal drops leading zeros, so "000000012345" ends as 123 with cents "45". Text that
		// is not a number throws NumberFormatException.
		BigDecimal enteros = new BigDecimal(parteEntera);
		
		// The grouping separator comes from the default format locale, while the comma before the
		// cents is literal; under a Spanish locale, "12345678" yields "123.456,78".
		return String.format("%s%2$,.0f,%3$s", signo, enteros, decimales);
	}
	
	public static String formatearImporteRol(String importe, Boolean isAdmin) {
		// A null flag counts as false.
		if (isAdmin != null && isAdmin) {
			return IMPORTE_OFUSCADO;
		} 
		
		return formatearImporte(importe);
		
	}
	
	public static String descripcionClaveDivisa(String claveDivisa) {
	
		if (claveDivisa == null) {
			return null;
		}
		
		Currency divisa = null;
		
		try {
			// Searches every currency known to the JVM for one whose ISO 4217 numeric code equals
			// the parsed key. Because parseInt ignores leading zeros, "840" and "0840" match the
			// same currency.
			final Set<Currency> availableCurrencies =Currency.getAvailableCurrencies();
			final Iterator<Currency> iter = availableCurrencies.iterator();
			Currency c;
			while(iter.hasNext()) {
				c = iter.next();
				if (c.getNumericCode() == Integer.parseInt(claveDivisa)) {
					divisa = Currency.getInstance(c.getCurrencyCode());
					break;		
				}
			}
			
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
		
		if (divisa == null) {
			return null;
		}
		
		// Currency.toString gives the ISO 4217 alphabetic code.
		return divisa.toString().toUpperCase();
		
	}
	
	public static String formatearNumeroEntero(String numeroEntero) {
		
		if (numeroEntero == null) {
			return null;
		}
		
		BigDecimal enteros = new BigDecimal(numeroEntero);
		
		// Prints no grouping and no decimals, so "000123" becomes "123"; non-numeric text throws
		// NumberFormatException.
		return String.format("%1$.0f", enteros);
	}

	public static String descripcionClaveConceptoComun(String claveConceptoComun, Locale currentLocale) {
		
		if (claveConceptoComun == null) {
			return null;
		}
		
		// parseInt ignores leading zeros, and a non-numeric key throws NumberFormatException to
		// the caller.
		return ConceptosComunes.getDescripcionConcepto(Integer.parseInt(claveConceptoComun), currentLocale);
	}


}
