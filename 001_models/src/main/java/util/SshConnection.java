/*
 * Wraps a password-authenticated SSH session and its SFTP channel, and maps each configuration
 * file to an absolute remote path built from the user's base path. connect must be called before
 * any file method, since the channel is only assigned there. The get and set methods hand back raw
 * SFTP streams that the caller must close. The check methods turn any listing error into false.
 * disconnect ends the channel and then the session.
 */
package util;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

public class SshConnection {

  /**
   * Both are null until connect runs, and every file method dereferences channel.
   */
  private Session session;
  private ChannelSftp channel;

  private String server;
  private String port;
  private String user;
  private String password;
  /**
   * Base directory on the server. conf and reglas sit inside it, and the SignatureServices tree
   * sits beside it.
   */
  private String path;

  private static final String SEPARATOR = "/";

  private static final String APPS_XML = "apps.xml";
  private static final String APPS_JSON = "apps.json";
  private static final String USERS_XML = "users.xml";
  private static final String USERS_JSON = "users.json";
  private static final String XADES_CONF = "xades.properties";
  private static final String KEYSTORES_FILE = "FicheroKeyStores.txt";
  private static final String HSM_FILE = "FicheroHSM.txt";

  private static final String ESS_DIRECTORY = "SignatureServices";

  private static final String PATH_TO_CONF = SEPARATOR + "conf" + SEPARATOR;
  private static final String PATH_TO_RULES = SEPARATOR + "reglas" + SEPARATOR;
  /**
   * Climbs one level from path. For path /home/u/app the XAdES file resolves to
   * /home/u/app/../SignatureServices/conf/xades.properties.
   */
  private static final String PATH_TO_ESS_CONF = SEPARATOR + ".." + SEPARATOR + ESS_DIRECTORY + SEPARATOR + "conf" + SEPARATOR;

  /**
   * Constructor de la clase a partir de un conjunto de propiedades.
   *
   * @param props Conjunto de propiedades
   */
  public SshConnection(Properties props) {
    // A missing key leaves the field null. A null port then makes Integer.parseInt throw
    // NumberFormatException when connect runs, not here.
    this.server = props.getProperty("connection.url");
    this.port = props.getProperty("connection.port");
    this.user = props.getProperty("connection.user");
    this.password = props.getProperty("connection.password");
    this.path = props.getProperty("connection.path");
  }

  /**
   * Constructor de la clase a partir de una serie de parámetros.
   *
   * @param server Servidor
   * @param port Puerto
   * @param user Usuario
   * @param password Contraseña
   * @param path Ruta
   */
  public SshConnection(String server, String port, String user, String password, String path) {
    this.server = server;
    this.port = port;
    this.user = user;
    this.password = password;
    this.path = path;
  }

  /**
   * Método get para el canal sftp.
   *
   * @return El canal sftp
   */
  public ChannelSftp getChannel() {
    return channel;
  }

  /**
   * Método get para la ruta del usuario en el servidor.
   *
   * @return La ruta del usuario
   */
  public String getPath() {
    return this.path;
  }

