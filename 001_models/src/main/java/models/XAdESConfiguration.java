/*
 * Holds the XAdES signature-service settings as one shared instance of JavaFX observable
 * properties. The settings are read from and written to a properties file, either on the local
 * disk or through the SSH connection held by AdminParameters. loadProperties parses the file,
 * hex-decodes and decrypts the password entries, and copies sign mode, schema and revocation flag
 * from the apps list. exportProperties pushes those three back to the apps list and rebuilds the
 * whole file text by hand. The store type decides which file keys feed the trust-store path,
 * password and keystore fields, which FICHERO and HSM modes share.
 */
package models;

import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.Rijndael;

public class XAdESConfiguration {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Relative to the process working directory; the trailing separator lets FICHERO_CONF_XADES be
     * appended directly, giving ../SignatureServices/conf/xades.properties on Unix.
     */
    private static final String DIR_CONF_XADES = ".." + File.separator + "SignatureServices" + File.separator + "conf" + File.separator;
    private static final String FICHERO_CONF_XADES = "xades.properties";
    /**
     * Created eagerly when the class initializes, so the constructor's load from the default
     * directory, which consults AdminParameters, runs at that moment.
     */
    private static XAdESConfiguration instance = new XAdESConfiguration();

    /**
     * Keys exactly as they appear in the properties file; loadProperties reads and
     * exportProperties writes the same keys, so renaming one makes files already written
     * unreadable for that entry.
     */
    private static final String IP = "ipEditranXades";
    private static final String PORT = "puertoEditranXades";
    private static final String STORE_TYPE = "tipoAlmacen";
    private static final String LIBRARY_PATH = "pathLibreria";
    private static final String PATH_TRUST_STORE = "pathTrustStore";
    private static final String PASS_TRUST_STORE = "passTrustStore";
    private static final String PATH_KEYSTORE = "pathKeyStore";
    private static final String TOKEN_CA = "tokenCA";
    private static final String PASS_TOKEN_CA = "passTokenCA";
    private static final String DEFAULT_TOKEN = "tokenDefecto";
    private static final String IP_OCSP = "ipEditranOcsp";
    private static final String PORT_OCSP = "puertoEditranOcsp";
    private static final String IP_PROXY = "ipProxy";
    private static final String PORT_PROXY = "puertoProxy";
    private static final String USER_PROXY = "userProxy";
    private static final String PASS_PROXY = "passProxy";
    private static final String ZOS = "zOS";

    /**
     * Every property starts empty, so getters return "" rather than null until a load sets a
     * value; a missing key in the file sets null instead.
     */
    private StringProperty ip = new SimpleStringProperty("");
    private StringProperty port = new SimpleStringProperty("");
    private StringProperty storeType = new SimpleStringProperty("");
    private StringProperty libraryPath = new SimpleStringProperty("");
    /**
     * These three fields are shared by both store types: FICHERO fills them from the trust-store
     * and keystore keys, HSM from the CA token and default token keys.
     */
    private StringProperty pathTrustStore = new SimpleStringProperty("");
    private StringProperty passTrustStore = new SimpleStringProperty("");
    private StringProperty pathKeystore = new SimpleStringProperty("");
    private StringProperty ipOcsp = new SimpleStringProperty("");
    private StringProperty portOcsp = new SimpleStringProperty("");
    private StringProperty ipProxy = new SimpleStringProperty("");
    private StringProperty portProxy = new SimpleStringProperty("");
    private StringProperty userProxy = new SimpleStringProperty("");
    private StringProperty passProxy = new SimpleStringProperty("");
    /**
     * The last three settings are not stored in the properties file; they mirror the apps list in
     * AdminParameters.
     */
    private StringProperty signMode = new SimpleStringProperty("");
    private StringProperty xadesSchema = new SimpleStringProperty("");
    private BooleanProperty verifyRev = new SimpleBooleanProperty(false);

    /**
     * Any load failure is logged and swallowed, so the singleton still exists with the fields set
     * before the failure and empty strings for the rest.
     */
    private XAdESConfiguration() {
        try {
            this.loadProperties();
        } catch (Exception ex) {
            LOGGER.error("Error en la carga del fichero de configuración", ex);
        }
    }

