package com.qualadex.editran.FicherosXML;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <b>Funcionalidad de la clase:<br></b>
 * 	 Nos permite hacer comprobaciones con los esquemas XML<br>
 * <b>Modo de empleo:<br></b>
 * 	Esquemas esquemas = new Esquemas();<br>
 *	esquemas.ValidaEsquema(strFichero, lenguaje, strEncoding, tp); //Valida el esquema del fichero<br>
 *	esquemas.getError();<br>
 */
public class Esquemas {

	/**
	 * These are classpath resources loaded through the class loader, so the paths are relative to
	 * the classpath root.
	 */
	private static final String ESQUEMA_TRF = "resources/pain.001.001.03.xsd";
	private static final String ESQUEMA_ADE_PRES = "resources/pain.008.001.02.xsd";
	private static final String ESQUEMA_ADE_RECH_DEV = "resources/pain.002.001.03.xsd";
	private static final String ESQUEMA_ADE_RETR = "resources/pain.007.001.02.xsd";
	private static final Log LOG = LogFactory.getLog(Esquemas.class);
	private String strParserErrorTrf;
	private String strParserErrorAde;
	private Codes error = Codes.OK;

	/**
	 * Esquemas
	 * 
	 * Método de la clase Esquemas. El método es utilizado para cargar los esquemas de SEPA que nos sirven para validar los ficheros de entrada
	 * 
	 * @param tp: algún TiposXML (puede ser transferencia o adeudo)
	 * @return devuelve el esquema definitivo a evaluar con los esquemas xsd cargados
	 */
	private Schema CargaEsquemas(Codes.TiposXML tp) throws IOException {
		// Creamos un array con los nombres de los esquemas que se cargan
		String[] arrEsquemas = null;
		if (tp.equals(Codes.TiposXML.TRF)) {
			arrEsquemas = new String[1];
			arrEsquemas[0] = ESQUEMA_TRF;
		} else
			// Diferenciamos Presentaciones y Devoluciones
		if (tp.equals(Codes.TiposXML.ADE)) {
			arrEsquemas = new String[3];
			arrEsquemas[0] = ESQUEMA_ADE_PRES;
			arrEsquemas[1] = ESQUEMA_ADE_RECH_DEV;
			arrEsquemas[2] = ESQUEMA_ADE_RETR;
		} else
			return (null);

		// Creamos un array con los streams a los esquemas
		InputStream iss[] = new InputStream[arrEsquemas.length];
		for (int nE = 0; nE < arrEsquemas.length; nE++) {
			if (arrEsquemas[nE] != null) {
				iss[nE] = this.getClass().getClassLoader().getResourceAsStream(arrEsquemas[nE]);
				if (iss[nE] == null) {
					setError(Codes.ERROR_ESQUEMAS_XML);
					LOG.error("No se ha encontrado el esquema " + arrEsquemas[nE]);
					return (null);
				}// if
				else
					LOG.debug("Cargado el esquema: " + arrEsquemas[nE]);
			}// if
		}// for n

		// Creamos un array con los Sources de los esquemas
		Source esquemas[] = new Source[arrEsquemas.length];
		for (int nE = 0; nE < arrEsquemas.length; nE++)
			esquemas[nE] = new StreamSource(iss[nE]);

		SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

		// Creamos el esquema definitivo con los esquemas xsd cargados
		Schema schema = null;
		try {
			// All sources are combined into one Schema. The root element of the validated file
			// decides which message definition applies.
			schema = factory.newSchema(esquemas);
		} catch (SAXException e) {
			setError(Codes.ERROR_ESQUEMAS_XML);
			LOG.error(Codes.ERROR_ESQUEMAS_XML.getMensaje(), e);
			return (null);
		}

		//Cerramos
		for (int nE = 0; nE < arrEsquemas.length; nE++)
			iss[nE].close();

		return (schema);

	}// CargaEsquemas

	/**
	 * ValidaEsquema
	 * 
	 * Método de la clase Esquemas. El método es utilizado para tratar la localización del fichero de entrada y validarlo
	 * 
	 * @param strFichero: el path completo que apunta al fichero
	 * @param lenguaje: indica en que lenguaje se quiere leer el fichero
	 * @param strEncoding: codificación del fichero
	 * @param tp: indica si el fichero es de transferencia o adeudo
	 * @return el tipo de norma contenida en el fichero
	 * @throws XMLStreamException, IOException
	 */
	public Normas ValidaEsquema(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, Codes.TiposXML tp) throws XMLStreamException, IOException {
		return ValidaEsquema(strFichero, lenguaje, strEncoding, tp, true);
	}// ValidaEsquema

