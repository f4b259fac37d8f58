package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import java.io.IOException;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import models.VerifyApp;
import models.rules.Rule;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CustomTableCell;
import util.LimitedTextField;

public class VerifyRulesController {
    


    @FXML private JFXButton addRuleBtn;
    @FXML private JFXButton delRuleBtn;
    @FXML private TableView<Rule> rulesTable;
    @FXML private AnchorPane groupPane;
    @FXML private TableColumn<Rule, String> ruleStandardColumn;
    @FXML private TableColumn<Rule, String> nifColumn;
    @FXML private TableColumn<Rule, String> suffixColumn;
    @FXML private TableColumn<Rule, Number> userSignsColumn;
    @FXML private TableColumn<Rule, Number> groupSignsColumn;


    private static final Logger LOGGER = LogManager.getLogger();
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
    private static final String CENTER_ALIGNEMENT = "-fx-alignment: CENTER;";
    private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

    private VerifyApp app;
    private RuleUsersController controller;

    public void initialize(){

        //Custom rows.
        rulesTable.setRowFactory(table -> new TableRow<Rule>(){
            @Override
            protected void updateItem(Rule rule, boolean empty){
                super.updateItem(rule, empty);
                if (rule != null){
                    // A rule whose standard is null or empty is highlighted in pale green. Every
                    // other rule keeps the default background.
                    if(rule.getNorma() != null && !rule.getNorma().isEmpty()){
                            setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                    }else{
                        setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
                    }
                }else {
                    // Rows are reused for different items, so an empty row must reset its style or
                    // it would keep the last rule's highlight.
                    setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
                }
            }
        });
        

        /*
        * Rule standard column options.
        ** It's directly generated as a comboBox.
        ** -------------------------------------------------------------------
        */
        ruleStandardColumn.prefWidthProperty().bind(rulesTable.widthProperty().divide(5));
        ruleStandardColumn.setCellFactory(column -> new CustomTableCell<Rule, String>(){

            //Table cell create option.
            JFXComboBox<String> combo;
            protected void initCell(){
                combo = new JFXComboBox<>();
                // The options are "Sin norma" and the standards "19" and "34". The order matters
                // for select(0) below.
                combo.setItems(FXCollections.observableArrayList("Sin norma", "19", "34"));
                combo.setOnAction(event -> {
                    //Get the selection to keep track of it.
                    String selection = combo.getSelectionModel().getSelectedItem();
                    // The action can fire with no selected item, and then the rule is left
                    // unchanged.
                    if(selection != null){
                        //Gets the related rule.
                        Rule rule = getTableView().getItems().get(getIndex());
                        String norma = (selection.equals("Sin norma")) ? "0" : selection;
                        // updateItem selecting the rule's own norma again is no new choice (it would
                        // refresh the table again while the table lays out its cells).
                        if(norma.equals(rule.getNorma()))
                            return;
                        //Modifies it variables.
                        rule.setStandard(norma);
                        //Force the table to update.
                        refreshTable();
                    }
                });
            }   

            //When the updateItems fires.
            protected void updateItem(String item, boolean empty){
                super.updateItem(item, empty);
                if(!empty){
                    if(item != null && !item.equals("")){
                        //Selects the given standard, or the first option ("Sin norma") for "0".
                        if(!item.equals("0") && !item.equals("Sin norma")){
                            combo.getSelectionModel().select(item);
                        }else{
                            // A stored "0" and the display text "Sin norma" both select index 0,
                            // the "Sin norma" entry, so the list order must keep it first.
                            combo.getSelectionModel().select(0);
                        }
                    }
                    //Sets the node on the cell.
                    setGraphic(combo);
                }else{
                    //Clears the cell.
                    setGraphic(null);
                    setText(null);
                }
            }
        });
        //Sets the table value factory.
        ruleStandardColumn.setCellValueFactory(cell -> cell.getValue().getStandardProperty());
        ruleStandardColumn.setStyle(CENTER_ALIGNEMENT+PADDING_10);

        /*
        * Rule FiscalNumber column options.
        ** This has two modes, Label and TextField. The label is only on "view mode" and the text field only on "Edit mode".
        ** The cell is disabled when the rule has no standard.
        ** -------------------------------------------------------------------
        */
        nifColumn.prefWidthProperty().bind(rulesTable.widthProperty().divide(5));
        nifColumn.setCellFactory(column -> new CustomTableCell<Rule, String>(){

            //Table Cell create option.
            LimitedTextField field;
            Label label;
            Rule selectedItem;
            protected void initCell(){
                //Create both objects.
                field = new LimitedTextField(9);
                label = new Label();
                //Set the cell as editable.
                setEditable(true);
                //Replaces the default context menu of the field with an empty one.
                field.setContextMenu(new ContextMenu());
                /*
                ** This setOnKeyReleased is for the real time change of the value. The objective is just to update 
                ** the related value on the Rule object when the value of the field is modified.
                */
                field.setOnKeyReleased(event -> {
                    // The rule is updated on every key release, so the value is stored even if
                    // Enter is never pressed.
                    selectedItem.setNif(field.getText());
                });
                /*
                ** On this case the action made is just to set the value of the item, but also set the Label text 
                ** and place it in the cell display, so the confirmed value is shown as a label.
                **/
                field.setOnAction(event -> {
                    // Enter commits the text and switches the cell back to the label view.
                    selectedItem.setNif(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }
            //When the user presses the cell for editing.
            @Override
            public void startEdit(){
                //Adds the Textfield on the Edit mode.
                setGraphic(field);
            }
            //When the Update items fires.
            @Override
            protected void updateItem(String item, boolean empty){
                super.updateItem(item, empty);
                //If there's an item in the column.
                if(!empty){
                    //All items get their text set.
                    label.setText(item);
                    field.setText(item);

                    //Check for the local seting of this cell.
                    if(item != null && !item.equals("")){
                        // A stored value is shown read-only as a label. An empty value shows the
                        // field directly so it can be filled in.
                        setGraphic(label);
                    }else{
                        setGraphic(field);
                    }
                    /*
                    ** If the norma is set to Sin Norma ("0"), this cell, and the Suffix one, must be disabled.
                    ** First it gets the item on the row, then it verifies if it has the value 0.
                    **/
                    selectedItem = getTableView().getItems().get(getIndex());
                    // Rows whose standard is "0" lock both the field and the label, so no NIF can
                    // be typed for a rule without a standard.
                    boolean noStandard = selectedItem.getNorma().equals("0");
                    field.setDisable(noStandard);
                    label.setDisable(noStandard);
                }else{
                    //Clears the cell.
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        //Sets the Nif column propriertly responding the Rule object load.
        nifColumn.setCellValueFactory(cell -> cell.getValue().getNifProperty());
        //Set the style.
        nifColumn.setStyle(CENTER_ALIGNEMENT+PADDING_10);

        /*
        * Rule Suffix column options.
        ** This is all calculated the same as the Nif one.
        ** -------------------------------------------------------------------
        */
        suffixColumn.prefWidthProperty().bind(rulesTable.widthProperty().divide(5));
        suffixColumn.setCellFactory(column -> new CustomTableCell<Rule, String>(){

            //Same configuration above, but on this cell the LimitedTextField has a lenght of 3.
            LimitedTextField field;
            Label label;
            Rule selectedItem;
            protected void initCell(){
                // Suffix input uses a LimitedTextField built with 3, against 9 for the NIF field.
                // Otherwise it behaves like the NIF cell, including being disabled when the
                // standard is "0".
                field = new LimitedTextField(3);
                label = new Label();
                setEditable(true);
                field.setContextMenu(new ContextMenu());
                field.setOnKeyReleased(event -> {
                    selectedItem.setSuffix(field.getText());
                });
                field.setOnAction(event -> {
                    selectedItem.setSuffix(field.getText());
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }
            @Override
            public void startEdit(){
                setGraphic(field);
            }
            @Override
            protected void updateItem(String item, boolean empty){
                super.updateItem(item, empty);
                if(!empty){
                    label.setText(item);
                    field.setText(item);
                    if(item != null && !item.equals("")){
                        setGraphic(label);
                    }else{
                        setGraphic(field);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                    boolean noStandard = selectedItem.getNorma().equals("0");
                    field.setDisable(noStandard);
                    label.setDisable(noStandard);
                }else{
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        suffixColumn.setCellValueFactory(cell -> cell.getValue().getSuffixProperty());
        suffixColumn.setStyle(CENTER_ALIGNEMENT+PADDING_10);

        /*
        * Rule userSigns column options.
        ** This works the same as the other columns, but only accepts digits and stores the value as an integer.
        ** -------------------------------------------------------------------
        */
        userSignsColumn.prefWidthProperty().bind(rulesTable.widthProperty().divide(5));
        userSignsColumn.setCellFactory(column -> new CustomTableCell<Rule, Number>() {
            LimitedTextField field;
            Label label;
            Rule selectedItem;

            protected void initCell() {
                // The two count columns share this logic and differ only in which setter they
                // call.
                field = new LimitedTextField(5);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                /*
                ** This code checks the text on every change. Any non numeric character is removed.
                **/
                field.textProperty().addListener((observable, oldValue, newValue) -> {
                    // This runs on every text change, including pasted text, so parseInt below
                    // only ever receives digits or an empty string. For example, "12a3" becomes
                    // "123".
                    if (!newValue.matches("\\d*")) {
                        field.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                });
                field.setOnKeyReleased(event -> {
                    // Empty text is stored as 0 rather than parsed, since parseInt rejects an
                    // empty string.
                    if(field.getText().equals("")){
                        selectedItem.setUserSigns(0);
                    }else{
                        selectedItem.setUserSigns(Integer.parseInt(field.getText()));
                    }
                });
                field.setOnAction(event -> {
                    if(field.getText().equals("")){
                        selectedItem.setUserSigns(0);
                    }else{
                        selectedItem.setUserSigns(Integer.parseInt(field.getText()));
                    }
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                setGraphic(field);
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    //Shows the number as text.
                    field.setText(item.toString());
                    label.setText(item.toString());
                    // equals(0) compares against an Integer zero, so only an Integer 0 shows the
                    // editable field. Any other value is shown as a label.
                    if(item.equals(0)){
                        // A rule with no count yet shows the text field directly, so the value can
                        // be typed without starting an edit first.
                        setGraphic(field);
                    }else{
                        setGraphic(label);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        userSignsColumn.setCellValueFactory(cell -> cell.getValue().getUserSignsProperty());
        userSignsColumn.setStyle(CENTER_ALIGNEMENT+PADDING_10);

        /*
        * Rule groupSigns column options.
        ** This works the same as the Rule userSigns column.
        ** -------------------------------------------------------------------
        */
        groupSignsColumn.prefWidthProperty().bind(rulesTable.widthProperty().divide(5));
        groupSignsColumn.setCellFactory(column -> new CustomTableCell<Rule, Number>() {
            LimitedTextField field;
            Label label;
            Rule selectedItem;

            protected void initCell() {
                field = new LimitedTextField(5);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                field.textProperty().addListener((observable, oldValue, newValue) -> {
                    if (!newValue.matches("\\d*")) {
                        field.setText(newValue.replaceAll("[^\\d]", ""));
                    }
                });
                field.setOnKeyReleased(event -> {
                    if(field.getText().equals("")){
                        selectedItem.setGroupSigns(0);
                    }else{
                        selectedItem.setGroupSigns(Integer.parseInt(field.getText()));
                    }
                });
                field.setOnAction(event -> {
                    if(field.getText().equals("")){
                        selectedItem.setGroupSigns(0);
                    }else{
                        selectedItem.setGroupSigns(Integer.parseInt(field.getText()));
                    }
                    label.setText(field.getText());
                    setGraphic(label);
                });
            }

            @Override
            public void startEdit() {
                setGraphic(field);
            }

            @Override
            protected void updateItem(Number item, boolean empty) {
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    field.setText(item.toString());
                    label.setText(item.toString());
                    if(item.equals(0)){
                        setGraphic(field);
                    }else{
                        setGraphic(label);
                    }
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }

        });
        groupSignsColumn.setCellValueFactory(cell -> cell.getValue().getGroupSignsProperty());
        groupSignsColumn.setStyle(CENTER_ALIGNEMENT+PADDING_10);

    }
    /*
    ** Method to force the refresh of the items.
    ** This is done for the forced update of the inner touched column.
    */
    private void refreshTable(){
        // The copy must be taken before clearing, because removeAll empties the same list the copy
        // is built from. Removing and re-adding every rule makes each cell run updateItem again,
        // so the NIF and suffix cells pick up the new standard and re-apply their disabled state.
        ObservableList<Rule> items = FXCollections.observableArrayList(rulesTable.getItems());
        rulesTable.getItems().removeAll(rulesTable.getItems());
        rulesTable.getItems().addAll(items);
        // The users controller exists only after a rule has been clicked, so it is refreshed only
        // when it has been loaded.
        if(controller != null){
            controller.refreshTable();
        }
    }
    //Sets the parent object.
    public void setApp(VerifyApp app){
        this.app = app;
        //Adds the items to the objects.
        rulesTable.setItems(app.getRuleList().getRules());
    }

    //Basic add and delete rule methods.
    @FXML
    void addRule(ActionEvent event) {
        // The new rule's number is one more than the highest in use (1 for no rules), so numbers
        // stay distinct after a delete.
        app.getRuleList().addRule(new Rule(app.getRuleList().getRules().stream().mapToInt(Rule::getId).max().orElse(0) + 1));
    }

    @FXML
    void delRule(ActionEvent event) {
        if(rulesTable.getSelectionModel().getSelectedItem() != null){
            app.getRuleList().removeRule(rulesTable.getSelectionModel().getSelectedItem());
            // The users view of the deleted rule is removed so it is not left showing.
            groupPane.getChildren().clear();
        }
    }

    @FXML
    void clickOnTable(MouseEvent event) {
        /*
        ** This event fires when the user clicks on the TableView. This is used to load the user list controller (it's the controller
        * of the group pane) if a selection has been made 
        * -----------------------------------------------------------
        */
        if(rulesTable.getSelectionModel().getSelectedItem() != null){
            try{
                //Clear the Children.
                groupPane.getChildren().clear();
                //Loads the view.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/views/RuleUsersView.fxml"));
                AnchorPane selectedOption = loader.load();
                groupPane.getChildren().add(selectedOption);
                //Adds the anchors.
                AnchorPane.setLeftAnchor(selectedOption, 0.0);
                AnchorPane.setRightAnchor(selectedOption, 0.0);
                AnchorPane.setBottomAnchor(selectedOption, 0.0);
                AnchorPane.setTopAnchor(selectedOption, 0.0);
                groupPane.toFront();
                //Get the controller.
                controller = loader.getController();
                //Sets the Object rule into the controller.
                controller.setRule(rulesTable.getSelectionModel().getSelectedItem());
            }catch(IOException e){
                LOGGER.error("Error al cargar la vista de los usuarios asociados a la regla." , e);
            }
        }
    }

}
