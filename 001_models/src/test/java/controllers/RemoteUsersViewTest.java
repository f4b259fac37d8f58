/*
 * Loads RemoteUsersView.fxml over two remote users, ana and luis, who both sign in one rule of a
 * verify app, luis also as ana's counter-signer. The test adds a third user through the table's
 * editing cells, then deletes luis and checks the rule loses his signing row and ana's
 * counter-signer link. Fields keep the model objects so assertions compare them by identity.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testsupport.FxSteps.cell;
import static testsupport.FxSteps.closeAlert;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppsList;
import models.RemoteUser;
import models.UsersList;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleUser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class RemoteUsersViewTest {

    /**
     * Kept as fields so assertions can compare the list and rule against the very objects put in.
     */
    private final RemoteUser ana = new RemoteUser("ana", "CN=Ana");
    private final RemoteUser luis = new RemoteUser("luis", "CN=Luis");
    private final Rule rule = new Rule(1);
    private final RuleUser anaSigns = new RuleUser();
    private FXMLLoader loader;

    @Start
    void start(Stage stage) throws Exception {
        UsersList users = new UsersList();
        users.addRemoteUser(ana);
        users.addRemoteUser(luis);
        // ana signs with luis as counter-signer, and luis signs on his own.
        anaSigns.setUser(ana);
        anaSigns.setCounterSigner(luis);
        rule.createUser(anaSigns);
        RuleUser luisSigns = new RuleUser();
        luisSigns.setUser(luis);
        rule.createUser(luisSigns);
        VerifyApp app = new VerifyApp("APP1", false, "firmas", "datos");
        app.getRuleList().addRule(rule);
        AppsList apps = new AppsList();
        apps.addApp(app);
        AdminParameters.getInstance().setUsers(users);
        AdminParameters.getInstance().setAppsList(apps);
        // The loader is kept so the test can reach columns by fx:id through its namespace.
        loader = new FXMLLoader(getClass().getResource("/views/RemoteUsersView.fxml"));
        stage.setScene(new Scene(loader.load()));
        stage.show();
    }

    @Test
    void addUserThenDeleteOneThatARuleUses(FxRobot robot) {
        TableColumn<?, ?> names = (TableColumn<?, ?>) loader.getNamespace().get("nameColumn");
        TableColumn<?, ?> dns = (TableColumn<?, ?>) loader.getNamespace().get("dnColumn");
        robot.clickOn("#addRemoteUserBtn");
        // Rows 0 and 1 are ana and luis, so the new row is at index 2.
        robot.clickOn(cell(robot, names, 2).getGraphic()).write("eva");
        robot.clickOn(cell(robot, dns, 2).getGraphic()).write("CN=Eva");
        List<RemoteUser> users = AdminParameters.getInstance().getUsers().getRemoteUsers();
        assertEquals("eva", users.get(2).getAlias());
        assertEquals("CN=Eva", users.get(2).getDN());

        // Row 1 is luis, the user a rule uses both as a signer and as a counter-signer.
        robot.clickOn(cell(robot, names, 1));
        robot.clickOn("#delRemoteUserBtn");
        closeAlert(robot, "Se desvinculará al usuario de todas las reglas");
        // After the delete eva moves up to index 1, leaving ana and eva.
        assertEquals(List.of(ana, users.get(1)), users);
        assertEquals("eva", users.get(1).getAlias());
        // luis's own signing row leaves the rule, and ana's row stays with its counter-signer
        // cleared.
        assertEquals(List.of(anaSigns), rule.getAllUsers());
        assertNull(anaSigns.getCounterSigner());
    }
}
