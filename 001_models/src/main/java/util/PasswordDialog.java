package util;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;

/**
 * Clase que representa un diálogo con un campo para introducir una contraseña y una etiqueta para
 * indicar a que clave corresponde.
 */
public class PasswordDialog extends Dialog<String> {
  /**
   * Kept as a field so the prompt can still be changed after construction through setLabelText.
   */
  private Label label;

  /** Constructor de la clase. */
  public PasswordDialog() {
    ButtonType acceptBtn = new ButtonType("Aceptar", ButtonBar.ButtonData.OK_DONE);

    getDialogPane().getButtonTypes().addAll(acceptBtn, ButtonType.CANCEL);

    VBox vbox = new VBox();
    vbox.setPadding(new Insets(10));
    vbox.setSpacing(20);
    label = new Label();
    label.setWrapText(true);
    PasswordField field = new PasswordField();

    vbox.getChildren().addAll(label, field);

    getDialogPane().setContent(vbox);

    setResultConverter(
        button -> {
          // Matches on button data, so any button marked OK_DONE returns the typed text. Cancel,
          // or closing the window, returns null.
          if (button.getButtonData().equals(acceptBtn.getButtonData())) {
            return field.getText();
          }
          return null;
        });
    getDialogPane().setPrefWidth(380);
  }

  public void setLabelText(String text) {
    label.setText(text);
  }
}
