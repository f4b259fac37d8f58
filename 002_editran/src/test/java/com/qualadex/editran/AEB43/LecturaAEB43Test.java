/*
 * Reads AEB 43 files directly with LecturaAEB43. A valid two-account file must give OK and one
 * DatosLeidos with one payment per account. An unknown record code must give ERROR_FICHERO and no
 * data at all.
 */
package com.qualadex.editran.AEB43;

import static com.qualadex.editran.AEB43.Aeb43Registros.*;
import static org.junit.jupiter.api.Assertions.*;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros.Lenguaje;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LecturaAEB43Test {

	@TempDir
	Path carpeta;

	@Test
	void unPagoPorCuentaConSusApuntes() throws Exception {
		LecturaAEB43 lectura = new LecturaAEB43();
		// Uses CRLF separators. The expected account of each payment is ENTIDAD + OFICINA + the
		// account number from its header.
		lectura.LeeDatosAEB43(escribir(carpeta, "\r\n", ficheroDosCuentas()).toString(), Lenguaje.ASCII, "ISO-8859-1");

		assertEquals(Codes.OK, lectura.getError());
		DatosLeidos dl = lectura.getDatosLeidos();
		assertEquals(Normas.AEB43, dl.getNorma());
		assertEquals(2, dl.getNPagos());
		assertEquals(ENTIDAD + OFICINA + "0200051332", dl.getPagos()[0].getCuenta());
		assertEquals(1, dl.getPagos()[0].getNMovimientos());
		assertEquals(ENTIDAD + OFICINA + "0200099999", dl.getPagos()[1].getCuenta());
		assertEquals(2, dl.getPagos()[1].getNMovimientos());
	}

	@Test
	void registroDesconocidoEsErrorDeFichero() throws Exception {
		LecturaAEB43 lectura = new LecturaAEB43();
		// The second record starts with "99", a code none of the builders produces. The reader
		// then returns no DatosLeidos rather than a partial one.
		lectura.LeeDatosAEB43(escribir(carpeta, "\n", cabeceraFichero(), "99" + " ".repeat(78)).toString(), Lenguaje.ASCII, "ISO-8859-1");

		assertEquals(Codes.ERROR_FICHERO, lectura.getError());
		assertNull(lectura.getDatosLeidos());
	}
}