  /**
   * Método para realizar la conexión con el servidor.
   *
   * @throws JSchException Excepción que se produce en la conexión
   */
  public void connect() throws JSchException {
    JSch jsch = new JSch();
    // The server's host key is checked against the current user's ~/.ssh/known_hosts.
    jsch.setKnownHosts(
        System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
    // port is kept as text and parsed only here, so a value like "22a" fails at connect time.
    session = jsch.getSession(user, server, Integer.parseInt(port));
    session.setPassword(password);
    session.connect();
    // The session must be connected before a channel can be opened, and the channel must be
    // connected before ls, get, put or rm will work.
    channel = (ChannelSftp) session.openChannel("sftp");
    channel.connect();
  }

  /*
   * Configuration files
   */
  public boolean checkConfDir() {
    try {
      // Only the outcome matters: a successful listing means the directory is reachable, and any
      // SftpException reads as absent.
      channel.ls(this.path + PATH_TO_CONF);
    } catch (SftpException e) {
      return false;
    }
    return true;
  }

  public void createConfDir() throws SftpException {
    // mkdir creates only the last level, so the base path must already exist.
    channel.mkdir(this.path + PATH_TO_CONF);
  }

  public InputStream getUsersXML() throws SftpException {
    return channel.get(this.path + PATH_TO_CONF + USERS_XML);
  }

  public InputStream getUsersJSON() throws SftpException {
    return channel.get(this.path + PATH_TO_CONF + USERS_JSON);
  }

  public OutputStream setUsersXML() throws SftpException {
    return channel.put(this.path + PATH_TO_CONF + USERS_XML);
  }

  public OutputStream setUsersJSON() throws SftpException {
    // put creates or overwrites the remote file. The data is written through the returned stream
    // and finished when the caller closes it.
    return channel.put(this.path + PATH_TO_CONF + USERS_JSON);
  }

  public InputStream getAppsXML() throws SftpException {
    return channel.get(this.path + PATH_TO_CONF + APPS_XML);
  }

  public InputStream getAppsJSON() throws SftpException {
    return channel.get(this.path + PATH_TO_CONF + APPS_JSON);
  }

  public OutputStream setAppsXML() throws SftpException {
    return channel.put(this.path + PATH_TO_CONF + APPS_XML);
  }

  public OutputStream setAppsJSON() throws SftpException {
    return channel.put(this.path + PATH_TO_CONF + APPS_JSON);
  }

  /*
   * XAdES files
   */

  public boolean checkXadesDir() {
    try {
      channel.ls(this.path + PATH_TO_ESS_CONF);
    } catch (SftpException e) {
      return false;
    }
    return true;
  }

  public void createXadesDir() throws SftpException {
    // Uses relative cd steps instead of PATH_TO_ESS_CONF. It creates SignatureServices beside path
    // and conf inside it, and leaves the channel's working directory at SignatureServices.
    channel.cd(this.path);
    channel.cd("..");
    // mkdir throws if SignatureServices already exists, so a half-created tree, with the directory
    // but no conf, makes this method fail again.
    channel.mkdir(ESS_DIRECTORY);
    channel.cd(ESS_DIRECTORY);
    channel.mkdir("conf");
  }

  public InputStream getXadesConfiguration() throws SftpException {
    return channel.get(this.path + PATH_TO_ESS_CONF + XADES_CONF);
  }

  public OutputStream setXadesConfiguration() throws SftpException {
    return channel.put(this.path + PATH_TO_ESS_CONF + XADES_CONF);
  }

  public InputStream getKeystoresFile() throws SftpException {
    return channel.get(this.path + PATH_TO_ESS_CONF + KEYSTORES_FILE);
  }

  public InputStream getHsmFile() throws SftpException {
    return channel.get(this.path + PATH_TO_ESS_CONF + HSM_FILE);
  }

  /*
   * Rule files
   */

  public boolean checkRulesDir() {
    try {
      channel.ls(this.path + PATH_TO_RULES);
    } catch (SftpException e) {
      return false;
    }
    return true;
  }

  public void createRulesDir() throws SftpException {
    channel.mkdir(this.path + PATH_TO_RULES);
  }

  public InputStream getRules(String appName) throws SftpException {
    // The file name is the app name plus .json, matching the local layout read and written by
    // JSONParser.
    return channel.get(this.path + PATH_TO_RULES + appName + ".json");
  }

  public OutputStream setRules(String appName) throws SftpException {
    return channel.put(this.path + PATH_TO_RULES + appName + ".json");
  }

  public List<ChannelSftp.LsEntry> getRulesDirContent() throws SftpException {
    // The listing includes the . and .. entries, which callers must skip.
    return channel.ls(this.path + PATH_TO_RULES);
  }

  public void deleteRule(String filename) throws SftpException {
    channel.rm(this.path + PATH_TO_RULES + filename);
  }

  public void disconnect() {
    // The channel is closed before the session it runs on.
    channel.disconnect();
    session.disconnect();
  }
}
