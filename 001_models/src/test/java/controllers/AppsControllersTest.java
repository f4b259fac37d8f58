/*
 * Drives the verification-apps and sign-apps screens from the main window, saving either to local
 * conf and reglas files or, once a test sets an SSH connection, to an in-process SFTP server, and
 * checks what lands on disk and what a reload reads back. The server and its directory tree are
 * created once for the class, local and remote rule files are wiped before each test, and start
 * resets the AdminParameters singleton to no connection, empty users and empty apps before showing
 * the window. Tests needing the server set the connection after start. Helpers find cells by table
 * id, row and column index and use FxSteps for clicks, combo choices and alerts.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.FxSteps.choose;
import static testsupport.FxSteps.click;
import static testsupport.FxSteps.closeAlert;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import models.AdminParameters;
import models.AppUser;
import models.AppsList;
import models.LocalUser;
import models.SignApp;
import models.UsersList;
import models.VerifyApp;
import models.XAdESConfiguration;
import models.rules.Rule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

import testsupport.FxSteps;
import testsupport.SftpTestServer;
import util.JSONParser;
import util.SshConnection;

/**
 * The verification apps and sign apps screens, reached from the main window as a user does.
 * Directories and templates are chosen with the remote explorer over the in-process SFTP server.
 */
@ExtendWith(ApplicationExtension.class)
class AppsControllersTest {

    /**
     * Static, so one server serves every test; stopServer closes it.
     */
    private static SftpTestServer server;
    /**
     * The FFAdmin directory under the server root, which the test connections open as /FFAdmin.
     */
    private static Path remote;
    private final AdminParameters config = AdminParameters.getInstance();

    @BeforeAll
    static void startServer() throws IOException {
        // The XAdES settings are read from the local stand-in before any connection is set.
        AdminParameters.getInstance().setSshConnection(null);
        AdminParameters.getInstance().setAppsList(new AppsList());
        XAdESConfiguration.getInstance();
        server = new SftpTestServer();
        remote = server.getRoot().resolve("FFAdmin");
        // The directories the tests browse or write into; plantillas also gets the single template
        // file the sign-app test picks.
        for (String dir : new String[] {"conf", "datos", "firmas", "plantillas"}) {
            Files.createDirectories(remote.resolve(dir));
        }
        Files.writeString(remote.resolve("plantillas/plantilla.xml"), "<xml/>");
        // A second, empty tree beside FFAdmin under the server root.
        Files.createDirectories(server.getRoot().resolve("SignatureServices/conf"));
    }

    @AfterAll
    static void stopServer() throws IOException {
        // The singleton outlives the class, so its connection is cleared before the server goes
        // away.
        AdminParameters.getInstance().setSshConnection(null);
        server.close();
    }

    @BeforeEach
    void cleanLocalFiles() throws IOException {
        // Without a connection saves go to conf and reglas under the working directory; deleting
        // them lets each test assert a file's absence.
        for (String file : new String[] {"conf/users.json", "conf/apps.json"}) {
            Files.deleteIfExists(Paths.get(file));
        }
        deleteTree(Paths.get("reglas"));
        // The remote reglas is emptied by deleting and recreating it, so rule files from an
        // earlier test cannot pass an existence check.
        deleteTree(remote.resolve("reglas"));
        Files.createDirectories(remote.resolve("reglas"));
    }

    @Start
    void start(Stage stage) throws IOException {
        // Each test starts with no connection, so saves go to local files unless the test sets
        // one.
        config.setSshConnection(null);
        config.setFirstLoad(false);
        config.setMigrated(false);
        config.setUsers(new UsersList());
        config.setAppsList(new AppsList());
        Parent root = FXMLLoader.load(getClass().getResource("/views/MainGUI.fxml"));
        stage.setScene(new Scene(root, 1200, 780));
        stage.show();
    }

