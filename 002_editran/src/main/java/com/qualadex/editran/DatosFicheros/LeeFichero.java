package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.AEB43.LecturaAEB43;
import com.qualadex.editran.FicherosPlanos.LecturaConfirming34_1;
import com.qualadex.editran.FicherosPlanos.LecturaConfirmingUnico;
import com.qualadex.editran.FicherosXML.Esquemas;
import com.qualadex.editran.FicherosXML.LecturaADE;
import com.qualadex.editran.FicherosXML.LecturaTRF;
import com.qualadex.editran.FicherosXML.Separador;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <b>Funcionalidad de la clase:<br></b>
 * 	 Reconoce la norma del fichero (XML SEPA, AEB 43, Confirming 34-1 o Confirming Único) y obtiene sus datos
 * 	 con la lectura que le corresponde<br>
 * <b>Modo de empleo:<br></b>
 * 	LeeFichero lf = new LeeFichero(strFichero, chLenguaje, strEncoding);<br>
 *	lf.getError();       // el código más grave encontrado<br>
 *	lf.getDatosLeidos(); // un DatosLeidos por fichero lógico leído, o null si no se ha leído ninguno<br>
 */
public class LeeFichero {

	private static final Log LOG = LogFactory.getLog(LeeFichero.class);

	// Longitudes de registro de los ficheros planos
	private static final int LONG_REGISTRO_AEB43 = 80;
	private static final int LONG_REGISTRO_CONFIRMING_UNICO = 250;
	// Los ficheros lógicos separados de un XML se escriben en UTF-8
	private static final String ENCODING_SEPARADOS = "UTF-8";

	private Parametros parametros = new Parametros();
	private Codes error = Codes.OK;
	private List<DatosLeidos> datosLeidos = new ArrayList<DatosLeidos>();

	/**
	 * LeeFichero
	 *
	 * @param strFichero: el path completo que apunta al fichero
	 * @param chLenguaje: A (Ascii) o E (Ebcdic)
	 * @param strEncoding: juego de caracteres del fichero; null aplica el de la máquina
	 */
	public LeeFichero(String strFichero, char chLenguaje, String strEncoding) throws XMLStreamException, IOException {

		// Lenguaje de la máquina
		try {
			parametros.setLenguaje(chLenguaje);
		} catch (IllegalArgumentException iae) {
			setError(Codes.ERROR_LENGUAJE);
			LOG.error(iae.getMessage());
			return;
		}
		Parametros.Lenguaje lenguaje = parametros.getLenguaje();

		// Juego de caracteres
		if (strEncoding == null) {
			strEncoding = Charset.defaultCharset().name();
		} else {
			boolean bSoportado;
			try {
				bSoportado = Charset.isSupported(strEncoding);
			} catch (IllegalCharsetNameException icne) {
				bSoportado = false;
			}
			if (!bSoportado) {
				setError(Codes.ERROR_ENCODING);
				LOG.error(Codes.ERROR_ENCODING.getMensaje() + " Encoding: " + strEncoding);
				return;
			}
		}

		// Fichero de entrada y su primer registro
		String registro;
		try {
			if (!ManejoFicheros.exists(strFichero, lenguaje)) {
				setError(Codes.ERROR_ABRIR_ENTRADA);
				LOG.error(Codes.ERROR_ABRIR_ENTRADA.getMensaje() + " Fichero: " + strFichero);
				return;
			}
			registro = LeePrimerRegistro(strFichero, lenguaje, strEncoding);
		} catch (Exception e) {
			setError(Codes.ERROR_ABRIR_ENTRADA);
			LOG.error(Codes.ERROR_ABRIR_ENTRADA.getMensaje(), e);
			return;
		}

		// La norma se reconoce por el primer registro
		if (registro.trim().startsWith("<")) {
			TrataXML(strFichero, lenguaje, strEncoding, true);
		} else if (registro.startsWith("0362")) {
			LecturaConfirming34_1 lc341 = new LecturaConfirming34_1();
			lc341.LeeDatosConfirming34_1(strFichero, lenguaje, strEncoding);
			AnadeLogicos(lc341.getListDatosLeidos(), lc341.getError(), lc341.getTextoError(), Normas.CONFIRMING_34_1);
		} else if (EsAEB43(registro)) {
			TrataAEB43(strFichero, lenguaje, strEncoding);
		} else if (registro.length() == LONG_REGISTRO_CONFIRMING_UNICO) {
			LecturaConfirmingUnico lcu = new LecturaConfirmingUnico();
			lcu.LeeDatosConfirmingUnico(strFichero, lenguaje, strEncoding);
			AnadeLogicos(lcu.getListDatosLeidos(), lcu.getError(), lcu.getTextoError(), Normas.CONFIRMING_UNICO);
		} else {
			setError(Codes.ERROR_NORMA_NO_TRATADA);
			LOG.error(Codes.ERROR_NORMA_NO_TRATADA.getMensaje() + " Fichero: " + strFichero);
		}
	}

