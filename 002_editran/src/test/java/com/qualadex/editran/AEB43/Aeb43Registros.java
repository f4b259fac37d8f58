/*
 * Test helper that assembles fixed-width AEB 43 records from fixed field values and writes them to
 * a file. Every builder passes its text through registro, so a field of the wrong width fails at
 * once with IllegalStateException instead of producing a shifted record. ficheroDosCuentas is the
 * valid base fixture that the reader tests use as it is or alter one record of.
 */
package com.qualadex.editran.AEB43;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Builds 80-character AEB 43 records, field by field, for the tests.
 */
final class Aeb43Registros {

	/**
	 * Bank and branch codes shared by account headers and account end records. The tests expect a
	 * payment's account to be ENTIDAD + OFICINA + the 10-digit account number.
	 */
	static final String ENTIDAD = "2100";
	static final String OFICINA = "0418";

	private Aeb43Registros() {
	}

	static String cabeceraFichero() {
		// Field widths 2 + 4 + 6 + 68 add up to 80.
		return registro("00" + ENTIDAD + "240131" + blancos(68));
	}

	static String cabeceraCuenta(String cuenta, String modalidad) {
		// Field widths are 2+4+4+10+6+6+1+14+3+1+26+3 = 80, so cuenta must have 10 characters and
		// modalidad 1. The first date sits at offsets 20–25, which the date tests overwrite.
		return registro("11" + ENTIDAD + OFICINA + cuenta + "240101" + "240131" + "2" + cifra(150000, 14) + "978"
				+ modalidad + String.format("%-26s", "EMPRESA DE PRUEBA SA") + blancos(3));
	}

	/** Debit (1) or credit (2) movement with the same operation and value date. */
	static String movimiento(String concepto, String debeHaber, String importe) {
		// Field widths are 2+4+4+6+6+2+3+1+14+10+12+16 = 80, so importe must be exactly 14
		// characters. The operation date is at offsets 10–15.
		return registro("22" + blancos(4) + OFICINA + "240115" + "240115" + concepto + "ABC" + debeHaber + importe
				+ cifra(1234, 10) + cifra(0, 12) + String.format("%-16s", "REF2"));
	}

	static String complementoConcepto(String codigoDato, String concepto1) {
		return registro("23" + codigoDato + String.format("%-38s", concepto1) + blancos(38));
	}

	static String complementoEquivalencia() {
		return registro("24" + "01" + "840" + cifra(16500, 14) + blancos(59));
	}

	static String finalCuenta(String cuenta, int apuntesDebe, int apuntesHaber) {
		return registro("33" + ENTIDAD + OFICINA + cuenta + cifra(apuntesDebe, 5) + cifra(10000, 14)
				+ cifra(apuntesHaber, 5) + cifra(25000, 14) + "2" + cifra(165000, 14) + "978" + blancos(4));
	}

	static String finFichero(int registros) {
		// The last six digits are the record count. ficheroDosCuentas passes 11, the number of
		// records before this one.
		return registro("88" + "9".repeat(18) + cifra(registros, 6) + blancos(54));
	}

	static String cifra(long valor, int longitud) {
		// Zero-pads to longitud digits, so cifra(25000, 14) gives "00000000025000". A longer value
		// is not cut, which makes registro reject the record.
		return String.format("%0" + longitud + "d", valor);
	}

	static Path escribir(Path carpeta, String separador, String... registros) throws IOException {
		Path fichero = carpeta.resolve("extracto.n43");
		// Records are joined with separador and no trailing one, so an empty separador gives
		// back-to-back 80-character records. The file name is fixed, so each call overwrites the
		// previous fixture.
		Files.write(fichero, String.join(separador, registros).getBytes(StandardCharsets.ISO_8859_1));
		return fichero;
	}

	/** A well-formed file with two accounts; the first movement carries concept and equivalence complements. */
	static String[] ficheroDosCuentas() {
		// Twelve records: a file header, two accounts of one and two movements with their ends,
		// and a file end that counts the 11 records before it.
		return new String[] { cabeceraFichero(),
				cabeceraCuenta("0200051332", "2"),
				movimiento("02", "2", cifra(25000, 14)),
				complementoConcepto("01", "FACTURA 2024-001"),
				complementoConcepto("02", "CLIENTE EJEMPLO"),
				complementoEquivalencia(),
				finalCuenta("0200051332", 0, 1),
				cabeceraCuenta("0200099999", "2"),
				movimiento("17", "1", cifra(4000, 14)),
				movimiento("99", "1", cifra(6000, 14)),
				finalCuenta("0200099999", 2, 0),
				finFichero(11) };
	}

	private static String blancos(int n) {
		return " ".repeat(n);
	}

	private static String registro(String contenido) {
		if (contenido.length() != 80) {
			throw new IllegalStateException("Registro de " + contenido.length() + " caracteres: " + contenido);
		}
		return contenido;
	}
}
