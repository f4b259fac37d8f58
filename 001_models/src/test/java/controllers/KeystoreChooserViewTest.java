/*
 * Opens the keystore chooser for one local user and checks which keystore and alias pairs it
 * offers and what accepting does. Start puts two users, ana and luis, into the AdminParameters
 * singleton, sets the XAdES store type to "FICHERO", then gives the controller the user list, the
 * user being edited, initData and the stage, in that order. The test reads the table's cell data
 * by row index, picks the second pair, and expects ana updated and the stage closed.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static testsupport.FxSteps.cell;

import java.util.List;
import java.util.stream.IntStream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppsList;
import models.LocalUser;
import models.UsersList;
import models.XAdESConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class KeystoreChooserViewTest {

    /**
     * A field so the test can check her keystore path and alias after accept.
     */
    private final LocalUser ana = new LocalUser("ana", "rsc/keystore/firmante1.pfx", "firmante1", false);
    private Stage stage;
    private FXMLLoader loader;

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        UsersList users = new UsersList();
        users.addLocalUser(ana);
        users.addLocalUser(new LocalUser("luis", "rsc/keystore/firmante2.pfx", "firmante2", false));
        AdminParameters.getInstance().setSshConnection(null);
        AdminParameters.getInstance().setUsers(users);
        AdminParameters.getInstance().setAppsList(new AppsList());
        XAdESConfiguration.getInstance().setStoreType("FICHERO");
        loader = new FXMLLoader(getClass().getResource("/views/KeystoreChooserView.fxml"));
        stage.setScene(new Scene(loader.load()));
        // The controller is taken from the loader after load, so its FXML fields are set before
        // the calls below.
        KeystoreChooserController controller = loader.getController();
        controller.setLocalUserList(users.getLocalUsers());
        controller.setLocalUser(ana);
        controller.initData();
        controller.setStage(stage);
        stage.show();
    }

    @Test
    void listsTheFreePairsAndAcceptSetsTheChosenOne(FxRobot robot) {
        TableView<?> table = robot.lookup("#keystoreTable").queryAs(TableView.class);
        TableColumn<?, ?> keystores = table.getColumns().get(0);
        TableColumn<?, ?> aliases = table.getColumns().get(1);
        // The stand-in FicheroKeyStores.txt holds three pairs; luis uses firmante2.
        assertEquals(List.of("rsc/keystore/firmante1.pfx firmante1", "rsc/keystore/firmante2.pfx sello"),
                IntStream.range(0, table.getItems().size()).mapToObj(i -> keystores.getCellData(i) + " " + aliases.getCellData(i)).toList());
        // Row 1 is the firmante2.pfx and sello pair; accept copies both values into ana.
        robot.clickOn(cell(robot, aliases, 1)).clickOn("#acceptBtn");
        assertEquals("rsc/keystore/firmante2.pfx", ana.getKeystorePath());
        assertEquals("sello", ana.getCertificateAlias());
        // Accept also closes the chooser's stage.
        assertFalse(stage.isShowing());
    }
}
