package models.rules;

import com.esotericsoftware.jsonbeans.Json;
import com.esotericsoftware.jsonbeans.JsonSerializable;
import com.esotericsoftware.jsonbeans.JsonValue;
import com.esotericsoftware.jsonbeans.OutputType;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The rules of one application, identified by "aplicacion_id" and written as the "reglas" array.
 */
public class RuleList implements JsonSerializable {

    private String id;
    private ObservableList<Rule> rules;

    public RuleList() {
        rules = FXCollections.observableArrayList();
    }

    public RuleList(String id) {
        this.id = id;
        rules = FXCollections.observableArrayList();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ObservableList<Rule> getRules() {
        return rules;
    }

    public void addRule(Rule rule) {
        rules.add(rule);
    }

    public void removeRule(Rule rule) {
        rules.remove(rule);
    }

    @Override
    public void write(Json json) {
        json.writeValue("aplicacion_id", id);

        json.writeArrayStart("reglas");
        for (Rule rule : rules) {
            json.writeValue(rule);
        }
        json.writeArrayEnd();
    }

    @Override
    public void read(Json json, JsonValue jsonData) {

        id = jsonData.getString("aplicacion_id");

        // The "reglas" array must be present, because iterating a missing value throws
        // NullPointerException. Each element is parsed again from its JSON text as a Rule (the
        // minimal text of toString would unquote a suffix like "001" into the number 1).
        for(JsonValue value : jsonData.get("reglas")) {
            rules.add(json.fromJson(Rule.class,value.prettyPrint(OutputType.json, 1)));
        }
    }
}
