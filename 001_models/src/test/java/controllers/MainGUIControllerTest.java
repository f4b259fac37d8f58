/*
 * Exercises the whole main window: first-load notice and screen switching, saving and reloading
 * JSON, migrating legacy XML to JSON with .bak copies, refusing a save while data is incomplete,
 * and loading and saving over SFTP. Each test writes the shared xades.properties and
 * connection.properties files, so setUp keeps their bytes and tearDown writes them back before
 * clean(). sampleData builds one complete set of users and apps in the AdminParameters singleton,
 * which the save checks accept as valid; tests then change it, persist it or break it. Tests that
 * restart the application hide the first stage and call startMain again on the same singletons.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static testsupport.MainWindowSupport.answerPassword;
import static testsupport.MainWindowSupport.clean;
import static testsupport.FxSteps.closeAlert;
import static testsupport.MainWindowSupport.showView;
import static testsupport.MainWindowSupport.startMain;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import javafx.scene.Node;
import javafx.scene.control.TableView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;

import models.AdminParameters;
import models.AppUser;
import models.AppsList;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.SignMode;
import models.UsersList;
import models.VerifyApp;
import models.XAdESConfiguration;
import models.rules.Rule;
import models.rules.RuleUser;
import testsupport.SftpTestServer;
import util.JSONParser;
import util.Rijndael;
import util.XMLParsers;

@ExtendWith(ApplicationExtension.class)
class MainGUIControllerTest {

    /**
     * Relative to the working directory, this reaches the sibling SignatureServices module's file,
     * which saving overwrites; its bytes are kept and written back after each test.
     */
    private static final Path XADES = Paths.get("../SignatureServices/conf/xades.properties");
    private static final Path CONNECTION = Paths.get("conf/connection.properties");
    private final AdminParameters params = AdminParameters.getInstance();
    /**
     * Snapshots taken in setUp and written back in tearDown; setUp fails if either file is
     * missing.
     */
    private byte[] xades;
    private byte[] connection;

    @BeforeEach
    void setUp() throws Exception {
        clean();
        xades = Files.readAllBytes(XADES);
        connection = Files.readAllBytes(CONNECTION);
    }

    @AfterEach
    void tearDown() throws Exception {
        FxToolkit.cleanupStages();
        // Restored before clean() so the next test reads the original configuration whatever this
        // one saved.
        Files.write(XADES, xades);
        Files.write(CONNECTION, connection);
        clean();
    }

    /** One complete local user, remote user, verify app with a rule user, and sign app. */
    private void sampleData() {
        // Every piece the save checks look at is filled in: both users, directories and sign
        // modes, a rule whose user is set, and a sign-app row whose user is set.
        UsersList users = new UsersList();
        LocalUser local = new LocalUser("firmante", "/ks/uno.p12", "uno", false);
        RemoteUser remote = new RemoteUser("remoto", "CN=Remoto,O=Banco");
        users.addLocalUser(local);
        users.addRemoteUser(remote);
        params.setUsers(users);
        AppsList apps = new AppsList();
        VerifyApp verify = new VerifyApp();
        verify.setName("verif");
        verify.setSignMode(SignMode.PKCS7_DETACHED.name());
        verify.setDataDir("/datos");
        verify.setSignDir("/firmas");
        // Rule id 1 is what the refused-save message quotes as "La regla 1".
        Rule rule = new Rule(1);
        RuleUser ruleUser = new RuleUser();
        ruleUser.setUser(remote);
        rule.createUser(ruleUser);
        verify.getRuleList().addRule(rule);
        SignApp sign = new SignApp();
        sign.setName("firma");
        sign.setSignMode(SignMode.PKCS7_DETACHED.name());
        sign.setDataDir("/datos");
        sign.setSignDir("/firmas");
        AppUser appUser = new AppUser();
        appUser.setUser(local);
        sign.addUser(appUser);
        apps.addApp(verify);
        apps.addApp(sign);
        params.setAppsList(apps);
    }

    private String read(String file) throws Exception {
        // Files are read as UTF-8 relative to the working directory, where the program writes
        // conf/ and reglas/.
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private TableView<?> table(FxRobot robot, String id) {
        return robot.lookup(id).queryAs(TableView.class);
    }

    @Test
    void firstLoadShowsNoticeAndEveryScreenOpens(FxRobot robot) throws Exception {
        startMain();
        assertTrue(closeAlert(robot, "Primera carga").contains("se creará al guardar"));
        // Each pair is a menu button and a node id found only on the screen that button opens.
        String[][] screens = { { "#localUsersBtn", "#localUsersTable" }, { "#remoteUsersBtn", "#remoteUsersTable" },
                { "#verifyAppsBtn", "#rulesPane" }, { "#signAppsBtn", "#usersPane" },
                { "#xadesBtn", "#storeSystemCombo" } };
        for (String[] screen : screens) {
            robot.clickOn(screen[0]);
            // After every click the content pane holds exactly one child, so a screen replaces the
            // previous one instead of being stacked on it.
            assertEquals(1, robot.lookup("#contentPane").queryAs(AnchorPane.class).getChildren().size());
            assertTrue(robot.lookup(screen[1]).tryQuery().isPresent(), screen[1]);
        }
    }

    @Test
    void localEditsAreSavedAndLoadedOnRestart(FxRobot robot) throws Exception {
        sampleData();
        // Writing the JSON first means startMain finds an existing configuration and shows no
        // first-load notice.
        JSONParser.writeUsers(params.getUsers());
        JSONParser.writeApps(params.getAppsList());
        JSONParser.writeRules(params.getAppsList().getVerifyApps());
        Stage stage = startMain();
        robot.clickOn("#remoteUsersBtn");
        assertEquals(1, table(robot, "#remoteUsersTable").getItems().size());
        robot.clickOn("#addRemoteUserBtn");
        // The test expects the first two text fields found in the table to be the new row's alias
        // and DN editors.
        List<Node> fields = List.copyOf(robot.lookup("#remoteUsersTable .text-field").queryAll());
        robot.clickOn(fields.get(0)).write("nuevo");
        robot.clickOn(fields.get(1)).write("CN=Nuevo,O=Banco");
        robot.clickOn("#xadesBtn");
        robot.clickOn("#ipOCSP").write("ocsp.banco.es");
        robot.clickOn("#portOCSP").write("8080");
        robot.clickOn("#passProxy").write("secreto");
        robot.clickOn("#saveBtn");
        assertTrue(closeAlert(robot, "Guardado").contains("correctamente"));

        // Rules are saved per verify app under reglas/, named after the app ("verif").
        assertTrue(read("conf/users.json").contains("CN=Nuevo,O=Banco"));
        assertTrue(read("reglas/verif.json").contains("remoto"));
        Properties saved = new Properties();
        saved.load(Files.newInputStream(XADES));
        // The OCSP host is saved under the property key ipEditranOcsp.
        assertEquals("ocsp.banco.es", saved.getProperty("ipEditranOcsp"));
        // The proxy password is saved as the upper-case hex of its Rijndael encryption, never as
        // plain text.
        assertEquals(Hex.encodeHexString(Rijndael.encrypt("secreto".getBytes())).toUpperCase(),
                saved.getProperty("passProxy"));

        robot.interact(stage::hide);
        // The restart rereads JSON and properties: the new remote user follows "remoto" at index
        // 1, and loadProperties gives back the decrypted proxy password.
        startMain();
        assertEquals("nuevo", params.getUsers().getRemoteUsers().get(1).getAlias());
        assertEquals(1, params.getAppsList().getVerifyApps().get(0).getRuleList().getRules().size());
        assertEquals("firmante", params.getAppsList().getSignApps().get(0).getUsers().get(0).getUser().getAlias());
        XAdESConfiguration.getInstance().loadProperties();
        assertEquals("secreto", XAdESConfiguration.getInstance().getPassProxy());
        robot.clickOn("#remoteUsersBtn");
        assertEquals(2, table(robot, "#remoteUsersTable").getItems().size());
    }

    @Test
    void legacyXmlIsSavedAsJsonAndKeptAsBak(FxRobot robot) throws Exception {
        sampleData();
        // Only the legacy XML exists at start, so startMain loads it and sets the migration flag.
        XMLParsers.exportUsersToXML(params.getUsers(), null);
        XMLParsers.exportAppsToXML(params.getAppsList(), null);
        Stage stage = startMain();
        assertTrue(params.hasMigrated());
        robot.clickOn("#remoteUsersBtn");
        assertEquals("remoto", params.getUsers().getRemoteUsers().get(0).getAlias());
        robot.clickOn("#saveBtn");
        closeAlert(robot, "Guardado");
        // Saving clears the flag, and each XML file survives only as .bak next to the new JSON.
        assertFalse(params.hasMigrated());
        assertFalse(Files.exists(Paths.get("conf/users.xml")) || Files.exists(Paths.get("conf/apps.xml")));
        assertTrue(Files.exists(Paths.get("conf/users.xml.bak")) && Files.exists(Paths.get("conf/apps.xml.bak")));

        robot.interact(stage::hide);
        startMain();
        // The second start finds JSON and no XML, so nothing migrates and the data written from
        // the XML comes back.
        assertFalse(params.hasMigrated());
        assertEquals("CN=Remoto,O=Banco", params.getUsers().getRemoteUsers().get(0).getDN());
        assertEquals("verif", params.getAppsList().getVerifyApps().get(0).getName());
    }

    @Test
    void saveIsRefusedWhileDataWouldBeBroken(FxRobot robot) throws Exception {
        sampleData();
        // Only the main view is loaded, so no notice or password dialog comes first.
        showView(robot, "/views/MainGUI.fxml");
        XAdESConfiguration xadesConfig = XAdESConfiguration.getInstance();
        VerifyApp verify = params.getAppsList().getVerifyApps().get(0);
        SignApp sign = params.getAppsList().getSignApps().get(0);
        RuleUser ruleUser = verify.getRuleList().getRules().get(0).getAllUsers().get(0);
        AppUser appUser = sign.getUsers().get(0);
        // Each case holds a change that breaks the data, the change that repairs it, and a
        // fragment of the expected refusal message. The OCSP case is repaired by adding port "80"
        // rather than clearing the host, so the final save carries host "ocsp.banco.es" with port
        // 80. The added users land at index 1, after the one sample user, which is why index 1 is
        // removed.
        Object[][] cases = {
                { (Runnable) () -> verify.setDataDir(""), (Runnable) () -> verify.setDataDir("/datos"), "\"verif\" está incompleta" },
                { (Runnable) () -> sign.setSignMode(SignMode.XADES_ENVELOPED.name()),
                        (Runnable) () -> sign.setSignMode(SignMode.PKCS7_DETACHED.name()), "plantilla XAdES" },
                { (Runnable) () -> appUser.setUser(null), (Runnable) () -> appUser.setUser(params.getUsers().getLocalUsers().get(0)),
                        "\"firma\" tiene una fila sin usuario" },
                { (Runnable) () -> ruleUser.setUser(null), (Runnable) () -> ruleUser.setUser(params.getUsers().getRemoteUsers().get(0)),
                        "La regla 1 de la aplicación \"verif\"" },
                { (Runnable) () -> params.getUsers().addRemoteUser(new RemoteUser("sinDN", "")),
                        (Runnable) () -> params.getUsers().getRemoteUsers().remove(1), "usuario remoto sin alias o sin DN" },
                { (Runnable) () -> params.getUsers().addLocalUser(new LocalUser()),
                        (Runnable) () -> params.getUsers().getLocalUsers().remove(1), "usuario local sin alias" },
                { (Runnable) () -> xadesConfig.setIpOcsp("ocsp.banco.es"), (Runnable) () -> xadesConfig.setPortOcsp("80"),
                        "servidor OCSP no es válida" },
                { (Runnable) () -> xadesConfig.setPortProxy("puerto"), (Runnable) () -> xadesConfig.setPortProxy(""),
                        "proxy no es válida" } };
        for (Object[] broken : cases) {
            // Model changes run on the FX thread through interact, as the screens would make them.
            robot.interact((Runnable) broken[0]);
            robot.clickOn("#saveBtn");
            String text = closeAlert(robot, "No se puede guardar");
            assertTrue(text.contains((String) broken[2]), text);
            // users.json never appears, showing a refused save wrote nothing to it.
            assertFalse(Files.exists(Paths.get("conf/users.json")));
            robot.interact((Runnable) broken[1]);
        }
        // With every case repaired in turn, the same data must now pass and be saved.
        robot.clickOn("#saveBtn");
        closeAlert(robot, "Guardado");
        assertTrue(read("conf/apps.json").contains("firmante"));
        // The XAdES singleton keeps these values in memory after the test; tearDown only restores
        // the file, so they are cleared here.
        xadesConfig.setIpOcsp("");
        xadesConfig.setPortOcsp("");
    }

    @Test
    void remoteDataIsLoadedAndSavedOverSftp(FxRobot robot) throws Exception {
        try (SftpTestServer server = new SftpTestServer()) {
            Path conf = Files.createDirectories(server.getRoot().resolve("FFAdmin/conf"));
            Files.createDirectories(server.getRoot().resolve("SignatureServices/conf"));
            // This test server refuses the program's mkdir of "reglas/" (trailing slash); OpenSSH takes it.
            Files.createDirectories(server.getRoot().resolve("FFAdmin/reglas"));
            // The server gets the untouched local xades.properties, so its saved copy can be
            // checked for the written zOS line.
            Files.write(server.getRoot().resolve("SignatureServices/conf/xades.properties"), xades);
            sampleData();
            // Legacy XML on the server, and an old .bak the rename must replace.
            XMLParsers.exportUsersToXML(conf.toString() + "/", params.getUsers(), null);
            Files.write(conf.resolve("users.xml.bak"), new byte[0]);
            // connection.properties now points at the test server with SSH on and /FFAdmin as the
            // base path; tearDown restores the original.
            Files.write(CONNECTION, ("connection.usessh=true\nconnection.url=localhost\nconnection.port=" + server.getPort()
                    + "\nconnection.user=" + SftpTestServer.USER + "\nconnection.path=/FFAdmin\n").getBytes());

            Stage stage = startMain();
            // The SSH password is asked before anything is read; with no JSON on the server the
            // first-load notice follows.
            answerPassword(robot, "Conexión SSH con localhost", SftpTestServer.PASSWORD);
            closeAlert(robot, "Primera carga");
            assertTrue(params.hasMigrated());
            XAdESConfiguration.getInstance().loadProperties();
            robot.clickOn("#remoteUsersBtn");
            robot.clickOn("#addRemoteUserBtn");
            List<Node> fields = List.copyOf(robot.lookup("#remoteUsersTable .text-field").queryAll());
            robot.clickOn(fields.get(0)).write("nuevo");
            robot.clickOn(fields.get(1)).write("CN=Nuevo");
            robot.clickOn("#saveBtn");
            closeAlert(robot, "Guardado");
            assertTrue(read(conf.resolve("users.json").toString()).contains("CN=Nuevo"));
            assertTrue(Files.exists(conf.resolve("apps.json")));
            // A non-empty .bak and no users.xml show the rename replaced the old empty backup.
            assertTrue(Files.size(conf.resolve("users.xml.bak")) > 0 && !Files.exists(conf.resolve("users.xml")));
            assertTrue(read(server.getRoot().resolve("SignatureServices/conf/xades.properties").toString())
                    .contains("zOS=N"));

            robot.interact(stage::hide);
            // The configuration now exists on the server, so the next start is not a first load
            // and must read the JSON, with no migration.
            params.setFirstLoad(false);
            startMain();
            answerPassword(robot, "Conexión SSH con localhost", SftpTestServer.PASSWORD);
            assertFalse(params.hasMigrated());
            assertEquals("nuevo", params.getUsers().getRemoteUsers().get(1).getAlias());
        }
    }
}
