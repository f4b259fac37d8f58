/*
 * Loads and saves the users and apps XML files. It goes over an SshConnection when one is given,
 * and uses the conf directory under the working directory otherwise. Parsing is handed to
 * UsersXMLParser and AppsXMLParser, and the short overloads pass null so the defaults apply. The
 * readers log or swallow parse, IO and SFTP failures and return an empty list, while the writers
 * let them propagate. Apps loading also records a first-load flag in the AdminParameters
 * singleton.
 */
package util;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import models.AdminParameters;
import models.AppsList;
import models.UsersList;
import models.XAdESConfiguration;

public class XMLParsers {
	private static final Logger LOGGER = Logger.getLogger("global");
	/**
	 * Ends with a separator, so file names are joined by plain concatenation, giving
	 * "./conf/users.xml" on Unix-like systems.
	 */
	public final static String DEFAULT_OUTPUT_DIR = "." + File.separator + "conf" + File.separator;
	public final static String DEFAULT_USERS_FILE = "users.xml";
	public final static String DEFAULT_APPS_FILE = "apps.xml";
	/**
	 * Shared by both readers, which create the directory with its parents when it is missing.
	 */
	private static File confDir = new File(DEFAULT_OUTPUT_DIR);
	
	private XMLParsers() {
	}
	
	/**
	 * Remotely, the file counts as present when fetching it succeeds; an SftpException means
	 * absent. Locally, only the default path is checked.
	 */
	public static boolean existsUsersXML(SshConnection sshConn) {
		if (sshConn != null) {
			try {
				sshConn.getUsersXML();
				return true;
			} catch (SftpException e) {
				return false;
			}
		} else {
			return new File(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE).exists();
		}
	}
	
	public static boolean existsAppsXML(SshConnection sshConn) {
		if (sshConn != null) {
			try {
				sshConn.getAppsXML();
				return true;
			} catch (SftpException e) {
				return false;
			}
		} else {
			return new File(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE).exists();
		}
	}
	
	/**
	 * DEFAULT_USERS_FILE is appended straight to outputDir, so a custom directory must end with a
	 * separator: "out" would give "outusers.xml". A missing directory is created with its parents,
	 * and FileOutputStream replaces any existing file.
	 */
	public static void exportUsersToXML(String outputDir, UsersList users, SshConnection sshConn) throws IOException, SftpException, XMLStreamException {
		if (sshConn != null) {
			OutputStream outputStream = sshConn.setUsersXML();
			UsersXMLParser.write(users, outputStream);
			outputStream.close();
		} else {
			outputDir = (outputDir == null) ? DEFAULT_OUTPUT_DIR : outputDir;
			
			File outputDirFile = new File(outputDir);
			if (!outputDirFile.exists())
				Files.createDirectories(Paths.get(outputDir));
			File file = new File(outputDir + DEFAULT_USERS_FILE);
			try (OutputStream outputStream = new FileOutputStream(file)) {
				UsersXMLParser.write(users, outputStream);
			}
		}
	}
	
	public static void exportUsersToXML(UsersList users, SshConnection sshConn) throws IOException, SftpException, XMLStreamException {
		exportUsersToXML(null, users, sshConn);
	}
	
	/**
	 * The given file is used only without SSH. A null file falls back to the default path after
	 * the conf directory is ensured. A missing file yields an empty list without any log entry.
	 */
	public static UsersList getUsersListFromXML(File usersXML, SshConnection sshConn) {
		
		try {
			if (sshConn != null) {
				InputStream inputStream = sshConn.getUsersXML();
				UsersList usersList = UsersXMLParser.read(inputStream);
				inputStream.close();
				return usersList;
			} else {
				if (usersXML == null) {
					if (!confDir.exists()) {
						Files.createDirectories(Paths.get(confDir.getAbsolutePath()));
					}
					usersXML = new File(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE); // Usar fichero por defecto
				}
				
				if (usersXML.exists()) {
					try (InputStream inputStream = new FileInputStream(usersXML)) {
						return UsersXMLParser.read(inputStream);
					}
				} else {
					return new UsersList();
				}
			}
		} catch (XMLStreamException e) {
			LOGGER.severe("Error al instanciar el fichero XML de usuarios. Causa: " + e.getMessage());
		} catch (NullPointerException e) {
			LOGGER.severe("No se ha encontrado el fichero XML de usuarios. Causa: " + e.getMessage());
		} catch (IOException e) {
			LOGGER.severe("No ha sido posible crear el directorio de configuracion. Causa: " + e.getMessage());
		} catch (SftpException ignored) {
		}
		// Every failure path ends here with an empty list. SFTP errors reach it without being
		// logged.
		return new UsersList();
	}
	