    @Test
    void verifyAppsAreAddedFilledGivenRulesSavedAndRenamed(FxRobot robot) throws Exception {
        // Set after start, so the main window loaded without a connection; from here the explorer
        // and the save use the SFTP server.
        config.setSshConnection(server.connection("/FFAdmin", SftpTestServer.PASSWORD));
        robot.clickOn("#verifyAppsBtn");
        click(robot, "#addAppBtn", 2);
        fillApp(robot, 0, "nominas", "XADES_ENVELOPED");
        fillApp(robot, 1, "recibos", "PKCS7_DETACHED");
        // Row 0 has name, XAdES mode and both directories, and a verification app needs no
        // template, so it is not highlighted.
        assertFalse(highlighted(robot, 0));

        // Selecting row 1 loads its rules pane, where two rules are added.
        robot.clickOn(cell(robot, 1, 0));
        click(robot, "#addRuleBtn", 2);
        VerifyApp recibos = config.getAppsList().getVerifyApps().get(1);
        // Picking "datos" in the explorer stores the full remote path under /FFAdmin.
        assertEquals("/FFAdmin/datos", recibos.getDataDir());
        assertEquals(2, recibos.getRuleList().getRules().size());
        save(robot, "Guardado");
        // The rules file is named after the app and carries its name as aplicacion_id.
        assertTrue(Files.readString(remote.resolve("reglas/recibos.json")).contains("\"aplicacion_id\":\"recibos\""));

        // Restart: the apps and rules come back from the server.
        AppsList loaded = reload();
        assertEquals("/FFAdmin/firmas", loaded.getVerifyApps().get(0).getSignDir());
        assertEquals(2, loaded.getVerifyApps().get(1).getRuleList().getRules().size());

        // A renamed app takes its rules file along on the next save.
        typeInto(robot, 1, 0, "pagos");
        save(robot, "Guardado");
        // After the rename the file under the old name is gone, and a reload still finds both
        // rules on the app at index 1.
        assertFalse(Files.exists(remote.resolve("reglas/recibos.json")));
        assertEquals(2, reload().getVerifyApps().get(1).getRuleList().getRules().size());
    }

    @Test
    void incompleteVerifyAppIsHighlightedAndBlocksTheSave(FxRobot robot) {
        // Only name and mode are filled, with no directories, so the row stays highlighted.
        robot.clickOn("#verifyAppsBtn").clickOn("#addAppBtn");
        typeInto(robot, 0, 0, "nominas");
        chooseMode(robot, 0, "XADES_ENVELOPED");
        assertTrue(highlighted(robot, 0));
        // The save is refused, and with no connection the check is on the local apps.json.
        save(robot, "No se puede guardar");
        assertFalse(Files.exists(Paths.get("conf/apps.json")));
    }

    @Test
    void deletedVerifyAppLosesItsRulesFileOnSave(FxRobot robot) {
        for (String name : new String[] {"nominas", "recibos"}) {
            // Added straight to the shared list before the screen opens, so the table shows them;
            // PKCS7 mode needs no template.
            VerifyApp app = new VerifyApp(name, false, "/firmas", "/datos");
            app.setSignMode("PKCS7_DETACHED");
            config.getAppsList().addApp(app);
        }
        robot.clickOn("#verifyAppsBtn");
        save(robot, "Guardado");
        // With no connection the save writes one local rules file per app.
        assertTrue(Files.exists(Paths.get("reglas/nominas.json")));

        // Deleting row 0 removes it from the shared list itself, so list and table both drop to
        // the one app.
        robot.clickOn(cell(robot, 0, 0)).clickOn("#delAppBtn");
        assertEquals("recibos", config.getAppsList().getVerifyApps().get(0).getName());
        assertEquals(1, robot.lookup("#appsTable").queryTableView().getItems().size());
        save(robot, "Guardado");
        assertFalse(Files.exists(Paths.get("reglas/nominas.json")));
        assertTrue(Files.exists(Paths.get("reglas/recibos.json")));
    }

