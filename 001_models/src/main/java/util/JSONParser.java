/*
 * Reads and writes the JSON configuration: the users list, the apps list and one rules file per
 * app. Each can be kept on the local disk under ./conf and ./reglas, or on a server through an
 * SshConnection. Every local method has a FromConnection or ToConnection twin that takes the same
 * steps over SFTP streams. A missing users or apps file reads as null, and a missing rules file
 * leaves the app's rule list unchanged. Other I/O, SFTP and parse failures are rethrown as
 * JsonParsingException.
 */
package util;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonException;
import com.esotericsoftware.jsonbeans.OutputType;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import exceptions.JsonParsingException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import models.App;
import models.AppsList;
import models.UsersList;
import models.VerifyApp;
import models.rules.RuleList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSONParser {

  /**
   * Relative to the process working directory, so the files land wherever the program is started
   * from.
   */
  public static final String DEFAULT_OUTPUT_DIR = "." + File.separator + "conf" + File.separator;
  public static final String DEFAULT_USERS_FILE = "users.json";
  public static final String DEFAULT_APPS_FILE = "apps.json";
  /**
   * Holds one file per app, named after the app's name plus .json, for example ./reglas/firma.json
   * for an app named firma.
   */
  private static final String RULE_DIR = "." + File.separator + "reglas" + File.separator;
  private static final String JSON_EXTENSION = ".json";
  private static final Logger LOGGER = LogManager.getLogger();

  private static void writeToJson(Object data, Writer writer) {
    Json json = new Json();
    // OutputType.json writes standard JSON with quoted names rather than jsonbeans' relaxed
    // minimal syntax.
    json.setOutputType(OutputType.json);
    json.toJson(data, writer);
  }

  /**
   * A path as the models read it from JSON: each pair of backslashes becomes one, except a leading
   * pair (a network share such as \\servidor\datos). For example, C:\\datos becomes C:\datos.
   */
  public static String collapseBackslashes(String path) {
    // In a replacement string a backslash escapes the next character, so "\\\\" inserts a single
    // backslash. The lookbehind (?<=.) needs some character before the pair, so a pair at index 0
    // is never matched.
    return path.replaceAll("(?<=.)\\\\{2}", "\\\\");
  }

  /**
   * Callers must handle a null result, which means there is no users file yet; that is different
   * from an exception.
   */
  public static UsersList getUsers() throws JsonParsingException {
    Path usersFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE);
    try (Reader reader = Files.newBufferedReader(usersFile)) {
      return new Json().fromJson(UsersList.class, reader);
    } catch (NoSuchFileException e) {
      LOGGER.info("No existe fichero de configuración de usuarios");
      return null;
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
    } catch (JsonException e) {
      throw new JsonParsingException("Fichero de usuarios mal formado", e);
    }
  }

  /**
   * The remote twin of getUsers, reading the server's conf/users.json as UTF-8.
   */
  public static UsersList getUsersFromConnection(SshConnection connection)
      throws JsonParsingException {
    try (Reader reader =
        new InputStreamReader(connection.getUsersJSON(), StandardCharsets.UTF_8)) {
      return new Json().fromJson(UsersList.class, reader);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O en la lectura de los usuarios", e);
    } catch (SftpException e) {
      LOGGER.info("No existe fichero de configuración de usuarios");
      return null;
    } catch (JsonException e) {
      throw new JsonParsingException("Fichero de usuarios mal formado", e);
    }
  }

  public static void writeUsers(UsersList users) throws JsonParsingException {
    Path outputDir = Paths.get(DEFAULT_OUTPUT_DIR);
    try {
      // Creating ./conf first keeps the first save from failing because the parent directory is
      // missing. It does nothing if the directory already exists.
      Files.createDirectories(outputDir);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al intentar crear los directorios", e);
    }

    Path usersFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_USERS_FILE);
    // The default newBufferedWriter options create the file or truncate an existing one, so the
    // whole list replaces the previous contents. The charset is UTF-8, matching the reader.
    try (Writer writer = Files.newBufferedWriter(usersFile)) {
      writeToJson(users, writer);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al guardar los usuarios", e);
    }
  }

  public static void writeUsersToConnection(UsersList users, SshConnection connection)
      throws JsonParsingException {
    // Closing the writer at the end of the try also closes the stream returned by the SFTP put,
    // which completes the remote file.
    try (Writer writer =
        new OutputStreamWriter(connection.setUsersJSON(), StandardCharsets.UTF_8)) {
      writeToJson(users, writer);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al guardar los usuarios", e);
    } catch (SftpException e) {
      // An SFTP failure while writing is an error here, unlike in the remote reads, where it
      // counts as a missing file.
      throw new JsonParsingException("Error en la conexión SFTP al guardar los usuarios", e);
    }
  }

  /**
   * Same steps and null-on-missing rule as getUsers, applied to ./conf/apps.json.
   */
  public static AppsList getApps() throws JsonParsingException {
    Path appsFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE);
    try (Reader reader = Files.newBufferedReader(appsFile)) {
      return new Json().fromJson(AppsList.class, reader);
    } catch (NoSuchFileException e) {
      LOGGER.info("No existe fichero de configuración de aplicaciones");
      return null;
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
    } catch (JsonException e) {
      throw new JsonParsingException("Fichero de aplicaciones mal formado", e);
    }
  }

  public static AppsList getAppsFromConnection(SshConnection connection)
      throws JsonParsingException {
    try (Reader reader = new InputStreamReader(connection.getAppsJSON(), StandardCharsets.UTF_8)) {
      return new Json().fromJson(AppsList.class, reader);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al leer las aplicaciones", e);
    } catch (SftpException e) {
      // As with the users file, every SftpException from the download is reported as a missing
      // file and gives null.
      LOGGER.info("No existe fichero de configuración de aplicaciones");
      return null;
    } catch (JsonException e) {
      throw new JsonParsingException("Fichero de aplicaciones mal formado", e);
    }
  }

  public static void writeApps(AppsList apps) throws JsonParsingException {
    Path outputDir = Paths.get(DEFAULT_OUTPUT_DIR);
    try {
      Files.createDirectories(outputDir);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al intentar crear los directorios", e);
    }

    Path appsFile = Paths.get(DEFAULT_OUTPUT_DIR + DEFAULT_APPS_FILE);
    try (Writer writer = Files.newBufferedWriter(appsFile)) {
      writeToJson(apps, writer);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al guardar las aplicaciones", e);
    }
  }

  public static void writeAppsToConnection(AppsList apps, SshConnection connection)
      throws JsonParsingException {
    try (Writer writer = new OutputStreamWriter(connection.setAppsJSON(), StandardCharsets.UTF_8)) {
      writeToJson(apps, writer);
    } catch (IOException e) {
      throw new JsonParsingException("Error de I/O al guardar las aplicaciones", e);
    } catch (SftpException e) {
      throw new JsonParsingException("Error en la conexión SFTP al guardar las aplicaciones", e);
    }
  }

  /**
   * Fills in each app's rule list from its file. With no ./reglas directory nothing is read and
   * every app keeps its current list.
   */
  public static void readRules(List<VerifyApp> apps) throws JsonParsingException {
    Path rulesDir = Paths.get(RULE_DIR);
    if (Files.exists(rulesDir)) {
      for (VerifyApp app : apps) {
        // The first unreadable or malformed file stops the loop with an exception, and apps
        // earlier in the list have already been updated.
        readAppRules(app);
      }
    }
  }

  private static void readAppRules(VerifyApp app) throws JsonParsingException {
    Path ruleFile = Paths.get(RULE_DIR + app.getName() + JSON_EXTENSION);
    try (Reader reader = Files.newBufferedReader(ruleFile)) {
      app.setRuleList(new Json().fromJson(RuleList.class, reader));
    } catch (NoSuchFileException e) {
      LOGGER.info("No existen reglas para la aplicacion {}", app.getName());
    } catch (IOException e) {
      throw new JsonParsingException(
          "Error de I/O al leer las reglas de la aplicación " + app.getName(), e);
    } catch (JsonException e) {
      throw new JsonParsingException(
          "Fichero de reglas de la aplicación " + app.getName() + " mal formado", e);
    }
  }

  public static void readRulesFromConnection(List<VerifyApp> apps, SshConnection connection)
      throws JsonParsingException {
    // checkRulesDir returns false on any listing error, so an unreachable directory is treated
    // like an absent one and nothing is read.
    if (connection.checkRulesDir()) {
      for (VerifyApp app : apps) {
        readAppRulesFromConnection(app, connection);
      }
    }
  }

  private static void readAppRulesFromConnection(VerifyApp app, SshConnection connection)
      throws JsonParsingException {
    try (Reader reader =
        new InputStreamReader(connection.getRules(app.getName()), StandardCharsets.UTF_8)) {
      app.setRuleList(new Json().fromJson(RuleList.class, reader));
    } catch (SftpException e) {
      LOGGER.info("No existen reglas para la aplicacion {}", app.getName());
    } catch (IOException e) {
      throw new JsonParsingException(
          "Error de I/O al leer las reglas de la aplicación " + app.getName(), e);
    } catch (JsonException e) {
      throw new JsonParsingException(
          "Fichero de reglas de la aplicación " + app.getName() + " mal formado", e);
    }
  }

  /**
   * Saves every app's rule list, then removes rule files that belong to no app in the list.
   */
  public static void writeRules(List<VerifyApp> apps) throws JsonParsingException {
    Path rulesDir = Paths.get(RULE_DIR);
    try {
      Files.createDirectories(rulesDir);
    } catch (IOException e) {
      throw new JsonParsingException("Error al intentar crear el directorio de las reglas", e);
    }

    for (VerifyApp app : apps) {
      writeAppRules(app);
    }
    // Runs only after all writes succeed. If a write throws, the method leaves before any file is
    // deleted.
    deleteRulesWithoutApps(apps);
  }

  private static void writeAppRules(VerifyApp app) throws JsonParsingException {
    Path ruleFile = Paths.get(RULE_DIR + app.getName() + JSON_EXTENSION);
    // The whole file is rewritten from getRuleList each time, truncating what was there.
    try (Writer writer = Files.newBufferedWriter(ruleFile)) {
      writeToJson(app.getRuleList(), writer);
    } catch (IOException e) {
      throw new JsonParsingException(
          "Error de I/O al guardar las reglas de la aplicación " + app.getName(), e);
    }
  }

  /**
   * Deletes every entry in ./reglas that is not the rules file (name plus .json) of a current app.
   * An empty app list removes every file.
   */
  private static void deleteRulesWithoutApps(List<VerifyApp> apps) throws JsonParsingException {
    try (DirectoryStream<Path> rulesDir = Files.newDirectoryStream(Paths.get(RULE_DIR))) {
      rulesDir
          .forEach(
              ruleFile -> {
                // The match is exact and case-sensitive. For an app named firma, firma.json is
                // kept, but Firma.json or firma.json.bak would be deleted.
                if (apps.stream()
                    .map(App::getName)
                    .noneMatch(name -> ruleFile.getFileName().toString().equals(name + JSON_EXTENSION))) {
                  try {
                    // Checked exceptions cannot leave the forEach lambda. So a failed delete, for
                    // example a non-empty subdirectory, is only logged and the scan goes on.
                    Files.deleteIfExists(ruleFile);
                  } catch (IOException ex) {
                    String message = "Error al intentar borrar el fichero de reglas " + ruleFile;
                    LOGGER.warn(message, ex);
                  }
                }
              });
    } catch (IOException e) {
      throw new JsonParsingException("Error al abrir el directorio de las reglas", e);
    }
  }

  public static void writeRulesToConnection(List<VerifyApp> apps, SshConnection connection)
      throws JsonParsingException {
    try {
      // checkRulesDir returns false on any ls error, so mkdir is attempted in that case too, and
      // its SftpException surfaces below.
      if (!connection.checkRulesDir()) {
        connection.createRulesDir();
      }
    } catch (SftpException e) {
      throw new JsonParsingException("Error al crear el directorio de las reglas", e);
    }

    for (VerifyApp app : apps) {
      writeAppRulesToConnection(app, connection);
    }
    // As in writeRules, orphaned remote files are removed only after every app's file has been
    // written.
    deleteRulesWithoutAppsFromConnection(apps, connection);
  }

  private static void writeAppRulesToConnection(VerifyApp app, SshConnection connection)
      throws JsonParsingException {
    try (Writer writer =
        new OutputStreamWriter(connection.setRules(app.getName()), StandardCharsets.UTF_8)) {
      writeToJson(app.getRuleList(), writer);
    } catch (IOException e) {
      throw new JsonParsingException(
          "Error de I/O al escribir las reglas de la aplicación " + app.getName(), e);
    } catch (SftpException e) {
      throw new JsonParsingException(
          "Error en la conexión SFTP al escribir las reglas de la aplicación " + app.getName(), e);
    }
  }

  private static void deleteRulesWithoutAppsFromConnection(
      List<VerifyApp> apps, SshConnection connection) throws JsonParsingException {
    try {
      for (ChannelSftp.LsEntry entry : connection.getRulesDirContent()) {
        // The SFTP listing includes the . and .. entries. They are skipped so the directory itself
        // is never passed to deleteRule.
        if (!entry.getFilename().equals(".")
            && !entry.getFilename().equals("..")
            && apps.stream()
                .map(App::getName)
                .noneMatch(name -> entry.getFilename().equals(name + JSON_EXTENSION))) {
          // Unlike the local version, the first failed remote delete stops the loop and is
          // rethrown.
          connection.deleteRule(entry.getFilename());
        }
      }
    } catch (SftpException e) {
      throw new JsonParsingException("Error durante el borrado de las reglas sin aplicación", e);
    }
  }
}
