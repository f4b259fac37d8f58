package exceptions;

/**
 * Exception empleada cuando la contraseña introducida no
 * desbloquea un almacén.
 *
 */
public class BadPasswordException extends Exception {

	/** Serial Version UID. */
	private static final long serialVersionUID = 6631267040124488346L;

}
