package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import util.JSONParser;

/**
 * Modelo para la lista de aplicaciones.
 */
public class AppsList implements JsonSerializable {

  /** Aplicaciones de verificación. */
  private ObservableList<VerifyApp> verifyApps;

  /** Aplicaciones de firma. */
  private ObservableList<SignApp> signApps;

  /** Formato de firma. */
  private String genericMode;

  /** Esquema XML. */
  private String genericXadesSchema;

  /** Verificación de revocación seleccionada. */
  private boolean genericVerifyRev;

  /**
   * Construye un modelo con las listas de aplicaciones vacías.
   */
  public AppsList() {
    this.verifyApps = FXCollections.observableArrayList();
    this.signApps = FXCollections.observableArrayList();
  }

  /**
   * Construye un modelo a partir de las listas de aplicaciones de verificación y firma.
   * @param verifyApps Aplicaciones de verificación.
   * @param signApps Aplicaciones de firma.
   */
  public AppsList(ObservableList<VerifyApp> verifyApps, ObservableList<SignApp> signApps) {
    // The given lists are stored as they are, not copied, so later changes through either
    // reference show in this model.
    this.verifyApps = verifyApps;
    this.signApps = signApps;
  }

  /**
   * Agrega una aplicación.
   * @param app Aplicación a agregar.
   */
  public void addApp(App app) {
    // Anything that is not a SignApp is cast to VerifyApp, so an App of any other subtype throws
    // ClassCastException here.
    if(app instanceof SignApp) {
      signApps.add((SignApp) app);
    }
    else {
      verifyApps.add((VerifyApp) app);
    }
  }

  /**
   * Borra una aplicación de verificación.
   * @param index Indice de la aplicación a borrar.
   */
  public void deleteVerifyApp(int index) {
    // Throws IndexOutOfBoundsException when index is outside 0..size-1; the same holds for
    // deleteSignApp.
    verifyApps.remove(index);
  }

  /**
   * Borra una aplicación de firma.
   * @param index Indice de la aplicación a borrar.
   */
  public void deleteSignApp(int index) {
    signApps.remove(index);
  }

  /**
   * Recupera las aplicaciones de verificación.
   * @return Lista de aplicaciones de verificación.
   */
  public ObservableList<VerifyApp> getVerifyApps() {
    return this.verifyApps;
  }

  /**
   * Establece las aplicaciones de verificación.
   * @param verifyApps Aplicaciones de verificación
   */
  public void setVerifyApps(ObservableList<VerifyApp> verifyApps) {
    this.verifyApps = verifyApps;
  }

  /**
   * Recupera las aplicaciones de firma.
   * @return Lista de aplicaciones de firma.
   */
  public ObservableList<SignApp> getSignApps() {
    return this.signApps;
  }

  /**
   * Establece las aplicaciones de firma.
   * @param signApps Aplicaciones de firma.
   */
  public void setSignApps(ObservableList<SignApp> signApps) {
    this.signApps = signApps;
  }

  /**
   * Devuelve la lista con todas las aplicaciones.
   * @return Lista de aplicaciones.
   */
  public List<App> getAllApps() {
    // A new list on each call, with sign apps first and then verification apps. Adding to it does
    // not change this model.
    List<App> allApps = new ArrayList<>();
    allApps.addAll(signApps);
    allApps.addAll(verifyApps);
    return allApps;
  }

  /**
   * Devuelve el modo genérico.
   * @return Devuelve el modo genérico seleccionado.
   */
  public String getGenericMode() {
    return genericMode;
  }

  /**
   * Establece el formato para la firma genérica.
   * @param signMode Formato de firma.
   */
  public void setGenericMode(String signMode) {
    this.genericMode = signMode;
  }

  /**
   * Devuelve el esquema XML de la plantilla.
   * @return Esquema XML.
   */
  public String getXadesSchema() {
    return genericXadesSchema;
  }

  /**
   * Establece el esquema XML de la firma genérica.
   * @param xadesSchema Esquema XML.
   */
  public void setXadesSchema(String xadesSchema) {
    this.genericXadesSchema = xadesSchema;
  }

  /**
   * Indica si la verificación de certificados está activa.
   * @return {@code true} si verifica el certificado, {@code false} en caso contrario.
   */
  public boolean isVerifyRev() {
    return this.genericVerifyRev;
  }

  /**
   * Activar o desactivar la verificación de certificados.
   * @param verifyRev {@code true} si verifica el certificado, {@code false} en caso contrario.
   */
  public void setVerifyRev(boolean verifyRev) {
    this.genericVerifyRev = verifyRev;
  }

  @Override
  public void write(Json json) {
    // Key names here must match those read back in read().
    json.writeArrayStart("verifyApps");
    verifyApps.forEach(json::writeValue);
    json.writeArrayEnd();
    json.writeArrayStart("signApps");
    signApps.forEach(json::writeValue);
    json.writeArrayEnd();
    json.writeObjectStart("signDefault");
    json.writeValue("signMode", this.genericMode);
    json.writeValue("template", this.genericXadesSchema);
    json.writeValue("verifyRevoked", this.genericVerifyRev);
    json.writeObjectEnd();
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    // Entries are appended to the current lists, which are not cleared first. Each entry is
    // printed back to JSON text and parsed as its own class so that its read() runs. The
    // verifyApps, signApps and signDefault keys must be present.
    jsonData.get("verifyApps").forEach(app -> verifyApps.add(
        json.fromJson(VerifyApp.class, app.prettyPrint(OutputType.json, 1))));
    jsonData.get("signApps").forEach(app -> signApps.add(
        json.fromJson(SignApp.class, app.prettyPrint(OutputType.json, 1))));

    final JsonValue signDefault = jsonData.get("signDefault");
    // Inside signDefault every key is optional. A missing sign mode or template becomes an empty
    // string, and a missing revocation flag becomes false.
    this.genericMode = signDefault.getString("signMode", "");
    // Doubled backslashes in the template collapse to one (JSONParser.collapseBackslashes).
    this.genericXadesSchema = JSONParser.collapseBackslashes(signDefault.getString("template", ""));
    this.genericVerifyRev = signDefault.getBoolean("verifyRevoked", false);
  }

}
