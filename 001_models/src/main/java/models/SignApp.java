package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.Iterator;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import util.JSONParser;

/**
 * Modelo de una aplicación de firma.
 */
public class SignApp extends App {

  /** Plantilla XML. */
  private StringProperty xadesTemplate = new SimpleStringProperty("");

  /** Lista de usuarios. */
  private ObservableList<AppUser> users = FXCollections.observableArrayList();

  /**
   * Recupera el valor de plantilla XML.
   * @return Plantilla XML.
   */
  public String getXadesTemplate() {
    return xadesTemplate.getValue();
  }

  /**
   * Recupera la propiedad de plantilla XML.
   * @return Plantilla XML.
   */
  public StringProperty getXadesTemplateProperty() {
    return xadesTemplate;
  }

  /**
   * Establece el valor de plantilla XML.
   * @param xadesTemplate Nuevo valor de plantilla XML.
   */
  public void setXadesTemplate(String xadesTemplate) {
    this.xadesTemplate.set(xadesTemplate);
  }

  /**
   * Recupera la lista de usuarios de aplicación.
   * @return Lista de usuarios de aplicación.
   */
  public ObservableList<AppUser> getUsers() {
    return users;
  }

  /**
   * Establece la lista de usuarios de aplicación.
   * @param users Lista de usuarios de aplicación.
   */
  public void setUsers(ObservableList<AppUser> users) {
    this.users = users;
  }

  /**
   * Agrega un usuario a la lista.
   * @param user Usuario de aplicación.
   */
  public void addUser(AppUser user) {
    users.add(user);
  }

  /**
   * Elimina un usuario de la lista.
   * @param user Usuario de aplicación.
   */
  public void removeUser(AppUser user) {
    users.remove(user);
  }

  /**
   * Elimina un usuario indicado.
   * @param user Usuario local.
   */
  public void removeUser(LocalUser user) {
    // Users are matched by alias, ignoring case, through User.equals. An entry where the user
    // signs is dropped. An entry where the user only counter-signs stays, with its counter-signer
    // cleared. Iterator.remove deletes during the loop without a ConcurrentModificationException.
    for(final Iterator<AppUser> iterator = this.users.iterator(); iterator.hasNext();) {
      final AppUser appUser = iterator.next();
      if(user.equals(appUser.getUser())) {
        iterator.remove();
      }
      else if(user.equals(appUser.getCounterSigner())) {
        appUser.setCounterSigner(null);
      }
    }
  }

  /**
   * Comprueba si un usuario indicado se encuentra en la lista.
   * @param user Usuario local.
   * @return {@code true} si está en la lista, {@code false} en caso contrario.
   */
  public boolean hasUser(final LocalUser user) {
    // True when the user appears as signer or as counter-signer of any entry.
    return this.users.stream().anyMatch(
        appUser -> user.equals(appUser.getUser()) || user.equals(appUser.getCounterSigner()));
  }

  @Override
  public boolean isMinimalComplete() {
    // PKCS7 modes need only the base checks. Every other mode also needs a non-empty XAdES
    // template.
    if(getSignMode().equals(SignMode.PKCS7_ATTACHED.name()) ||
        getSignMode().equals(SignMode.PKCS7_DETACHED.name())) {
      return super.isMinimalComplete();
    }
    return super.isMinimalComplete() &&
        !getXadesTemplate().isEmpty();
  }

  @Override
  public void write(Json json) {
    super.write(json);

    json.writeValue("template", this.xadesTemplate.getValue());
    json.writeArrayStart("users");
    users.stream().forEach(json::writeValue);
    json.writeArrayEnd();
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    super.read(json, jsonData);

    // template and users must both be present. Doubled backslashes in the template collapse to
    // one (JSONParser.collapseBackslashes), and users are appended to the current list.
    this.xadesTemplate.setValue(JSONParser.collapseBackslashes(jsonData.getString("template")));
    jsonData.get("users").forEach(user -> users.add(
        json.fromJson(AppUser.class, user.prettyPrint(OutputType.json, 1))));
  }

}
