/*
 * Runs as the JavaFX entry point. It loads users and applications into the AdminParameters
 * singleton and then opens the main window. loadData reads ./conf/connection.properties to choose
 * between loading over SSH and loading locally, and falls back to local when the file is missing
 * or unreadable. Both loaders try XML data first, which marks the data as migrated, and then JSON.
 * A null JSON result flags firstLoad and installs an empty list. Connection, authentication and
 * parsing failures show a blocking alert and then end the process with System.exit(0).
 */
package application;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import exceptions.BadPasswordException;
import exceptions.JsonParsingException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import models.AdminParameters;
import models.AppsList;
import models.LocalUser;
import models.UsersList;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.JSONParser;
import util.PasswordDialog;
import util.Rijndael;
import util.SshConnection;
import util.XMLParsers;

public class Main extends Application
{
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String APP_TITLE = "Administrador de Editran/FF";
	private static final String ICON = "/resources/indra32x32.png";

	@Override
	public void start(Stage primaryStage)
	{
		// Runs before the FXML is loaded, so any password prompt or error alert raised while
		// loading appears before the main window exists.
		loadData();
		try
		{
			Application.setUserAgentStylesheet(STYLESHEET_MODENA);
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/MainGUI.fxml"));
			Parent root = loader.load();
			Scene scene = new Scene(root);
			primaryStage.setTitle(APP_TITLE);
			primaryStage.setScene(scene);
			primaryStage.getIcons().add(new Image(ICON));
			primaryStage.setMaximized(true);
			// The close handler is deferred to the FX thread, disconnects the stored SSH
			// connection if one was set, and then ends the JVM.
			primaryStage.setOnCloseRequest((WindowEvent event) -> {
				Platform.runLater(() -> {
					if (AdminParameters.getInstance().getSshConnection() != null) {
						AdminParameters.getInstance().getSshConnection().disconnect();
					}
					System.exit(0);
				});
			});
			primaryStage.show();
		}
		catch (Exception e)
		{
			// A failure building the view is only logged; no alert is shown and no exit follows.
			LOGGER.error("Error cargando la vista principal.", e);
		}
	}

	private void loadData()
	{
		AdminParameters params = AdminParameters.getInstance();
		Properties props = new Properties();
		boolean sshConnection;
		try (InputStream propertiesFile = new FileInputStream("./conf/connection.properties"))
		{
			props.load(propertiesFile);
			// parseBoolean returns false for a missing key or for any text other than "true" in
			// any case, so only an explicit true selects SSH.
			sshConnection = Boolean.parseBoolean(props.getProperty("connection.usessh"));
		}
		catch (FileNotFoundException e)
		{
			LOGGER.warn("Fichero de configuracion de conexión no encontrado. Se supondrá conexion local");
			sshConnection = false;
		}
		catch (IOException e)
		{
			LOGGER.warn("Error en la carga del fichero de configuración de conexion. Se supondrá conexion local", e);
			sshConnection = false;
		}
		// Only JsonParsingException reaches this handler; the loaders handle connection and
		// authentication failures themselves by exiting.
		try
		{
			if (sshConnection)
				loadRemoteData(params, props);
			else
				loadLocalData(params);
		}
		catch (JsonParsingException e)
		{
			LOGGER.error("Error durante la carga de datos", e);
			loadDataError(e);
		}
	}

	private void loadRemoteData(AdminParameters params, Properties props) throws JsonParsingException
	{
		SshConnection connection = null;
		try
		{
			// The password is asked for before connecting and is stored in props, which are then
			// passed to SshConnection.
			askPassword(props);
			connection = new SshConnection(props);
			connection.connect();
			params.setSshConnection(connection);
			if (!connection.checkConfDir())
				connection.createConfDir();
		}
		catch (JSchException e)
		{
			// An authentication failure is recognised by the "Auth fail" message prefix; any other
			// JSchException counts as a general connection error. Both paths exit the process.
			if (e.getMessage().startsWith("Auth fail"))
				connectionAuthError();
			else
			{
				LOGGER.error("Error en la conexión.", e);
				connectionError();
			}
		}
		catch (SftpException e)
		{
			LOGGER.error("Error en la conexión SFTP.", e);
			connectionError();
		}
		// Every catch above ends in System.exit, so reaching this point means the connection was
		// set up. XML takes precedence over JSON.
		if (XMLParsers.existsUsersXML(connection))
		{
			params.setUsers(XMLParsers.getUsersListFromXML(connection));
			params.setMigrated(true);
		}
		else
		{
			UsersList users = JSONParser.getUsersFromConnection(connection);
			// A null from the JSON reader means no data exists yet. It sets firstLoad and installs
			// an empty list so later code never sees null users.
			if (users == null)
			{
				params.setFirstLoad(true);
				params.setUsers(new UsersList());
			}
			else
				params.setUsers(users);
		}
		if (XMLParsers.existsAppsXML(connection))
		{
			params.setAppsList(XMLParsers.getAppsListFromXML(connection));
			params.setMigrated(true);
		}
		else
		{
			AppsList apps = JSONParser.getAppsFromConnection(connection);
			if (apps == null)
			{
				params.setFirstLoad(true);
				params.setAppsList(new AppsList());
			}
			else
			{
				params.setAppsList(apps);
				// Rules are read only for JSON-loaded apps. They are applied to the verify apps of
				// the list just stored in params.
				JSONParser.readRulesFromConnection(params.getAppsList().getVerifyApps(), connection);
			}
		}
		// The connection is closed once all data is read, but the same object stays stored in
		// params, and the close handler disconnects it again.
		connection.disconnect();
	}

