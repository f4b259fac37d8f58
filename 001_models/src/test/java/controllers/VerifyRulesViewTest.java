/*
 * Drives VerifyRulesView.fxml for one verify app over three remote users, creating rules and
 * filling the rule columns, the users table and the groups table. The first test follows a rule
 * from norma and NIF through users, groups, amount and counter-signers, checks the refusals for
 * duplicate roles, then writes and reads the rules as JSON. The second checks that rows move
 * between groups and that deleting a row leaves the row shifting into its place showing its own
 * counter-signer. cell, choose and click come from the support class; combo and row find a cell's
 * combo and a table row by index. reglas/APP1.json is deleted before and after each test.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxSteps.cell;
import static testsupport.FxSteps.choose;
import static testsupport.FxSteps.click;
import static testsupport.FxSteps.closeAlert;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppsList;
import models.RemoteUser;
import models.UsersList;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleUser;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import util.JSONParser;

@ExtendWith(ApplicationExtension.class)
class VerifyRulesViewTest {

    /**
     * The app under edit; the controller changes this same object, so assertions read it directly.
     */
    private final VerifyApp app = new VerifyApp("APP1", false, "firmas", "datos");
    private FXMLLoader loader;

    @Start
    void start(Stage stage) throws Exception {
        UsersList users = new UsersList();
        for (String alias : List.of("ana", "luis", "eva")) {
            users.addRemoteUser(new RemoteUser(alias, "CN=" + alias));
        }
        AdminParameters.getInstance().setUsers(users);
        AdminParameters.getInstance().setAppsList(new AppsList());
        loader = new FXMLLoader(getClass().getResource("/views/VerifyRulesView.fxml"));
        stage.setScene(new Scene(loader.load(), 1200, 800));
        // The controller gets its app after load, since the rules table is filled from it.
        loader.<VerifyRulesController>getController().setApp(app);
        stage.show();
    }

    @Test
    void rulesWithUsersGroupsAmountsAndCounterSigners(FxRobot robot) throws Exception {
        // Two clicks make two rules, numbered 1 and 2 in creation order.
        click(robot, "#addRuleBtn", 2);
        List<Rule> rules = app.getRuleList().getRules();
        assertEquals(List.of(1, 2), rules.stream().map(Rule::getId).toList());

        // NIF and suffix stay disabled while the norma is "Sin norma".
        TableColumn<?, ?> nif = column("nifColumn");
        TableColumn<?, ?> suffix = column("suffixColumn");
        assertTrue(cell(robot, nif, 0).getGraphic().isDisabled());
        // Choosing norma "34" enables only that rule's NIF; rule 2, still without a norma, keeps
        // its suffix disabled.
        choose(robot, (ComboBox<?>) cell(robot, column("ruleStandardColumn"), 0).getGraphic(), "34");
        assertEquals("34", rules.get(0).getNorma());
        assertFalse(cell(robot, nif, 0).getGraphic().isDisabled());
        assertTrue(cell(robot, suffix, 1).getGraphic().isDisabled());
        // ENTER commits the typed value into the rule.
        robot.clickOn(cell(robot, nif, 0).getGraphic()).write("B12345678").type(KeyCode.ENTER);
        robot.clickOn(cell(robot, suffix, 0).getGraphic()).write("001").type(KeyCode.ENTER);
        assertEquals("B12345678", rules.get(0).getNif());
        assertEquals("001", rules.get(0).getSuffix());

        // Clicking the rule opens its users.
        Rule rule = rules.get(0);
        // Selecting a cell of rule 1 opens its users table.
        robot.clickOn(cell(robot, nif, 0));
        click(robot, "#addUserBtn", 2);
        TableView<?> users = robot.lookup("#usersTable").queryAs(TableView.class);
        assertTrue(row(robot, users, 0).getStyle().contains("palegreen"), "a row without user is highlighted");
        // Combo arguments are column then row: column 0 is the user, 1 the group, 3 the value
        // type, 5 the counter-signer.
        choose(robot, combo(robot, users, 0, 0), "ana");
        choose(robot, combo(robot, users, 0, 1), "ana");
        // ana already signs row 0 without a group, so choosing her again on row 1 is refused and
        // the row stays without a user.
        closeAlert(robot, "El usuario ya está asociado a la regla\ncomo usuario sin grupo");
        assertNull(rule.getAllUsers().get(1).getUser());
        assertNull(combo(robot, users, 0, 1).getValue());
        choose(robot, combo(robot, users, 0, 1), "luis");

        // A new group, then luis joins it.
        robot.clickOn("#groupBtn").clickOn("#addGroupBtn");
        TableView<?> groups = robot.lookup("#groupsTable").queryAs(TableView.class);
        robot.clickOn(cell(robot, groups.getColumns().get(0), 0).getGraphic()).write("G1");
        robot.clickOn("#usersBtn");
        users = robot.lookup("#usersTable").queryAs(TableView.class);
        // Column 1, row 1 puts luis's row into G1, moving it from the ungrouped list to the group.
        choose(robot, combo(robot, users, 1, 1), "G1");
        RuleUser anaRow = rule.getAllUsers().get(0);
        RuleUser luisRow = rule.getAllUsers().get(1);
        assertEquals("G1", luisRow.getGroup().getId());
        assertEquals(List.of(luisRow), rule.getGroups().get(0).getUsers());
        assertEquals(List.of(anaRow), rule.getUsersWithoutGroup());

        // Import type and amount, then the counter-signers.
        choose(robot, combo(robot, users, 3, 0), "Importe Total");
        // The label "Importe Total" is stored as the code "IT".
        assertEquals("IT", anaRow.getValueType());
        // A double click opens the amount editor; one character is erased before typing 500.
        robot.doubleClickOn(cell(robot, users.getColumns().get(4), 0));
        robot.clickOn(cell(robot, users.getColumns().get(4), 0).getGraphic()).eraseText(1).write("500");
        assertEquals(500L, anaRow.getValue());
        choose(robot, combo(robot, users, 5, 0), "eva");
        assertEquals("eva", anaRow.getCounterSigner().getAlias());
        // ana is already a signer of this rule, so she is refused as luis's counter-signer and
        // none is set.
        choose(robot, combo(robot, users, 5, 1), "ana");
        closeAlert(robot, "El usuario ya está asociado a la regla\ncomo firmante");
        assertNull(luisRow.getCounterSigner());

        // Saved and read back as the next start does.
        JSONParser.writeRules(List.of(app));
        // A fresh app with the same name reads the file back as a new start would, so every
        // checked value comes from the JSON.
        VerifyApp next = new VerifyApp("APP1", false, "firmas", "datos");
        JSONParser.readRules(List.of(next));
        Rule back = next.getRuleList().getRules().get(0);
        assertEquals(List.of("34", "B12345678", "001"), List.of(back.getNorma(), back.getNif(), back.getSuffix()));
        assertEquals("luis", back.getGroups().get(0).getUsers().get(0).getUser().getAlias());
        assertEquals(500L, back.getUsersWithoutGroup().get(0).getValue());
    }

    @Test
    void rowsChangeGroupAndCountersFollowTheirRows(FxRobot robot) {
        robot.clickOn("#addRuleBtn");
        Rule rule = app.getRuleList().getRules().get(0);
        // Selecting rule 1 and opening its groups table.
        robot.clickOn(cell(robot, column("nifColumn"), 0)).clickOn("#groupBtn");
        click(robot, "#addGroupBtn", 2);
        TableView<?> groups = robot.lookup("#groupsTable").queryAs(TableView.class);
        robot.clickOn(cell(robot, groups.getColumns().get(0), 0).getGraphic()).write("G1");
        robot.clickOn(cell(robot, groups.getColumns().get(0), 1).getGraphic()).write("G2");
        robot.clickOn("#usersBtn");
        // Three user rows, all still without a user.
        click(robot, "#addUserBtn", 3);
        TableView<?> users = robot.lookup("#usersTable").queryAs(TableView.class);
        RuleUser first = rule.getAllUsers().get(0);

        // A row without its user yet joins a group, then moves to the other one.
        choose(robot, combo(robot, users, 1, 0), "G1");
        assertEquals(List.of(first), rule.getGroups().get(0).getUsers());
        // Choosing G2 for the same row moves it: G1 ends empty and G2 holds it.
        choose(robot, combo(robot, users, 1, 0), "G2");
        assertEquals(List.of(), rule.getGroups().get(0).getUsers());
        assertEquals(List.of(first), rule.getGroups().get(1).getUsers());

        // The row with a counter-signer goes: the next row, without one, shows none.
        choose(robot, combo(robot, users, 5, 1), "eva");
        // Row 1, the one with eva, is deleted, so the row formerly at index 2 now shows at index
        // 1.
        robot.clickOn(cell(robot, users.getColumns().get(4), 1)).clickOn("#delUserBtn");
        assertNull(combo(robot, users, 5, 1).getValue());
        // In the HBox, child 1 sits beside the combo; it is hidden when the row has no
        // counter-signer.
        assertFalse(((HBox) cell(robot, users.getColumns().get(5), 1).getGraphic()).getChildren().get(1).isVisible());
    }

    /**
     * Runs on both sides of each test, so no saved rules file leaks into another test or run.
     */
    @BeforeEach
    @AfterEach
    void cleanRules() throws IOException {
        Files.deleteIfExists(Paths.get("reglas", "APP1.json"));
    }

    private TableColumn<?, ?> column(String id) {
        return (TableColumn<?, ?>) loader.getNamespace().get(id);
    }

    private static TableRow<?> row(FxRobot robot, TableView<?> table, int index) {
        // Matches by the row's index, not by its position among row nodes.
        return robot.from(table).lookup((Node n) -> n instanceof TableRow && ((TableRow<?>) n).getIndex() == index)
                .queryAs(TableRow.class);
    }

    /** The combo of a cell, alone or beside its delete button. */
    private static ComboBox<?> combo(FxRobot robot, TableView<?> table, int column, int row) {
        Node graphic = cell(robot, table.getColumns().get(column), row).getGraphic();
        // A cell whose value can be removed wraps the combo in an HBox with the combo first;
        // otherwise the graphic is the combo itself.
        return (ComboBox<?>) (graphic instanceof HBox ? ((HBox) graphic).getChildren().get(0) : graphic);
    }
}
