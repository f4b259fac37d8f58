/*
 * Models one signing rule as JavaFX properties that a UI can bind to, and maps it to and from JSON
 * with Spanish keys through jsonbeans. It holds two user collections: `users` has only the signers
 * outside any group and is the one written to JSON, while `userList` is a flat view of every
 * signer. Grouped signers live in their `RuleGroup`. Both `read` and `createUser` fill the two
 * collections together, and `deleteUser` removes from both. A freshly constructed rule has
 * standard "0", which means no standard and keeps the standard-related keys out of the output.
 */
package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class Rule implements JsonSerializable {

    private IntegerProperty id;
    /**
     * Holds the standard number as text; "0" means no standard, which `read` produces when "norma"
     * is absent and which `write` skips.
     */
    private StringProperty standard;
    private StringProperty nif;
    private StringProperty suffix;
    private IntegerProperty userSigns;
    private IntegerProperty groupSigns;
    /**
     * Holds the signers without a group, the only users `write` emits at rule level under
     * "usuarios".
     */
    private List<RuleUser> users;
    private ObservableList<RuleGroup> groups;
    /**
     * Holds every signer for display and is never serialized; after `read` it holds the ungrouped
     * users first, then each group's users in group order.
     */
    private ObservableList<RuleUser> userList;

    public Rule() {
        id = new SimpleIntegerProperty(0);
        standard = new SimpleStringProperty("0");
        nif = new SimpleStringProperty("");
        suffix = new SimpleStringProperty("");
        userSigns = new SimpleIntegerProperty(0);
        groupSigns = new SimpleIntegerProperty(0);
        users = new ArrayList<>();
        groups = FXCollections.observableArrayList();
        userList = FXCollections.observableArrayList();
    }

    public Rule(Integer id) {
        this.id = new SimpleIntegerProperty(id);
        standard = new SimpleStringProperty("0");
        nif = new SimpleStringProperty("");
        suffix = new SimpleStringProperty("");
        userSigns = new SimpleIntegerProperty(0);
        groupSigns = new SimpleIntegerProperty(0);
        users = new ArrayList<>();
        groups = FXCollections.observableArrayList();
        userList = FXCollections.observableArrayList();
    }

    public Integer getId() {
        return id.getValue();
    }

    public void setId(Integer id) {
        this.id.setValue(id);
    }

    /**
     * Returns the standard text held in `standard`.
     */
    public String getNorma() {
        return standard.getValue();
    }

    public StringProperty getStandardProperty() {
        return standard;
    }

    public void setStandard(String standard) {
        this.standard.setValue(standard);
    }

    public String getNif() {
        return nif.getValue();
    }

    public StringProperty getNifProperty() {
        return nif;
    }

    public void setNif(String nif) {
        this.nif = new SimpleStringProperty(nif);
    }

    public String getSuffix() {
        return suffix.getValue();
    }

    public StringProperty getSuffixProperty() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = new SimpleStringProperty(suffix);
    }

    public Integer getUserSigns() {
        return userSigns.getValue();
    }

    public IntegerProperty getUserSignsProperty() {
        return userSigns;
    }

    public void setUserSigns(Integer userSigns) {
        this.userSigns = new SimpleIntegerProperty(userSigns);
    }

    public Integer getGroupSigns() {
        return groupSigns.getValue();
    }

    public IntegerProperty getGroupSignsProperty() {
        return groupSigns;
    }

    public void setGroupSigns(Integer groupSigns) {
        this.groupSigns = new SimpleIntegerProperty(groupSigns);
    }

    public List<RuleUser> getUsersWithoutGroup(){
        return users;
    }

    public ObservableList<RuleUser> getAllUsers() {
        return userList;
    }

    /**
     * Changes only the ungrouped list and leaves `userList` as it is, unlike `createUser`, which
     * adds to both.
     */
    public void addUser(RuleUser user) {
        users.add(user);
    }

    public void createUser(RuleUser user){
        users.add(user);
        userList.add(user);
    }

    /**
     * Like `addUser`, this affects only the ungrouped list and never `userList`.
     */
    public void removeUser(RuleUser user) {
        users.remove(user);
    }

    /**
     * The user's group back-reference decides where the user is removed from. A grouped user is
     * removed from its `RuleGroup`, and any other user from the ungrouped list; `userList` loses
     * the user in both cases.
     */
    public void deleteUser(RuleUser user){
        userList.remove(user);
        if(user.getGroup() != null) {
            user.getGroup().removeUser(user);
        } else {
            users.remove(user);
        }
    }

    public ObservableList<RuleGroup> getGroups() {
        return groups;
    }

    public void addGroup(RuleGroup group) {
        groups.add(group);
    }

    public void removeGroup(RuleGroup group) {
        groups.remove(group);
    }

    @Override
    public void write(Json json) {
        json.writeValue("n_regla", id.getValue());

        // Writes "norma" and its optional "nif" and "sufijo" only for a real standard. For
        // example, standard "3" with nif "" and suffix "A" writes norma 3 and sufijo "A" and
        // leaves out nif.
        if(!standard.getValue().equals("0")) {
            // `Integer.parseInt` throws `NumberFormatException` if the standard text is not a
            // whole number.
            json.writeValue("norma", Integer.parseInt(standard.getValue()));
            if(nif.getValue() != null && !nif.getValue().isEmpty()) {
                json.writeValue("nif", nif.getValue());
            }
            if(suffix.getValue() != null && !suffix.getValue().isEmpty()) {
                json.writeValue("sufijo", suffix.getValue());
            }
        }

        json.writeValue("firmas_obligatorias", userSigns.getValue());
        json.writeValue("grupos_obligatorios", groupSigns.getValue());

        // Only ungrouped users go here; grouped users are written inside their group's own
        // "usuarios" array.
        json.writeArrayStart("usuarios");
        for (RuleUser user : users) {
            json.writeValue(user);
        }
        json.writeArrayEnd();

        json.writeArrayStart("grupos");
        for (RuleGroup group : groups) {
            json.writeValue(group);
        }
        json.writeArrayEnd();
    }

    @Override
    public void read(Json json, JsonValue jsonData) {
        // "n_regla" is read without a default, unlike the other keys, so it has to be present.
        id.setValue(jsonData.getInt("n_regla"));
        // A missing "norma" becomes 0 and then the text "0", which matches the no-standard value
        // `write` checks for.
        standard.setValue(Integer.toString(jsonData.getInt("norma", 0)));
        nif.setValue(jsonData.getString("nif", null));
        suffix.setValue(jsonData.getString("sufijo", null));
        userSigns.setValue(jsonData.getInt("firmas_obligatorias", 0));
        groupSigns.setValue(jsonData.getInt("grupos_obligatorios", 0));
        // Both loops append to the existing lists without clearing them, so `read` expects a new,
        // empty rule. A missing array simply leaves its list empty.
        if(jsonData.get("usuarios") != null) {
            for(JsonValue user : jsonData.get("usuarios")){
                users.add(json.fromJson(RuleUser.class, user.prettyPrint(OutputType.json,1)));
            }
            userList.addAll(users);
        }

        if(jsonData.get("grupos") != null) {
            for(JsonValue group : jsonData.get("grupos")){
                groups.add(json.fromJson(RuleGroup.class, group.prettyPrint(OutputType.json,1)));
            }

            // userList also holds the users that belong to a group
            for(RuleGroup grupo : groups){
                userList.addAll(grupo.getUsers());
            }

        }
    }
}
