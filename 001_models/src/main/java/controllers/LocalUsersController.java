/*
 * Builds the local users screen and keeps it tied to the shared user list. A row factory
 * highlights users with no alias, keystore path or certificate alias. Four cell factories edit the
 * alias inline, pick a keystore file, open a modal keystore and alias chooser, and toggle
 * administrator. The table's items are the users list from AdminParameters, so each cell writes
 * straight into the shared users. A keystore choice comes back through setPath, either at once
 * from the local chooser or later from the remote explorer over SSH. Deleting a user first unlinks
 * it from every sign app.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import models.AdminParameters;
import models.LocalUser;
import models.SignApp;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import calteLin.DirectoryBuilder;
import util.CustomTableCell;
import util.LimitedTextField;
import util.PasswordDialog;
import util.Rijndael;

/**
 * Editable table of local users (alias, keystore and certificate alias, administrator) bound
 * directly to the user list in AdminParameters. It also removes deleted users from every sign app.
 */
public class LocalUsersController {

    @FXML
    private JFXButton addLocalUserBtn;

    @FXML
    private JFXButton delLocalUserBtn;

    @FXML
    private TableView<LocalUser> localUsersTable;

    @FXML
    private TableColumn<LocalUser, String> aliasColumn;

    @FXML
    private TableColumn<LocalUser, String> keystoreColumn;

    @FXML
    private TableColumn<LocalUser, String> certificateColumn;

    @FXML
    private TableColumn<LocalUser, Boolean> administratorColumn;

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String APP_TITLE = "Administrador de EDITRAN/FF";

    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";

    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";

    private static final String CENTER_ALIGNEMENT = "-fx-alignment: CENTER;";

    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

    /**
     * Instance from AdminParameters.getInstance, which MainGUIController also calls when it checks
     * and saves the configuration.
     */
    AdminParameters config = AdminParameters.getInstance();

