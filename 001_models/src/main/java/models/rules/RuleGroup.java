/*
 * Models a named group of signers inside a rule, with its own required signature count and a
 * mandatory flag, as bindable JavaFX properties serialized through jsonbeans. When read from JSON,
 * each contained `RuleUser` is pointed back at this group. `Rule.deleteUser` uses that link to
 * find the list to remove a user from. The text form of a group is its id.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class RuleGroup implements JsonSerializable {

    private StringProperty id;
    private IntegerProperty mandatorySigns;
    private BooleanProperty mandatory;
    /**
     * Holds this group's signers; `Rule` does not list them among its ungrouped users.
     */
    private List<RuleUser> users;

    public RuleGroup() {
        id = new SimpleStringProperty("");
        mandatorySigns = new SimpleIntegerProperty(0);
        mandatory = new SimpleBooleanProperty(false);
        users = new ArrayList<>();
    }

    public String getId() {
        return id.getValue();
    }

    public StringProperty getIdProperty() {
        return id;
    }

    public void setId(String id) {
        this.id = new SimpleStringProperty(id);
    }

    public Integer getMandatorySigns() {
        return mandatorySigns.getValue();
    }

    public IntegerProperty getMandatorySignsProperty() {
        return mandatorySigns;
    }

    public void setMandatorySigns(Integer mandatorySigns) {
        this.mandatorySigns = new SimpleIntegerProperty(mandatorySigns);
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

    /**
     * Does not set the user's group back-reference, so a caller adding a user here must also call
     * `setGroup`.
     */
    public void addUser(RuleUser user) {
        users.add(user);
    }

    public void removeUser(RuleUser user) {
        users.remove(user);
    }

    public List<RuleUser> getUsers() {
        return users;
    }

    @Override
    public void write(Json json) {
        json.writeValue("grupo_id", id.getValue());
        json.writeValue("firmas_obligatorias", mandatorySigns.getValue());
        json.writeValue("obligatorio", mandatory.getValue());

        // The array is always written, even when empty, which suits `read` because it iterates
        // "usuarios" without a null check.
        json.writeArrayStart("usuarios");
        for (RuleUser user : users) {
            json.writeValue(user);
        }
        json.writeArrayEnd();
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // None of these three keys has a default, so each has to be present in the group's JSON.
        id.setValue(jsonData.getString("grupo_id"));
        mandatorySigns.setValue(jsonData.getInt("firmas_obligatorias"));
        mandatory.setValue(jsonData.getBoolean("obligatorio"));
        // Iterating the result of `get` when "usuarios" is missing would throw
        // `NullPointerException`, since the loop has no null check.
        for(JsonValue user : jsonData.get("usuarios")) {
            RuleUser ruleUser = json.fromJson(RuleUser.class, user.prettyPrint(OutputType.json,1));
            // Sets the back-reference that `Rule.deleteUser` relies on, because `RuleUser.read`
            // does not set it.
            ruleUser.setGroup(this);
            users.add(ruleUser);
        }
    }

    @Override
    public String toString(){
        return getId();
    }
}
