/*
 * Checks the remote file explorer opened from the XAdES form's keystore search button over SFTP.
 * start builds an FFAdmin folder on a test server with a certs subfolder holding store.p12 and a
 * notas.txt beside it, loads XAdES properties with no SSH connection set, then sets the connection
 * so the search opens the remote explorer. The test walks into a folder, back, home, and picks the
 * file, checking the shown path, the listing and where the choice lands. The connection is cleared
 * and the server closed after each test.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;

import calteLin.RemoteFileAttrs;
import models.AdminParameters;
import models.AppsList;
import models.UsersList;
import models.XAdESConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import testsupport.SftpTestServer;

@ExtendWith(ApplicationExtension.class)
class RemoteFilesExplorerViewTest {

    private SftpTestServer server;

    @Start
    void start(Stage stage) throws Exception {
        // The server outlives start and is closed in stopServer, after the test.
        server = new SftpTestServer();
        Path home = server.getRoot().resolve("FFAdmin");
        Files.createDirectories(home.resolve("certs"));
        Files.writeString(home.resolve("certs").resolve("store.p12"), "almacén");
        Files.writeString(home.resolve("notas.txt"), "notas");
        AdminParameters params = AdminParameters.getInstance();
        // The properties are loaded while no SSH connection is set; the remote connection is only
        // set afterwards.
        params.setSshConnection(null);
        params.setUsers(new UsersList());
        params.setAppsList(new AppsList());
        XAdESConfiguration.getInstance().loadProperties();
        // Remote mode from here on: the search buttons open the remote explorer.
        params.setSshConnection(server.connection("/FFAdmin", SftpTestServer.PASSWORD));
        stage.setScene(new Scene(new FXMLLoader(getClass().getResource("/views/XAdESConfigurationView.fxml")).load(), 1000, 780));
        stage.show();
    }

    @AfterEach
    void stopServer() throws Exception {
        AdminParameters.getInstance().setSshConnection(null);
        server.close();
    }

    @Test
    void browseAndPickAKeystore(FxRobot robot) {
        robot.clickOn("#searchKeystoreBtn");
        // Paths are shown with a trailing slash, and the explorer opens at the connection's base
        // path.
        assertEquals("/FFAdmin/", path(robot));
        assertEquals(List.of("certs", "notas.txt"), names(robot));
        robot.clickOn(entry(robot, "certs"));
        assertEquals("/FFAdmin/certs/", path(robot));
        assertEquals(List.of("store.p12"), names(robot));
        robot.clickOn("#goBackBtn");
        assertEquals("/FFAdmin/", path(robot));
        // Home returns to the base path from inside certs, giving back the top listing.
        robot.clickOn(entry(robot, "certs")).clickOn("#homeBtn");
        assertEquals(List.of("certs", "notas.txt"), names(robot));
        robot.clickOn(entry(robot, "certs")).clickOn(entry(robot, "store.p12")).clickOn("#acceptBtn");

        // The explorer closed and its choice reached the XAdES form.
        assertEquals(1, robot.listWindows().size());
        // The full remote path reaches both the form's text field and the XAdES singleton.
        assertEquals("/FFAdmin/certs/store.p12", robot.lookup("#keystorePath").queryAs(TextInputControl.class).getText());
        assertEquals("/FFAdmin/certs/store.p12", XAdESConfiguration.getInstance().getPathKeystore());
    }

    private static String path(FxRobot robot) {
        return robot.lookup("#currentPathTextArea").queryAs(TextInputControl.class).getText();
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(FxRobot robot) {
        TableView<RemoteFileAttrs> table = robot.lookup("#explorerTable").queryAs(TableView.class);
        // Names are sorted so the check does not depend on the order the server lists entries.
        return table.getItems().stream().map(RemoteFileAttrs::getFileName).sorted().toList();
    }

    private static Node entry(FxRobot robot, String name) {
        // Finds the table cell showing the given file name, so a click selects or opens that
        // entry.
        return robot.lookup((Node n) -> n instanceof TableCell && name.equals(((TableCell<?, ?>) n).getText())).query();
    }
}
