/*
 * Shows a modal dialog for browsing a remote directory tree over the shared SSH connection held by
 * AdminParameters, and hands the chosen path back to the screen that opened it. open loads the
 * view, lets the caller register itself as parent, then calls setView, which connects, lists the
 * start directory and sets up the columns, and then blocks until the dialog closes. Row clicks,
 * Home and Back each move the DirectoryBuilder, refresh the path text and replace the table
 * contents. onOk passes the last selected path to the registered parent; both onOk and onCancel
 * disconnect the SSH connection before closing. setDialogStage and a setParentController overload
 * must run before setView, and loadDir only works after setView has created dirBuilder.
 */
package controllers;

import application.Main;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;
import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXTextArea;

import java.io.IOException;
import java.util.Date;
import java.util.function.Consumer;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import models.AdminParameters;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import calteLin.DirectoryBuilder;
import calteLin.RemoteFileAttrs;

public class RemoteFilesExplorerController  {

    @FXML
    private AnchorPane mainPane;

    @FXML
    private TableView<RemoteFileAttrs> explorerTable;

    @FXML
    private TableColumn<RemoteFileAttrs, String> namesColumn;

    @FXML
    private TableColumn<RemoteFileAttrs, Date> dateColumn;

    @FXML
    private JFXButton acceptBtn;

    @FXML
    private JFXButton cancelBtn;

    @FXML
    private JFXTextArea currentPathTextArea;

    @FXML
    private JFXButton goBackBtn;

    @FXML
    private JFXButton homeBtn;

    /**
     * Set by setDialogStage. onOk and onCancel close it to end the showAndWait in open.
     */
    private Stage dialogStage;

    /**
     * At most one of these four parent fields is non-null, because each setParentController
     * overload clears the other three. onOk checks them in declaration order.
     */
    private VerifyAppsController verifyAppParent;

    private SignAppsController signAppParent;

    private LocalUsersController usersParent;

    private XAdESConfigurationController xadesParent;

    /**
     * Created in initialize and bound to the table in setView. Navigation replaces its contents
     * with setAll, so the table binding stays in place.
     */
    private ObservableList<RemoteFileAttrs> items;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The full path of the last chosen row. It stays null until a row is picked, and null is what
     * onOk passes on if nothing was chosen.
     */
    private String path;

    /**
     * Used only in FOLDERS_ONLY mode. It marks that the previous click recorded path, so a second
     * click on the same row enters that folder.
     */
    private boolean previousClicked = false;

    private DirectoryBuilder.VISIBILITY visibility;

    private DirectoryBuilder dirBuilder;


    /**
     * Opens the explorer over owner (null for none) and blocks until it closes. setParent names
     * the screen whose setPath receives the choice.
     */
    public static void open(Window owner, DirectoryBuilder.VISIBILITY visibility, Consumer<RemoteFilesExplorerController> setParent) {
        try {
            FXMLLoader loader = new FXMLLoader(RemoteFilesExplorerController.class.getResource("/views/RemoteFilesExplorerView.fxml"));
            AnchorPane calteLinPane = loader.load();
            Stage dialogStage = new Stage();
            dialogStage.setTitle("Explorador remoto");
            // WINDOW_MODAL blocks input only to the owner window. A null owner gives a dialog that
            // blocks no other window.
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(owner);
            dialogStage.setScene(new Scene(calteLinPane));

            RemoteFilesExplorerController controller = loader.getController();
            controller.setDialogStage(dialogStage);
            // Runs before setView, so dirBuilder is still null here. The callback may register a
            // parent but must not call loadDir.
            setParent.accept(controller);
            controller.setView(visibility);

            dialogStage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Error al cargar el explorador remoto.", e);
        }
    }

    public void initialize() {
        items = FXCollections.observableArrayList();
        explorerTable.setPlaceholder(new Label("Directorio vacío."));
    }

