/*
 * Switches screens in the content pane and saves the whole configuration. Each screen button loads
 * its FXML into contentPane in place of the previous screen. save first runs checkData, which goes
 * through apps, sign-app users, verify-app rule users, remote and local users and the OCSP and
 * proxy addresses, and stops at the first problem. Only when checkData returns null are the XAdES
 * properties, users, apps and rules written, either to local files or through an SSH connection
 * that is opened for the save and closed in a finally block. When the configuration is flagged as
 * migrated, a successful save also renames the legacy XML files to .bak.
 */
package controllers;

import com.jcraft.jsch.ChannelSftp;
import com.jfoenix.controls.JFXButton;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import models.AdminParameters;
import models.App;
import models.AppUser;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.VerifyApp;
import models.XAdESConfiguration;
import models.rules.Rule;
import models.rules.RuleUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.JSONParser;
import util.SshConnection;
import util.XMLParsers;

/**
 * Main window: one button per screen, the pane where the chosen screen is shown, and the save of
 * the whole configuration (users, apps, rules and xades.properties), locally or over SSH.
 */
public class MainGUIController {

	@FXML
	private JFXButton localUsersBtn;

	@FXML
	private JFXButton remoteUsersBtn;

	@FXML
	private JFXButton verifyAppsBtn;

	@FXML
	private JFXButton signAppsBtn;

	@FXML
	private JFXButton xadesBtn;

	@FXML
	private JFXButton saveBtn;

	@FXML
	private AnchorPane contentPane;

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String APP_TITLE = "Administrador de EDITRAN/FF";
	private static final String ICON = "resources/indra32x32.png";

	private AdminParameters config = AdminParameters.getInstance();

	public void initialize() {
		// Shown once the main window is open, after Main.start has returned.
		if (config.isFirstLoad()) {
			Platform.runLater(() -> showAlert(Alert.AlertType.INFORMATION, "Primera carga",
					"No se ha encontrado ninguna configuración.\n"
							+ "Se ha iniciado una configuración vacía, que se creará al guardar."));
		}
	}

	@FXML
	void loadLocalUsersView(ActionEvent event) {
		loadView("/views/LocalUsersView.fxml");
	}

	@FXML
	void loadRemoteUsersView(ActionEvent event) {
		loadView("/views/RemoteUsersView.fxml");
	}

	@FXML
	void loadVerifyAppsView(ActionEvent event) {
		loadView("/views/VerifyAppsView.fxml");
	}

	@FXML
	void loadSignAppsView(ActionEvent event) {
		loadView("/views/SignAppsView.fxml");
	}

	@FXML
	void loadXAdESView(ActionEvent event) {
		loadView("/views/XAdESConfigurationView.fxml");
	}

	private void loadView(String view) {
		// The pane is cleared before loading, so a view that fails to load leaves it empty rather
		// than showing the old screen. Each press builds a fresh view and controller.
		contentPane.getChildren().clear();
		try {
			Parent selectedOption = new FXMLLoader(getClass().getResource(view)).load();
			contentPane.getChildren().add(selectedOption);
			// Anchoring all four sides makes the loaded view fill the pane.
			AnchorPane.setLeftAnchor(selectedOption, 0.0);
			AnchorPane.setRightAnchor(selectedOption, 0.0);
			AnchorPane.setBottomAnchor(selectedOption, 0.0);
			AnchorPane.setTopAnchor(selectedOption, 0.0);
		} catch (IOException e) {
			LOGGER.error("Error al cargar la vista " + view, e);
		}
	}

	/**
	 * Nothing is written unless every check passes: each failure is told in an alert.
	 */
	@FXML
	void save(ActionEvent event) {
		// Only the first problem is reported, so the next one shows up on the next attempt.
		String missing = checkData();
		if (missing != null) {
			showAlert(Alert.AlertType.WARNING, "No se puede guardar", missing);
			return;
		}
		SshConnection connection = config.getSshConnection();
		try {
			if (connection == null) {
				// exportProperties goes first: it copies the sign defaults into the apps list.
				XAdESConfiguration.getInstance().exportProperties();
				// The writes run one after another; if one throws, control jumps to the catch and
				// the files already written stay written.
				JSONParser.writeUsers(config.getUsers());
				JSONParser.writeApps(config.getAppsList());
				JSONParser.writeRules(config.getAppsList().getVerifyApps());
				if (config.hasMigrated())
					renameLegacyXML(null);
			} else {
				// The connection is opened only for the save. The finally block disconnects it
				// even when a write throws, and the exception still reaches the outer catch.
				connection.connect();
				try {
					XAdESConfiguration.getInstance().exportProperties();
					JSONParser.writeUsersToConnection(config.getUsers(), connection);
					JSONParser.writeAppsToConnection(config.getAppsList(), connection);
					JSONParser.writeRulesToConnection(config.getAppsList().getVerifyApps(), connection);
					if (config.hasMigrated())
						renameLegacyXML(connection);
				} finally {
					connection.disconnect();
				}
			}
			// From now on the next start loads the JSON just written.
			config.setMigrated(false);
			showAlert(Alert.AlertType.INFORMATION, "Guardado", "La configuración se ha guardado correctamente.");
		} catch (Exception e) {
			LOGGER.error("Error al guardar la configuración", e);
			showAlert(Alert.AlertType.ERROR, "Error al guardar",
					"Ha ocurrido un error durante el guardado:\n" + e.getMessage()
							+ "\nConsulte el log para más información.");
		}
	}