    @Test
    void rulesAreNumberedDistinctlyAndTheirUsersDeletedAfterANormaChange(FxRobot robot) {
        VerifyApp app = new VerifyApp("nominas", false, "/firmas", "/datos");
        config.getAppsList().addApp(app);
        robot.clickOn("#verifyAppsBtn").clickOn(cell(robot, 0, 0));
        // Four clicks give rule ids 1 to 4; deleting the rule in row 1 (id 2) and adding one gives
        // id 5, so ids are not reused and the list reads 1, 3, 4, 5.
        click(robot, "#addRuleBtn", 4);
        robot.clickOn(cell(robot, "#rulesTable", 1, 1)).clickOn("#delRuleBtn").clickOn("#addRuleBtn");
        List<Rule> rules = app.getRuleList().getRules();
        assertEquals(List.of(1, 3, 4, 5), rules.stream().map(Rule::getId).toList());

        // Rule 1's users are shown while its norma changes; then rule 3 takes a user row and drops it.
        robot.clickOn(cell(robot, "#rulesTable", 0, 1));
        // Column 0 of rule row 0 holds the norma combo; "19" is chosen while that rule's users are
        // shown.
        choose(robot, combo(robot, "#rulesTable", 0, 0, 0), "19");
        robot.clickOn(cell(robot, "#rulesTable", 1, 1)).clickOn("#addUserBtn");
        // Column 4 of the new user row is clicked only to select the row before deleting it.
        robot.clickOn(cell(robot, "#usersTable", 0, 4)).clickOn("#delUserBtn");
        assertEquals("19", rules.get(0).getNorma());
        assertTrue(robot.lookup("#usersTable").queryTableView().getItems().isEmpty());
    }

    @Test
    void signAppsWithTemplateUsersAndCounterSignerAreSaved(FxRobot robot) throws Exception {
        // Three local users for the signer and counter-signer combos.
        for (String alias : new String[] {"ana", "luis", "eva"}) {
            config.getUsers().addLocalUser(new LocalUser(alias, "ks.p12", alias, false));
        }
        config.setSshConnection(server.connection("/FFAdmin", SftpTestServer.PASSWORD));
        robot.clickOn("#signAppsBtn");
        click(robot, "#addAppBtn", 2);
        fillApp(robot, 0, "facturas", "XADES_ENVELOPED");
        // An XAdES sign app still lacks its template, so row 0 is highlighted.
        assertTrue(highlighted(robot, 0));
        // Column 4 holds the template path; the explorer goes into plantillas and picks
        // plantilla.xml.
        robot.clickOn(pathButton(robot, 0, 4));
        robot.clickOn(explorerEntry(robot, "plantillas")).clickOn(explorerEntry(robot, "plantilla.xml")).clickOn("#acceptBtn");
        fillApp(robot, 1, "nominas", "PKCS7_DETACHED");
        // Row 0 now has its template; row 1 is PKCS7 and needs none.
        assertFalse(highlighted(robot, 0));
        assertFalse(highlighted(robot, 1));

        robot.clickOn(cell(robot, 0, 0));
        click(robot, "#addUserBtn", 2);
        // Arguments are row, column and HBox child; column 1 is the counter-signer cell, so eva
        // becomes ana's counter-signer.
        choose(robot, combo(robot, "#usersTable", 0, 0, 0), "ana");
        choose(robot, combo(robot, "#usersTable", 1, 0, 0), "luis");
        choose(robot, combo(robot, "#usersTable", 0, 1, 0), "eva");
        save(robot, "Guardado");

        // The reload reads what the save wrote on the server, so every check below is on persisted
        // data.
        AppsList loaded = reload();
        SignApp facturas = loaded.getSignApps().get(0);
        assertEquals("/FFAdmin/plantillas/plantilla.xml", facturas.getXadesTemplate());
        AppUser ana = facturas.getUsers().get(0);
        assertEquals("ana", ana.getUser().getAlias());
        assertEquals("eva", ana.getCounterSigner().getAlias());
        assertEquals("luis", facturas.getUsers().get(1).getUser().getAlias());
        assertEquals("PKCS7_DETACHED", loaded.getSignApps().get(1).getSignMode());
    }

    @Test
    void xadesSignAppWithoutTemplateIsHighlightedAndBlocksTheSave(FxRobot robot) {
        SignApp app = new SignApp();
        app.setName("facturas");
        app.setSignMode("XADES_ENVELOPED");
        app.setDataDir("/datos");
        app.setSignDir("/firmas");
        // Both directories are set but the template is not, so only the template makes the app
        // incomplete.
        config.getAppsList().addApp(app);
        robot.clickOn("#signAppsBtn");
        assertTrue(highlighted(robot, 0));
        save(robot, "No se puede guardar");
        assertFalse(Files.exists(Paths.get("conf/apps.json")));

        // PKCS7 modes need no template.
        chooseMode(robot, 0, "PKCS7_DETACHED");
        assertFalse(highlighted(robot, 0));
    }

