package util;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Campo de texto que no admite más caracteres que la longitud máxima indicada.
 */
public class LimitedTextField extends TextField {

	/**
	 * Constructor.
	 * @param maxLength Longitud máxima del texto.
	 */
	public LimitedTextField(int maxLength) {
		setTextFormatter(new TextFormatter<String>(
				change -> change.getControlNewText().length() <= maxLength ? change : null));
	}
}
