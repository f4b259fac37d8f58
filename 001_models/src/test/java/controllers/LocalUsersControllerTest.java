/*
 * Drives the local users screen through TestFX, either through the full main window (startMain) or
 * through LocalUsersView.fxml alone (showView), and checks the shared AdminParameters model and
 * the saved JSON after each step. The helpers openScreen, addUser and chooseFirstCertificate are
 * composed in order: start, add a row, type its alias, then pick a certificate for that row. Four
 * behaviours are covered: a certificate pair taken by one user is no longer offered to another,
 * the administrator password is stored encrypted and checked at the next start, deleting a user
 * unlinks it from sign apps, and a keystore picked in the remote SFTP explorer lands on the
 * selected row only.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.MainWindowSupport.answerPassword;
import static testsupport.MainWindowSupport.clean;
import static testsupport.FxSteps.closeAlert;
import static testsupport.MainWindowSupport.dialog;
import static testsupport.MainWindowSupport.press;
import static testsupport.MainWindowSupport.showView;
import static testsupport.MainWindowSupport.startMain;

import com.jfoenix.controls.JFXButton;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.util.WaitForAsyncUtils;

import models.AdminParameters;
import models.AppUser;
import models.AppsList;
import models.LocalUser;
import models.SignApp;
import models.UsersList;
import testsupport.SftpTestServer;
import util.JSONParser;
import util.Rijndael;

@ExtendWith(ApplicationExtension.class)
class LocalUsersControllerTest {

    /**
     * The same singleton the controllers edit, so assertions read exactly what the screen changed,
     * with no reload.
     */
    private final AdminParameters params = AdminParameters.getInstance();

    @BeforeEach
    void setUp() throws Exception {
        // clean() runs both before and after every test, so each test starts and ends from the
        // same reset.
        clean();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stages are closed before clean() so no window from this test is still open when the next
        // test calls startMain.
        FxToolkit.cleanupStages();
        clean();
    }

    /** Main on an empty configuration, showing the local users screen. */
    private Stage openScreen(FxRobot robot) throws Exception {
        Stage stage = startMain();
        // An empty configuration makes Main show the first-load notice; it is dismissed before the
        // button click on the main window.
        closeAlert(robot, "Primera carga");
        robot.clickOn("#localUsersBtn");
        return stage;
    }

    private void addUser(FxRobot robot, String alias) {
        robot.clickOn("#addLocalUserBtn");
        // A new row is appended last, so the last text field found in the table is taken as its
        // alias editor; List.copyOf fixes the lookup result into an indexable list.
        List<Node> fields = List.copyOf(robot.lookup("#localUsersTable .text-field").queryAll());
        robot.clickOn(fields.get(fields.size() - 1)).write(alias);
    }

    /** Opens the certificate chooser of a row, accepts its first pair, and says how many were offered. */
    private int chooseFirstCertificate(FxRobot robot, int row) {
        // The row is chosen by position in the lookup; the button is then found inside that row by
        // its tooltip text, because the row holds more than one JFXButton.
        Node rowNode = robot.lookup("#localUsersTable .table-row-cell").nth(row).query();
        robot.clickOn(robot.from(rowNode).lookup((Node n) -> n instanceof JFXButton
                && "Elegir certificado".equals(((JFXButton) n).getTooltip().getText())).queryAs(Node.class));
        TableView<?> chooser = robot.lookup("#keystoreTable").queryAs(TableView.class);
        // The count is read before accepting, while the chooser still lists every pair this row
        // may take.
        int offered = chooser.getItems().size();
        robot.clickOn(robot.from(chooser).lookup(".table-row-cell").nth(0).queryAs(Node.class));
        robot.clickOn("#acceptBtn");
        return offered;
    }

    @Test
    void usersGetFreeCertificatesAndAreSaved(FxRobot robot) throws Exception {
        openScreen(robot);
        addUser(robot, "ana");
        addUser(robot, "luis");
        int offered = chooseFirstCertificate(robot, 0);
        // Once ana holds a pair, luis is offered one fewer: if 3 pairs were offered to ana, luis
        // sees 2, so a taken pair is excluded from the chooser.
        assertEquals(offered - 1, chooseFirstCertificate(robot, 1));
        List<LocalUser> users = params.getUsers().getLocalUsers();
        assertFalse(users.get(0).getKeystorePath().isEmpty());
        // Path and alias are joined so the check fails only if both users hold the very same
        // keystore and alias.
        assertNotEquals(users.get(0).getKeystorePath() + users.get(0).getCertificateAlias(),
                users.get(1).getKeystorePath() + users.get(1).getCertificateAlias());
        robot.clickOn("#saveBtn");
        closeAlert(robot, "Guardado");

        // Reading back through JSONParser proves the save wrote both rows in order, with luis at
        // index 1.
        List<LocalUser> saved = JSONParser.getUsers().getLocalUsers();
        assertEquals("luis", saved.get(1).getAlias());
        assertEquals(users.get(1).getCertificateAlias(), saved.get(1).getCertificateAlias());
        assertEquals(users.get(0).getKeystorePath(), saved.get(0).getKeystorePath());
    }

    @Test
    void administratorPasswordIsStoredAsMainChecksIt(FxRobot robot) throws Exception {
        Stage stage = openScreen(robot);
        addUser(robot, "admin");
        LocalUser user = params.getUsers().getLocalUsers().get(0);
        // With a single row, the first check-box in the table is that row's administrator flag.
        CheckBox check = robot.lookup("#localUsersTable .check-box").queryAs(CheckBox.class);
        robot.clickOn(check);
        press(robot, dialog("Usuario administrador"), ButtonData.CANCEL_CLOSE);
        // Cancelling the password dialog must undo the click on both sides: the box is unticked
        // again and the model flag and password stay unset.
        assertFalse(check.isSelected() || user.isAdministrator());
        assertNull(user.getPassword());

        robot.clickOn(check);
        answerPassword(robot, "Usuario administrador", "secreto");
        assertTrue(user.isAdministrator());
        // The stored password is the hex text of the Rijndael-encrypted bytes, so the same
        // encryption of "secreto" must give an equal string.
        assertEquals(Hex.encodeHexString(Rijndael.encrypt("secreto".getBytes())), user.getPassword());
        robot.clickOn("#saveBtn");
        closeAlert(robot, "Guardado");

        // The next start asks the password; the right one opens the main window.
        robot.interact(stage::hide);
        // After the save the configuration exists, so the first-load flag is cleared before the
        // second start, as a real restart would find it.
        params.setFirstLoad(false);
        Stage next = startMain();
        answerPassword(robot, "Acceso a la aplicación", "secreto");
        // The main window only shows after the right password; waitFor throws if it is not showing
        // within 10 seconds.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, next::isShowing);
    }

    @Test
    void deletedUserLeavesEverySignApp(FxRobot robot) throws Exception {
        UsersList users = new UsersList();
        // Two users, ana signing in one sign app and luis signing in another with ana as his
        // counter-signer, so the deletion has two kinds of link to undo.
        LocalUser ana = new LocalUser("ana", "/ks/a.p12", "a", false);
        LocalUser luis = new LocalUser("luis", "/ks/b.p12", "b", false);
        users.addLocalUser(ana);
        users.addLocalUser(luis);
        params.setUsers(users);
        SignApp signs = new SignApp();
        AppUser signer = new AppUser();
        signer.setUser(ana);
        signs.addUser(signer);
        SignApp counterSigns = new SignApp();
        AppUser counterSigned = new AppUser();
        counterSigned.setUser(luis);
        counterSigned.setCounterSigner(ana);
        counterSigns.addUser(counterSigned);
        params.setAppsList(new AppsList());
        params.getAppsList().addApp(signs);
        params.getAppsList().addApp(counterSigns);
        // Only the users view is loaded, with no main window and no first-load notice to dismiss.
        showView(robot, "/views/LocalUsersView.fxml");

        // Clicking the alias text selects ana's row, the one the delete button acts on.
        robot.clickOn("ana");
        robot.clickOn("#delLocalUserBtn");
        // Cancel must leave both users and ana's counter-signer link untouched.
        press(robot, dialog("Baja de usuario local"), ButtonData.CANCEL_CLOSE);
        assertEquals(2, users.getLocalUsers().size());
        assertEquals(ana, counterSigned.getCounterSigner());

        robot.clickOn("#delLocalUserBtn");
        // Confirming removes ana: the app where she was the only signer ends up with no users, and
        // luis's row stays with its counter-signer cleared.
        press(robot, dialog("Baja de usuario local"), ButtonData.OK_DONE);
        assertEquals(List.of(luis), users.getLocalUsers());
        assertTrue(signs.getUsers().isEmpty());
        assertEquals(luis, counterSigns.getUsers().get(0).getUser());
        assertNull(counterSigns.getUsers().get(0).getCounterSigner());
    }

    @Test
    void keystoreChosenInRemoteExplorerGoesToSelectedUser(FxRobot robot) throws Exception {
        // The server is closed by try-with-resources even when an assertion fails.
        try (SftpTestServer server = new SftpTestServer()) {
            // A one-byte file is enough, since only its path is checked.
            Files.write(Files.createDirectories(server.getRoot().resolve("certs")).resolve("firma.p12"), new byte[1]);
            params.setUsers(new UsersList());
            params.getUsers().addLocalUser(new LocalUser("ana", "", "", false));
            params.getUsers().addLocalUser(new LocalUser("luis", "", "", false));
            // The connection is rooted at "/", so the chosen path is read from the server root:
            // certs/firma.p12 becomes "/certs/firma.p12".
            params.setSshConnection(server.connection("/", SftpTestServer.PASSWORD));
            showView(robot, "/views/LocalUsersView.fxml");
            // Row 1 is luis, the second user added, so the chosen keystore must land on him and
            // leave ana's empty path as it was.
            Node rowNode = robot.lookup("#localUsersTable .table-row-cell").nth(1).query();
            robot.clickOn(robot.from(rowNode).lookup((Node n) -> n instanceof JFXButton
                    && "Buscar keystore".equals(((JFXButton) n).getTooltip().getText())).queryAs(Node.class));
            robot.clickOn("certs");
            robot.clickOn("firma.p12");
            robot.clickOn("#acceptBtn");
            assertEquals("/certs/firma.p12", params.getUsers().getLocalUsers().get(1).getKeystorePath());
            assertEquals("", params.getUsers().getLocalUsers().get(0).getKeystorePath());
        }
    }
}