	private void loadLocalData(AdminParameters params) throws JsonParsingException
	{
		// Follows the same XML-then-JSON order as loadRemoteData, with null passed where a
		// connection would go.
		if (XMLParsers.existsUsersXML(null))
		{
			params.setUsers(XMLParsers.getUsersListFromXML());
			params.setMigrated(true);
		}
		else
		{
			UsersList users = JSONParser.getUsers();
			if (users == null)
			{
				params.setFirstLoad(true);
				params.setUsers(new UsersList());
			}
			else
				params.setUsers(users);
		}
		if (XMLParsers.existsAppsXML(null))
		{
			params.setAppsList(XMLParsers.getAppsListFromXML());
			params.setMigrated(true);
		}
		else
		{
			AppsList apps = JSONParser.getApps();
			if (apps == null)
			{
				params.setFirstLoad(true);
				params.setAppsList(new AppsList());
			}
			else
			{
				params.setAppsList(apps);
				JSONParser.readRules(params.getAppsList().getVerifyApps());
			}
		}
		// Only the local path asks for a login, and only when some local user is an administrator.
		// Any exception from the check, including a wrong password, shows the authentication alert
		// and exits.
		LocalUser adminUser = checkAdminUser(params.getUsers().getLocalUsers());
		if (adminUser != null)
			try
			{
				askPassword(adminUser);
			}
			catch (Exception e)
			{
				LOGGER.error("Error en la autenticación");
				connectionAuthError();
			}
	}

	/**
	 * Cancelling this dialog does not abort; it stores an empty password and the connection
	 * attempt goes ahead.
	 */
	private void askPassword(Properties props)
	{
		PasswordDialog dialog = new PasswordDialog();
		((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		dialog.setTitle(APP_TITLE);
		dialog.setHeaderText("Conexión SSH con " + props.getProperty("connection.url"));
		dialog.setLabelText("Introduzca la contraseña del usuario " + props.getProperty("connection.user") + "\n");
		Optional<String> optPass = dialog.showAndWait();
		props.setProperty("connection.password", optPass.orElse(""));
	}

	/**
	 * Returns the first administrator in list order, or null when there is none, including when
	 * the list is empty.
	 */
	private LocalUser checkAdminUser(List<LocalUser> users)
	{
		for (LocalUser user : users)
		{
			if (user.isAdministrator())
				return user;
		}
		return null;
	}

	private void askPassword(LocalUser user) throws Exception
	{
		PasswordDialog dialog = new PasswordDialog();
		((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		dialog.setTitle(APP_TITLE);
		dialog.setHeaderText("Acceso a la aplicación");
		dialog.setLabelText("Introduzca la contraseña del usuario " + user.getAlias() + "\n");
		Optional<String> optPass = dialog.showAndWait();
		// Cancelling the login dialog exits at once.
		if (!optPass.isPresent())
			System.exit(0);
		// The typed password is encrypted with Rijndael, hex-encoded, and compared with the stored
		// value. Any mismatch throws BadPasswordException. getBytes uses the platform default
		// charset.
		if (!Hex.encodeHexString(Rijndael.encrypt(optPass.orElse("").getBytes())).equals(user.getPassword()))
			throw new BadPasswordException();
	}

	/**
	 * Blocks until the user dismisses the alert, then exits with status 0, just like the other two
	 * error alerts.
	 */
	private void connectionAuthError()
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error de autenticación");
		alert.setContentText("La contraseña introducida no es correcta.\nLa aplicación se cerrará.");
		alert.showAndWait();
		System.exit(0);
	}

	private void connectionError()
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error de conexión");
		alert.setContentText("Ha habido un error durante la conexión.\nLa aplicación se cerrará.");
		alert.showAndWait();
		System.exit(0);
	}

	private void loadDataError(JsonParsingException e)
	{
		Alert alert = new Alert(Alert.AlertType.ERROR);
		((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image(ICON));
		alert.setHeaderText("Error en la carga de datos");
		alert.setContentText("Ha ocurrido un error durante la carga de datos:\n" + e.getMessage() + "\nConsulte el log para más información.\nLa aplicación se cerrará.");
		alert.showAndWait();
		System.exit(0);
	}

	public static void main(String[] args)
	{
		launch(args);
	}
}
