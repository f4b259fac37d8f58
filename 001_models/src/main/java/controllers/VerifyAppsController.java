package controllers;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.layout.AnchorPane;

import models.VerifyApp;

/**
 * Editable table of the verification apps, bound directly to the apps list in AdminParameters.
 * Selecting an app shows its rules in the rules pane.
 */
public class VerifyAppsController extends AppsController<VerifyApp> {

    @FXML private TableColumn<VerifyApp, String> policyColumn;
    @FXML private AnchorPane rulesPane;

    @Override
    public void initialize() {
        super.initialize();

        policyColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(9));
        policyColumn.setCellFactory(column -> textCell(250, VerifyApp::setXadesPolicy));
        policyColumn.setCellValueFactory(cell -> cell.getValue().getXadesPolicyProperty());
        policyColumn.setStyle(PADDING_10);

        // The rules of the selected app are shown below the table; no selection clears them.
        appsTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldApp, newApp) -> loadRules(newApp));

        // The table shows the shared list itself, so the save writes what is shown.
        appsTable.setItems(config.getAppsList().getVerifyApps());
    }

    @Override
    protected void setExplorerParent(RemoteFilesExplorerController explorer) {
        explorer.setParentController(this);
    }

    /**
     * Loads the rules view of the app into the rules pane, or empties the pane for no app.
     */
    private void loadRules(VerifyApp app) {
        rulesPane.getChildren().clear();
        if (app != null) {
            VerifyRulesController controller = loadInto(rulesPane, "/views/VerifyRulesView.fxml");
            if (controller != null) {
                controller.setApp(app);
            }
        }
    }

    @FXML
    void addApp(ActionEvent event) {
        config.getAppsList().addApp(new VerifyApp());
    }

    /**
     * Removes the selected app; its rules file goes on the next save.
     */
    @FXML
    void delApp(ActionEvent event) {
        if (appsTable.getSelectionModel().getSelectedItem() != null) {
            config.getAppsList().deleteVerifyApp(appsTable.getSelectionModel().getSelectedIndex());
        }
    }
}
