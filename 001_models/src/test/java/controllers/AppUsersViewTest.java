/*
 * Drives the users table of one sign app through the UI and checks which signer and counter-signer
 * choices it accepts. The start method fills the shared AdminParameters singleton with three local
 * users and an empty apps list, loads the view and then hands the app to its controller. The test
 * reads the app's own user rows after each UI step, so rows added in the table are the rows in the
 * app. Each refused choice shows an alert, and the field it targeted stays null.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static testsupport.FxSteps.cell;
import static testsupport.FxSteps.choose;
import static testsupport.FxSteps.click;
import static testsupport.FxSteps.closeAlert;

import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppUser;
import models.AppsList;
import models.LocalUser;
import models.SignApp;
import models.SignMode;
import models.UsersList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class AppUsersViewTest {

    /**
     * A field so that start configures the same instance whose user rows the test inspects
     * afterwards.
     */
    private final SignApp app = new SignApp();
    private FXMLLoader loader;

    @Start
    void start(Stage stage) throws Exception {
        UsersList users = new UsersList();
        for (String alias : List.of("u1", "u2", "u3")) {
            // The alias doubles as the keystore file name and as the second constructor string for
            // all three users.
            users.addLocalUser(new LocalUser(alias, "rsc/keystore/" + alias + ".pfx", alias, false));
        }
        // The singleton is filled before the view is loaded, since the controller is created
        // during load.
        AdminParameters.getInstance().setUsers(users);
        AdminParameters.getInstance().setAppsList(new AppsList());
        app.setName("FIRMA1");
        // An XAdES mode is set first so counter-signers are accepted; the test switches to PKCS7
        // near its end.
        app.setSignMode(SignMode.XADES_ENVELOPED.name());
        loader = new FXMLLoader(getClass().getResource("/views/AppUsersView.fxml"));
        stage.setScene(new Scene(loader.load(), 900, 500));
        // setApp runs after load, once the controller and its table exist.
        loader.<AppUsersController>getController().setApp(app);
        stage.show();
    }

    @Test
    void usersCounterSignersAndRefusals(FxRobot robot) {
        // Two clicks append two empty rows to app.getUsers(), which is what the size check counts.
        click(robot, "#addUserBtn", 2);
        List<AppUser> rows = app.getUsers();
        assertEquals(2, rows.size());
        choose(robot, userCombo(robot, 0), "u1");
        // Row 1 repeats row 0's signer u1, so the choice is refused and row 1 keeps a null user.
        choose(robot, userCombo(robot, 1), "u1");
        closeAlert(robot, "El usuario u1 ya está asociado a esa aplicación.");
        assertNull(rows.get(1).getUser());
        choose(robot, userCombo(robot, 1), "u2");
        assertEquals("u2", rows.get(1).getUser().getAlias());

        // u2 is already the signer of row 1, so it cannot become row 0's counter-signer.
        choose(robot, counterCombo(robot, 0), "u2");
        closeAlert(robot, "El usuario u2 ya está asociado a esa aplicación como firmante.");
        assertNull(rows.get(0).getCounterSigner());
        choose(robot, counterCombo(robot, 0), "u3");
        assertEquals("u3", rows.get(0).getCounterSigner().getAlias());
        // u3 is now row 0's counter-signer, so it is refused as the signer of row 1.
        choose(robot, userCombo(robot, 1), "u3");
        closeAlert(robot, "El usuario u3 ya está asociado a esa aplicación como contrafirmante.");

        // PKCS7 signatures take no counter-signer.
        app.setSignMode(SignMode.PKCS7_DETACHED.name());
        choose(robot, counterCombo(robot, 1), "u3");
        closeAlert(robot, "no se encuentra disponible la contrafirma para firmas PKCS7");
        assertNull(rows.get(1).getCounterSigner());
    }

    private ComboBox<?> userCombo(FxRobot robot, int row) {
        // The loader namespace maps fx:id values to objects, so the column is fetched by its id;
        // the cell's graphic is the combo itself.
        return (ComboBox<?>) cell(robot, (TableColumn<?, ?>) loader.getNamespace().get("userColumn"), row).getGraphic();
    }

    private ComboBox<?> counterCombo(FxRobot robot, int row) {
        // The counter-signer cell wraps its combo in an HBox, where the combo is child 0.
        HBox box = (HBox) cell(robot, (TableColumn<?, ?>) loader.getNamespace().get("counterSignColumn"), row).getGraphic();
        return (ComboBox<?>) box.getChildren().get(0);
    }
}