	/**
	 * LeePrimerRegistro
	 *
	 * Devuelve el primer registro del fichero: hasta el primer salto de línea, como mucho la longitud del
	 * registro de Confirming Único. Se saltan los saltos de línea iniciales.
	 */
	private String LeePrimerRegistro(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) throws Exception {
		StringBuilder registro = new StringBuilder();
		try (InputStream entrada = ManejoFicheros.abrirPlanoLectura(strFichero, lenguaje);
			 InputStreamReader lector = new InputStreamReader(new BOMInputStream(entrada), Charset.forName(strEncoding))) {
			int caracter;
			while (registro.length() < LONG_REGISTRO_CONFIRMING_UNICO && (caracter = lector.read()) != -1) {
				if (caracter == '\r' || caracter == '\n') {
					if (registro.length() > 0) break;
				} else
					registro.append((char) caracter);
			}
		}
		return registro.toString();
	}

	/**
	 * EsAEB43
	 *
	 * Registros de 80 caracteres que empiezan por 00 (cabecera de fichero) o 11 (cabecera de cuenta). Sin saltos de
	 * línea entre registros, el siguiente empieza en la posición 80: cabecera de cuenta, movimiento o final de cuenta.
	 */
	private static boolean EsAEB43(String registro) {
		if (!registro.startsWith("00") && !registro.startsWith("11")) return false;
		return registro.length() <= LONG_REGISTRO_AEB43 || registro.startsWith("11", LONG_REGISTRO_AEB43)
				|| registro.startsWith("22", LONG_REGISTRO_AEB43) || registro.startsWith("33", LONG_REGISTRO_AEB43);
	}

	/**
	 * TrataXML
	 *
	 * Valida el fichero con los esquemas SEPA y lo lee como transferencia o adeudo. Un fichero físico con más de
	 * un lógico se separa y cada parte se trata como un fichero.
	 *
	 * @param bSeparar: indica si el fichero puede separarse (no es ya una parte separada)
	 */
	private void TrataXML(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, boolean bSeparar) throws XMLStreamException, IOException {

		Esquemas esquemas = new Esquemas();
		Normas norma = esquemas.ValidaEsquema(strFichero, lenguaje, strEncoding, Codes.TiposXML.TRF);

		if (norma == Normas.MAS_DE_UN_LOGICO_XML && bSeparar) {
			List<String> partes;
			try {
				partes = new Separador(strFichero, lenguaje, strEncoding).separador(true);
			} catch (Exception e) {
				setError(Codes.ERROR_FICHERO);
				LOG.error(Codes.ERROR_FICHERO.getMensaje(), e);
				return;
			}
			if (partes == null || partes.isEmpty()) {
				setError(Codes.ERROR_FICHERO);
				return;
			}
			for (String parte : partes) {
				TrataXML(parte, lenguaje, ENCODING_SEPARADOS, false);
				// Las partes son ficheros temporales
				new File(parte).delete();
			}
			return;
		}

		if (esquemas.getError() == Codes.ERROR_ESQUEMAS_XML) {
			setError(Codes.ERROR_ESQUEMAS_XML);
			return;
		}

		// Un fichero que no cumple su esquema se lee igualmente: el mensaje del parser dice de qué tipo es
		Codes.TiposXML tipo = Codes.TiposXML.TRF;
		String strErrorEsquema = null;
		if (norma == Normas.ADEUDOS) {
			tipo = Codes.TiposXML.ADE;
		} else if (norma == null) {
			if (esquemas.getErrorTrf() != null) {
				strErrorEsquema = esquemas.getErrorTrf();
			} else if (esquemas.getErrorAde() != null) {
				tipo = Codes.TiposXML.ADE;
				strErrorEsquema = esquemas.getErrorAde();
			}
		}

		DatosLeidos dl = LeeXML(strFichero, lenguaje, strEncoding, tipo);
		// Sin mensaje del esquema (XML mal formado) se prueba también la otra lectura
		if (dl.getNorma() == null && strErrorEsquema == null && tipo == Codes.TiposXML.TRF)
			dl = LeeXML(strFichero, lenguaje, strEncoding, Codes.TiposXML.ADE);

		if (dl.getNorma() == null) {
			setError(dl.getError() == Codes.ERROR_ABRIR_ENTRADA ? Codes.ERROR_ABRIR_ENTRADA : Codes.ERROR_NORMA_NO_TRATADA);
			LOG.error(Codes.ERROR_NORMA_NO_TRATADA.getMensaje() + " Fichero: " + strFichero);
			return;
		}

		if (strErrorEsquema != null) {
			if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
			dl.setLiteralError(strErrorEsquema + (dl.getLiteralError().isEmpty() ? "" : " " + dl.getLiteralError()));
		}
		AnadeDatosLeidos(dl);
	}

