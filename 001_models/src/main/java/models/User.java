package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Modelo de usuario base.
 */
public class User implements JsonSerializable {

  /** Alias del usuario. */
  private StringProperty alias;

  /**
   * Inicializa el alias vacío del usuario.
   */
  public User() {
    this.alias = new SimpleStringProperty("");
  }

  /**
   * Establece el alias del usuario.
   * @param alias Alias del usuario.
   */
  public User(String alias) {
    this.alias = new SimpleStringProperty(alias);
  }

  /**
   * Recupera el alias del usuario.
   * @return Alias del usuario.
   */
  public String getAlias() {
    return alias.getValue();
  }

  /**
   * Recupera la propiedad del alias del usuario.
   * @return Propiedad del alias del usuario.
   */
  public StringProperty getAliasProperty() {
    return alias;
  }

  /**
   * Establece un nuevo alias del usuario.
   * @param alias Alias del usuario.
   */
  public void setAlias(String alias) {
    // Replaces the property object, so listeners on the one from getAliasProperty() miss the new
    // alias. The alias cells write on every key release and show the field only while the alias is
    // empty: a listened value would redraw the cell and swap the field for the label after one key.
    this.alias = new SimpleStringProperty(alias);
  }

  @Override
  public boolean equals(Object obj) {
    // Users are equal when their aliases match ignoring case. "Ana" equals "ANA", even between a
    // LocalUser and a RemoteUser.
    return (obj instanceof User &&
        ((User) obj).getAlias().equalsIgnoreCase(getAlias()));
  }

  @Override
  public int hashCode() {
    // Aliases that differ only in case give the same hash, as they are equal.
    return getAlias().toLowerCase(Locale.ROOT).hashCode();
  }

  @Override
  public String toString() {
    return alias.getValue();
  }

  @Override
  public void write(Json json) {
    json.writeValue("name", alias.getValue());
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    // read() has no default for the name key, so it must exist.
    alias.setValue(jsonData.getString("name"));
  }

}
