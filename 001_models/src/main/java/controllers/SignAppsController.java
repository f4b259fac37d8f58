package controllers;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.AnchorPane;

import models.SignApp;

/**
 * Editable table of the sign apps, bound directly to the apps list in AdminParameters. Selecting
 * an app shows its users and counter-signers in the users pane. For modes other than PKCS7 an app
 * is complete only with its XAdES template.
 */
public class SignAppsController extends AppsController<SignApp> {

    @FXML private TableColumn<SignApp, String> templateColumn;
    @FXML private AnchorPane usersPane;

    @Override
    public void initialize() {
        super.initialize();

        templateColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(9));
        templateColumn.setCellFactory(column -> pathCell(SignApp::setXadesTemplate, false));
        templateColumn.setCellValueFactory(cell -> cell.getValue().getXadesTemplateProperty());
        templateColumn.setStyle(PADDING_10);

        // The users of the selected app are shown below the table; no selection clears them.
        appsTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldApp, newApp) -> loadUsers(newApp));

        // The table shows the shared list itself, so the save writes what is shown.
        appsTable.setItems(config.getAppsList().getSignApps());
    }

    @Override
    protected void setExplorerParent(RemoteFilesExplorerController explorer) {
        explorer.setParentController(this);
    }

    /**
     * Loads the users view of the app into the users pane, or empties the pane for no app.
     */
    private void loadUsers(SignApp app) {
        usersPane.getChildren().clear();
        if (app != null) {
            AppUsersController controller = loadInto(usersPane, "/views/AppUsersView.fxml");
            if (controller != null) {
                controller.setApp(app);
            }
        }
    }

    @FXML
    void addApp(ActionEvent event) {
        config.getAppsList().addApp(new SignApp());
    }

    @FXML
    void delApp(ActionEvent event) {
        if (appsTable.getSelectionModel().getSelectedItem() != null) {
            config.getAppsList().deleteSignApp(appsTable.getSelectionModel().getSelectedIndex());
        }
    }
}
