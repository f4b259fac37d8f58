package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import models.rules.RuleList;

import util.JSONParser;

/**
 * Modelo de una aplicación de verificación.
 */
public class VerifyApp extends App {

  /** Política de firma XADES. */
  private StringProperty xadesPolicy = new SimpleStringProperty("");

  /** Lista de reglas de la aplicación. */
  private RuleList ruleList = new RuleList(getName());

  /**
   * Construye una apliación de verificación vacia.
   */
  public VerifyApp() {
    super();
  }

  /**
   * Construye una aplicación de verificación.
   * @param name Nombre de la aplicación.
   * @param txRelated Indica si está relacionada con transacciones.
   * @param signDir Directorio de firmas.
   * @param dataDir Directorio de datos.
   */
  public VerifyApp(String name, boolean txRelated, String signDir, String dataDir) {
    // The rule list field is created after super() returns, so its id is the name passed here.
    super(name, txRelated, signDir, dataDir);
  }

  @Override
  public void setName(String name) {
    // Keeps the rule list id equal to the application name.
    super.setName(name);
    this.ruleList.setId(name);
  }

  /**
   * Recupera la política de firma XAdES.
   * @return Política de firma XAdES.
   */
  public String getXadesPolicy() {
    return xadesPolicy.getValue();
  }

  /**
   * Recupera la propiedad de la política de firma XAdES.
   * @return Política de firma XAdES.
   */
  public StringProperty getXadesPolicyProperty() {
    return xadesPolicy;
  }

  /**
   * Establece una nueva política XAdES de la aplicación.
   * @param xadesPolicy Nueva política XAdES.
   */
  public void setXadesPolicy(String xadesPolicy) {
    this.xadesPolicy = new SimpleStringProperty(xadesPolicy);
  }

  /**
   * Recupera la lista de reglas de la aplicación.
   * @return Lista de reglas de la aplicación.
   */
  public RuleList getRuleList() {
    return ruleList;
  }

  /**
   * Establece una lista de reglas de la aplicación.
   * @param ruleList Nueva lista de reglas de la aplicación.
   */
  public void setRuleList(RuleList ruleList) {
    // The new list keeps its own id. It is not set to this application's name.
    this.ruleList = ruleList;
  }

  @Override
  public void write(Json json) {
    // Only the policy is added to the parent's keys. The rule list is neither written nor read
    // here.
    super.write(json);
    json.writeValue("policy", this.xadesPolicy.getValue());
  }

  @Override
  public void read(Json json, JsonValue jsonData) {
    super.read(json, jsonData);
    // The name is read into its property, so the rule list id follows it here, as in setName.
    this.ruleList.setId(getName());
    // policy must be present. Doubled backslashes collapse to one, as in the other paths.
    this.xadesPolicy.setValue(JSONParser.collapseBackslashes(jsonData.getString("policy")));
  }

}
