/*
 * Edits the shared XAdES signing configuration from a JavaFX form. initialize binds each control
 * both ways to a property of the XAdESConfiguration singleton, so every edit goes straight into
 * that shared object. The store-type combo switches labels and buttons between file and HSM modes.
 * Each search handler picks a path in one of two ways: with a local FileChooser when
 * AdminParameters holds no SSH connection, or with a blocking remote explorer that hands its
 * choice back through setPath. setDefaultConfiguration writes fixed values that reach the
 * configuration through the same bindings.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;
import com.jfoenix.controls.JFXPasswordField;
import com.jfoenix.controls.JFXTextField;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import models.AdminParameters;
import models.SignMode;
import models.XAdESConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import calteLin.DirectoryBuilder;

public class XAdESConfigurationController {

	/*
	 * Atributos FXML
	 */

	@FXML
	private JFXComboBox<String> storeSystemCombo;

	/**
	 * Shown only in HSM mode; changeMode toggles its visibility.
	 */
	@FXML
	private HBox libraryPathBox;

	@FXML
	private JFXTextField libraryPath;

	@FXML
	private JFXButton searchLibraryBtn;

	@FXML
	private Text truststoreTitle;

	/**
	 * Reads as a path in file mode and as a name in HSM mode, because the same field then holds a
	 * token name.
	 */
	@FXML
	private Text truststorePathLabel;

	@FXML
	private JFXTextField tStorePath;

	@FXML
	private JFXButton searchTruststoreBtn;

	@FXML
	private JFXPasswordField tStorePass;

	@FXML
	private Text defaultKeystoreLabel;

	@FXML
	private JFXTextField keystorePath;

	@FXML
	private JFXButton searchKeystoreBtn;

	@FXML
	private JFXTextField ipOCSP;

	@FXML
	private JFXTextField portOCSP;

	@FXML
	private JFXTextField ipProxy;

	@FXML
	private JFXTextField portProxy;

	@FXML
	private JFXTextField userProxy;

	@FXML
	private JFXPasswordField passProxy;

	@FXML
	private JFXComboBox<String> signModeCombo;

	@FXML
	private JFXTextField xadesSchemaTextField;

	@FXML
	private JFXButton searchXadesSchemeBtn;

	@FXML
	private JFXCheckBox verifyCheck;

	@FXML
	private JFXButton byDefaultBtn;

	/*
	 * Atributos internos
	 */

	// Pattern for host name or ip address and port
	static final Pattern HOST_PORT_PATTERN = Pattern
			.compile("^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost|([A-Za-z]{1,63})|(([0-9]{1,3}\\.){3})[0-9]{1,3}):[0-9]{1,5}$");

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The single shared instance, so every screen built from this controller edits the same
	 * configuration values.
	 */
	private XAdESConfiguration xadesConfig = XAdESConfiguration.getInstance();

	/**
	 * Filled by the remote explorer through setPath. Each search handler reads it and then resets
	 * it to null.
	 */
	private String path;

	/**
	 * Built once in initialize and shown again on every store-type change the user makes.
	 */
	private Alert changeModeDialog;

	/**
	 * Método que se invoca al cargar la vista.
	 */
	public void initialize() {
		// The icon is added to the dialog's own stage, so the alert window carries it too.
		changeModeDialog = new Alert(Alert.AlertType.INFORMATION);
		((Stage) changeModeDialog.getDialogPane().getScene().getWindow()).getIcons()
				.add(new Image("resources/indra32x32.png"));
		changeModeDialog.setTitle("Cambio de modo");
		changeModeDialog.setHeaderText("Se ha cambiado el modo del almacén de certificados.");
		changeModeDialog.setContentText("Recuerde modificar los valores relativos al almacén de CAs,\n"
				+ "el almacén por defecto si lo usa y los certificados de los usuarios locales\n"
				+ "para que se correspondan con el modo seleccionado.");

		// The combo lists the SignMode constant names, so the bound sign-mode property holds a
		// name string and not the enum.
		signModeCombo.setItems(FXCollections
				.observableArrayList(Arrays.stream(SignMode.values()).map(Enum::name).collect(Collectors.toList())));
		// These two strings are the only values changeMode reacts to.
		storeSystemCombo.setItems(FXCollections.observableArrayList("FICHERO", "HSM"));
		storeSystemCombo.valueProperty().bindBidirectional(xadesConfig.getStoreTypeProperty());

		libraryPath.textProperty().bindBidirectional(xadesConfig.getLibraryPathProperty());
		// The tooltip starts with the bound text but is not bound. Only the search handlers and
		// setDefaultConfiguration refresh it, so typing in the field leaves it stale.
		Tooltip libraryTooltip = new Tooltip(libraryPath.getText());
		libraryPath.setTooltip(libraryTooltip);

		tStorePath.textProperty().bindBidirectional(xadesConfig.getPathTrustStoreProperty());
		Tooltip tStoreTooltip = new Tooltip(tStorePath.getText());
		tStorePath.setTooltip(tStoreTooltip);

		tStorePass.textProperty().bindBidirectional(xadesConfig.getPassTrustStoreProperty());

		keystorePath.textProperty().bindBidirectional(xadesConfig.getPathKeystoreProperty());
		Tooltip keystoreTooltip = new Tooltip(keystorePath.getText());
		keystorePath.setTooltip(keystoreTooltip);

		ipOCSP.textProperty().bindBidirectional(xadesConfig.getIpOcspProperty());
		portOCSP.textProperty().bindBidirectional(xadesConfig.getPortOcspProperty());

		ipProxy.textProperty().bindBidirectional(xadesConfig.getIpProxyProperty());

		portProxy.textProperty().bindBidirectional(xadesConfig.getPortProxyProperty());

		userProxy.textProperty().bindBidirectional(xadesConfig.getUserProxyProperty());

		passProxy.textProperty().bindBidirectional(xadesConfig.getPassProxyProperty());

		signModeCombo.valueProperty().bindBidirectional(xadesConfig.getSignModeProperty());

		xadesSchemaTextField.textProperty().bindBidirectional(xadesConfig.getXadesSchemaProperty());
		Tooltip xadesSchemaTooltip = new Tooltip(xadesSchemaTextField.getText());
		xadesSchemaTextField.setTooltip(xadesSchemaTooltip);

		verifyCheck.selectedProperty().bindBidirectional(xadesConfig.isVerifyRevProperty());

		// Lays out the form for the stored mode before the handler is attached, so loading the
		// view shows no dialog. The stored store type must be non-null, because changeMode calls
		// equals on it.
		changeMode(storeSystemCombo.getValue());
		storeSystemCombo.setOnAction(event -> {
			// A screen opened earlier stays bound to the shared configuration until it is
			// collected, and its combo follows the change: only the screen on view answers it.
			Window window = storeSystemCombo.getScene() == null ? null : storeSystemCombo.getScene().getWindow();
			// A hidden or detached screen returns here without changing its layout or showing the
			// dialog.
			if (window == null || !window.isShowing())
				return;
			changeMode(storeSystemCombo.getValue());
			changeModeDialog.showAndWait();
		});

	}

	/**
	 * Método que se invoca al cambiar el modo del almacén de certificados.
	 * 
	 * @param mode Modo del almacén ("FICHERO" o "HSM")
	 */
	private void changeMode(String mode) {
		// Any value other than "FICHERO" or "HSM" leaves the labels and buttons as they were.
		if (mode.equals("FICHERO")) {
			libraryPathBox.setVisible(false);
			truststoreTitle.setText("Truststore de CA");
			truststorePathLabel.setText("Ruta");
			searchTruststoreBtn.setVisible(true);
			defaultKeystoreLabel.setText("Keystore");
			searchKeystoreBtn.setVisible(true);
		} else if (mode.equals("HSM")) {
			// In HSM mode the CA store and the default store are named tokens, so their
			// file-search buttons are hidden and the library path box appears.
			libraryPathBox.setVisible(true);
			truststoreTitle.setText("Token de CA");
			truststorePathLabel.setText("Nombre");
			searchTruststoreBtn.setVisible(false);
			defaultKeystoreLabel.setText("Token");
			searchKeystoreBtn.setVisible(false);
		}
	}

	/**
	 * Establece una ruta.
	 * 
	 * @param path Ruta a establecer
	 */
	public void setPath(String path) {
		// Called by the remote explorer, which loadCalteLin registers with this controller as its
		// parent.
		this.path = path;
	}

	/**
	 * Método que se invoca cuando se carga el explorador remoto.
	 */
	private void loadCalteLin() {
		// Blocks until the explorer closes, so callers can read path as soon as this returns. On a
		// load failure it only logs, and path stays null. The explorer gets no owner window.
		RemoteFilesExplorerController.open(null, DirectoryBuilder.VISIBILITY.ALL, explorer -> explorer.setParentController(this));
	}

	/**
	 * Itera entre los ficheros disponibles para seleccionar el keystore
	 */
	@FXML
	void searchKeystore(ActionEvent event) {
		// A null SSH connection means the files are local, so the standard chooser is used.
		// Otherwise the remote explorer browses the connected host.
		if (AdminParameters.getInstance().getSshConnection() == null) {
			FileChooser keyStoreExplorer = new FileChooser();
			keyStoreExplorer.setTitle("Explorador de keystores");
			File keyStore = keyStoreExplorer.showOpenDialog(searchKeystoreBtn.getParent().getScene().getWindow());
			if (keyStore != null) {
				keystorePath.setText(keyStore.getAbsolutePath());
				// The tooltip is set by hand because it is not bound to the field text.
				keystorePath.getTooltip().setText(keyStore.getAbsolutePath());
			}
		} else {
			loadCalteLin();
			// path stays null when the explorer closes without a choice or fails to load, and the
			// field then keeps its value.
			if (path != null) {
				keystorePath.setText(path);
				keystorePath.getTooltip().setText(path);
				// The reset keeps a later search from picking up this stale selection.
				this.path = null;
			}
		}
	}

	/**
	 * Itera entre los ficheros disponibles para seleccionar el truststore
	 */
	@FXML
	void searchTruststore(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			FileChooser truststoreExplorer = new FileChooser();
			truststoreExplorer.setTitle("Explorador de truststores");
			File truststore = truststoreExplorer.showOpenDialog(searchTruststoreBtn.getParent().getScene().getWindow());
			if (truststore != null) {
				tStorePath.setText(truststore.getAbsolutePath());
				tStorePath.getTooltip().setText(truststore.getAbsolutePath());
			}
		} else {
			loadCalteLin();
			// Same flow as the keystore search, applied to the CA truststore field.
			if (path != null) {
				tStorePath.setText(path);
				tStorePath.getTooltip().setText(path);
				this.path = null;
			}
		}
	}

	/**
	 * Itera entre los ficheros disponibles para seleccionar la plantilla XAdES
	 */
	@FXML
	void searchXadesSchema(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			FileChooser xadesSchemaExplorer = new FileChooser();
			xadesSchemaExplorer.setTitle("Explorador de plantillas XAdES");
			File xadesSchema = xadesSchemaExplorer.showOpenDialog(searchKeystoreBtn.getParent().getScene().getWindow());
			if (xadesSchema != null) {
				xadesSchemaTextField.setText(xadesSchema.getAbsolutePath());
				xadesSchemaTextField.getTooltip().setText(xadesSchema.getAbsolutePath());
			}
		} else {
			loadCalteLin();
			// Same remote flow, writing into the XAdES template field.
			if (path != null) {
				xadesSchemaTextField.setText(path);
				xadesSchemaTextField.getTooltip().setText(path);
				this.path = null;
			}
		}
	}

	/**
	 * Itera entre los ficheros disponibles para seleccionar
	 * la librería del proveedor del almacén PKCS11
	 */
	@FXML
	void searchLibrary(ActionEvent event) {
		if (AdminParameters.getInstance().getSshConnection() == null) {
			FileChooser truststoreExplorer = new FileChooser();
			truststoreExplorer.setTitle("Seleccione la librería PKCS11 de su HSM");
			// Picks the PKCS11 provider library for HSM mode, using the same local or remote
			// choice as the other searches.
			File truststore = truststoreExplorer.showOpenDialog(searchLibraryBtn.getParent().getScene().getWindow());
			if (truststore != null) {
				libraryPath.setText(truststore.getAbsolutePath());
				libraryPath.getTooltip().setText(truststore.getAbsolutePath());
			}
		} else {
			loadCalteLin();
			if (path != null) {
				libraryPath.setText(path);
				libraryPath.getTooltip().setText(path);
				this.path = null;
			}
		}

	}

	/**
	 * Pone la configuración por defecto
	 */
	@FXML
	void setDefaultConfiguration(ActionEvent event) {
		// The relative paths and password go through the bindings into the shared configuration.
		// The library path, OCSP, proxy, sign mode and verify settings are left untouched.
		tStorePath.setText("rsc/truststore/trustStore.pfx");
		tStorePath.getTooltip().setText(tStorePath.getText());
		tStorePass.setText("password");

		keystorePath.setText("rsc/keystore/keyStore.pfx");
		keystorePath.getTooltip().setText(keystorePath.getText());
	}

}
