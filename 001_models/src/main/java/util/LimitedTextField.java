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
		// The new length is counted from the change: getControlNewText fails when a table cell
		// sets the text to null.
		setTextFormatter(new TextFormatter<String>(change -> change.getControlText().length()
				- (change.getRangeEnd() - change.getRangeStart()) + change.getText().length() <= maxLength ? change : null));
	}
}