    /** Name, sign mode, and data and sign directories (both "datos" and "firmas" of the server). */
    private void fillApp(FxRobot robot, int row, String name, String mode) {
        typeInto(robot, row, 0, name);
        chooseMode(robot, row, mode);
        // Column 2 is the data directory and column 3 the sign directory; each path cell's first
        // HBox child is the button opening the explorer.
        robot.clickOn(pathButton(robot, row, 2)).clickOn(explorerEntry(robot, "datos")).clickOn("#acceptBtn");
        robot.clickOn(pathButton(robot, row, 3)).clickOn(explorerEntry(robot, "firmas")).clickOn("#acceptBtn");
    }

    private void typeInto(FxRobot robot, int row, int column, String text) {
        TableCell<?, ?> cell = cell(robot, row, column);
        if (!(cell.getGraphic() instanceof TextField)) {
            // A filled cell shows a label until it is edited.
            robot.doubleClickOn(cell);
        }
        // eraseText(20) clears up to 20 characters of earlier text before typing; ENTER commits
        // the edit.
        robot.clickOn(cell.getGraphic()).eraseText(20).write(text).type(KeyCode.ENTER);
    }

    private void chooseMode(FxRobot robot, int row, String mode) {
        choose(robot, (ComboBox<?>) cell(robot, row, 1).getGraphic(), mode);
    }

    private ComboBox<?> combo(FxRobot robot, String table, int row, int column, int child) {
        Node graphic = cell(robot, table, row, column).getGraphic();
        // Cells with an HBox graphic hold the combo as the given child; otherwise the graphic is
        // the combo.
        return (ComboBox<?>) (graphic instanceof HBox ? ((HBox) graphic).getChildren().get(child) : graphic);
    }

    private Node pathButton(FxRobot robot, int row, int column) {
        return ((HBox) cell(robot, row, column).getGraphic()).getChildren().get(0);
    }

    private Node explorerEntry(FxRobot robot, String name) {
        // Matches explorer table cells whose text equals the name; query returns the first match.
        return robot.lookup("#explorerTable").lookup((Node n) -> n instanceof TableCell
                && name.equals(((TableCell<?, ?>) n).getText())).query();
    }

    private TableCell<?, ?> cell(FxRobot robot, int row, int column) {
        return cell(robot, "#appsTable", row, column);
    }

    private TableCell<?, ?> cell(FxRobot robot, String table, int row, int column) {
        // Columns are taken by index, so the indexes used in the tests follow each view's column
        // order.
        return FxSteps.cell(robot, robot.lookup(table).queryTableView().getColumns().get(column), row);
    }

    private boolean highlighted(FxRobot robot, int row) {
        TableRow<?> tableRow = cell(robot, row, 0).getTableRow();
        // A row counts as highlighted only when its inline style contains "palegreen".
        return tableRow.getStyle().contains("palegreen");
    }

    /** Clicks save and closes the alert, whose header must be the one given. */
    private void save(FxRobot robot, String header) {
        robot.clickOn("#saveBtn");
        closeAlert(robot, header);
    }

    /** Loads users, apps and rules as a start over the connection does; the screen keeps its list. */
    private AppsList reload() throws Exception {
        // The connection the test set is used; finally disconnects it even when a read throws.
        SshConnection connection = config.getSshConnection();
        connection.connect();
        try {
            // Users replace the singleton's list, while apps and rules go into a new list that is
            // returned.
            config.setUsers(JSONParser.getUsersFromConnection(connection));
            AppsList apps = JSONParser.getAppsFromConnection(connection);
            JSONParser.readRulesFromConnection(apps.getVerifyApps(), connection);
            return apps;
        } finally {
            connection.disconnect();
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // Reverse order puts deeper paths first, for example reglas/a.json before reglas,
                // so each directory is empty when deleted.
                for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
        }
    }
}
