/*
 * Shows the XAdES configuration view twice on one stage, the second load replacing the first as
 * root, after setting the shared parameters to an apps list in enveloped mode and loading the
 * XAdES properties. The test checks that the fields start from those apps and properties. It
 * checks that choosing HSM updates the XAdES singleton and relabels the store fields with just one
 * notice, and that FICHERO restores them. It also checks that the default button writes the
 * default paths and password into the same singleton.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxSteps.choose;
import static testsupport.FxSteps.closeAlert;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppsList;
import models.UsersList;
import models.XAdESConfiguration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

@ExtendWith(ApplicationExtension.class)
class XAdESConfigurationViewTest {

    /**
     * The view's controllers update this same instance, so the assertions read it after each user
     * step.
     */
    private final XAdESConfiguration xades = XAdESConfiguration.getInstance();
    /** A screen left earlier, as the main window leaves it when the user moves on. */
    private Parent earlierScreen;

    @Start
    void start(Stage stage) throws Exception {
        AppsList apps = new AppsList();
        // The mode combo, the schema field and the revocation check must show these three values
        // at load.
        apps.setGenericMode("XADES_ENVELOPED");
        apps.setXadesSchema("plantillas/firma.xml");
        apps.setVerifyRev(true);
        // Parameters are set before either load, because the fields are checked right after start.
        AdminParameters.getInstance().setSshConnection(null);
        AdminParameters.getInstance().setUsers(new UsersList());
        AdminParameters.getInstance().setAppsList(apps);
        // The stand-in xades.properties beside the working directory, as the program reads it.
        xades.loadProperties();
        earlierScreen = FXMLLoader.load(getClass().getResource("/views/XAdESConfigurationView.fxml"));
        stage.setScene(new Scene(earlierScreen, 1000, 780));
        stage.show();
        // The first root stays reachable through earlierScreen, so its controller may still react
        // to the shared state; after HSM is chosen, the test expects it to raise no second notice.
        stage.getScene().setRoot(FXMLLoader.load(getClass().getResource("/views/XAdESConfigurationView.fxml")));
    }

    @Test
    void fieldsModesAndDefaults(FxRobot robot) {
        ComboBox<?> store = robot.lookup("#storeSystemCombo").queryAs(ComboBox.class);
        TextField trustStore = robot.lookup("#tStorePath").queryAs(TextField.class);
        assertEquals("FICHERO", store.getValue());
        assertEquals("rsc/truststore/trustStore.pfx", trustStore.getText());
        assertEquals("XADES_ENVELOPED", robot.lookup("#signModeCombo").queryAs(ComboBox.class).getValue());
        assertEquals("plantillas/firma.xml", robot.lookup("#xadesSchemaTextField").queryAs(TextField.class).getText());
        assertTrue(robot.lookup("#verifyCheck").queryAs(CheckBox.class).isSelected());
        // The library path only shows in HSM mode.
        assertFalse(node(robot, "#libraryPathBox").isVisible());

        choose(robot, store, "HSM");
        closeAlert(robot, "Se ha cambiado el modo del almacén de certificados.");
        // Gives the replaced screen time to show an alert of its own before the test checks that
        // none is left open.
        robot.sleep(500);
        assertFalse(robot.lookup(".dialog-pane").tryQuery().isPresent(), "only the screen on view shows the notice");
        assertEquals("HSM", xades.getStoreType());
        assertEquals("Token de CA", text(robot, "#truststoreTitle"));
        assertEquals("Nombre", text(robot, "#truststorePathLabel"));
        assertEquals("Token", text(robot, "#defaultKeystoreLabel"));
        assertTrue(node(robot, "#libraryPathBox").isVisible());
        assertFalse(node(robot, "#searchTruststoreBtn").isVisible());
        assertFalse(node(robot, "#searchKeystoreBtn").isVisible());
        choose(robot, store, "FICHERO");
        closeAlert(robot, "Se ha cambiado el modo del almacén de certificados.");
        assertEquals("Truststore de CA", text(robot, "#truststoreTitle"));
        assertEquals("Keystore", text(robot, "#defaultKeystoreLabel"));
        assertTrue(node(robot, "#searchKeystoreBtn").isVisible());

        // Resets the stores to their defaults; the truststore path is the same one loaded from the
        // properties at start.
        robot.clickOn("#byDefaultBtn");
        assertEquals("rsc/truststore/trustStore.pfx", xades.getPathTrustStore());
        assertEquals("password", xades.getPassTrustStore());
        assertEquals("rsc/keystore/keyStore.pfx", xades.getPathKeystore());
    }

    private static Node node(FxRobot robot, String id) {
        return robot.lookup(id).query();
    }

    /**
     * The id must belong to a Text node, or queryAs fails.
     */
    private static String text(FxRobot robot, String id) {
        return robot.lookup(id).queryAs(Text.class).getText();
    }
}
