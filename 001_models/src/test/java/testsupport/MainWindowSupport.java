package testsupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

import application.Main;
import models.AdminParameters;

/**
 * Starts the program as its users do (application.Main in the working directory) and answers its
 * dialogs.
 */
public final class MainWindowSupport {

    private MainWindowSupport() {
    }

    /** Removes what the program writes under ./conf and ./reglas, and resets the start flags. */
    public static void clean() throws IOException {
        try (Stream<Path> files = Files.list(Paths.get("conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (!file.getFileName().toString().equals("connection.properties"))
                    Files.delete(file);
            }
        }
        if (Files.exists(Paths.get("reglas"))) {
            try (Stream<Path> walk = Files.walk(Paths.get("reglas"))) {
                walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        AdminParameters params = AdminParameters.getInstance();
        params.setFirstLoad(false);
        params.setMigrated(false);
        params.setSshConnection(null);
    }

    /** Main.start on a new stage; it may stop in a dialog, which the caller then answers. */
    public static Stage startMain() throws Exception {
        Stage stage = WaitForAsyncUtils.asyncFx(() -> new Stage()).get();
        Platform.runLater(() -> new Main().start(stage));
        WaitForAsyncUtils.waitForFxEvents();
        return stage;
    }

    /** Shows one view (loaded with FXMLLoader, as the program does) in a stage of its own. */
    public static void showView(FxRobot robot, String view) {
        robot.interact(() -> {
            try {
                Stage stage = new Stage();
                stage.setScene(new Scene(FXMLLoader.load(MainWindowSupport.class.getResource(view))));
                stage.show();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The showing dialog with this header, waited for. */
    public static DialogPane dialog(String header) throws Exception {
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> find(header) != null);
        return find(header);
    }

    private static DialogPane find(String header) throws Exception {
        return WaitForAsyncUtils.asyncFx(() -> Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
                .map(w -> (DialogPane) w.getScene().getRoot())
                .filter(p -> header.equals(p.getHeaderText()))
                .findFirst().orElse(null)).get();
    }

    /** Clicks the dialog's accept (OK/Aceptar) or cancel button. */
    public static void press(FxRobot robot, DialogPane pane, ButtonData data) {
        ButtonType type = pane.getButtonTypes().stream().filter(b -> b.getButtonData() == data).findFirst().get();
        robot.clickOn(pane.lookupButton(type));
        WaitForAsyncUtils.waitForFxEvents();
    }

    /** Types the password into a PasswordDialog and accepts it. */
    public static void answerPassword(FxRobot robot, String header, String password) throws Exception {
        DialogPane pane = dialog(header);
        robot.clickOn(pane.lookup(".password-field")).write(password);
        press(robot, pane, ButtonData.OK_DONE);
    }
}
