package models;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import exceptions.EDITRANNotAllowedException;

import java.util.List;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Usuario asociado a una aplicación.
 *
 */
public class AppUser implements JsonSerializable {

	/** Usuario. */
	private ObjectProperty<LocalUser> user;

	/** Contrafirmante. */
	private ObjectProperty<LocalUser> counterSigner;

	/**
	 * Constructor
	 */
	public AppUser() {
		// Both start empty. user stays null until it is set or read, and counterSigner may stay
		// null.
		this.user = new SimpleObjectProperty<>();
		this.counterSigner = new SimpleObjectProperty<>();
	}

	/**
	 * Getter de user.
	 * 
	 * @return Usuario
	 */
	public LocalUser getUser() {
		return user.getValue();
	}

	/**
	 * Getter de userProperty.
	 * 
	 * @return Propiedad de usuario
	 */
	public ObjectProperty<LocalUser> getUserProperty() {
		return user;
	}

	/**
	 * Setter de user.
	 * 
	 * @param user Usuario a establecer
	 */
	public void setUser(final LocalUser user) {
		this.user.set(user);
	}

	/**
	 * Setter de user.
	 * 
	 * @param user      Usuario a establecer
	 * @param appUsers  Usuarios asociados a la aplicación.
	 * 
	 * @throws EDITRANNotAllowedException Si ya está asociado como firmante o
	 *                                    contrafirmante en esta aplicación.
	 */
	public void setUser(final LocalUser user, final List<AppUser> appUsers) throws EDITRANNotAllowedException {

		// user must not be null. The call fails if that user already appears as signer or
		// counter-signer in any listed entry, including this one if it is in the list.
		for (AppUser appUser : appUsers) {
			if (user.equals(appUser.getUser())) {
				throw new EDITRANNotAllowedException(
						"El usuario " + user + " ya está asociado a esa aplicación.");
			} else if (user.equals(appUser.getCounterSigner())) {
				throw new EDITRANNotAllowedException(
						"El usuario " + user + " ya está asociado a esa aplicación como contrafirmante.");
			}
		}

		this.user.set(user);
	}

	/**
	 * Getter de counterSigner.
	 * 
	 * @return Contrafirmante
	 */
	public LocalUser getCounterSigner() {
		return counterSigner.getValue();
	}

	/**
	 * Getter de counterSignerProperty.
	 * 
	 * @return Propiedad de contrafirmante.
	 */
	public ObjectProperty<LocalUser> getCounterSignerProperty() {
		return counterSigner;
	}

	/**
	 * Setter de counterSigner.
	 * 
	 * @param counterSigner Contrafirmante a establecer
	 */
	public void setCounterSigner(final LocalUser counterSigner) {
		this.counterSigner.set(counterSigner);
	}

	/**
	 * Setter de counterSigner.
	 * 
	 * @param counterSigner Contrafirmante a establecer
	 * @param usersList     Firmantes asociados a la aplicación
	 * 
	 * @throws EDITRANNotAllowedException Si ya está asociado como firmante en esta
	 *                                    aplicación.
	 */
	public void setCounterSigner(final LocalUser counterSigner, final List<LocalUser> usersList)
			throws EDITRANNotAllowedException {

		// Only the given signers are checked, so the same counter-signer may be set on several
		// entries.
		if (usersList.contains(counterSigner)) {
			throw new EDITRANNotAllowedException(
					"El usuario " + counterSigner + " ya está asociado a esa aplicación como firmante.");
		}

		this.counterSigner.set(counterSigner);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AppUser other = (AppUser) obj;
		// Compares the held users, not the property objects. Two entries with nothing set are
		// equal.
		if (counterSigner.getValue() == null) {
			if (other.counterSigner.getValue() != null)
				return false;
		} else if (!counterSigner.getValue().equals(other.counterSigner.getValue()))
			return false;
		if (user.getValue() == null) {
			if (other.user.getValue() != null)
				return false;
		} else if (!user.getValue().equals(other.user.getValue()))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Needs a user to be set, because the alias is read from it.
		return user.getValue().getAlias();
	}

	@Override
	public void write(Json json) {
		// Only aliases are stored. read resolves them against the loaded local users, so aliases
		// must identify users uniquely.
		json.writeValue("name", user.getValue().getAlias());
		// The key is omitted when there is no counter-signer, and read treats it as optional.
		if (counterSigner.getValue() != null) {
			json.writeValue("counterSigner", counterSigner.getValue().getAlias());
		}
	}

	@Override
	public void read(Json json, JsonValue jsonData) {

		// The local users must already be loaded into AdminParameters, or this throws.
		final List<LocalUser> users = AdminParameters.getInstance().getUsers().getLocalUsers();

		String name = jsonData.getString("name");

		// An alias with no matching local user leaves user as null.
		final LocalUser foundUser = users.stream().filter(item -> item.getAlias().equals(name)).findAny()
				.orElse(null);
		user.setValue(foundUser);

		// Defaults to null when the key is absent. In that case counterSigner keeps its current
		// value.
		final String counterSignerName = jsonData.getString("counterSigner", null);

		if (counterSignerName != null) {
			final LocalUser foundCounterSigner = users.stream()
					.filter(item -> item.getAlias().equals(counterSignerName)).findAny().orElse(null);
			counterSigner.setValue(foundCounterSigner);
		}
	}

}
