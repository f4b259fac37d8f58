package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Modelo para la lista de usuarios.
 */
public class UsersList implements JsonSerializable {

  /** Lista de usuarios locales. */
  private ObservableList<LocalUser> localUsers;

  /** Lista de usuarios remotos. */
  private ObservableList<RemoteUser> remoteUsers;

  /**
   * Construye un modelo para la lista de usuarios con listas vacías.
   */
  public UsersList() {
    this.localUsers = FXCollections.observableArrayList();
    this.remoteUsers = FXCollections.observableArrayList();
  }

  /**
   * Construye un modelo para la lista de usuarios con las listas indicadas.
   * @param localUsers Lista de usuarios locales.
   * @param remoteUsers Lista de usuarios remotos.
   */
  public UsersList(ObservableList<LocalUser> localUsers, ObservableList<RemoteUser> remoteUsers) {
    // Both lists are kept as given, not copied, so changes through the caller's references show
    // here.
    this.localUsers = localUsers;
    this.remoteUsers = remoteUsers;
  }

  /**
   * Recupera la lista de usuarios locales.
   * @return Lista de usuarios locales.
   */
  public ObservableList<LocalUser> getLocalUsers() {
    return this.localUsers;
  }

  /**
   * Establece la lista de usuarios locales.
   * @param localUsers Lista de usuarios locales.
   */
  public void setLocalUsers(ObservableList<LocalUser> localUsers) {
    this.localUsers = localUsers;
  }

  /**
   * Recupera la lista de usuarios remotos.
   * @return Lista de usuarios remotos.
   */
  public ObservableList<RemoteUser> getRemoteUsers() {
    return this.remoteUsers;
  }

  /**
   * Establece la lista de usuarios remotos.
   * @param remoteUser Lista de usuarios remotos.
   */
  public void setRemoteUsers(ObservableList<RemoteUser> remoteUser) {
    this.remoteUsers = remoteUser;
  }

  /**
   * Agrega un usuario a la lista local.
   * @param localUser Usuarios local.
   */
  public void addLocalUser(LocalUser localUser) {
    this.localUsers.add(localUser);
  }

  /**
   * Agrega un usuario remoto a la lista.
   * @param remoteUser Usuario remoto.
   */
  public void addRemoteUser(RemoteUser remoteUser) {
    this.remoteUsers.add(remoteUser);
  }

  @Override
  public void write(Json json) {
    // Key names must match those read in read(). Local users are written before remote ones.
    json.writeArrayStart("localUsers");
    localUsers.forEach(json::writeValue);
    json.writeArrayEnd();
    json.writeArrayStart("remoteUsers");
    remoteUsers.forEach(json::writeValue);
    json.writeArrayEnd();
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    // Both keys must be present. Entries are appended without clearing, so reading twice into one
    // model duplicates them. Each element is printed back to JSON text and parsed as its class, so
    // LocalUser.read() or RemoteUser.read() runs.
    jsonData.get("localUsers").forEach(user -> localUsers.add(
        json.fromJson(LocalUser.class, user.prettyPrint(OutputType.json, 1))));
    jsonData.get("remoteUsers").forEach(user -> remoteUsers.add(
        json.fromJson(RemoteUser.class, user.prettyPrint(OutputType.json, 1))));
  }

}