	// bProbarOtro indica si, al no reconocerse el elemento 'Document', se puede probar con el otro tipo de esquema
	private Normas ValidaEsquema(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding, Codes.TiposXML tp, boolean bProbarOtro) throws XMLStreamException, IOException {

		Normas norma = null;
		Codes codigoError = null;
		Source xmlFile = null;
		XmlDefaultHandler xdh = new XmlDefaultHandler(); // Aquí iremos viendo los posibles error al evaluar el esquema xml

		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje)) {
			// BOMInputStream drops a leading byte order mark before decoding. An unknown or null
			// encoding name throws here and ends in the generic catch, which returns null.
			try (InputStreamReader reader = new InputStreamReader(new BOMInputStream(input), Charset.forName(strEncoding))) {
				LOG.debug("InputStreamReader encoding: " + reader.getEncoding());
				xmlFile = new StreamSource(reader);
				Schema schema = CargaEsquemas(tp);
				// If CargaEsquemas returned null, the NullPointerException here also ends in the
				// generic catch. getError() then keeps the code CargaEsquemas set.
				Validator validator = schema.newValidator();
				// No se permite acceder a DTD ni esquemas externos desde el fichero validado
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
				validator.setErrorHandler(xdh);
				validator.validate(xmlFile);

				// error() and fatalError() both throw, and warnings are ignored, so this is true
				// whenever validate() returns normally.
				if (!xdh.getHayError()) {
					if (tp.equals(Codes.TiposXML.TRF))
						norma = Normas.TRANSFERENCIAS;
					else if (tp.equals(Codes.TiposXML.ADE))
						norma = Normas.ADEUDOS;
				}
			}
		} catch (SAXException se) {
			// WARN is set before any retry and stays set even if the other type then validates.
			setError(Codes.WARN);
			// Only error() fills this message. fatalError() leaves it empty, so well-formedness
			// failures fall through to the checks on the exception's own message.
			if (!xdh.getError().isEmpty()) {
				// Only the first call may retry: the recursive call passes false, so at most two
				// schema sets are tried. A handler message mentioning 'Document' is taken to mean
				// the root element is not declared for this type.
				if (bProbarOtro && xdh.getError().contains(" 'Document'")){
					//Aplicamos el otro esquema
					norma = ValidaEsquema(strFichero, lenguaje, strEncoding, DameElOtroTipo(tp), false);
					return (norma);
				}
				else {
					LOG.warn(xdh.getError());
					// A failed retry stores its message under the retried type. The message from
					// the first attempt is discarded.
					if (tp.equals(Codes.TiposXML.TRF))
						strParserErrorTrf = xdh.getError();
					else if (tp.equals(Codes.TiposXML.ADE))
						strParserErrorAde = xdh.getError();
				}
			} else if (se.getMessage().contains(" \"[xX][mM][lL]\" ")) {
				// Más de una declaración XML en el fichero
				norma = Normas.MAS_DE_UN_LOGICO_XML;
				return (norma);
			} else
				LOG.warn(se);
		} catch (Exception e) {
			codigoError = Codes.ERROR_ABRIR_ENTRADA;
			LOG.error(codigoError.getMensaje(), e);
			// Stored unless CargaEsquemas already set the graver ERROR_ESQUEMAS_XML; the norma is null.
			if (getError().getCodigo() < codigoError.getCodigo())
				setError(codigoError);
			return (norma);
		}

		return (norma);

	}// ValidaEsquema

	/**
	 * getErrorTrf
	 * 
	 * Método de la clase Esquemas. Permite obtener el mensaje de error
	 * 
	 * @return devuelve el mensaje de error
	 */
	public String getErrorTrf() {

		return (strParserErrorTrf);
	}// getErrorTrf

	/**
	 * getErrorAde
	 * 
	 * Método de la clase Esquemas. Permite obtener el mensaje de error
	 * 
	 * @return devuelve el mensaje de error
	 */
	public String getErrorAde() {
		return (strParserErrorAde);
	}// getErrorAde

	/**
	 * setError
	 * 
	 * Almacena el error
	 * 
	 * @param error
	 */
	private void setError(Codes error) {
		this.error = error;
	}// setError

	/**
	 * getError
	 * 
	 * Método de la clase. Devuelve el último error
	 * 
	 * @return el último error
	 */
	public Codes getError() {
		return (error);
	}// getError

	/**
	 * DameElOtroTipo
	 * 
	 * Si el tipo es TRF devuelve ADE y al revés
	 * 
	 * @param tp
	 *            TiposXML
	 * @return TiposXML
	 */
	private Codes.TiposXML DameElOtroTipo(Codes.TiposXML tp) {
		if (tp.equals(Codes.TiposXML.ADE))
			return (Codes.TiposXML.TRF);
		if (tp.equals(Codes.TiposXML.TRF))
			return (Codes.TiposXML.ADE);
		// Any other type gives null. The retry would then fail inside the generic catch and return
		// null.
		return (null);
	}// DameElOtroTipo

	private class XmlDefaultHandler extends DefaultHandler {
		private boolean bHayError = false;
		private String strParserError = "";

		@Override
		public void error(SAXParseException spe) throws SAXException {
			// Throwing right away stops validation at the first error, so only that one message is
			// ever kept.
			bHayError = true;
			strParserError = spe.getMessage();

			//Lanzamos la excepción para que pare el parser
			throw spe;
		}// error

		@Override
		public void fatalError(SAXParseException spe) throws SAXException {
			// This leaves bHayError false and the message empty.
			throw spe;
		}// fatalError

		public boolean getHayError() {
			return (bHayError);
		}// getHayError

		public String getError() {
			return (strParserError);
		}// getError
	}// XmlDefaultHandler
}// Esquemas
