package models;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Modelo para la lista de usuarios locales.
 */
public class LocalUsersList {

  /** Lista de usuarios locales. */
  private ObservableList<LocalUser> users;

  /**
   * Construye un modelo para la lista de usuarios con un lista vacía.
   */
  public LocalUsersList() {
    this.users = FXCollections.observableArrayList();
  }

  /**
   * Construye un modelo para la lista de usuarios con la lista indicada.
   * @param usuarios Lista de usuarios.
   */
  public LocalUsersList(ObservableList<LocalUser> usuarios) {
    // Keeps the given list itself, not a copy. getUsuarios() returns that same live list, so add()
    // and outside changes are seen by both.
    this.users = usuarios;
  }

  /**
   * Recupera la lista de usuarios.
   * @return Lista de usuarios.
   */
  public ObservableList<LocalUser> getUsuarios() {
    return this.users;
  }

  /**
   * Establece una nueva lista de usuarios.
   * @param usuarios Nueva lista de usuarios.
   */
  public void setUsuarios(ObservableList<LocalUser> usuarios) {
    // References obtained earlier from getUsuarios() no longer reach this model after this call.
    this.users = usuarios;
  }

  /**
   * Agrega un usuario a la lista.
   * @param localUser Usuario a agregar.
   */
  public void add(LocalUser localUser) {
    this.users.add(localUser);
  }

}
