package testsupport;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import util.SshConnection;

/**
 * In-process SFTP server on localhost (Apache MINA SSHD) whose file system is a temporary folder.
 * It points user.home at a folder whose .ssh/known_hosts holds its host key, as JSch checks it.
 */
public class SftpTestServer implements AutoCloseable {

    public static final String USER = "editran";
    public static final String PASSWORD = "clave";

    private final SshServer server;
    private final Path root;

    public SftpTestServer() throws IOException {
        root = Files.createTempDirectory("sftp-root");
        Path home = Files.createTempDirectory("sftp-home");
        server = SshServer.setUpDefaultServer();
        server.setHost("localhost");
        server.setPort(0);
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(home.resolve("hostkey.ser"));
        keys.setAlgorithm(KeyUtils.EC_ALGORITHM);
        server.setKeyPairProvider(keys);
        server.setPasswordAuthenticator((user, pass, session) -> USER.equals(user) && PASSWORD.equals(pass));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();

        PublicKey key = keys.loadKeys(null).iterator().next().getPublic();
        Files.createDirectories(home.resolve(".ssh"));
        Files.write(home.resolve(".ssh").resolve("known_hosts"),
                ("[localhost]:" + getPort() + " " + PublicKeyEntry.toString(key) + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("user.home", home.toString());
    }

    public int getPort() {
        return server.getPort();
    }

    /** Folder that the server shows as "/". */
    public Path getRoot() {
        return root;
    }

    /** A connection to this server whose base path is the given remote folder, e.g. "/FFAdmin". */
    public SshConnection connection(String path, String password) {
        return new SshConnection("localhost", String.valueOf(getPort()), USER, password, path);
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }
}
