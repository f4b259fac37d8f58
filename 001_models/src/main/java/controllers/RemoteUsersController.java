/*
 * Edits the list of remote users held in the shared AdminParameters. The table is given that list
 * directly, so additions, removals and cell edits change the configuration itself rather than a
 * copy. Each cell writes its text into its RemoteUser on every key release, and rows with an empty
 * alias or DN are highlighted. Deleting a user asks for confirmation, then detaches the user from
 * every rule of every verify app before removing the row.
 */
package controllers;

import com.jfoenix.controls.JFXButton;

import java.util.ArrayList;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import models.AdminParameters;
import models.RemoteUser;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleUser;

import util.CustomTableCell;
import util.LimitedTextField;

public class RemoteUsersController {

    @FXML
    private JFXButton addRemoteUserBtn;

    @FXML
    private JFXButton delRemoteUserBtn;

    @FXML
    private JFXButton saveRemoteUsersBtn;

    @FXML
    private TableView<RemoteUser> remoteUsersTable;

    @FXML
    private TableColumn<RemoteUser, String> nameColumn;

    @FXML
    private TableColumn<RemoteUser, String> dnColumn;

    /**
     * Marks rows whose alias or DN is still empty, which is how a newly added user appears until
     * both are filled in.
     */
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";

    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";

    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

    /**
     * The shared configuration singleton, read once when the controller is created.
     */
    AdminParameters config = AdminParameters.getInstance();

    public void initialize() {
        remoteUsersTable.setRowFactory(tableView -> new TableRow<RemoteUser>() {
            @Override
            protected void updateItem(RemoteUser user, boolean empty) {
                super.updateItem(user, empty);
                // Rows are reused, so every branch sets a style. Otherwise a recycled row would
                // keep its old highlight.
                if (user != null) {
                    if (user.getAlias().isEmpty() || user.getDN().isEmpty()) {
                        setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                    } else {
                        setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                    }
                } else {
                    setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });

        nameColumn.prefWidthProperty().bind(remoteUsersTable.widthProperty().divide(4));
        nameColumn.setCellFactory((column) -> new CustomTableCell<RemoteUser, String>() {

            // These fields are per cell. selectedItem is refreshed in updateItem from the cell's
            // index, so the key handlers always write to the user now shown in that row.
            LimitedTextField field;
            Label label;
            RemoteUser selectedItem;


            @Override
            protected void initCell() {
                // Aliases are limited to 50 characters; the DN column below allows 450.
                field = new LimitedTextField(50);
                label = new Label();
                // An empty ContextMenu replaces the text field's default one.
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                // Writing on every key release stores the alias even if the user never presses
                // Enter.
                field.setOnKeyReleased(event -> {
                    selectedItem.setAlias(field.getText());
                });
                // Enter commits the text and swaps the field back for a label.
                field.setOnAction(event -> {
                    selectedItem.setAlias(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                // Editing only swaps the label for the text field; the value is written by the
                // field's handlers.
                setGraphic(field);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                // Field and label are filled before the graphic is chosen. An empty value shows
                // the field straight away, so a blank new user is ready for typing.
                field.setText(item);
                label.setText(item);
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    if (item.equals("")) {
                        setGraphic(field);
                    } else {
                        setGraphic(label);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        nameColumn.setCellValueFactory(cellData -> cellData.getValue().getAliasProperty());
        nameColumn.setStyle(PADDING_10);

        // Three quarters of the table width minus 10 px. For an 800 px table the name column gets
        // 200 px and the DN column 590 px.
        dnColumn.prefWidthProperty().bind(remoteUsersTable.widthProperty().divide(4).multiply(3).subtract(10));
        dnColumn.setCellFactory((column) -> new CustomTableCell<RemoteUser, String>() {

            LimitedTextField field;
            Label label;
            RemoteUser selectedItem;

            @Override
            protected void initCell() {
                field = new LimitedTextField(450);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                field.setOnKeyReleased(event -> {
                    selectedItem.setDN(field.getText());
                });
                field.setOnAction(event -> {
                    selectedItem.setDN(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                setGraphic(field);
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                field.setText(item);
                label.setText(item);
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    if (item.equals("")) {
                        setGraphic(field);
                    } else {
                        setGraphic(label);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        dnColumn.setCellValueFactory(cellData -> cellData.getValue().getDNProperty());
        dnColumn.setStyle(PADDING_10);

        // The table shows the configuration's own list, so changes made through config.getUsers()
        // appear here and removals from the table change the configuration.
        remoteUsersTable.setItems(config.getUsers().getRemoteUsers());
    }

    @FXML
    void addRemoteUserBtn(ActionEvent event) {
        // Adds the user to the configuration rather than to the table directly. The new row shows
        // empty fields and is highlighted until both are filled in.
        config.getUsers().addRemoteUser(new RemoteUser());
    }

    @FXML
    void delRemoteUser(ActionEvent event) {
        // Without a selected row the button does nothing and no dialog is shown.
        if (remoteUsersTable.getSelectionModel().getSelectedItem() != null) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.setTitle("Administrador de EDITRAN/FF");
            ((Stage) alert.getDialogPane().getScene().getWindow()).getIcons().add(new Image("resources/indra16x16.png"));
            alert.setHeaderText("Baja de usuario remoto");
            alert.setContentText("Se desvinculará al usuario de todas las reglas en las que aparezca. " +
                    "Revise las reglas por si alguna queda afectada.\n" +
                    "¿Desea continuar?");
            Optional<ButtonType> result = alert.showAndWait();
            // Closing the dialog without a button gives an empty result. orElse(null) turns that
            // into a non-OK answer, so nothing is deleted.
            if (ButtonType.OK.equals(result.orElse(null))) {
                RemoteUser user = remoteUsersTable.getSelectionModel().getSelectedItem();
                
                /* Limpio todas las reglas en las que aparece el usuario */
                for (VerifyApp app : config.getAppsList().getVerifyApps()) {
                    for (Rule rule : app.getRuleList().getRules()) {
                        // A copy is walked, since deleteUser removes from the list itself.
                        for (RuleUser ruleUser : new ArrayList<>(rule.getAllUsers())) {
                            // If the user is the rule's main user, the whole RuleUser entry is
                            // dropped. If the user is only its countersigner, just the
                            // countersigner is cleared and the entry stays.
                            if (user.equals(ruleUser.getUser())) {
                                rule.deleteUser(ruleUser);
                            } else if (user.equals(ruleUser.getCounterSigner())) {
                                ruleUser.setCounterSigner(null);
                            }
                        }
                    }
                }
                
                // Removal by selected index goes to the table's item list, which is the
                // configuration's remote user list set in initialize.
                remoteUsersTable.getItems().remove(remoteUsersTable.getSelectionModel().getSelectedIndex());
            }
        }
    }
}
