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
		// A change that only removes text (also setText(null), which the table cells do on empty
		// rows) is always let through: getControlNewText fails on it.
		setTextFormatter(new TextFormatter<String>(change -> change.getText().isEmpty()
				|| change.getControlNewText().length() <= maxLength ? change : null));
	}
}