	public static UsersList getUsersListFromXML(SshConnection sshConn) {
		return getUsersListFromXML(null, sshConn);
	}
	
	public static UsersList getUsersListFromXML() {
		return getUsersListFromXML(null, null);
	}
	
	/**
	 * Sign mode, XAdES schema and the revocation flag are copied from the XAdESConfiguration
	 * singleton into the caller's apps before writing. The file reflects the current configuration
	 * rather than what apps held.
	 */
	public static void exportAppsToXML(String outputDir, AppsList apps, SshConnection sshConn) throws IOException, XMLStreamException, SftpException {
		apps.setGenericMode(XAdESConfiguration.getInstance().getSignMode());
		apps.setXadesSchema(XAdESConfiguration.getInstance().getXadesSchema());
		apps.setVerifyRev(XAdESConfiguration.getInstance().isVerifyRev());

		if (sshConn != null) {
			OutputStream outputStream = sshConn.setAppsXML();
			AppsXMLParser.write(apps, outputStream);
			outputStream.close();
		} else {
			outputDir = (outputDir == null) ? DEFAULT_OUTPUT_DIR : outputDir;

			File outputDirFile = new File(outputDir);
			if (!outputDirFile.exists())
				Files.createDirectories(Paths.get(outputDir));
			File file = new File(outputDir + DEFAULT_APPS_FILE);
			try (OutputStream outputStream = new FileOutputStream(file)) {
				AppsXMLParser.write(apps, outputStream);
			}
		}
	}
	
	public static void exportAppsToXML(AppsList apps, SshConnection sshConn) throws IOException, XMLStreamException, SftpException {
		exportAppsToXML(null, apps, sshConn);
	}
	
	/**
	 * Unlike the users reader, a given file that does not exist also falls back to the default
	 * path. The firstLoad flag ends up true when no local file exists or SFTP fails, and false
	 * after a successful read.
	 */
	public static AppsList getAppsListFromXML(File appsXML, SshConnection sshConn) {
		try {
			AdminParameters params = AdminParameters.getInstance();
			AppsList appsList;

			if (sshConn != null) {
				InputStream inputStream = sshConn.getAppsXML();
				appsList = AppsXMLParser.read(inputStream);
				inputStream.close();
			} else {
				if (appsXML == null || !appsXML.exists()) {
					if (!confDir.exists()) {
						Files.createDirectories(Paths.get(confDir.getAbsolutePath()));
					}
					appsXML = new File(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE);
				}

				if (appsXML.exists()) {
					try (InputStream inputStream = new FileInputStream(appsXML)) {
						appsList = AppsXMLParser.read(inputStream);
					}
				} else {
					params.setFirstLoad(true);
					return new AppsList();
				}
			}

			// This is reached only after a read from either source has succeeded.
			params.setFirstLoad(false);
			return appsList;

		} catch (NullPointerException e) {
			LOGGER.severe("No se ha encontrado el fichero XML de aplicaciones. Causa: " + e.getMessage());
		} catch (IOException e) {
			LOGGER.severe("No ha sido posible crear el directorio de configuracion. Causa: " + e.getMessage());
		} catch (XMLStreamException e) {
			LOGGER.severe("Error al instanciar el fichero XML de aplicaciones. Causa: " + e.getMessage());
		} catch (SftpException e) {
			// An SFTP failure counts as a first load. The other caught failures leave firstLoad as
			// it was.
			AdminParameters.getInstance().setFirstLoad(true);
		}
		return new AppsList();
	}
	
	public static AppsList getAppsListFromXML(SshConnection sshConn) {
		return getAppsListFromXML(null, sshConn);
	}
	
	public static AppsList getAppsListFromXML() {
		return getAppsListFromXML(null, null);
	}
}
