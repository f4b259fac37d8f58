package com.qualadex.editran.utilidades;

import com.qualadex.editran.DatosFicheros.LeeFichero;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Records any warning or error as a failed result instead of stopping the parse. Only fatal errors
 * propagate. The flag never returns to true, so use one instance per validation.
 */
public class ForgivingErrorHandler implements ErrorHandler {

	private boolean resultadoCorrecto = true;	
	
    /**
     * Logs under the LeeFichero category, not this class.
     */
    private static final Log logger = LogFactory.getLog(LeeFichero.class);

	/**
	 * Receive notification of a warning.
	 * 
	 * @param ex
	 *            the warning information encapsulated in a SAXParseException
	 */

	public void warning(SAXParseException ex) {
		logger.warn(ex.getMessage()+" Numero de linea: "+ex.getLineNumber()+"; Numero de columna: "+ex.getColumnNumber());
		resultadoCorrecto = false;
	}

	/**
	 * Receive notification of a recoverable parser error.
	 * 
	 * @param ex
	 *            the error information encapsulated in a SAXParseException
	 */

	public void error(SAXParseException ex) {
		logger.error(ex.getMessage()+" Numero de linea: "+ex.getLineNumber()+"; Numero de columna: "+ex.getColumnNumber());
		resultadoCorrecto = false;
	}

	/**
	 * Receive notification of a non-recoverable parser error.
	 * 
	 * @param ex
	 *            the error information encapsulated in a SAXParseException
	 * @throws SAXException
	 */

	public void fatalError(SAXParseException ex) throws SAXException {
		// The flag is cleared before rethrowing, so getResultadoCorrecto reports false even if the
		// caller catches the exception.
		resultadoCorrecto = false;
		throw ex;
	}

	/**
	 * These Exception overloads are not part of ErrorHandler. They clear the flag without logging.
	 */
	public void warning(Exception ex) {
		resultadoCorrecto = false;
	}

	public void error(Exception ex) {
		resultadoCorrecto = false;
	}

	public void fatalError(Exception ex) throws Exception {
		resultadoCorrecto = false;
		throw ex;
	}
	
	public boolean getResultadoCorrecto() {
		return this.resultadoCorrecto;
	}	
}
