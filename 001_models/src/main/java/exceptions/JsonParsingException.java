package exceptions;

/**
 * Exception empleada cuando falla la lectura o escritura
 * de los ficheros JSON de configuración.
 *
 */
public class JsonParsingException extends Exception {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param message Mensaje de error.
	 * @param cause Causa del error.
	 */
	public JsonParsingException(String message, Throwable cause) {
		super(message, cause);
	}

}
