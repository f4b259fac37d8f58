package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modelo para un usuario remoto.
 */
public class RemoteUser extends User {

  /** DN del usuario remoto. */
  private StringProperty dn;

  /**
   * Inicializa el usuario con valor vacio en campo DN.
   */
  public RemoteUser() {
    super();
    this.dn = new SimpleStringProperty("");
  }

  /**
   * Construye un usuario remoto con un alias y DN.
   * @param alias Alias del usario remoto.
   * @param dn DN del usario remoto.
   */
  public RemoteUser(String alias, String dn) {
    super(alias);
    this.dn = new SimpleStringProperty(dn);
  }

  /**
   * Recupera el DN del usuario.
   * @return DN del usuario.
   */
  public String getDN() {
    return this.dn.getValue();
  }

  /**
   * Recupera la propiedad del DN del usuario.
   * @return Propiedad del DN del usuario.
   */
  public StringProperty getDNProperty() {
    return this.dn;
  }

  /**
   * Establece un nuevo DN del usuario.
   * @param dn Nuevo DN del usuario.
   */
  public void setDN(String dn) {
    // Replaces the property object, so listeners on the one returned earlier by getDNProperty() do
    // not see the new DN.
    this.dn = new SimpleStringProperty(dn);
  }

  @Override
  public void write(Json json) {
    // The parent writes the name key first.
    super.write(json);
    json.writeValue("dn", this.dn.getValue());
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    super.read(json, jsonData);
    // dn is read without a default, so the key must exist. Unlike the paths in other models,
    // backslashes are kept as stored.
    this.dn.setValue(jsonData.getString("dn"));
  }

}
