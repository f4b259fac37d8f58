package exceptions;

/**
 * Exception empleada cuando la operación no está permitida.
 *
 */
public class EDITRANNotAllowedException extends Exception {

	/** Serial Version UID. */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 * @param errorMsg Mensaje de error.
	 */
	public EDITRANNotAllowedException(String errorMsg) {
		// The message is kept unchanged for getMessage. AppUser builds it with the user concerned.
		super(errorMsg);
	}

}