    /**
     * Carga la configuración de XAdES, en local o a través de la conexión SSH si existe.
     *
     * @param fileRoute <code>String</code> con la ruta del directorio de configuración elegido.
     * @throws Exception En el caso de no poder cargar correctamente los datos del fichero de configuración.
     */
    public void loadProperties(String fileRoute) throws Exception {
        AdminParameters params = AdminParameters.getInstance();
        // A null route selects the default directory; a given route must end with a separator
        // because the file name is concatenated to it without one.
        if (fileRoute == null) {
            fileRoute = DIR_CONF_XADES;
        }
        String confFile = fileRoute + FICHERO_CONF_XADES;

        Properties props = new Properties();
        // Without an SSH connection the local file is read; an IOException, including a missing
        // file, is logged and rethrown to the caller.
        if (params.getSshConnection() == null) {
            try (FileInputStream inFile = new FileInputStream(confFile)) {
                props.load(inFile);
            } catch (IOException ex) {
                LOGGER.error("Error en la lectura del fichero de configuración.", ex);
                throw ex;
            }
        } else {
            InputStream stream = null;
            try {
                // The connection is opened before any SFTP call, and the remote configuration
                // directory is created if absent before the file is fetched.
                params.getSshConnection().connect();
                if (!params.getSshConnection().checkXadesDir()) {
                    params.getSshConnection().createXadesDir();
                }
                stream = params.getSshConnection().getXadesConfiguration();
                props.load(stream);
            } catch (SftpException ex) {
                LOGGER.error("Error en la lectura del fichero de configuración.", ex);
            } finally {
                if (stream != null) {
                    stream.close();
                }
                if (params.getSshConnection() != null) {
                    params.getSshConnection().disconnect();
                }
            }
        }

        ip.set(props.getProperty(IP));
        port.set(props.getProperty(PORT));

        // Only FICHERO and HSM fill the store fields; for any other value, such as RACF, those
        // fields keep what they held before.
        storeType.set(props.getProperty(STORE_TYPE));
        if (storeType.getValue().equals("FICHERO")) {
            pathTrustStore.set(props.getProperty(PATH_TRUST_STORE));
            // An empty password is kept as empty; otherwise the value is hex text, decoded to
            // bytes, decrypted with Rijndael and turned into a String with the platform default
            // charset.
            if (props.getProperty(PASS_TRUST_STORE).equals("")) {
                passTrustStore.set("");
            } else {
                passTrustStore.set(new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(PASS_TRUST_STORE).toCharArray()))));
            }
            pathKeystore.set(props.getProperty(PATH_KEYSTORE));
        } else if (storeType.getValue().equals("HSM")) {
            libraryPath.setValue(props.getProperty(LIBRARY_PATH));
            pathTrustStore.set(props.getProperty(TOKEN_CA));
            if (props.getProperty(PASS_TOKEN_CA).equals("")) {
                passTrustStore.set("");
            } else {
                passTrustStore.set(new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(PASS_TOKEN_CA).toCharArray()))));
            }
            pathKeystore.set(props.getProperty(DEFAULT_TOKEN));
        }

        ipOcsp.set(props.getProperty(IP_OCSP));
        portOcsp.set(props.getProperty(PORT_OCSP));

        ipProxy.set(props.getProperty(IP_PROXY));
        portProxy.set(props.getProperty(PORT_PROXY));
        userProxy.set(props.getProperty(USER_PROXY));
        // The proxy password uses the same rule as the store passwords: empty stays empty,
        // anything else is hex-decoded and decrypted.
        if (props.getProperty(PASS_PROXY).equals("")) {
            passProxy.set("");
        } else {
            passProxy.set(new String(Rijndael.decrypt(Hex.decodeHex(props.getProperty(PASS_PROXY).toCharArray()))));
        }

        // These come from the apps list rather than the file, so a load also refreshes them from
        // AdminParameters.
        signMode.set(params.getAppsList().getGenericMode());
        xadesSchema.set(params.getAppsList().getXadesSchema());
        verifyRev.set(params.getAppsList().isVerifyRev());
    }

    /**
     * Carga la configuración de XAdES desde el directorio de configuración por defecto.
     *
     * @throws Exception En el caso de no poder cargar correctamente los datos del fichero de configuración.
     */
    public void loadProperties() throws Exception {
        loadProperties(null);
    }

    /**
     * Exporta la configuración de XAdES al fichero que corresponda. Si no se le pasa ningún valor utiliza el directorio de configuración por defecto.
     *
     * @param fileRoute <code>String</code> con la ruta del directorio de configuración elegido para exportar.
     * @throws Exception En el caso de no poder exportar correctamente los datos del fichero de configuración.
     */
    public void exportProperties(String fileRoute) throws Exception {
        AdminParameters params = AdminParameters.getInstance();
        // The three apps-list settings are pushed back first; they never appear in the text
        // written below.
        params.getAppsList().setGenericMode(signMode.getValue());
        params.getAppsList().setXadesSchema(xadesSchema.getValue());
        params.getAppsList().setVerifyRev(verifyRev.getValue());
        if (fileRoute == null) {
            fileRoute = DIR_CONF_XADES;
        }
        String attr;
        String confFile = fileRoute + FICHERO_CONF_XADES;

        // The text is built by hand instead of with Properties.store, so key order and comment
        // lines are fixed; each value passes through propertiesFormatter for backslash escaping.
        StringBuilder attrFile = new StringBuilder("#Parametros de conexion con el Servidor de Servicios de Firma (Obligatorio)\n");
        propertiesFormatter(attrFile, IP, ip.getValue());
        propertiesFormatter(attrFile, PORT, port.getValue());

        attrFile.append("#Tipo de almacen del que se extraen los certificados. Puede ser FICHERO para el sistema clasico de keystores,\n");
        attrFile.append("#HSM para tarjetas criptograficas o RACF para usar este sistema (solo en z/OS).\n");
        propertiesFormatter(attrFile, STORE_TYPE, storeType.getValue());

        attrFile.append("#Conexion con EDITRAN/OCSP Remoto (Opcional, se rellena si se usa EDITRAN/OCSP de forma remota)\n");
        propertiesFormatter(attrFile, IP_OCSP, ipOcsp.getValue());
        propertiesFormatter(attrFile, PORT_OCSP, portOcsp.getValue());

        attrFile.append("#Uso de proxy para la conexion a Internet. (Opcional, es necesario en el caso de querer usar OCSP o CRL\n#para verificar la revocacion de certificados o para el caso de querer firmar con TimeStamp\n");
        propertiesFormatter(attrFile, IP_PROXY, ipProxy.getValue());
        propertiesFormatter(attrFile, PORT_PROXY, portProxy.getValue());
        propertiesFormatter(attrFile, USER_PROXY, userProxy.getValue());
        // A non-empty password is encrypted, hex-encoded and upper-cased, the reverse of the
        // decoding in loadProperties; for example encrypted bytes 0x0A, 0xFF become "0AFF". An
        // empty or null password is written as an empty value.
        if (passProxy.getValue() != null && !passProxy.getValue().isEmpty()) {
            attr = passProxy.getValue();
            propertiesFormatter(attrFile, PASS_PROXY, Hex.encodeHexString(Rijndael.encrypt(attr.getBytes())).toUpperCase());
        } else {
            propertiesFormatter(attrFile, PASS_PROXY, passProxy.getValue());
        }

        attrFile.append("#Sistema Operativo donde se instala EDITRAN/XAdES. En el caso de Sistemas Operativos Windows, Unix o AS400, su valor debe ser N(No).\n#En el caso de Sistemas Operativos z/OS, su valor debe ser S(Si)\n");
        // The zOS key is always written with the fixed value N, whatever the file held before.
        propertiesFormatter(attrFile, ZOS, "N");

        attrFile.append("#Propiedades del modo FICHERO\n");
        attrFile.append("#TrustStore de las CAs (Obligatorio)\n");
        // Only FICHERO mode writes the shared fields under the trust-store and keystore keys;
        // otherwise those keys are written empty so the file keeps its full layout.
        if (storeType.getValue().equals("FICHERO")) {
            propertiesFormatter(attrFile, PATH_TRUST_STORE, pathTrustStore.getValue());
            if (passTrustStore.getValue() != null && !passTrustStore.getValue().isEmpty()) {
                attr = passTrustStore.getValue();
                propertiesFormatter(attrFile, PASS_TRUST_STORE, Hex.encodeHexString(Rijndael.encrypt(attr.getBytes())).toUpperCase());
            } else {
                propertiesFormatter(attrFile, PASS_TRUST_STORE, passTrustStore.getValue());
            }

            attrFile.append("#KeyStore por defecto (Opcional)\n");
            propertiesFormatter(attrFile, PATH_KEYSTORE, pathKeystore.getValue());
        } else {
            attrFile.append("pathTrustStore=\n");
            attrFile.append("passTrustStore=\n");
            attrFile.append("#KeyStore por defecto (Opcional)\n");
            attrFile.append("pathKeyStore=\n");
        }

        attrFile.append("#Propiedades del modo HSM\n");
        attrFile.append("#Ruta a la libreria nativa del HSM (Obligatorio)\n");
        // The library path is written in every mode, not only HSM.
        propertiesFormatter(attrFile, LIBRARY_PATH, libraryPath.getValue());
        attrFile.append("#Token de las CAs (Obligatorio)\n");
        // HSM mode writes the same shared fields under the CA token, token password and default
        // token keys, encrypting a non-empty password as above.
        if (storeType.getValue().equals("HSM")) {
            propertiesFormatter(attrFile, TOKEN_CA, pathTrustStore.getValue());
            if (passTrustStore.getValue() != null && !passTrustStore.getValue().isEmpty()) {
                attr = passTrustStore.getValue();
                propertiesFormatter(attrFile, PASS_TOKEN_CA, Hex.encodeHexString(Rijndael.encrypt(attr.getBytes())).toUpperCase());
            } else {
                propertiesFormatter(attrFile, PASS_TOKEN_CA, passTrustStore.getValue());
            }

            attrFile.append("#Token de certificados de firma por defecto (Opcional)\n");
            propertiesFormatter(attrFile, DEFAULT_TOKEN, pathKeystore.getValue());
        } else {
            attrFile.append("tokenCA=\n");
            attrFile.append("passTokenCA=\n");
            attrFile.append("#Token de certificados de firma por defecto (Opcional)\n");
            attrFile.append("tokenDefecto=\n");
        }

        // Propiedades del almacen RACF
        attrFile.append("#Propiedades del modo RACF\n");
        // The RACF keys are always written empty; this class holds no fields for them.
        attrFile.append("#Nombre de usuario que accede a los anillos por defecto (Opcional)\n");
        attrFile.append("usuarioDefecto=\n");
        attrFile.append("#Nombre del anillo con los certificados de firma por defecto (Opcional)\n");
        attrFile.append("anilloDefecto=\n");

        // The local write overwrites any existing file and uses the platform default charset.
        if (params.getSshConnection() == null) {
            try (FileWriter writer = new FileWriter(confFile)) {
                writer.write(attrFile.toString());
            }
        } else {
            // The remote stream comes from the SSH connection's setXadesConfiguration and is
            // closed after the write; this method does not itself call connect or disconnect.
            try(final OutputStreamWriter fileWriter = new OutputStreamWriter(params.getSshConnection().setXadesConfiguration())){
                fileWriter.write(attrFile.toString());
            }
        }
    }

    /**
     * Exporta la configuración de XAdES al directorio de configuración por defecto.
     *
     * @throws Exception En el caso de no poder exportar correctamente los datos del fichero de configuración.
     */
    public void exportProperties() throws Exception {
        exportProperties(null);
    }

    /**
     * Copia la variable en el buffer <code>StringBuilder</code> como propiedad para el fichero final.
     *
     * @param propFile <code>StringBuilder</code> con la información a escribir en el fichero.
     * @param key      <code>String</code> con la clave seleccionada.
     * @param value    <code>String</code> con el valor de la propiedad escogida.
     */
    private void propertiesFormatter(StringBuilder propFile, String key, String value) {
        // Backslashes are doubled because Properties.load treats a backslash as an escape; for
        // example C:\certs\ts.jks is written as C:\\certs\\ts.jks and loads back unchanged. A null
        // value is written as an empty one.
        if (value != null && value.contains("\\")) {
            StringBuilder formatedValue = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                formatedValue.append(value.charAt(i));
                // Compares the single character at position i; when it is a backslash a second one
                // is appended right after it.
                if (value.substring(i, i + 1).equals("\\")) {
                    formatedValue.append("\\");
                }
            }
            value = formatedValue.toString();
        } else if (value == null) {
            value = "";
        }
        propFile.append(key + "=" + value + "\n");
    }

    /**
     * Comprueba si existe el directorio de configuración y, si no existe, lo crea.
     *
     * @param configPath <code>String</code> con la ruta del directorio de configuración comprobado.
     * @throws IOException Si hay error al crear el directorio.
     */
    public void checkIfConfigDirExists(String configPath) throws IOException {
        // createDirectories also creates missing parent directories; if the path already exists,
        // even as a plain file, nothing is done.
        File configDir = new File(configPath);
        if (!configDir.exists()) {
            Files.createDirectories(Paths.get(configDir.getAbsolutePath()));
        }
    }

    /**
     * Returns the instance created at class initialization; call loadProperties again to reread
     * the file.
     */
    public static XAdESConfiguration getInstance() {
        return instance;
    }

    public String getIp() {
        return ip.getValue();
    }

    /**
     * Each property getter returns the live property so the UI can bind to it; setters write
     * through that same property, so bound controls update too.
     */
    public StringProperty getIpProperty() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip.setValue(ip);
    }

    public String getPort() {
        return port.getValue();
    }

    public StringProperty getPortProperty() {
        return port;
    }

    public void setPort(String port) {
        this.port.setValue(port);
    }

    public String getStoreType() {
        return storeType.getValue();
    }

    public StringProperty getStoreTypeProperty() {
        return storeType;
    }

    public void setStoreType(String storeType) {
        this.storeType.setValue(storeType);
    }

    public String getLibraryPath() {
        return libraryPath.getValue();
    }

    public StringProperty getLibraryPathProperty() {
        return libraryPath;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath.setValue(libraryPath);
    }

    /**
     * Holds the CA trust-store path in FICHERO mode or the CA token in HSM mode, as chosen by the
     * store type.
     */
    public String getPathTrustStore() {
        return pathTrustStore.getValue();
    }

    public StringProperty getPathTrustStoreProperty() {
        return pathTrustStore;
    }

    public void setPathTrustStore(String pathTrustStore) {
        this.pathTrustStore.setValue(pathTrustStore);
    }

    /**
     * Holds the decrypted trust-store password in FICHERO mode or the CA token password in HSM
     * mode; it is encrypted only when exported.
     */
    public String getPassTrustStore() {
        return passTrustStore.getValue();
    }

    public StringProperty getPassTrustStoreProperty() {
        return passTrustStore;
    }

    public void setPassTrustStore(String passTrustStore) {
        this.passTrustStore.setValue(passTrustStore);
    }

    /**
     * Holds the default keystore path in FICHERO mode or the default signing token in HSM mode.
     */
    public String getPathKeystore() {
        return pathKeystore.getValue();
    }

    public StringProperty getPathKeystoreProperty() {
        return pathKeystore;
    }

    public void setPathKeystore(String pathKeystore) {
        this.pathKeystore.setValue(pathKeystore);
    }

    public String getIpOcsp() {
        return ipOcsp.getValue();
    }

    public StringProperty getIpOcspProperty() {
        return ipOcsp;
    }

    public void setIpOcsp(String ipOcsp) {
        this.ipOcsp.setValue(ipOcsp);
    }

    public String getPortOcsp() {
        return portOcsp.getValue();
    }

    public StringProperty getPortOcspProperty() {
        return portOcsp;
    }

    public void setPortOcsp(String portOcsp) {
        this.portOcsp.setValue(portOcsp);
    }

    public String getIpProxy() {
        return ipProxy.getValue();
    }

    public StringProperty getIpProxyProperty() {
        return ipProxy;
    }

    public void setIpProxy(String ipProxy) {
        this.ipProxy.setValue(ipProxy);
    }

    public String getPortProxy() {
        return portProxy.getValue();
    }

    public StringProperty getPortProxyProperty() {
        return portProxy;
    }

    public void setPortProxy(String portProxy) {
        this.portProxy.setValue(portProxy);
    }

    public String getUserProxy() {
        return userProxy.getValue();
    }

    public StringProperty getUserProxyProperty() {
        return userProxy;
    }

    public void setUserProxy(String userProxy) {
        this.userProxy.setValue(userProxy);
    }

    /**
     * Returns the decrypted proxy password as loaded or set; encryption happens only when the file
     * is written.
     */
    public String getPassProxy() {
        return passProxy.getValue();
    }

    public StringProperty getPassProxyProperty() {
        return passProxy;
    }

    public void setPassProxy(String passProxy) {
        this.passProxy.setValue(passProxy);
    }

    /**
     * Filled from the apps list on load and written back to it on export, never to the properties
     * file.
     */
    public String getSignMode() {
        return signMode.getValue();
    }

    public StringProperty getSignModeProperty() {
        return signMode;
    }

    public void setSignMode(String signMode) {
        this.signMode.setValue(signMode);
    }

    public String getXadesSchema() {
        return xadesSchema.getValue();
    }

    public StringProperty getXadesSchemaProperty() {
        return xadesSchema;
    }

    public void setXadesSchema(String xadesSchema) {
        this.xadesSchema.setValue(xadesSchema);
    }

    /**
     * Like the sign mode and schema, the revocation flag lives in the apps list and only mirrors
     * it here.
     */
    public boolean isVerifyRev() {
        return verifyRev.getValue();
    }

    public BooleanProperty isVerifyRevProperty() {
        return verifyRev;
    }

    public void setVerifyRev(boolean verifyRev) {
        this.verifyRev.setValue(verifyRev);
    }
}