	/**
	 * Main loads users.xml and apps.xml first whenever they exist, so after a save of migrated data
	 * they are kept as .bak.
	 */
	private void renameLegacyXML(SshConnection connection) throws Exception {
		// Locally the legacy files are looked for in XMLParsers.DEFAULT_OUTPUT_DIR; over SSH, in
		// the conf folder under the connection's path.
		String dir = connection == null ? XMLParsers.DEFAULT_OUTPUT_DIR : connection.getPath() + "/conf/";
		List<String> names = new ArrayList<>();
		// Over SSH the folder is listed once, and each file name is then checked against that
		// list.
		if (connection != null)
			for (ChannelSftp.LsEntry entry : connection.getChannel().ls(dir))
				names.add(entry.getFilename());
		for (String file : new String[] { XMLParsers.DEFAULT_USERS_FILE, XMLParsers.DEFAULT_APPS_FILE }) {
			if (connection == null) {
				// REPLACE_EXISTING lets a .bak left by an earlier migration be overwritten by the
				// file being renamed.
				if (Files.exists(Paths.get(dir + file)))
					Files.move(Paths.get(dir + file), Paths.get(dir + file + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} else if (names.contains(file)) {
				// A plain SFTP rename does not replace an existing file.
				if (names.contains(file + ".bak"))
					connection.getChannel().rm(dir + file + ".bak");
				connection.getChannel().rename(dir + file, dir + file + ".bak");
			}
		}
	}

	/**
	 * @return the text of the first check that fails, or null when the data can be written.
	 */
	private String checkData() {
		for (App app : config.getAppsList().getAllApps()) {
			String kind = app instanceof SignApp ? "de firma" : "de verificación";
			// The message names the kind of app and its quoted name, or "sin nombre" when the name
			// is empty.
			String name = app.getName().isEmpty() ? "sin nombre" : "\"" + app.getName() + "\"";
			if (!app.isMinimalComplete())
				return "La aplicación " + kind + " " + name + " está incompleta.\n"
						+ "Rellene el nombre, el modo de firma, los directorios de datos y de firmas"
						+ (app instanceof SignApp ? "\ny la plantilla XAdES (salvo en modos PKCS7)." : ".");
		}
		// Any AppUser row with a null user blocks the save.
		for (SignApp app : config.getAppsList().getSignApps()) {
			for (AppUser user : app.getUsers()) {
				if (user.getUser() == null)
					return "La aplicación de firma \"" + app.getName() + "\" tiene una fila sin usuario.\n"
							+ "Elija el usuario o borre la fila.";
			}
		}
		for (VerifyApp app : config.getAppsList().getVerifyApps()) {
			for (Rule rule : app.getRuleList().getRules()) {
				for (RuleUser user : rule.getAllUsers()) {
					if (user.getUser() == null)
						return "La regla " + rule.getId() + " de la aplicación \"" + app.getName()
								+ "\" tiene una fila sin usuario.\nElija el usuario o borre la fila.";
				}
			}
		}
		// Remote users need both alias and DN. Local users need only an alias here, although their
		// table also highlights a missing keystore or certificate alias.
		for (RemoteUser user : config.getUsers().getRemoteUsers()) {
			if (user.getAlias().isEmpty() || user.getDN().isEmpty())
				return "Hay un usuario remoto sin alias o sin DN.";
		}
		for (LocalUser user : config.getUsers().getLocalUsers()) {
			if (user.getAlias().isEmpty())
				return "Hay un usuario local sin alias.";
		}
		// The address checks come last, so problems with apps and users are reported first.
		XAdESConfiguration xades = XAdESConfiguration.getInstance();
		if (!checkAddress(xades.getIpOcsp(), xades.getPortOcsp()))
			return "La dirección del servidor OCSP no es válida.\nDebe tener la forma servidor:puerto.";
		if (!checkAddress(xades.getIpProxy(), xades.getPortProxy()))
			return "La dirección del proxy no es válida.\nDebe tener la forma servidor:puerto.";
		return null;
	}

	/**
	 * An address left empty is valid; a filled one must match host:port.
	 */
	private boolean checkAddress(String host, String port) {
		// Null counts as empty, so an unset host and port pass. Example: host "ocsp.local" and
		// port "8080" are tested as "ocsp.local:8080" against HOST_PORT_PATTERN. A host with an
		// empty port becomes "ocsp.local:" and passes only if the pattern accepts it.
		host = host == null ? "" : host;
		port = port == null ? "" : port;
		return (host.isEmpty() && port.isEmpty())
				|| XAdESConfigurationController.HOST_PORT_PATTERN.matcher(host + ":" + port).matches();
	}

	/**
	 * Used for the first-load notice, failed checks, success and errors. showAndWait blocks until
	 * the alert closes, so save goes no further while it is open.
	 */
	private void showAlert(Alert.AlertType type, String header, String text) {
		Alert alert = new Alert(type);
		((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setTitle(APP_TITLE);
		alert.setHeaderText(header);
		alert.setContentText(text);
		alert.showAndWait();
	}
}
