package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import util.JSONParser;

/**
 * Aplicación.
 *
 */
public class App implements JsonSerializable {

	/** Nombre. */
	private StringProperty name;

	/** Modo de firma. */
	private StringProperty signMode;

	/** Ruta de firma. */
	private StringProperty signDir;

	/** Ruta de datos. */
	private StringProperty dataDir;

	/** Verificar revocado. */
	private BooleanProperty verify;

	/** Relacionado con transacciones. */
	private BooleanProperty txRelated;

	/**
	 * Constructor.
	 */
	public App() {
		// Empty strings rather than nulls, so isMinimalComplete can call isEmpty without a null
		// check.
		this.name = new SimpleStringProperty("");
		this.signMode = new SimpleStringProperty("");
		this.signDir = new SimpleStringProperty("");
		this.dataDir = new SimpleStringProperty("");
		this.verify = new SimpleBooleanProperty(false);
		this.txRelated = new SimpleBooleanProperty(false);
	}

	/**
	 * Constructor.
	 * 
	 * @param name       Nombre de la aplicación
	 * @param txRelated  Relacionada con transacciones
	 * @param signDir    Path donde almacenar los ficheros firmados
	 * @param dataDir    Path donde se almacenan los ficheros a firmar
	 */
	public App(final String name, final boolean txRelated, final String signDir, final String dataDir) {
		// Values are stored as given. A null name or directory would make isMinimalComplete throw.
		this.name = new SimpleStringProperty(name);
		this.signMode = new SimpleStringProperty("");
		this.verify = new SimpleBooleanProperty(false);
		this.txRelated = new SimpleBooleanProperty(txRelated);
		this.signDir = new SimpleStringProperty(signDir);
		this.dataDir = new SimpleStringProperty(dataDir);
	}

	/**
	 * Getter de name.
	 * 
	 * @return Nombre de la aplicación
	 */
	public String getName() {
		return name.getValue();
	}

	/**
	 * Getter de nameProperty.
	 * 
	 * @return Propiedad de nombre de la aplicación
	 */
	public StringProperty getNameProperty() {
		return name;
	}

	/**
	 * Setter de name.
	 * 
	 * @param name Nombre a establecer
	 */
	public void setName(final String name) {
		this.name = new SimpleStringProperty(name);
	}

	/**
	 * Getter de signMode.
	 * 
	 * @return Modo de firma
	 */
	public String getSignMode() {
		return signMode.getValue();
	}

	/**
	 * Getter de signModeProperty.
	 * 
	 * @return Propiedad de modo de firma
	 */
	public StringProperty getSignModeProperty() {
		return signMode;
	}

	/**
	 * Setter de signMode.
	 * 
	 * @param signMode Nombre del modo de firma
	 */
	public void setSignMode(final String signMode) {
		this.signMode.set(signMode);
	}

	/**
	 * Getter de signDir.
	 * 
	 * @return Directorio de firma
	 */
	public String getSignDir() {
		return signDir.getValue();
	}

	/**
	 * Getter de signDirProperty.
	 * 
	 * @return Propiedad de directorio de firma
	 */
	public StringProperty getSignDirProperty() {
		return signDir;
	}

	/**
	 * Setter de signDir.
	 * 
	 * @param signDir Directorio de firma a establecer
	 */
	public void setSignDir(final String signDir) {
		this.signDir.set(signDir);
	}

	/**
	 * Getter de dataDir.
	 * 
	 * @return Directorio de datos
	 */
	public String getDataDir() {
		return dataDir.getValue();
	}

	/**
	 * Getter de dataDirProperty.
	 * 
	 * @return Propiedad de directorio de datos
	 */
	public StringProperty getDataDirProperty() {
		return dataDir;
	}

	/**
	 * Setter de dataDir.
	 * 
	 * @param dataDir Directorio de datos a establecer
	 */
	public void setDataDir(final String dataDir) {
		this.dataDir.set(dataDir);
	}

	/**
	 * Getter de verify.
	 * 
	 * @return Verificar revocado
	 */
	public boolean isVerify() {
		return verify.getValue();
	}

	/**
	 * Getter de verifyProperty.
	 * 
	 * @return Propiedad de verificar revocado
	 */
	public BooleanProperty isVerifyProperty() {
		return verify;
	}

	/**
	 * Setter de verify.
	 * 
	 * @param verify Verificar revocado
	 */
	public void setVerify(boolean verify) {
		this.verify.set(verify);
	}

	/**
	 * Getter de txRelated.
	 * 
	 * @return Relacionada con transacciones
	 */
	public boolean isTxRelated() {
		return txRelated.getValue();
	}

	/**
	 * Getter de txRelatedProperty.
	 * 
	 * @return Propiedad de relacionado con transacciones
	 */
	public BooleanProperty isTxRelatedProperty() {
		return txRelated;
	}

	/**
	 * Setter de txRelated.
	 * 
	 * @param txRelated Relacionada con transacciones
	 */
	public void setTxRelated(boolean txRelated) {
		this.txRelated.set(txRelated);
	}

	/**
	 * Determina si el ítem es mínimo, es decir, tiene los campos con valor.
	 * 
	 * @return <code>true</code> si los campos tienen valor, <code>false</code> en
	 *         caso contrario.
	 */
	public boolean isMinimalComplete() {
		// All four text fields must be non-empty. The verify and txRelated flags are not part of
		// this check.
		return !getName().isEmpty() && !getSignMode().isEmpty() && !getSignDir().isEmpty() && !getDataDir().isEmpty();
	}

	@Override
	public int hashCode() {
		// Uses only the name field, the same field equals compares, so equal apps give equal
		// hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		App other = (App) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The name is the text shown wherever an App is rendered through toString.
		return getName();
	}

	@Override
	public void write(Json json) {
		// Key names differ from the field names: dataDir is written as "dataDirectory" and
		// txRelated as "associated". read uses the same keys, so change both together.
		json.writeValue("name", name.getValue());
		json.writeValue("signMode", signMode.getValue());
		json.writeValue("dataDirectory", dataDir.getValue());
		json.writeValue("signDirectory", signDir.getValue());
		json.writeValue("verifyRevoked", verify.getValue());
		json.writeValue("associated", txRelated.getValue());		
	}

	@Override
	public void read(Json json, JsonValue jsonData) {
		// Fills the existing properties with set instead of replacing them, so bindings made
		// earlier stay attached.
		name.set(jsonData.getString("name"));
		signMode.set(jsonData.getString("signMode"));
		// Doubled backslashes in the directories collapse to one (JSONParser.collapseBackslashes).
		dataDir.set(JSONParser.collapseBackslashes(jsonData.getString("dataDirectory")));
		signDir.set(JSONParser.collapseBackslashes(jsonData.getString("signDirectory")));
		verify.set(jsonData.getBoolean("verifyRevoked"));
		txRelated.set(jsonData.getBoolean("associated"));
	}

}
