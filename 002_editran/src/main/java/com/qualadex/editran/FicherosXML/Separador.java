/*
 * Splits an XML input that may hold several documents one after another into temporary files, one
 * per document, and returns their paths. The constructor fixes the input path, its character set
 * language and its encoding. separador decodes the input with that encoding and copies each
 * character as UTF-8 into the current part, while watching for a closing Document tag. When that
 * tag closes, the part is finished and its path recorded, and the next non-whitespace character
 * starts a new part.
 */
package com.qualadex.editran.FicherosXML;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Parametros;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Separador {

	/**
	 * The part currently being written; it is replaced each time a new part opens and is closed in
	 * the finally block of separador.
	 */
	private OutputStream output = null;
	private OutputStreamWriter writer = null;
	private Parametros.Lenguaje origLenguaje;
	private String origPath; // Path del fichero XML
	private String origEncoding;
	/**
	 * Paths of the finished parts in input order; rebuilt on each call and also returned by it.
	 */
	private List<String> destPathXML;

	public Separador() {

	}

	public Separador(String xmlPath, Parametros.Lenguaje pl, String encoding) {
		origPath = xmlPath;
		origLenguaje = pl;
		origEncoding = encoding;
	}

	private static final Log LOGGER = LogFactory.getLog(Separador.class);

	/**
	 * Returns null when the input file is not found and an empty list when bXML is false;
	 * otherwise it returns the paths of the parts that ended with the closing tag. Other failures
	 * propagate after the finally block closes the streams.
	 */
	public List<String> separador(boolean bXML) throws Exception {

		InputStream input = null;
		InputStreamReader reader = null;

		String fichEntradaAux = null;

		destPathXML = new ArrayList<>();
		try {
			if (bXML) {

				try {
					input = ManejoFicheros.abrirXmlLectura(origPath, origLenguaje);
				} catch (FileNotFoundException e) {
					LOGGER.error("No se ha podido abrir el fichero " + origPath + ". " + e);
					return null;
				}

				reader = new InputStreamReader(new BOMInputStream(input), Charset.forName(origEncoding));

				// Quotes are removed and the path is split on the platform separator so the last
				// element becomes the base name; for example //'A.B' with a slash separator gives
				// A.B.
				String nombreFichero[] = origPath.replace("'", "").split(Pattern.quote(System.getProperty("file.separator")));

				// When this property is absent the parts are written to the working directory.
				String path = System.getProperty("java.io.tmpdir");
				LOGGER.debug("Ruta de los archivos temporales: " + path);

				if (path != null) {
					// Each name is the base name plus the epoch milliseconds, for example
					// datos.xml followed by the millisecond count. The following parts also add
					// their number, since several can be written within the same millisecond.
					fichEntradaAux = path + System.getProperty("file.separator") + nombreFichero[nombreFichero.length - 1] + Long.toString((new Date()).getTime());
				}

				else {
					fichEntradaAux = nombreFichero[nombreFichero.length - 1] + Long.toString((new Date()).getTime());
				}
				// The first part overwrites any existing file; later parts are opened for
				// appending.
				output = ManejoFicheros.abrirXmlEscritura(fichEntradaAux, origLenguaje, false);
				writer = new OutputStreamWriter(output, "UTF-8");

				int resultado;
				StringBuilder finDocument = new StringBuilder();
				StringBuilder verDocument = new StringBuilder();
				boolean bHayFinal = false;

				while ((resultado = reader.read()) != -1) {

					// The byte order mark is dropped wherever it appears, so it is neither written
					// nor matched.
					if (resultado == '\uFEFF') {
						continue;
					}

					// Cleared on every character, so it is still true at the end only when the
					// input ends with the closing tag followed by nothing but whitespace.
					bHayFinal = false;
					writer.write(resultado);
					verDocument.append((char) resultado);

					// finDocument builds the closing tag one character at a time, and each branch
					// accepts only the next expected letter. Whitespace inside the tag is neither
					// kept nor resets the buffer, so </ Document > also matches, while any other
					// unexpected character clears it.
					if (resultado == '<') {
						finDocument.append((char) resultado); // <
					}

					else if (resultado == '/' && finDocument.toString().trim().equals("<")) {
						finDocument.append((char) resultado); // /
					}

					else if (resultado == 'D' && finDocument.toString().trim().equals("</")) {
						finDocument.append((char) resultado); // D
					}

					else if (resultado == 'o' && finDocument.toString().trim().equals("</D")) {
						finDocument.append((char) resultado); // o
					}

					else if (resultado == 'c' && finDocument.toString().trim().equals("</Do")) {
						finDocument.append((char) resultado); // c
					}

					else if (resultado == 'u' && finDocument.toString().trim().equals("</Doc")) {
						finDocument.append((char) resultado); // u
					}

					else if (resultado == 'm' && finDocument.toString().trim().equals("</Docu")) {
						finDocument.append((char) resultado); // m
					}

					else if (resultado == 'e' && finDocument.toString().trim().equals("</Docum")) {
						finDocument.append((char) resultado); // e
					}

					else if (resultado == 'n' && finDocument.toString().trim().equals("</Docume")) {
						finDocument.append((char) resultado); // n
					}

					else if (resultado == 't' && finDocument.toString().trim().equals("</Documen")) {
						finDocument.append((char) resultado); // t
					}

					else if (Character.isWhitespace(resultado) && finDocument.toString().trim().equals("</Document")) {
						finDocument.append((char) resultado);
					}

					else if (resultado == '>' && finDocument.toString().trim().equals("</Document")) {
						// Señalamos que ha llegado al final
						bHayFinal = true;

						// nombre del path del archivo escribe en una lista
						destPathXML.add(fichEntradaAux);
						// escriba a ese path el archivo leido
						writer.flush();
						output.flush();

						IOUtils.closeQuietly(writer);
						IOUtils.closeQuietly(output);

						// Buscamos el siguiente elemento
						while ((resultado = reader.read()) != -1) {
							// Whitespace between documents is written to no part, and at end of
							// input no new file is opened.
							if (!Character.isWhitespace(resultado)) {

								// Abrimos un nuevo fichero y lo creamos
								if (path != null) {
									// For example, once the first part is finished the new name
									// ends in _1.
									fichEntradaAux = path + System.getProperty("file.separator") + nombreFichero[nombreFichero.length - 1] + Long.toString((new Date()).getTime()) + "_" + destPathXML.size();
								}

								else {
									fichEntradaAux = nombreFichero[nombreFichero.length - 1] + Long.toString((new Date()).getTime()) + "_" + destPathXML.size();
								}

								output = ManejoFicheros.abrirXmlEscritura(fichEntradaAux, origLenguaje, true);
								writer = new OutputStreamWriter(output, "UTF-8");
								// This first character is written directly and is not checked
								// against the tag buffer.
								writer.write(resultado);
								break;
							}
						}

						continue;
					}

					else if (!Character.isWhitespace(resultado)) {
						finDocument = new StringBuilder();
					}

				}
				IOUtils.closeQuietly(writer);
				reader.close();
				input.close();

				IOUtils.closeQuietly(input);
				IOUtils.closeQuietly(output);

				// XML Malformado si no encuentra </ Document >
				if (!bHayFinal) {

					Codes code = Codes.ERROR_FICHERO;
					LOGGER.error(code.getMensaje() + " El fichero esta incompleto, no se ha encontrado </Document>.");

					// The list then holds only the finished parts; the trailing content without a
					// closing tag stays in its own file but is not listed.
					return destPathXML;
				}

			}
		} finally {

			// Runs on every exit, including the early null return and exceptions; closeQuietly
			// accepts null and swallows close failures.
			IOUtils.closeQuietly(reader);
			if (writer != null) {
				try {
					// A flush failure is ignored because the writer may already be closed after
					// the last part.
					writer.flush();
				} catch (Exception e) {

				}
				IOUtils.closeQuietly(writer);
			}
			IOUtils.closeQuietly(input);
			IOUtils.closeQuietly(output);
		}

		return destPathXML;
	}
}