    public void setView(DirectoryBuilder.VISIBILITY visibility) {

        this.visibility = visibility;
        try {
            // If the connect or the first listing fails, the error is logged. The columns are
            // still configured below, and the table shows its placeholder.
            AdminParameters.getInstance().getSshConnection().connect();
            dirBuilder = new DirectoryBuilder(AdminParameters.getInstance().getSshConnection(), visibility);
            dirBuilder.goToHomeDir();
            currentPathTextArea.setText(dirBuilder.getCurrentPath());
            items.addAll(dirBuilder.getDirectoryStructure());
        } catch (JSchException | SftpException e) {
            LOGGER.error("Error en la conexion SSH.", e);
        }

        // The names column takes half the table width and the date column a third. For a 600 px
        // table that is 300 px and 200 px.
        namesColumn.prefWidthProperty().bind(explorerTable.widthProperty().divide(2));
        namesColumn.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getFileName())
        );

        namesColumn.setCellFactory(column -> new TableCell<RemoteFileAttrs, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused while scrolling, so an empty or null cell must drop the text
                // and icon it showed before.
                if (item == null || empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (getTableRow().getItem() != null) {
                        final RemoteFileAttrs rowItem = getTableRow().getItem();
                        setText(item);
                        // The icon comes from the row's RemoteFileAttrs, not from the cell value,
                        // which carries only the file name.
                        if (rowItem.isDir()) {
                            setGraphic(new ImageView("resources/folder.png"));
                        } else {
                            setGraphic(new ImageView("resources/file.png"));
                        }
                    }
                }
            }
        });


        dateColumn.prefWidthProperty().bind(explorerTable.widthProperty().divide(3));
        dateColumn.setStyle("-fx-alignment: CENTER;");
        dateColumn.setCellValueFactory(cellData ->
                new SimpleObjectProperty<>(cellData.getValue().getDate())
        );
        dateColumn.setCellFactory(column -> new TableCell<RemoteFileAttrs, Date>() {
            @Override
            protected void updateItem(Date item, boolean empty) {
                super.updateItem(item, empty);
                if (item == null || empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Dates are shown in Date.toString's default format, with no formatter
                    // applied.
                    setText(item.toString());
                    setGraphic(null);
                }
            }
        });

        explorerTable.setItems(items);
    }

    @FXML
    void onClick(MouseEvent event) {
        try {
            // In FOLDERS_ONLY mode a single click only selects a folder, and a second click on the
            // same row opens it. For example, clicking /home/a sets path to "/home/a" and the flag
            // to true; clicking it again changes into "a" and resets the flag. Clicking a
            // different row just records that row instead. After entering a folder, path still
            // names it.
            if (visibility.equals(DirectoryBuilder.VISIBILITY.FOLDERS_ONLY)) {
                if (previousClicked && explorerTable.getSelectionModel().getSelectedItem().getFullFilePath().equals(path)) {
                    try {
                        dirBuilder.changeDirectory(explorerTable.getSelectionModel().getSelectedItem().getFileName());
                        currentPathTextArea.setText(dirBuilder.getCurrentPath());
                        items.setAll(dirBuilder.getDirectoryStructure());
                        previousClicked = false;
                    } catch (SftpException e) {
                        LOGGER.error("Error en la conexion SSH.", e);
                    }
                } else {
                    path = explorerTable.getSelectionModel().getSelectedItem().getFullFilePath();
                    previousClicked = true;
                }
            } else {
                // In the other modes a folder opens on a single click. A file click only records
                // its path.
                if (explorerTable.getSelectionModel().getSelectedItem().isDir()) {
                    try {
                        dirBuilder.changeDirectory(explorerTable.getSelectionModel().getSelectedItem().getFileName());
                        currentPathTextArea.setText(dirBuilder.getCurrentPath());
                        items.setAll(dirBuilder.getDirectoryStructure());
                    } catch (SftpException e) {
                        LOGGER.error("Error en la conexion SSH.", e);
                    }
                } else {
                    path = explorerTable.getSelectionModel().getSelectedItem().getFullFilePath();
                }
            }
        } catch (NullPointerException ignored) {
        }
    }

    @FXML
    void onHome(ActionEvent event) {
        try {
            dirBuilder.goToHomeDir();
            currentPathTextArea.setText(dirBuilder.getCurrentPath());
            items.setAll(dirBuilder.getDirectoryStructure());
        } catch (SftpException e) {
            LOGGER.error("Error en la conexion SSH.", e);
        }
    }

    @FXML
    void onBack(ActionEvent event) {
        try {
            dirBuilder.goBack();
            currentPathTextArea.setText(dirBuilder.getCurrentPath());
            items.setAll(dirBuilder.getDirectoryStructure());
        } catch (SftpException e) {
            LOGGER.error("Error en la conexion SSH.", e);
        }
    }

    @FXML
    void onOk(ActionEvent event) {
        // Only the parent registered through setParentController receives the path. If none of the
        // first three is set, the XAdES parent is used.
        if (verifyAppParent != null) {
            verifyAppParent.setPath(path);
        } else if (signAppParent != null) {
            signAppParent.setPath(path);
        } else if (usersParent != null) {
            usersParent.setPath(path);
        } else {
            xadesParent.setPath(path);
        }
        // The connection opened in setView is closed here, once the path has been handed back.
        AdminParameters.getInstance().getSshConnection().disconnect();
        dialogStage.close();
    }


    @FXML
    void onCancel(ActionEvent event) {
        AdminParameters.getInstance().getSshConnection().disconnect();
        dialogStage.close();
    }

    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
        this.dialogStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/indra16x16.png")));
        this.dialogStage.getIcons().add(new Image(Main.class.getResourceAsStream("/resources/indra32x32.png")));
        this.dialogStage.setOnCloseRequest(event ->
                dialogStage.close());
    }

    /**
     * Jumps straight to baseDir and lists it. It depends on dirBuilder, so it must be called after
     * setView.
     */
    public void loadDir(String baseDir) {
        try {
            dirBuilder.goToDir(baseDir);
            currentPathTextArea.setText(dirBuilder.getCurrentPath());
            items.setAll(dirBuilder.getDirectoryStructure());
        } catch (SftpException e) {
            LOGGER.error("Error en la conexion SSH.", e);
        }
    }

    /**
     * Each overload registers one kind of caller and clears the others, so onOk never sees two
     * parents at once.
     */
    public void setParentController(VerifyAppsController parent) {
        this.verifyAppParent = parent;
        this.signAppParent = null;
        this.usersParent = null;
        this.xadesParent = null;
    }

    public void setParentController(SignAppsController parent) {
        this.signAppParent = parent;
        this.verifyAppParent = null;
        this.usersParent = null;
        this.xadesParent = null;
    }

    public void setParentController(LocalUsersController parent) {
        this.usersParent = parent;
        this.verifyAppParent = null;
        this.signAppParent = null;
        this.xadesParent = null;
    }

    public void setParentController(XAdESConfigurationController parent) {
        this.xadesParent = parent;
        this.verifyAppParent = null;
        this.signAppParent = null;
        this.usersParent = null;
    }
}
