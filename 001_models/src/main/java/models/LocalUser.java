package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import util.JSONParser;

/**
 * Modelo de usuario local.
 */
public class LocalUser extends User {

  /** Alamacen de claves del usuario. */
  private StringProperty keystorePath;

  /** Alias del certificado del usuario. */
  private StringProperty certificateAlias;

  /** Indica si el usuario es administrador o no lo es. */
  private BooleanProperty administrator;

  /** Contraseña del usuario. */
  private String password;

  /**
   * Inicializa con valores vacíos.
   */
  public LocalUser() {
    super();
    this.keystorePath = new SimpleStringProperty("");
    this.certificateAlias = new SimpleStringProperty("");
    this.administrator = new SimpleBooleanProperty(false);
  }

  /**
   * Inicializa con los valores indicados.
   * @param alias Alias del usuario.
   * @param keyStorePath Ruta del almacen de claves del usuario.
   * @param certificateAlias Alias del certificado del usuario.
   * @param administrator Indica si el usuario es administrador o no.
   */
  public LocalUser(String alias, String keyStorePath, String certificateAlias, boolean administrator) {
    super(alias);
    this.keystorePath = new SimpleStringProperty(keyStorePath);
    this.certificateAlias = new SimpleStringProperty(certificateAlias);
    this.administrator = new SimpleBooleanProperty(administrator);
  }

  /**
   * Recupera la ruta del almacén de claves.
   * @return Ruta del almacen de claves.
   */
  public String getKeystorePath() {
    return keystorePath.getValue();
  }

  /**
   * Recupera la propiedad de la ruta del almacén de claves.
   * @return Propiedad de la ruta del almacen de claves.
   */
  public StringProperty getKeyStorePathProperty() {
    return this.keystorePath;
  }

  /**
   * Establece la nueva ruta del almacén de claves.
   * @param keystorePath Nueva ruta del almacen de claves.
   */
  public void setKeystorePath(String keystorePath) {
    this.keystorePath.set(keystorePath);
  }

  /**
   * Recupera el alias del certificado del usuario.
   * @return Alias del certificado del usuario.
   */
  public String getCertificateAlias() {
    return certificateAlias.getValue();
  }

  /**
   * Recupera la propiedad del alias del certificado del usuario.
   * @return Propiedad del Alias del certificado del usuario.
   */
  public StringProperty getCertificateAliasProperty() {
    return this.certificateAlias;
  }

  /**
   * Establece un nuevo alias de certificado.
   * @param certificateAlias Nuevo alias de certificado.
   */
  public void setCertificateAlias(String certificateAlias) {
    this.certificateAlias.set(certificateAlias);
  }

  /**
   * Indica si el usuario es administrador o no lo es.
   * @return {@code true} si es adminsitrador, {@code false} en caso contrario.
   */
  public boolean isAdministrator() {
    return administrator.getValue();
  }

  /**
   * Indica si el usuario es administrador o no lo es.
   * @return Propiedad del administrador.
   */
  public BooleanProperty isAdministratorProperty() {
    return this.administrator;
  }

  /**
   * Establece un nuevo valor para el administrator.
   * @param administrator Nuevo valor para el administrator.
   */
  public void setAdministrator(boolean administrator) {
    this.administrator.set(administrator);
  }

  /**
   * Recupera la contraseña del usuario.
   * @return Contraseña del usuario.
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Establece la contraseña del usuario.
   * @param password Contraseña del usuario.
   */
  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public void write(Json json) {
    super.write(json);
    json.writeValue("keystore", this.keystorePath.getValue());
    json.writeValue("alias", this.certificateAlias.getValue());
    // The administrator flag and password are written only for administrators. For other users
    // both keys are left out, and read() then gives false and null.
    if(isAdministrator()) {
      json.writeValue("administrator", this.administrator.getValue());
      json.writeValue("password", this.password);
    }
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    // The parent reads the name key first.
    super.read(json, jsonData);
    // keystore and alias are read with no default, so both keys must exist. Doubled backslashes in
    // the path collapse to one (JSONParser.collapseBackslashes).
    this.keystorePath.setValue(JSONParser.collapseBackslashes(jsonData.getString("keystore")));
    this.certificateAlias.setValue(jsonData.getString("alias"));
    this.administrator.setValue(jsonData.getBoolean("administrator", false));
    // A missing password stays null, not an empty string.
    this.password = jsonData.getString("password", null);
  }

}
