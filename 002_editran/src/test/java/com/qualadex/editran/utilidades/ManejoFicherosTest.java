/*
 * Checks that reading a quoted dataset name with the EBCDIC setting returns the bytes of the
 * matching local file unchanged.
 */
package com.qualadex.editran.utilidades;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class ManejoFicherosTest {

	@Test
	void nombreZosSeLeeDelFicheroCorrespondiente() throws Exception {
		// The JZOS stand-in maps //'EDITRANT.AEB43' to the file EDITRANT.AEB43 in the working directory.
		Path fichero = Path.of("EDITRANT.AEB43");
		Files.write(fichero, "contenido del dataset".getBytes(StandardCharsets.US_ASCII));
		try (InputStream in = ManejoFicheros.abrirPlanoLectura("//'EDITRANT.AEB43'", Parametros.Lenguaje.EBCDIC)) {
			// Decoding as US-ASCII on both sides means the EBCDIC setting must leave the bytes as
			// written.
			assertEquals("contenido del dataset", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		} finally {
			// Runs even if the assertion fails, so no file is left behind.
			Files.delete(fichero);
		}
	}
}
