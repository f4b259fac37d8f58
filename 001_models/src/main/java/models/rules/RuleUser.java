/*
 * Models one signer within a rule or group: the remote user, an optional counter signer, an amount
 * type and amount, and a mandatory flag. On writing, the signer is emitted by alias together with
 * its DN in a one-element "dns" array. On reading, the alias and the counter-signer DN are
 * resolved against the remote users held by the `AdminParameters` singleton, so that list must be
 * loaded before any rule JSON is parsed. The group link is not serialized; `RuleGroup.read` sets
 * it.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import models.AdminParameters;
import models.RemoteUser;

public class RuleUser implements JsonSerializable {

    private ObjectProperty<RemoteUser> user;
    /**
     * Holds a plain field rather than a property; it is null for ungrouped signers and is set by
     * `RuleGroup.read` or `setGroup`.
     */
    private RuleGroup group;
    private StringProperty valueType;
    private LongProperty value;
    private BooleanProperty mandatory;
    private ObjectProperty<RemoteUser> counterSigner;

    public RuleUser() {
        user = new SimpleObjectProperty<>();
        valueType = new SimpleStringProperty("");
        value = new SimpleLongProperty(0);
        mandatory = new SimpleBooleanProperty(false);
        counterSigner = new SimpleObjectProperty<>();
    }

    public RemoteUser getUser() {
        return user.getValue();
    }

    public ObjectProperty<RemoteUser> getUserProperty() {
        return user;
    }

    public void setUser(RemoteUser user) {
        this.user.set(user);
    }

    public RuleGroup getGroup() {
        return group;
    }

    public void setGroup(RuleGroup grupo) {
        group = grupo;
    }

    public String getValueType() {
        return valueType.getValue();
    }

    public StringProperty getValueTypeProperty() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType.set(valueType);
    }

    public Long getValue() {
        return value.getValue();
    }

    public LongProperty getValueProperty() {
        return value;
    }

    public void setValue(Long value) {
        this.value = new SimpleLongProperty(value);
    }

    public Boolean getMandatory() {
        return mandatory.getValue();
    }

    public BooleanProperty getMandatoryProperty() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory.setValue(mandatory);
    }

    public RemoteUser getCounterSigner() {
        return counterSigner.getValue();
    }

    public ObjectProperty<RemoteUser> getCounterSignerProperty() {
        return counterSigner;
    }

    public void setCounterSigner(RemoteUser counterSigner) {
        this.counterSigner.set(counterSigner);
    }

    @Override
    public void write(Json json) {
        // The signer must be set before writing, because both its alias and its DN are read here.
        json.writeValue("usuario_id", user.getValue().getAlias());

        // The DN is wrapped as an array holding a single object, `[{"dn": ...}]`; the counter
        // signer uses the same shape.
        json.writeArrayStart("dns");
        json.writeObjectStart();
        json.writeValue("dn", user.getValue().getDN());
        json.writeObjectEnd();
        json.writeArrayEnd();

        // The "dns_contrafirma" key is present only when a counter signer is set, which matches
        // the null check in `read`.
        if(counterSigner.getValue() != null) {
            json.writeArrayStart("dns_contrafirma");
            json.writeObjectStart();
            json.writeValue("dn", counterSigner.getValue().getDN());
            json.writeObjectEnd();
            json.writeArrayEnd();
        }

        // An empty or null amount type is left out entirely; `read` turns a missing "tipo_importe"
        // into null.
        if(valueType.getValue() != null && !valueType.getValue().isEmpty()) {
            json.writeValue("tipo_importe", valueType.getValue());
        }
        // An amount of 0 is not written. It still round-trips, because `read` defaults a missing
        // "importe" to 0.
        if(value.getValue() != 0L) {
            json.writeValue("importe", value.getValue());
        }
        json.writeValue("firma_obligatoria", mandatory.getValue());
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // This is the same list used for both the alias lookup and the DN lookup below.
        List<RemoteUser> users = AdminParameters.getInstance().getUsers().getRemoteUsers();

        // users are matched by alias, the counter signer by DN
        String id = jsonData.getString("usuario_id");
        // If no alias matches, the user stays null. If several remote users share an alias,
        // `findAny` may return any one of them.
        RemoteUser foundUser = users.stream()
                .filter(x -> x.getAlias().equals(id))
                .findAny()
                .orElse(null);

        user.setValue(foundUser);

        valueType.setValue(jsonData.getString("tipo_importe", null));
        value.setValue(jsonData.getLong("importe", 0));
        mandatory.setValue(jsonData.getBoolean("firma_obligatoria", false));

        if(jsonData.get("dns_contrafirma") != null) {
            // Only the first entry of "dns_contrafirma" is used. If it has no "dn", `counterDn` is
            // null, no `equals` call matches, and the counter signer becomes null.
            String counterDn = jsonData.get("dns_contrafirma").get(0).getString("dn", null);

            RemoteUser foundCounterUser = users.stream()
                    .filter(x -> x.getDN().equals(counterDn))
                    .findAny()
                    .orElse(null);

            counterSigner.setValue(foundCounterUser);
        }
    }
}
