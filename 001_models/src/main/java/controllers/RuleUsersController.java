/*
 * Drives the table editor for the people attached to one rule: each row is a RuleUser with a
 * signer, an optional group, a mandatory flag, an amount type, an amount and an optional
 * counter-signer. initialize installs cell factories whose combos and fields write straight into
 * the row's RuleUser. They also move the row between the rule and its groups and refuse duplicate
 * signers or counter-signers with a shared warning dialog. setRule must be called after loading
 * and before the table shows rows, because every cell reads the rule field. loadGroupView swaps in
 * the group editor for the same rule.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.io.IOException;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import models.AdminParameters;
import models.RemoteUser;
import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CustomTableCell;
import util.LimitedTextField;

public class RuleUsersController {

    public void initialize(){
        // Non-empty rows without a user are highlighted
        usersTable.setRowFactory(table -> new TableRow<RuleUser>(){

            @Override
            protected void updateItem(RuleUser user, boolean empty) {
                super.updateItem(user, empty);
                if(empty)
                    setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                else{
                    if(user.getUser() == null)
                        setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                    else
                        setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });

        // Signer column: the combo lists the configured remote users, and a choice is stored with
        // setUser only if no other assignment clashes with it.
        userColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        userColumn.setCellFactory(column -> new CustomTableCell<RuleUser,RemoteUser>(){
            JFXComboBox<RemoteUser> combo;

            @Override
            protected void initCell() {
                combo = new JFXComboBox<>();
                // The list is copied from the configuration when the cell is built, so users added
                // to the configuration later do not appear in cells that already exist.
                combo.setItems(FXCollections.observableArrayList(config.getUsers().getRemoteUsers()));
                // Clearing the selection below fires this handler again with a null selection,
                // which the null check turns into a no-op.
                combo.setOnAction(event -> {
                    RemoteUser selection = combo.getSelectionModel().getSelectedItem();
                    RuleUser user = getTableView().getItems().get(getIndex());
                    // updateItem selecting the row's own user again is no new choice (it would
                    // refuse the row against itself during layout).
                    if(selection != null && !selection.equals(user.getUser())){
                        // A user may sign in several rows as long as each of them is in a group;
                        // only a second ungrouped row is refused. For example, if user A is
                        // ungrouped in row 1, picking A in row 2 is refused, but if row 1 has
                        // group G1 it is allowed.
                        if(getTableView().getItems().stream().anyMatch(u-> selection.equals(u.getUser()) && u.getGroup() == null)){
                            showAlert("El usuario ya está asociado a la regla\ncomo usuario sin grupo");
                            combo.getSelectionModel().clearSelection();
                            // On refusal the row is left with no user, so the row factory
                            // highlights it again.
                            user.setUser(null);
                        }
                        else if(getTableView().getItems().stream().anyMatch(u-> selection.equals(u.getCounterSigner()))){
                            showAlert("El usuario ya está asociado a la regla\ncomo contrafirmante");
                            combo.getSelectionModel().clearSelection();
                            user.setUser(null);
                        }
                        else
                            user.setUser(selection);
                    }

                });
            }

            // Mirrors the row's user into the combo without changing the model; the action handler
            // ignores the re-selection because it equals the current user.
            @Override
            protected void updateItem(RemoteUser item, boolean empty) {
                super.updateItem(item, empty);
                if(!empty){
                    if(item != null)
                        combo.getSelectionModel().select(item);
                    else
                        combo.getSelectionModel().clearSelection();
                    setGraphic(combo);
                }
                else{
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        userColumn.setCellValueFactory(cellData -> cellData.getValue().getUserProperty());
        userColumn.setStyle(PADDING_10);

        groupColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        // Group column: the cell value is only the group id as text, and the real RuleGroup is
        // read from the row whenever it is needed.
        groupColumn.setCellFactory(column -> new CustomTableCell<RuleUser, String>(){
            HBox hbox;
            JFXButton delGroup;
            JFXComboBox<RuleGroup> combo;

            @Override
            protected void initCell() {
                hbox = new HBox();
                combo = new JFXComboBox<>();
                delGroup = new JFXButton();
                // Shares the rule's own group list, so groups added in the group view show up here
                // as well.
                combo.setItems(rule.getGroups());
                hbox.setSpacing(10);
                hbox.getChildren().addAll(combo,delGroup);
                delGroup.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                delGroup.setGraphic(new ImageView("resources/delete.png"));
                delGroup.setTooltip(new Tooltip("Desvincular del grupo"));
                delGroup.setVisible(false);
                combo.setOnAction(event -> {
                    RuleGroup selection = combo.getSelectionModel().getSelectedItem();
                    RuleUser user = getTableView().getItems().get(getIndex());
                    // Likewise for updateItem selecting the row's own group again.
                    if(selection != null && selection != user.getGroup()){
                        // Refuses a group if another row already pairs the same user with that
                        // group. The current row cannot match itself because the selection differs
                        // from its group, and a row with no user never matches.
                        if(getTableView().getItems().stream().anyMatch(u-> user.getUser() != null && user.getUser().equals(u.getUser()) && selection.equals(u.getGroup()))){
                            showAlert("El usuario ya está asociado a ese grupo");
                            // A refused row that had a group falls back to being an ungrouped row
                            // of the rule. It is added to the rule before it is removed from the
                            // group, so it always has a holder.
                            if(user.getGroup() != null){
                                rule.addUser(user);
                                user.getGroup().removeUser(user);
                                user.setGroup(null);
                                delGroup.setVisible(false);
                            }
                            combo.getSelectionModel().clearSelection();
                        } else{
                            // An ungrouped row is held by the rule and a grouped row by its group.
                            // Joining a group therefore removes the row from the rule, or from its
                            // old group, before adding it to the new group.
                            rule.removeUser(user);
                            if(user.getGroup() != null)
                                user.getGroup().removeUser(user);
                            user.setGroup(selection);
                            selection.addUser(user);
                            delGroup.setVisible(true);
                        }
                    }
                });
                // Ungroups the row: it goes back to the rule, leaves its group, and its group
                // combo and delete button are cleared.
                delGroup.setOnAction(event -> {
                   if(combo.getSelectionModel().getSelectedItem() != null){
                       RuleUser user = getTableView().getItems().get(getIndex());
                       rule.addUser(user);
                       user.getGroup().removeUser(user);
                       user.setGroup(null);
                       delGroup.setVisible(false);
                       combo.getSelectionModel().clearSelection();
                   }
                });
            }

            // An empty string marks an ungrouped row; any other value selects the row's RuleGroup
            // object, not the id.
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if(item != null && !empty){
                    if(!item.equals("")){
                        combo.getSelectionModel().select(getTableView().getItems().get(getIndex()).getGroup());
                        delGroup.setVisible(true);
                    }
                    else {
                        combo.getSelectionModel().clearSelection();
                        delGroup.setVisible(false);
                    }
                    setGraphic(hbox);
                }
                else{
                    setText(null);
                    setGraphic(null);
                }

            }
        });
        // A fresh property is built on each call, so group changes made through the combo reach
        // this column only when the cell is updated again, for example through refreshTable.
        groupColumn.setCellValueFactory(cellData -> {
            if(cellData.getValue().getGroup() != null)
                return new SimpleStringProperty(cellData.getValue().getGroup().getId());
            else return new SimpleStringProperty("");});
        groupColumn.setStyle(PADDING_10);

        mandatorySignColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        // The check box cell edits the boolean property that getMandatoryProperty returns, and the
        // commit handler also copies the value into the row with setMandatory.
        mandatorySignColumn.setCellFactory(CheckBoxTableCell.forTableColumn(mandatorySignColumn));
        mandatorySignColumn.setCellValueFactory(cellData->cellData.getValue().getMandatoryProperty());
        mandatorySignColumn.setOnEditCommit(event -> event.getRowValue().setMandatory(event.getNewValue()));
        mandatorySignColumn.setStyle(CENTER_ALIGNEMENT);

        importTypeColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        // Amount type column: three labels shown in the combo are stored in the row as the codes
        // "IT", "IM" or an empty string.
        importTypeColumn.setCellFactory(column -> new CustomTableCell<RuleUser,String>(){
            JFXComboBox<String> combo;

            @Override
            protected void initCell() {
                combo = new JFXComboBox<>();
                // The index order matters: updateItem selects index 1 for "IT", 2 for "IM" and 0
                // for anything else, including an empty or unknown code.
                combo.setItems(FXCollections.observableArrayList("Sin importe", "Importe Total" , "Importe Mayor"));
                combo.setOnAction(event -> {
                    String selection = combo.getSelectionModel().getSelectedItem();
                    RuleUser user = getTableView().getItems().get(getIndex());
                    // "Sin importe" and any other text reach the default branch and store an empty
                    // code.
                    switch(selection){
                        case "Importe Total":
                            user.setValueType("IT");
                            break;
                        case "Importe Mayor":
                            user.setValueType("IM");
                            break;
                        default:
                            user.setValueType("");
                            break;
                    }
                });
            }


            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if(!empty){
                    if("IT".equals(item))
                        combo.getSelectionModel().select(1);
                    else if("IM".equals(item))
                        combo.getSelectionModel().select(2);
                    else
                        combo.getSelectionModel().select(0);
                    setGraphic(combo);
                    // The type cannot be edited while the rule's getNorma() returns "0"; the same
                    // test disables the amount column.
                    combo.setDisable(rule.getNorma().equals("0"));
                }
                else{
                    setGraphic(null);
                    setText(null);
                }
            }
        });
        importTypeColumn.setCellValueFactory(cellData -> cellData.getValue().getValueTypeProperty());
        importTypeColumn.setStyle(PADDING_10);

        importColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        // Amount column: a text field for typing, and a label for showing a value that is already
        // set. Both write to the row cached in selectedItem.
        importColumn.setCellFactory(column -> new CustomTableCell<RuleUser, Number>(){
            LimitedTextField field;
            Label label;
            // Set in updateItem to the RuleUser at this cell's index; the key handlers write the
            // parsed amount into it.
            RuleUser selectedItem;
            @Override
            protected void initCell() {
                field = new LimitedTextField(10);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                // Marks the cell editable so that startEdit can bring the text field back in place
                // of the label.
                setEditable(true);
                // Only digits are accepted
                field.textProperty().addListener((observable, oldValue, newValue) -> {
                    if(!newValue.matches("\\d*"))
                        field.setText(newValue.replaceAll("[^\\d]", ""));
                });
                // Each key release stores the field's current value, so the amount is saved even
                // if Enter is never pressed; an empty field stores 0.
                field.setOnKeyReleased(event -> {
                    if(field.getText().equals(""))
                        selectedItem.setValue(0L);
                    else
                        selectedItem.setValue(Long.parseLong(field.getText()));
                });
                // Enter stores the value the same way and then shows it as a label in place of the
                // field.
                field.setOnAction(event -> {
                    if(field.getText().equals(""))
                        selectedItem.setValue(0L);
                    else
                        selectedItem.setValue(Long.parseLong(field.getText()));
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            // Shows the field without calling the superclass, so the table's own edit state is not
            // entered.
            @Override
            public void startEdit(){
                setGraphic(field);
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if(item != null && !empty){
                    field.setText(item.toString());
                    label.setText(item.toString());
                    // A zero amount opens straight in the text field; for example, 0 shows the
                    // field and 250 shows the label "250".
                    if(item.longValue() == 0) {
                        setGraphic(field);
                    } else {
                        setGraphic(label);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                    field.setDisable(rule.getNorma().equals("0"));
                    label.setDisable(rule.getNorma().equals("0"));
                }else{
                    setText(null);
                    setGraphic(null);
                }
            }
        });
        importColumn.setCellValueFactory(cellData -> cellData.getValue().getValueProperty());
        importColumn.setStyle(PADDING_10);

        counterSignColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(6));
        // Counter-signer column: the combo picks a remote user and the delete button beside it
        // clears the choice.
        counterSignColumn.setCellFactory(column -> new CustomTableCell<RuleUser,RemoteUser>(){

            HBox hbox;
            JFXButton delCounter;
            JFXComboBox<RemoteUser> combo;

            @Override
            protected void initCell() {
                hbox = new HBox();
                combo = new JFXComboBox<>();
                delCounter = new JFXButton();
                // Like the signer list, this is a copy of the configured users taken when the cell
                // is built.
                combo.setItems(FXCollections.observableArrayList(config.getUsers().getRemoteUsers()));
                hbox.setSpacing(10);
                hbox.getChildren().addAll(combo,delCounter);
                delCounter.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                delCounter.setGraphic(new ImageView("resources/delete.png"));
                delCounter.setTooltip(new Tooltip("Quitar contrafirmante"));
                delCounter.setVisible(false);
                combo.setOnAction(event -> {
                    RemoteUser selection = combo.getSelectionModel().getSelectedItem();
                    RuleUser user = getTableView().getItems().get(getIndex());
                    if(selection != null){
                        // Refuses anyone who is a signer in any row, the current row included.
                        // Counter-signers are not checked against each other, so two rows can
                        // share the same one.
                        if(getTableView().getItems().stream().anyMatch(u-> selection.equals(u.getUser()))){
                            showAlert("El usuario ya está asociado a la regla\ncomo firmante");
                            combo.getSelectionModel().clearSelection();
                            user.setCounterSigner(null);
                            delCounter.setVisible(false);
                        }
                        else {
                            user.setCounterSigner(selection);
                            delCounter.setVisible(true);
                        }
                    }

                });
                // Acts only when something is selected; clearing the combo first makes its handler
                // run with null, which is ignored.
                delCounter.setOnAction(event -> {
                    if(combo.getSelectionModel().getSelectedItem()!=null){
                        combo.getSelectionModel().clearSelection();
                        RuleUser user = getTableView().getItems().get(getIndex());
                        user.setCounterSigner(null);
                        delCounter.setVisible(false);
                    }
                });
            }

            // Shows the row's counter-signer and shows the delete button only when there is one.
            @Override
            protected void updateItem(RemoteUser item, boolean empty) {
                super.updateItem(item, empty);
                if(!empty){
                    if(item != null){
                        combo.getSelectionModel().select(item);
                        delCounter.setVisible(true);
                    }else{
                        combo.getSelectionModel().clearSelection();
                        delCounter.setVisible(false);
                    }
                    setGraphic(hbox);
                }else{
                    setText(null);
                    setGraphic(null);
                }

            }
        });
        counterSignColumn.setCellValueFactory(cellData -> cellData.getValue().getCounterSignerProperty());
        counterSignColumn.setStyle(PADDING_10);
    }

    /**
     * Must run before any cell is used, since the cells read rule for its groups and for
     * getNorma().
     */
    public void setRule(Rule rule){
        this.rule = rule;
        // The table shows the list the rule returns from getAllUsers, so the row and group moves
        // made by the cells go through the rule and its groups, not through the table.
        usersTable.setItems(rule.getAllUsers());
        ruleID.setText(rule.getId().toString());
    }

    /**
     * Rebuilds every row by removing the items and adding them back. This makes cells fetch new
     * values, such as group ids, that their cached properties do not follow.
     */
    public void refreshTable(){
        ObservableList<RuleUser> items = FXCollections.observableArrayList(usersTable.getItems());
        // Removes from the list given to the table in setRule, which is the rule's getAllUsers
        // list.
        usersTable.getItems().removeAll(usersTable.getItems());
        usersTable.getItems().addAll(items);
    }

    /**
     * Reuses the one Alert field; showAndWait blocks the calling cell handler until the dialog is
     * closed, and only then does the handler clear the selection.
     */
    private void showAlert(String message){
        alert.setTitle("Alerta");
        alert.setHeaderText("Operación no permitida");
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * The empty RuleUser is handed only to the rule; this method does not touch the table's items.
     */
    @FXML
    void addUser(ActionEvent event) {
        rule.createUser(new RuleUser());
    }

    /**
     * Does nothing when no row is selected.
     */
    @FXML
    void delUser(ActionEvent event) {
        if(usersTable.getSelectionModel().getSelectedItem() != null){
            RuleUser user = usersTable.getSelectionModel().getSelectedItem();
            // A row is held either by the rule or by its group, so it is removed from the one that
            // holds it, and then from the table list itself.
            if(user.getGroup() == null)
                rule.removeUser(user);
            else
                user.getGroup().removeUser(user);
            usersTable.getItems().remove(user);
        }
    }

    /**
     * Replaces whatever anchorPane shows with the group editor, anchored on all four sides so that
     * it fills the pane.
     */
    @FXML
    void loadGroupView(ActionEvent event) {
        try{
            anchorPane.getChildren().clear();
            FXMLLoader loader = new FXMLLoader(MainGUIController.class.getResource("/views/RuleGroupsView.fxml"));
            AnchorPane selectedOption = loader.load();
            anchorPane.getChildren().add(selectedOption);
            AnchorPane.setLeftAnchor(selectedOption, 0.0);
            AnchorPane.setRightAnchor(selectedOption, 0.0);
            AnchorPane.setBottomAnchor(selectedOption, 0.0);
            AnchorPane.setTopAnchor(selectedOption, 0.0);
            anchorPane.toFront();
            RuleGroupsController controller = loader.getController();
            // The group editor gets this same Rule object, so groups it changes are the ones the
            // group combos list.
            controller.setRule(rule);
        }
        catch(IOException e){
            // A failed load is only logged; anchorPane has already been cleared and stays empty.
            LOGGER.error("Error al cargar la vista de los grupos asociados a la regla.",e);
        }
    }

    @FXML
    private AnchorPane anchorPane;

    @FXML
    private JFXButton addUserBtn;

    @FXML
    private JFXButton delUserBtn;

    @FXML
    private JFXButton groupBtn;

    @FXML
    private TableView<RuleUser> usersTable;

    @FXML
    private AnchorPane groupPane;

    @FXML
    private TableColumn<RuleUser,RemoteUser> userColumn;

    @FXML
    private TableColumn<RuleUser,String> groupColumn;

    @FXML
    private TableColumn<RuleUser,Boolean> mandatorySignColumn;

    @FXML
    private TableColumn<RuleUser,String> importTypeColumn;

    @FXML
    private TableColumn<RuleUser,Number> importColumn;

    @FXML
    private TableColumn<RuleUser,RemoteUser> counterSignColumn;

    @FXML
    private Text ruleID;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Row backgrounds: the highlighted style marks non-empty rows that have no signer yet, and the
     * default style is used for every other row.
     */
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";
    private static final String CENTER_ALIGNEMENT = "-fx-alignment: CENTER;";

    /**
     * A single warning dialog shared by every cell; showAlert rewrites its title, header and text
     * each time before showing it.
     */
    private Alert alert = new Alert(Alert.AlertType.WARNING);

    /**
     * Source of the remote users offered by the signer and counter-signer combos.
     */
    private AdminParameters config = AdminParameters.getInstance();

    /**
     * Null until setRule is called.
     */
    private Rule rule;
}