    public void initialize() {
        // Users without alias, keystore or certificate alias are highlighted as incomplete.
        localUsersTable.setRowFactory(tableView -> new TableRow<LocalUser>() {
            @Override
            protected void updateItem(LocalUser user, boolean empty) {
                super.updateItem(user, empty);
                // The check runs only when a row is redrawn: setPath and chooseCertificate call
                // refresh, but typing in the alias field does not.
                if (user != null && (user.getAlias().isEmpty() || user.getKeystorePath().isEmpty()
                        || user.getCertificateAlias().isEmpty())) {
                    setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                } else {
                    setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });

        aliasColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4));
        // Each cell owns one text field and one label and swaps between them as its graphic, so no
        // extra nodes are made when cells are reused.
        aliasColumn.setCellFactory((column) -> new CustomTableCell<LocalUser, String>() {

            LimitedTextField field;
            Label label;
            LocalUser selectedItem;

            @Override
            protected void initCell() {
                // It is given a limit of 50, the same value AppsController passes for app names.
                field = new LimitedTextField(50);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                // Written on every key release, so the alias is kept even without Enter.
                field.setOnKeyReleased(event -> {
                    selectedItem.setAlias(field.getText());
                });
                // Enter stores the text again and replaces the field with the label showing it.
                field.setOnAction(event -> {
                    selectedItem.setAlias(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                // Only the graphic changes and super.startEdit is not called, so the handlers
                // above write the user directly instead of going through commitEdit.
                setGraphic(field);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                field.setText(item);
                label.setText(item);
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // Example: a user added by addLocalUser with an empty alias opens as a text
                    // field. After typing "ops" and pressing Enter, the cell shows a label with
                    // "ops".
                    if (item.equals("")) {
                        setGraphic(field);
                    } else {
                        setGraphic(label);
                    }
                    // Cells are reused across rows, so the target user is re-read on every update.
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        aliasColumn.setCellValueFactory(cellData -> cellData.getValue().getAliasProperty());
        aliasColumn.setStyle(PADDING_10);

        keystoreColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(3));
        keystoreColumn.setCellFactory((column) -> new CustomTableCell<LocalUser, String>() {

            HBox hbox;
            Label label;
            JFXButton searchBtn;

            @Override
            protected void initCell() {
                hbox = new HBox();
                label = new Label();
                // The tooltip is made once here and only its text changes in updateItem, so a long
                // path cut short by the column can still be read in full.
                label.setTooltip(new Tooltip());
                searchBtn = new JFXButton("Examinar...");
                searchBtn.setTooltip(new Tooltip("Buscar keystore"));
                hbox.setSpacing(10);
                hbox.setAlignment(Pos.CENTER_LEFT);
                hbox.getChildren().addAll(searchBtn, label);
                // The chosen path goes to the selected user, so the row of the button is selected
                // first.
                searchBtn.setOnAction(event -> {
                    getTableView().getSelectionModel().select(getIndex());
                    searchKeystore();
                });
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    label.setText(item);
                    label.getTooltip().setText(item);
                    setGraphic(hbox);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        keystoreColumn.setCellValueFactory(cellData -> cellData.getValue().getKeyStorePathProperty());
        keystoreColumn.setStyle(PADDING_10);

        certificateColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(4));
        certificateColumn.setCellFactory((column) -> new CustomTableCell<LocalUser, String>() {

            HBox hbox;
            Label label;
            JFXButton chooseBtn;

            @Override
            protected void initCell() {
                hbox = new HBox();
                label = new Label();
                chooseBtn = new JFXButton("Elegir...");
                chooseBtn.setTooltip(new Tooltip("Elegir certificado"));
                hbox.setSpacing(10);
                hbox.setAlignment(Pos.CENTER_LEFT);
                hbox.getChildren().addAll(chooseBtn, label);
                // The user is looked up by index at click time, because the cell may have moved to
                // another row since it was built.
                chooseBtn.setOnAction(event -> chooseCertificate(getTableView().getItems().get(getIndex())));
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    label.setText(item);
                    setGraphic(hbox);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        certificateColumn.setCellValueFactory(cellData -> cellData.getValue().getCertificateAliasProperty());
        certificateColumn.setStyle(PADDING_10);

        // The shares are 1/4 alias, 1/3 keystore, 1/4 certificate and 1/6 administrator, which is
        // 3/12 + 4/12 + 3/12 + 2/12 = 1. With the 10 subtracted, the preferred widths add up to
        // the table width less 10.
        administratorColumn.prefWidthProperty().bind(localUsersTable.widthProperty().divide(6).subtract(10));
        administratorColumn.setCellFactory((column) -> new CustomTableCell<LocalUser, Boolean>() {

            JFXCheckBox check;

            @Override
            protected void initCell() {
                check = new JFXCheckBox();
                // Ticking asks for a password before anything is set. Only when a password is
                // given and encryption succeeds does the user become administrator, and the
                // handler returns early. After a cancel or a GeneralSecurityException, the box is
                // unticked again so it matches the unchanged user.
                check.setOnAction(event -> {
                    LocalUser user = getTableView().getItems().get(getIndex());
                    if (check.isSelected()) {
                        // Cancelling the password leaves the user as it was.
                        Optional<String> password = askPassword(user);
                        try {
                            if (password.isPresent()) {
                                // The stored form is the one Main compares with the password typed at start.
                                user.setPassword(Hex.encodeHexString(Rijndael.encrypt(password.get().getBytes())));
                                user.setAdministrator(true);
                                return;
                            }
                        } catch (GeneralSecurityException e) {
                            LOGGER.error("Error al cifrar la contraseña", e);
                        }
                        check.setSelected(false);
                    } else {
                        // Unticking asks nothing and only clears the flag; the stored password is
                        // left as it was.
                        user.setAdministrator(false);
                    }
                });
            }

            @Override
            protected void updateItem(Boolean item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    check.setSelected(item);
                    setGraphic(check);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        administratorColumn.setCellValueFactory(cellData -> cellData.getValue().isAdministratorProperty());
        administratorColumn.setStyle(CENTER_ALIGNEMENT);

        // The table shows the shared list itself, so additions and removals appear without
        // reloading.
        localUsersTable.setItems(config.getUsers().getLocalUsers());
    }

    /**
     * Returns the dialog's Optional result, with the user's alias in the prompt. The administrator
     * cell treats an empty result as a cancel.
     */
    private Optional<String> askPassword(LocalUser user) {
        PasswordDialog dialog = new PasswordDialog();
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra32x32.png"));
        dialog.setTitle(APP_TITLE);
        dialog.setHeaderText("Usuario administrador");
        dialog.setLabelText("Introduzca la contraseña del usuario " + user.getAlias() + "\n");
        return dialog.showAndWait();
    }

    /**
     * Opens the keystore/alias chooser for the user; the chooser sets both values on accept.
     */
    private void chooseCertificate(LocalUser user) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/KeystoreChooserView.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Selección de certificado");
            // Application-modal with this window as owner, so the rest of the application cannot
            // be used until the chooser closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(localUsersTable.getScene().getWindow());
            stage.setScene(new Scene(root));
            KeystoreChooserController controller = loader.getController();
            controller.setStage(stage);
            controller.setLocalUser(user);
            controller.setLocalUserList(config.getUsers().getLocalUsers());
            // Everything the chooser needs is set before initData. showAndWait then blocks until
            // the modal stage closes, so the refresh below sees whatever the chooser set.
            controller.initData();
            stage.showAndWait();
            // The row's highlight is worked out only when the row is drawn, so it is drawn again.
            localUsersTable.refresh();
        } catch (IOException e) {
            LOGGER.error("Error al cargar la vista de selección de certificado.", e);
        }
    }

    /**
     * A local file chooser, or over SSH the remote explorer, whose choice arrives through setPath.
     */
    private void searchKeystore() {
        if (config.getSshConnection() == null) {
            FileChooser keyStoreExplorer = new FileChooser();
            keyStoreExplorer.setTitle("Explorador de keystores");
            File keyStore = keyStoreExplorer.showOpenDialog(localUsersTable.getScene().getWindow());
            // A cancelled dialog returns null, and the selected user keeps its keystore.
            if (keyStore != null) {
                setPath(keyStore.getAbsolutePath());
            }
        } else {
            // VISIBILITY.ALL lets files be listed, since a keystore is a file. This controller is
            // registered as the explorer's parent.
            RemoteFilesExplorerController.open(localUsersTable.getScene().getWindow(), DirectoryBuilder.VISIBILITY.ALL,
                    explorer -> explorer.setParentController(this));
        }
    }

    /**
     * The chosen keystore becomes the keystore path of the selected user. A null path (nothing
     * chosen) changes nothing.
     */
    public void setPath(String path) {
        // The selection is read when the path arrives, so with the remote explorer it must still
        // be the row whose button opened it.
        LocalUser user = localUsersTable.getSelectionModel().getSelectedItem();
        if (path != null && user != null) {
            user.setKeystorePath(path);
            // Refresh redraws the keystore label and reruns the row highlight for the new path.
            localUsersTable.refresh();
        }
    }

    @FXML
    void addLocalUser(ActionEvent event) {
        config.getUsers().addLocalUser(new LocalUser());
    }

    /**
     * After confirmation the user leaves every sign app (as signer the entry goes, as
     * counter-signer it is cleared) and then the list.
     */
    @FXML
    void delLocalUser(ActionEvent event) {
        LocalUser user = localUsersTable.getSelectionModel().getSelectedItem();
        if (user != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle(APP_TITLE);
            ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra16x16.png"));
            alert.setHeaderText("Baja de usuario local");
            alert.setContentText("Se desvinculará al usuario de todas las aplicaciones de firma en las que aparezca. "
                    + "Revise las aplicaciones por si alguna queda afectada.\n"
                    + "¿Desea continuar?");
            Optional<ButtonType> result = alert.showAndWait();
            // With orElse(null), a dialog closed without a button result counts as not confirmed.
            if (ButtonType.OK.equals(result.orElse(null))) {
                for (SignApp app : config.getAppsList().getSignApps()) {
                    app.removeUser(user);
                }
                // The index is read after the dialog closes. The table's items are the shared
                // list, so removing here also removes the user from the configuration that is
                // saved.
                localUsersTable.getItems().remove(localUsersTable.getSelectionModel().getSelectedIndex());
            }
        }
    }
}
