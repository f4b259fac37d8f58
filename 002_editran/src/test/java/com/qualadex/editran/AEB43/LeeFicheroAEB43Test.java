/*
 * Checks that LeeFichero detects AEB 43 and delegates to the AEB 43 reader, using the same fixture
 * written with CRLF separators and with none.
 */
package com.qualadex.editran.AEB43;

import static com.qualadex.editran.AEB43.Aeb43Registros.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.DatosFicheros.LeeFichero;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Extracto AEB 43 leído por LeeFichero, que lo reconoce por su primer registro con o sin saltos de línea.
 */
class LeeFicheroAEB43Test {

	@TempDir
	Path carpeta;

	/**
	 * With the empty separator, LeePrimerRegistro reads 250 characters without a break. That
	 * matches the Confirming Único length, but EsAEB43 is tried first and finds the "00" header
	 * followed by "11" at offset 80.
	 */
	@ParameterizedTest
	@ValueSource(strings = { "\r\n", "" })
	void extractoConDosCuentas(String separador) throws Exception {
		// 'A' selects ASCII. The file's bytes are ISO-8859-1, as written by escribir.
		LeeFichero lf = new LeeFichero(escribir(carpeta, separador, ficheroDosCuentas()).toString(), 'A', "ISO-8859-1");

		assertEquals(Codes.OK, lf.getError());
		assertEquals(1, lf.getDatosLeidos().length);
		DatosLeidos dl = lf.getDatosLeidos()[0];
		assertEquals(Normas.AEB43, dl.getNorma());
		assertEquals(2, dl.getNPagos());
		assertEquals(ENTIDAD + OFICINA + "0200051332", dl.getPagos()[0].getCuenta());
		assertEquals(2, dl.getPagos()[1].getNMovimientos());
	}
}
