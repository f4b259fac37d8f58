/*
 * End-to-end tests of LeeFichero and of the command-line entry Test.main, on files built in a
 * temporary folder. Builders produce SEPA XML transfers (pain.001) and direct debits with their
 * returns and reversals, plus fixed-width Confirming 34-1 and Confirming Único records. Tests
 * check norma detection, one DatosLeidos per logical file, totals, and where errors and warnings
 * end up. Files are written in UTF-8 and read with language 'A' and encoding UTF-8. The
 * command-line tests capture System.out and the f.t file written by the FF option.
 */
package com.qualadex.editran.DatosFicheros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class LeeFicheroTest {

	/**
	 * Debtor and creditor IBANs, compared as they are with Pago.getCuenta.
	 */
	static final String IBAN_1 = "ES9121000418450200051332";
	static final String IBAN_2 = "ES6000491500051234567892";

	@TempDir
	Path dir;

	@AfterEach
	void borraResultado() {
		// FF output goes to f.t in the working directory, not in dir, so it must be deleted after
		// each test or a later test could read a stale file.
		new File("f.t").delete();
	}

	// ---------- datos ----------

	static String id(String id) {
		// Identification wrapper. The tests expect "ES12000B12345678" to give suffix "000"
		// (characters 4–6) and NIF "B12345678" (the rest).
		return "<Id><OrgId><Othr><Id>" + id + "</Id></Othr></OrgId></Id>";
	}

	static String trf(String ctrlSum) {
		// The group header declares 3 transactions and the given control sum. Block one is SUPP
		// with 100.50 + 200.00 and block two is SALA with 50.00, so only "350.50" matches the
		// computed total.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:pain.001.001.03\"><CstmrCdtTrfInitn>"
				+ "<GrpHdr><MsgId>M1</MsgId><NbOfTxs>3</NbOfTxs><CtrlSum>" + ctrlSum + "</CtrlSum>"
				+ "<InitgPty>" + id("ES12000B12345678") + "</InitgPty></GrpHdr>"
				+ "<PmtInf><NbOfTxs>2</NbOfTxs><PmtTpInf><CtgyPurp><Cd>SUPP</Cd></CtgyPurp></PmtTpInf>"
				+ "<Dbtr>" + id("ES12001B12345678") + "</Dbtr><DbtrAcct><Id><IBAN>" + IBAN_1 + "</IBAN></Id></DbtrAcct>"
				+ "<CdtTrfTxInf><Amt><InstdAmt Ccy=\"EUR\">100.50</InstdAmt></Amt></CdtTrfTxInf>"
				+ "<CdtTrfTxInf><Amt><InstdAmt Ccy=\"EUR\">200.00</InstdAmt></Amt></CdtTrfTxInf></PmtInf>"
				+ "<PmtInf><NbOfTxs>1</NbOfTxs><PmtTpInf><CtgyPurp><Cd>SALA</Cd></CtgyPurp></PmtTpInf>"
				+ "<Dbtr>" + id("ES12002B12345678") + "</Dbtr><DbtrAcct><Id><IBAN>" + IBAN_2 + "</IBAN></Id></DbtrAcct>"
				+ "<CdtTrfTxInf><Amt><InstdAmt Ccy=\"EUR\">50.00</InstdAmt></Amt></CdtTrfTxInf></PmtInf>"
				+ "</CstmrCdtTrfInitn></Document>\n";
	}

	/** Un adeudo: pain.008 presentación, pain.002 devolución o pain.007 retrocesión, con un bloque. */
	static String ade(String esquema, String mensaje, String bloque, String cabeceraGrupo, String importe) {
		// Two transactions of 25.25 and 10.00, so every variant expects a total of 35.25.
		// cabeceraGrupo is inserted right after GrpHdr for messages that carry an original-group
		// element.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:" + esquema + "\"><" + mensaje + ">"
				+ "<GrpHdr><MsgId>A1</MsgId><InitgPty>" + id("ES12000B12345678") + "</InitgPty></GrpHdr>" + cabeceraGrupo
				+ "<" + bloque + "><CdtrSchmeId>" + id("ES45000B12345678") + "</CdtrSchmeId>"
				+ "<CdtrAcct><Id><IBAN>" + IBAN_1 + "</IBAN></Id></CdtrAcct>"
				+ "<Tx><" + importe + " Ccy=\"EUR\">25.25</" + importe + "></Tx><Tx><" + importe + " Ccy=\"EUR\">10.00</" + importe + "></Tx>"
				+ "</" + bloque + "></" + mensaje + "></Document>\n";
	}

	/** Un registro de longitud fija con los valores en sus posiciones (base 0). */
	static String reg(int longitud, Object... posicionValor) {
		// Arguments are (zero-based offset, text) pairs applied in order. A later pair overwrites
		// an earlier one where they overlap, and text running past longitud throws from getChars.
		char[] r = new char[longitud];
		Arrays.fill(r, ' ');
		for (int i = 0; i < posicionValor.length; i += 2) {
			String v = (String) posicionValor[i + 1];
			v.getChars(0, v.length(), r, (Integer) posicionValor[i]);
		}
		return new String(r);
	}

	/** Fichero lógico de Confirming 34-1: cabecera 0362/001, individuales 0656/010 y totales 0962. */
	static List<String> c341(String idPago, String cuenta, boolean totales, long... importes) {
		List<String> l = new ArrayList<>();
		// 72-character header: "0362" (the prefix LeeFichero detects for 34-1) and idPago at 4,
		// type "001" at 28, account at 43. Amounts are cents, so 12345 is read as 123.45.
		l.add(reg(72, 0, "0362", 4, idPago, 28, "001", 43, cuenta));
		long total = 0;
		for (long imp : importes) {
			l.add(reg(72, 0, "0656", 4, idPago, 28, "010", 31, String.format("%012d", imp)));
			total += imp;
		}
		// Totals record with the cent sum at 31 (12 digits) and the record count at 43 (8 digits).
		// Omitting it lets tests check the missing-totals error.
		if (totales) l.add(reg(72, 0, "0962", 4, idPago, 31, String.format("%012d", total), 43, String.format("%08d", importes.length)));
		return l;
	}

	/** Fichero lógico de Confirming Único: cabecera 1 con FU, proveedor 3 y pago 6 por importe, totales 7. */
	static List<String> unico(String idPago, String cuenta, boolean totales, long... importes) {
		List<String> l = new ArrayList<>();
		// 250 characters, the record length LeeFichero uses to pick Confirming Único. The record
		// starts with "1 ", so it matches neither the "0362" nor the AEB 43 test.
		l.add(reg(250, 0, "1", 51, idPago, 102, cuenta, 170, "FU"));
		long total = 0;
		for (long imp : importes) {
			l.add(reg(250, 0, "3"));
			// One provider record and one payment record per amount, with a 16-digit cent amount
			// at offset 21.
			l.add(reg(250, 0, "6", 21, String.format("%016d", imp)));
			total += imp;
		}
		// Count (12 digits) at offset 1 and cent total (15 digits) at offset 13. For 20000 and 550
		// these are 2 and 20550.
		if (totales) l.add(reg(250, 0, "7", 1, String.format("%012d", importes.length), 13, String.format("%015d", total)));
		return l;
	}

	@SafeVarargs
	final String plano(String nombre, List<String>... logicos) throws Exception {
		List<String> lineas = new ArrayList<>();
		for (List<String> l : logicos) lineas.addAll(l);
		// CRLF between and after every record, so the last record also ends with a line break.
		return escribe(nombre, String.join("\r\n", lineas) + "\r\n");
	}

	String escribe(String nombre, String contenido) throws Exception {
		return Files.writeString(dir.resolve(nombre), contenido, StandardCharsets.UTF_8).toString();
	}

	static LeeFichero lee(String fichero) throws Exception {
		return new LeeFichero(fichero, 'A', "UTF-8");
	}

	// ---------- trabajos ----------

	@Test
	void transferenciaConDosBloquesDePago() throws Exception {
		// Control sum matches, so the read is OK with one logical file.
		LeeFichero lf = lee(escribe("trf.xml", trf("350.50")));
		assertEquals(Codes.OK, lf.getError());
		assertEquals(1, lf.getDatosLeidos().length);
		DatosLeidos dl = lf.getDatosLeidos()[0];
		assertEquals(Normas.TRANSFERENCIAS, dl.getNorma());
		assertEquals("pain.001.001.03", dl.getXsd());
		assertEquals("B12345678", dl.getNifPresentador());
		assertEquals("000", dl.getSufijoPresentador());
		assertEquals(2, dl.getNPagos());
		DatosLeidos.Pago p1 = dl.getPagos()[0], p2 = dl.getPagos()[1];
		// Each PmtInf block gives one Pago: the suffix from its Dbtr identification (ES12001…
		// gives "001"), the debtor IBAN, the category purpose code and its transaction count.
		assertEquals(Arrays.asList("001", IBAN_1, "SUPP", 2L), Arrays.asList(p1.getSufijoFiguraPago(), p1.getCuenta(), p1.getTipoTransferencia(), p1.getNMovimientos()));
		assertEquals(Arrays.asList("002", IBAN_2, "SALA", 1L), Arrays.asList(p2.getSufijoFiguraPago(), p2.getCuenta(), p2.getTipoTransferencia(), p2.getNMovimientos()));
		assertEquals("350.50", dl.getImporteTotal().toString());
		// Largest single amount across both blocks.
		assertEquals("200.00", dl.getImporteMayor().toString());

		// Suma de control que no cuadra: aviso con su texto
		lf = lee(escribe("trf2.xml", trf("999.99")));
		assertEquals(Codes.WARN, lf.getError());
		// Declared 999.99 against computed 100.50 + 200.00 + 50.00 = 350.50 gives a warning with
		// this exact literal, trailing space included.
		assertEquals("El importe total del fichero informado (999.99) no coincide con el calculado (350.50). ", lf.getDatosLeidos()[0].getLiteralError());

		// Valor que no cumple el esquema: se lee igualmente, con el mensaje del parser
		lf = lee(escribe("trf3.xml", trf("abc")));
		assertEquals(Codes.WARN, lf.getError());
		// "abc" fails schema validation, yet TrataXML still reads the file as a transfer. It puts
		// the parser message before the literal and raises OK to WARN, so both blocks are still
		// read.
		assertTrue(lf.getDatosLeidos()[0].getLiteralError().startsWith("cvc-datatype-valid.1.2.1: 'abc' is not a valid value for 'decimal'."));
		assertEquals(2, lf.getDatosLeidos()[0].getNPagos());
	}

	@Test
	void tipoDeTransferenciaEsElCodigoDeCategoriaTrasElDeNivelDeServicio() throws Exception {
		// A SvcLvl code inside PmtTpInf must not replace the CtgyPurp code as the transfer type.
		LeeFichero lf = lee(escribe("trf.xml", trf("350.50").replace("<PmtTpInf>", "<PmtTpInf><SvcLvl><Cd>SEPA</Cd></SvcLvl>")));
		assertEquals(Arrays.asList("SUPP", "SALA"), Arrays.asList(lf.getDatosLeidos()[0].getPagos()[0].getTipoTransferencia(),
				lf.getDatosLeidos()[0].getPagos()[1].getTipoTransferencia()));
	}

	@Test
	void bloqueDePagoSinTotalesNoSeComparaConLosDelAnterior() throws Exception {
		// Transferencia: el segundo bloque no declara su número de operaciones
		LeeFichero lf = lee(escribe("trf.xml", trf("350.50").replace("<PmtInf><NbOfTxs>1</NbOfTxs>", "<PmtInf>")));
		assertEquals(Codes.OK, lf.getError(), lf.getDatosLeidos()[0].getLiteralError());

		// Adeudo: el primer bloque declara sus totales y el segundo no
		String ade = ade("pain.008.001.02", "CstmrDrctDbtInitn", "PmtInf", "", "InstdAmt");
		int i = ade.indexOf("<PmtInf>"), j = ade.indexOf("</CstmrDrctDbtInitn>");
		String bloque = ade.substring(i, j);
		// The first copy declares 2 transactions and 35.25 (25.25 + 10.00). The second copy has
		// 5.00 instead of 10.00 and no totals, so it would mismatch only if compared with the
		// first block's figures.
		lf = lee(escribe("ade.xml", ade.substring(0, i) + bloque.replace("<PmtInf>", "<PmtInf><NbOfTxs>2</NbOfTxs><CtrlSum>35.25</CtrlSum>")
				+ bloque.replace(">10.00<", ">5.00<") + ade.substring(j)));
		assertEquals(Codes.OK, lf.getError(), lf.getDatosLeidos()[0].getLiteralError());
	}

	/**
	 * Each row gives the schema, the message element, the block element, the element placed after
	 * GrpHdr (empty for pain.008) and the amount tag.
	 */
	@ParameterizedTest
	@CsvSource({
		"pain.008.001.02, CstmrDrctDbtInitn, PmtInf,             '',                           InstdAmt",
		"pain.002.001.03, CstmrPmtStsRpt,    OrgnlPmtInfAndSts,  <OrgnlGrpInfAndSts/>,         InstdAmt",
		"pain.007.001.02, CstmrPmtRvsl,      OrgnlPmtInfAndRvsl, <OrgnlGrpInf/>,               RvsdInstdAmt" })
	void adeudos(String esquema, String mensaje, String bloque, String cabeceraGrupo, String importe) throws Exception {
		LeeFichero lf = lee(escribe("ade.xml", ade(esquema, mensaje, bloque, cabeceraGrupo, importe)));
		assertEquals(Codes.OK, lf.getError());
		DatosLeidos dl = lf.getDatosLeidos()[0];
		assertEquals(Normas.ADEUDOS, dl.getNorma());
		assertEquals(esquema, dl.getXsd());
		assertEquals("B12345678", dl.getNifPresentador());
		// For debits the Pago identification is the whole CdtrSchmeId value, not just a suffix as
		// for transfers.
		assertEquals(Arrays.asList("ES45000B12345678", IBAN_1, 2L),
				Arrays.asList(dl.getPagos()[0].getIdFiguraPago(), dl.getPagos()[0].getCuenta(), dl.getPagos()[0].getNMovimientos()));
		assertEquals("35.25", dl.getImporteTotal().toString());
	}

	@Test
	void ficheroFisicoConDosDocumentosXML() throws Exception {
		// Two XML documents concatenated in one physical file. TrataXML separates them and reads
		// each part, so two DatosLeidos come back in file order.
		String dos = trf("350.50") + ade("pain.008.001.02", "CstmrDrctDbtInitn", "PmtInf", "", "InstdAmt");
		LeeFichero lf = lee(escribe("dos.xml", dos));
		assertEquals(Codes.OK, lf.getError());
		assertEquals(2, lf.getDatosLeidos().length);
		assertEquals(Normas.TRANSFERENCIAS, lf.getDatosLeidos()[0].getNorma());
		assertEquals("pain.008.001.02", lf.getDatosLeidos()[1].getXsd());
	}

	@Test
	void confirming34_1ConTresFicherosLogicos() throws Exception {
		// Three logical files. The third has 700 + 800 + 900 = 2400 cents, so 24.00, and suffix
		// "003" from its idPago. The first file's larger amount, 12345, reads as 123.45.
		LeeFichero lf = lee(plano("c341.txt", c341("B12345678001", "21000418450200051332", true, 12345, 100),
				c341("B12345678002", "00491500051234567892", true, 5000), c341("B12345678003", "21000418450200051332", true, 700, 800, 900)));
		assertEquals(Codes.OK, lf.getError());
		assertEquals(3, lf.getDatosLeidos().length);
		DatosLeidos tercero = lf.getDatosLeidos()[2];
		assertEquals(Normas.CONFIRMING_34_1, tercero.getNorma());
		assertEquals(Arrays.asList("003", 3L), Arrays.asList(tercero.getPagos()[0].getSufijoFiguraPago(), tercero.getPagos()[0].getNMovimientos()));
		assertEquals("24.00", tercero.getImporteTotal().toString());
		assertEquals("123.45", lf.getDatosLeidos()[0].getImporteMayor().toString());
	}

	@Test
	void confirmingUnicoConDosFicherosLogicos() throws Exception {
		// idPago padded to 15 characters. The first file totals 20000 + 550 = 20550 cents, so
		// 205.50, and the NIF is the first nine characters.
		LeeFichero lf = lee(plano("unico.txt", unico("B12345678001   ", IBAN_1, true, 20000, 550), unico("B12345678002   ", IBAN_2, true, 1000)));
		assertEquals(Codes.OK, lf.getError());
		assertEquals(2, lf.getDatosLeidos().length);
		DatosLeidos primero = lf.getDatosLeidos()[0];
		assertEquals(Normas.CONFIRMING_UNICO, primero.getNorma());
		assertEquals(Arrays.asList("B12345678", 2L), Arrays.asList(primero.getPagos()[0].getNifFiguraPago(), primero.getPagos()[0].getNMovimientos()));
		assertEquals("205.50", primero.getImporteTotal().toString());
		// The account field is wider than the IBAN, so it is compared after trimming the trailing
		// blanks.
		assertEquals(IBAN_2, lf.getDatosLeidos()[1].getPagos()[0].getCuenta().trim());
	}

	@Test
	void ficherosLogicosSinRegistroDeTotales() throws Exception {
		// Confirming 34-1: al primero le falta, y se ve en la cabecera del segundo
		LeeFichero lf = lee(plano("c341.txt", c341("B12345678001", "21000418450200051332", false, 12345),
				c341("B12345678002", "00491500051234567892", true, 5000)));
		// The missing totals are found when the second header appears, and the read stops there.
		// AnadeLogicos appends an entry holding the error and its text, and that entry is the only
		// one.
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
		assertEquals(1, lf.getDatosLeidos().length);
		assertEquals("Fichero l\u00f3gico 1 - No se ha encontrado el Registro de totales.", lf.getDatosLeidos()[0].getLiteralError());

		// Confirming Único: al segundo le falta, y se ve al terminar el fichero
		lf = lee(plano("unico.txt", unico("B12345678001   ", IBAN_1, true, 20000), unico("B12345678002   ", IBAN_2, false, 1000)));
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
		// One OK logical file plus the appended error entry for logical file 2.
		assertEquals(2, lf.getDatosLeidos().length);
		assertEquals(Codes.OK, lf.getDatosLeidos()[0].getError());
		assertEquals(Codes.ERROR_FICHERO, lf.getDatosLeidos()[1].getError());
		assertEquals("Fichero l\u00f3gico 2 - No se ha encontrado el Registro de totales.", lf.getDatosLeidos()[1].getLiteralError());

		// Confirming Único: al primero le falta, y se ve en la cabecera del segundo
		lf = lee(plano("unico.txt", unico("B12345678001   ", IBAN_1, false, 20000), unico("B12345678002   ", IBAN_2, true, 1000)));
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
		assertEquals("Fichero l\u00f3gico 1 - No se ha encontrado el Registro de totales.", lf.getDatosLeidos()[0].getLiteralError());
	}

	@Test
	void confirming34_1ConImporteNoNumericoEsErrorDeFichero() throws Exception {
		List<String> segundo = c341("B12345678002", "00491500051234567892", true, 5000);
		// A non-numeric amount in the second file's individual record. The file-level code is
		// ERROR_FICHERO, while the first logical file stays OK.
		segundo.set(1, segundo.get(1).replace("000000005000", "0000000050X0"));
		LeeFichero lf = lee(plano("c341.txt", c341("B12345678001", "21000418450200051332", true, 100), segundo));
		assertEquals(Codes.ERROR_FICHERO, lf.getError());
		assertEquals(Codes.OK, lf.getDatosLeidos()[0].getError());
	}

	@Test
	void confirmingUnicoValidacionesDeCadaFicheroLogico() throws Exception {
		List<String> primero = unico("B12345678001   ", IBAN_1, true, 20000);
		// Index 3 is the first file's totals record (header, provider, payment, totals). It
		// declares 1 payment and 99999 against the 20000 actually paid, so only the first file
		// gets a validation finding.
		primero.set(3, reg(250, 0, "7", 1, String.format("%012d", 1), 13, String.format("%015d", 99999)));
		LeeFichero lf = lee(plano("unico.txt", primero, unico("B12345678002   ", IBAN_2, true, 1000)));
		assertEquals(1, lf.getDatosLeidos()[0].getLstValidationsTO().size());
		assertEquals(0, lf.getDatosLeidos()[1].getLstValidationsTO().size());
	}

	// ---------- EditranData (Test.main) ----------

	static String ejecuta(String... args) throws Exception {
		// Redirects System.out to a UTF-8 buffer while Test.main runs, and restores it in finally
		// even if main throws.
		PrintStream salida = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			com.qualadex.editran.DatosFicheros.Test.main(args);
		} finally {
			System.setOut(salida);
		}
		return buffer.toString("UTF-8");
	}

	@Test
	void carpetaYSalidaFF() throws Exception {
		// A folder with two top-level files and one file in a subfolder.
		escribe("trf.xml", trf("350.50"));
		plano("c341.txt", c341("B12345678001", "21000418450200051332", true, 100));
		Files.createDirectory(dir.resolve("sub"));
		escribe("sub/otro.xml", trf("1.00"));

		// Passing a folder makes main read each file directly in it.
		String salida = ejecuta(dir.toString(), "A");
		// Los dos ficheros de la carpeta, no el de la subcarpeta
		assertEquals(2, salida.split("Fichero : 1\n", -1).length - 1);
		assertEquals(2, salida.split("Los datos se han obtenido correctamente.", -1).length - 1);
		assertTrue(salida.contains("Norma=34\n") && salida.contains("Norma=341\n"));

		// With FF the report is written to f.t in the working directory instead of stdout.
		salida = ejecuta(dir.resolve("trf.xml").toString(), "A", "UTF-8", "FF");
		assertTrue(!salida.contains("Norma="));
		String ft = Files.readString(Path.of("f.t"), StandardCharsets.UTF_8);
		assertTrue(ft.startsWith("Los datos se han obtenido correctamente.\nFichero : 1\n Norma=34\n"));
		assertTrue(ft.contains("Importe Total=350.50"));
	}

	/**
	 * Each row is an argument string split on spaces and a text the output must contain. Rows with
	 * five arguments must produce no output at all.
	 */
	@ParameterizedTest
	@CsvSource({
		"-h,                      Modo de uso:",
		"-v,                      EditranData.jar 1.4 (Qualadex)",
		"trf.xml A UTF-8 FF x,    ''",
		"trf.xml X,               Lenguaje invalido.",
		"trf.xml A NOPE,          Encoding no soportado.",
		"no-existe.xml A,         No se ha podido abrir el fichero de entrada.",
		"desconocido.txt A,       El formato del fichero no corresponde a ninguna de las normas tratadas.",
		"camt.xml A,              El formato del fichero no corresponde a ninguna de las normas tratadas." })
	void errores(String argumentos, String mensaje) throws Exception {
		escribe("trf.xml", trf("350.50"));
		escribe("desconocido.txt", "Esto no es un fichero bancario.\n");
		// Well-formed XML whose schema is neither a transfer nor a debit, so it reports the
		// unhandled-norma message.
		escribe("camt.xml", "<?xml version=\"1.0\"?><Document xmlns=\"urn:iso:std:iso:20022:tech:xsd:camt.053.001.02\"><BkToCstmrStmt/></Document>");
		String[] args = argumentos.split(" ");
		// File names are resolved into dir. Options starting with "-" are passed as they are.
		if (!args[0].startsWith("-")) args[0] = dir.resolve(args[0]).toString();

		String salida = ejecuta(args);
		assertTrue(salida.contains(mensaje), salida);
		// No error case may print a per-file report.
		assertTrue(!salida.contains("Fichero : "), salida);
		// Con un número de argumentos incorrecto no se lee nada
		if (mensaje.isEmpty()) {
			// Too many arguments: nothing is printed, and the error code is left in the static
			// errCode.
			assertEquals("", salida);
			assertEquals(Codes.ERROR_NUM_PARAMETROS, com.qualadex.editran.DatosFicheros.Test.errCode);
		}
	}
}