	/**
	 * LeeXML
	 *
	 * Lee un fichero XML lógico con LecturaTRF (transferencias) o LecturaADE (adeudos)
	 */
	private DatosLeidos LeeXML(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, Codes.TiposXML tipo) throws XMLStreamException {
		if (tipo == Codes.TiposXML.ADE) {
			LecturaADE lade = new LecturaADE();
			lade.LeeDatosADE(strFichero, lenguaje, strEncoding);
			return lade.getDatosLeidos();
		}
		LecturaTRF ltrf = new LecturaTRF();
		ltrf.LeeDatosTRF(strFichero, lenguaje, strEncoding);
		return ltrf.getDatosLeidos();
	}

	/**
	 * TrataAEB43
	 *
	 * Lee un extracto de cuentas AEB 43; el error de la lectura pasa a sus datos leídos
	 */
	private void TrataAEB43(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) {
		LecturaAEB43 laeb43 = new LecturaAEB43();
		laeb43.LeeDatosAEB43(strFichero, lenguaje, strEncoding);
		DatosLeidos dl = laeb43.getDatosLeidos();
		if (dl == null) {
			dl = new DatosLeidos();
			dl.setNorma(Normas.AEB43);
		}
		if (laeb43.getError().getCodigo() > dl.getError().getCodigo()) dl.setError(laeb43.getError());
		AnadeDatosLeidos(dl);
	}

	/**
	 * AnadeLogicos
	 *
	 * Añade los ficheros lógicos leídos de un fichero plano. El error de la lectura y su texto pasan al fichero
	 * lógico en el que se ha detenido, o al último leído cuando es un aviso.
	 */
	private void AnadeLogicos(List<DatosLeidos> logicos, Codes errorLectura, String textoError, Normas norma) {
		for (DatosLeidos dl : SafeList.safeListDatosLeidos(logicos))
			AnadeDatosLeidos(dl);

		if (errorLectura == Codes.WARN && !datosLeidos.isEmpty()) {
			// El texto del aviso indica a qué fichero lógico corresponde
			DatosLeidos dl = datosLeidos.get(datosLeidos.size() - 1);
			if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
			if (!dl.getLiteralError().contains(textoError)) dl.setLiteralError(dl.getLiteralError() + textoError);
			setError(Codes.WARN);
		} else if (errorLectura != Codes.OK) {
			DatosLeidos dl = new DatosLeidos();
			dl.setNorma(norma);
			dl.setError(errorLectura);
			dl.setLiteralError(textoError);
			AnadeDatosLeidos(dl);
		} else if (datosLeidos.isEmpty()) {
			setError(Codes.ERROR_NORMA_NO_TRATADA);
		}
	}

	private void AnadeDatosLeidos(DatosLeidos dl) {
		datosLeidos.add(dl);
		setError(dl.getError());
	}

	/**
	 * Se guarda el código más grave de los encontrados
	 */
	private void setError(Codes err) {
		if (err.getCodigo() > error.getCodigo()) error = err;
	}

	public Codes getError() {
		return error;
	}

	/**
	 * @return un DatosLeidos por fichero lógico leído, o null si no se ha leído ninguno
	 */
	public DatosLeidos[] getDatosLeidos() {
		if (datosLeidos.isEmpty()) return null;
		return datosLeidos.toArray(new DatosLeidos[datosLeidos.size()]);
	}
}
