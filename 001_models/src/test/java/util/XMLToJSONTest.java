/*
 * Checks the move from the legacy XML configuration to JSON. Users and apps exported to conf as
 * XML must read back unchanged from XML and, after XMLToJSON.main runs, from JSONParser. Each test
 * starts from a conf folder without users or apps files, and from freshly built data set on the
 * shared AdminParameters and XAdES singletons. The describe helpers flatten both lists to ordered
 * strings, so whole lists compare with one assertEquals. Further tests cover a hand-written legacy
 * rule that must end up in reglas, and the console messages when no legacy files exist.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import models.AdminParameters;
import models.AppsList;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.UsersList;
import models.VerifyApp;
import models.XAdESConfiguration;
import models.rules.Rule;

class XMLToJSONTest {

    private static final Path CONF = Paths.get("conf");

    private UsersList users;
    private AppsList apps;

    @BeforeEach
    void legacyData() throws Exception {
        Files.createDirectories(CONF);
        // Removing the JSON files too keeps one test's output from feeding the next; the no-files
        // test relies on all four being gone.
        for (String f : new String[] { "users.xml", "apps.xml", "users.json", "apps.json" }) {
            Files.deleteIfExists(CONF.resolve(f));
        }
        users = new UsersList();
        LocalUser admin = new LocalUser("Ana", "rsc/keystore/firmante1.pfx", "firmante1", true);
        // Only the first user gets a password, so both a set and an unset one are compared.
        admin.setPassword("0A1B2C");
        users.addLocalUser(admin);
        // A backslash path, and a DN with <, & and an accented letter, check that escaping
        // survives both formats.
        users.addLocalUser(new LocalUser("Luis", "\\\\srv\\keystore\\firmante2.pfx", "firmante2", false));
        users.addRemoteUser(new RemoteUser("Banco", "CN=Banco<1>,O=Banco & Cía,C=ES"));
        AdminParameters.getInstance().setUsers(users);

        apps = new AppsList();
        VerifyApp verify = new VerifyApp("cobros", true, "/firmas/cobros", "/datos/cobros");
        verify.setSignMode("XADES_ENVELOPED");
        verify.setXadesPolicy("politica.xml");
        apps.addApp(verify);
        SignApp sign = new SignApp();
        sign.setName("pagos");
        sign.setSignMode("PKCS7_DETACHED");
        sign.setDataDir("\\\\srv\\datos\\pagos");
        sign.setSignDir("/firmas/pagos");
        sign.setVerify(true);
        apps.addApp(sign);
        AdminParameters.getInstance().setAppsList(apps);
        XAdESConfiguration xades = XAdESConfiguration.getInstance();
        // These are set on the XAdES singleton, not on apps; describe still compares the mode,
        // schema and revocation flag that each list reports.
        xades.setSignMode("XADES_DETACHED_INTERNA_IMPLICITA");
        xades.setXadesSchema("plantilla.xml");
        xades.setVerifyRev(true);
    }

    private static List<String> describe(UsersList list) {
        // Fields are joined by | and collected in list order, so a change of order also fails the
        // comparison.
        List<String> out = list.getLocalUsers().stream().map(u -> u.getAlias() + "|" + u.getKeystorePath() + "|"
                + u.getCertificateAlias() + "|" + u.isAdministrator() + "|" + u.getPassword()).collect(Collectors.toList());
        list.getRemoteUsers().forEach(u -> out.add(u.getAlias() + "|" + u.getDN()));
        return out;
    }

    private static List<String> describe(AppsList list) {
        List<String> out = list.getAllApps().stream().map(a -> a.getName() + "|" + a.getSignMode() + "|" + a.getDataDir()
                + "|" + a.getSignDir() + "|" + a.isVerify() + "|" + a.isTxRelated()).collect(Collectors.toList());
        list.getVerifyApps().forEach(a -> out.add(a.getXadesPolicy()));
        out.add(list.getGenericMode() + "|" + list.getXadesSchema() + "|" + list.isVerifyRev());
        return out;
    }

    @Test
    void xmlExportReadsBackTheSameUsersAndApps() throws Exception {
        XMLParsers.exportUsersToXML(users, null);
        XMLParsers.exportAppsToXML(apps, null);

        assertEquals(describe(users), describe(XMLParsers.getUsersListFromXML()));
        assertEquals(describe(apps), describe(XMLParsers.getAppsListFromXML()));
    }

    @Test
    void convertsLegacyXmlToJson() throws Exception {
        XMLParsers.exportUsersToXML(users, null);
        XMLParsers.exportAppsToXML(apps, null);

        XMLToJSON.main(new String[0]);

        assertEquals(describe(users), describe(JSONParser.getUsers()));
        assertEquals(describe(apps), describe(JSONParser.getApps()));
    }

    @Test
    void legacyRulesReachTheScreensAndTheConverter() throws Exception {
        XMLParsers.exportUsersToXML(users, null);
        // One verify app whose single rule has group G1 needing one signature from Banco, with
        // Banco also listed under usersApp.
        Files.writeString(CONF.resolve("apps.xml"), "<apps><verifyApps><app><alias_app>cobros</alias_app><groups><group>"
                + "<alias_group>G1</alias_group><num_firmas_obligatorias>1</num_firmas_obligatorias><user_group>Banco</user_group>"
                + "</group></groups><usersApp><user><alias_user>Banco</alias_user></user></usersApp></app></verifyApps></apps>");
        Path rules = Paths.get("reglas", "cobros.json");
        // Deleted first, so the check after conversion proves that the converter wrote it.
        Files.deleteIfExists(rules);

        Rule rule = XMLParsers.getAppsListFromXML().getVerifyApps().get(0).getRuleList().getRules().get(0);
        // The rule counts two users, matching the two places Banco is named in the XML.
        assertEquals(2, rule.getAllUsers().size());
        assertEquals("G1", rule.getGroups().get(0).getId());

        XMLToJSON.main(new String[0]);

        assertTrue(Files.exists(rules));
        List<VerifyApp> converted = JSONParser.getApps().getVerifyApps();
        assertEquals("cobros", converted.get(0).getRuleList().getId(), "an app read without its rules names its new ones");
        // Rules load separately from the apps; after this, the converted rule must hold the same
        // two users.
        JSONParser.readRules(converted);
        assertEquals(2, converted.get(0).getRuleList().getRules().get(0).getAllUsers().size());
    }

    @Test
    void saysWhenNoLegacyFilesAreFound() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The console is captured with autoflush and restored in finally, so a failing main still
        // leaves System.out as it was.
        System.setOut(new PrintStream(out, true));
        try {
            XMLToJSON.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("No se han encontrado usuarios"));
        assertTrue(out.toString().contains("No se han encontrado aplicaciones"));
    }
}
