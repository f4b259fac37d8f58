/*
 * Exercises Norma43AEBUnmarshaller in both TipoValidacion modes on Aeb43Registros fixtures. The
 * tests fix which faults are only warnings: bad field values, invalid dates, and out-of-order
 * records that can be skipped. They also fix which stop the read with UnmarshallException and
 * ERROR_FICHERO: an unknown record code and a movement outside any account. Because one
 * unmarshaller is reused for several reads in a test, getError is always checked right after the
 * read it describes.
 */
package com.qualadex.editran.AEB43;

import static com.qualadex.editran.AEB43.Aeb43Registros.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.beans.RegistrosMovimiento;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Parametros.Lenguaje;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Norma43AEBUnmarshallerTest {

	@TempDir
	Path carpeta;

	/**
	 * Shared across the reads within one test method. JUnit creates a fresh test instance per
	 * method by default, so no state carries over between tests.
	 */
	private Norma43AEBUnmarshaller n43 = new Norma43AEBUnmarshaller();

	private InformeNorma43 leer(TipoValidacion tipo, String separador, String... registros) throws Exception {
		// Every read rewrites the same extracto.n43 in carpeta, so earlier fixtures are replaced.
		return n43.unmarshall(escribir(carpeta, separador, registros).toString(), tipo, Lenguaje.ASCII, "ISO-8859-1");
	}

	@Test
	void ficheroCorrectoConDosCuentasEnAmbosModosConYSinSaltosDeLinea() throws Exception {
		for (TipoValidacion tipo : TipoValidacion.values()) {
			// Strict mode gets CRLF and permissive mode no separators, so one loop covers both
			// modes and both line formats.
			InformeNorma43 informe = leer(tipo, tipo == TipoValidacion.Estricta ? "\r\n" : "", ficheroDosCuentas());

			assertEquals(Codes.OK, n43.getError(), tipo.name());
			assertEquals("2100", informe.getRegCabeceraFichero().getClaveEntidad());
			// "000011" is finFichero(11) zero-padded to six digits and kept as text.
			assertEquals("000011", informe.getRegFinalFichero().getNumeroRegistros());
			List<RegistrosCuenta> cuentas = informe.getRegistrosCuentas();
			assertEquals(2, cuentas.size());
			assertEquals("0200051332", cuentas.get(0).getRegCabeceraCuenta().getNumeroCuenta());
			assertEquals("0200099999", cuentas.get(1).getRegFinalCuenta().getNumCuenta());

			RegistrosMovimiento mov = cuentas.get(0).getRegistrosMovimientos().get(0);
			assertEquals(1, cuentas.get(0).getRegistrosMovimientos().size());
			assertEquals("00000000025000", mov.getRegPrincipalMovimiento().getImporte());
			// Both type-23 complements attach to the movement just before them, in file order.
			assertEquals(2, mov.getRegistrosCompConcepto().size());
			assertEquals("02", mov.getRegistrosCompConcepto().get(1).getCodigoDato());
			assertEquals("840", mov.getRegCompEquivalencia().getClaveDivisaOrigen());

			List<RegistrosMovimiento> movs2 = cuentas.get(1).getRegistrosMovimientos();
			assertEquals(List.of("17", "99"), movs2.stream().map(m -> m.getRegPrincipalMovimiento().getConceptoComun()).toList());
			// A movement without complement records has a null equivalence and an empty, not null,
			// concept list.
			assertNull(movs2.get(0).getRegCompEquivalencia());
			assertTrue(movs2.get(0).getRegistrosCompConcepto().isEmpty());
		}
	}

	@Test
	void campoErroneoTrasUnCampoValidoEsAviso() throws Exception {
		String[] registros = ficheroDosCuentas();
		// The 14-character amount contains letters. Permissive mode drops only that field, leaving
		// it null, and still reads later fields such as the document number, so the file ends as a
		// warning with both accounts.
		registros[2] = movimiento("02", "2", "0000000025O00X");

		InformeNorma43 informe = leer(TipoValidacion.Permisiva, "\n", registros);

		assertEquals(Codes.WARN, n43.getError());
		RegistrosMovimiento mov = informe.getRegistrosCuentas().get(0).getRegistrosMovimientos().get(0);
		assertNull(mov.getRegPrincipalMovimiento().getImporte());
		assertEquals("0000001234", mov.getRegPrincipalMovimiento().getNumDocumento());
		assertEquals(2, informe.getRegistrosCuentas().size());
	}

	@Test
	void fechaNoValidaEsAvisoSinExcepcion() throws Exception {
		// Account header (both modes) and movement (checked in strict mode) with month 13.
		for (TipoValidacion tipo : TipoValidacion.values()) {
			String[] registros = ficheroDosCuentas();
			// Offsets 20–25 of the first account header are its first date (after 2+4+4+10
			// characters). Month 13 is not a valid date.
			registros[1] = registros[1].substring(0, 20) + "241301" + registros[1].substring(26);
			// Index 8 is the second account's first movement, and offsets 10–15 are its operation
			// date.
			registros[8] = registros[8].substring(0, 10) + "241301" + registros[8].substring(16);
			InformeNorma43 informe = leer(tipo, "\n", registros);
			assertEquals(Codes.WARN, n43.getError(), tipo.name());
			assertEquals(2, informe.getRegistrosCuentas().size());
			// The invalid date leaves the field null, but the account is kept and no exception
			// escapes.
			assertNull(informe.getRegistrosCuentas().get(0).getRegCabeceraCuenta().getFechaInicial());
		}
	}

	@Test
	void divisaVaciaNoEsValida() {
		// An empty string fails the DIVISA format check, so a blank currency is not accepted.
		assertFalse(new Campo("Clave de divisa", 48, 50, 3, FormatoCampo.DIVISA).validar(""));
	}

	@Test
	void ordenDeRegistros() throws Exception {
		String cuenta = "0200051332";
		// Account end right after its header: accepted only in permissive mode.
		String[] sinMovimientos = { cabeceraFichero(), cabeceraCuenta(cuenta, "1"), finalCuenta(cuenta, 0, 0), finFichero(4) };
		// A header followed directly by its end: permissive mode keeps the empty account with OK,
		// while strict mode drops it and reports a warning.
		assertEquals(1, leer(TipoValidacion.Permisiva, "\n", sinMovimientos).getRegistrosCuentas().size());
		assertEquals(Codes.OK, n43.getError());
		assertEquals(0, leer(TipoValidacion.Estricta, "\n", sinMovimientos).getRegistrosCuentas().size());
		assertEquals(Codes.WARN, n43.getError());

		// A concept complement with no movement before it is a warning and is left out.
		InformeNorma43 informe = leer(TipoValidacion.Permisiva, "\n", cabeceraFichero(), cabeceraCuenta(cuenta, "1"),
				complementoConcepto("01", "SUELTO"), movimiento("02", "2", cifra(100, 14)), finalCuenta(cuenta, 0, 1), finFichero(6));
		// The stray type-23 record before any movement is skipped with a warning. It does not
		// attach to the movement that follows.
		assertEquals(Codes.WARN, n43.getError());
		RegistrosMovimiento mov = informe.getRegistrosCuentas().get(0).getRegistrosMovimientos().get(0);
		assertTrue(mov.getRegistrosCompConcepto().isEmpty());

		// An account header right after a movement is a warning and is left out, in both modes.
		for (TipoValidacion tipo : TipoValidacion.values()) {
			// The second account header follows the first account's complements with no end record
			// for the first account. It is skipped, so the next movement and end fall into the
			// first account, giving one account with two movements.
			informe = leer(tipo, "\n", cabeceraFichero(), cabeceraCuenta(cuenta, "2"), movimiento("02", "2", cifra(100, 14)),
					complementoConcepto("01", "FACTURA"), complementoEquivalencia(), cabeceraCuenta("0200099999", "2"),
					movimiento("17", "1", cifra(40, 14)), finalCuenta("0200099999", 1, 1), finFichero(9));
			assertEquals(Codes.WARN, n43.getError(), tipo.name());
			assertEquals(1, informe.getRegistrosCuentas().size());
			assertEquals(cuenta, informe.getRegistrosCuentas().get(0).getRegCabeceraCuenta().getNumeroCuenta());
			assertEquals(2, informe.getRegistrosCuentas().get(0).getRegistrosMovimientos().size());
		}

		// A movement outside an account is thrown by the record class, in both modes.
		for (TipoValidacion tipo : TipoValidacion.values()) {
			// A movement right after the file header has no account to join, so the read throws.
			// getError is still left at ERROR_FICHERO.
			assertThrows(UnmarshallException.class,
					() -> leer(tipo, "\n", cabeceraFichero(), movimiento("02", "2", cifra(100, 14))));
			assertEquals(Codes.ERROR_FICHERO, n43.getError());
		}
	}

	@Test
	void codigoDeRegistroDesconocidoNombraLaLinea() throws Exception {
		String[] registros = ficheroDosCuentas();
		registros[2] = "44" + registros[2].substring(2);

		UnmarshallException e = assertThrows(UnmarshallException.class, () -> leer(TipoValidacion.Permisiva, "\n", registros));

		assertEquals(3, e.getLinea());
		assertTrue(e.getMessage().contains("Linea 3"), e.getMessage());
	}
}
