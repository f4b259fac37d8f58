package models;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Modelo para la lista de usuarios remotos.
 */
public class RemoteUsersList {

  /** Lista de usuarios remotos. */
  private ObservableList<RemoteUser> usuarios;

  /**
   * Inicializa un lista de usuarios remotos vacia.
   */
  public RemoteUsersList() {
    this.usuarios = FXCollections.observableArrayList();
  }

  /**
   * Inicializa la lista de usuarios con una lista indicada.
   * @param remoteUsers Lista de usuarios remotos.
   */
  public RemoteUsersList(ObservableList<RemoteUser> remoteUsers) {
    // Stores the given list itself, not a copy. getUsuarios() returns this same live list, and
    // add() changes it.
    this.usuarios = remoteUsers;
  }

  /**
   * Recupera la lista de usuarios remotos.
   * @return Lista de usuarios remotos.
   */
  public ObservableList<RemoteUser> getUsuarios() {
    return this.usuarios;
  }

  /**
   * Establece la lista de usuarios remotos.
   * @param usuarios Lista de usuarios remotos.
   */
  public void setUsuarios(ObservableList<RemoteUser> usuarios) {
    // References obtained earlier from getUsuarios() stop reaching this model after this call.
    this.usuarios = usuarios;
  }

  /**
   * Agrega un nuevo usuario remoto.
   * @param remoteUser Usuario remoto.
   */
  public void add(RemoteUser remoteUser) {
    this.usuarios.add(remoteUser);
  }
}
