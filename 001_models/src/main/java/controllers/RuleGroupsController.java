/*
 * Shows one rule's groups in a three-column editable table (group name, number of mandatory
 * signatures, mandatory flag) and lets the user add or delete groups and switch to the users view.
 * JavaFX runs initialize first to set up the row and cell factories; setRule must then be called
 * so the table shows the rule's own group list and the buttons have a rule to act on. Edits in the
 * cells are written straight into the RuleGroup objects, while adding and deleting go through the
 * Rule.
 */
package controllers;

import com.jfoenix.controls.JFXButton;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.event.ActionEvent;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;

import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleUser;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CustomTableCell;
import util.LimitedTextField;

public class RuleGroupsController {

	@FXML
	private AnchorPane anchorPane;

	@FXML
	private JFXButton addGroupBtn;

	@FXML
	private JFXButton delGroupBtn;

	@FXML
	private JFXButton usersBtn;

	@FXML
	private TableView<RuleGroup> groupsTable;

	@FXML
	private TableColumn<RuleGroup, String> groupNamesColumn;

	@FXML
	private TableColumn<RuleGroup, Number> mandatorySignsColumn;

	@FXML
	private TableColumn<RuleGroup, Boolean> mandatoryColumn;

	@FXML
	private Text ruleID;

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Row style for groups that have no users, so they stand out as still to be filled.
	 */
	private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
	private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
	private static final String CENTER_ALIGNEMENT = "-fx-alignment: CENTER;";
	private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

	/**
	 * Set only by setRule; addGroup, delGroup and loadUsersView all dereference it, so setRule
	 * must run before any button is used.
	 */
	private Rule rule;

	public void initialize() {

		// Factoria para cambiar el color según si el grupo contiene al
		// menos un usuario.
		groupsTable.setRowFactory((TableView<RuleGroup> table) -> {
			return new TableRow<RuleGroup>() {
				@Override
				protected void updateItem(RuleGroup group, boolean empty) {
					super.updateItem(group, empty);
					// Reused row objects must have their style reset here too, or an empty row
					// would keep a previous group's highlight.
					if (group != null) {
						if (group.getUsers().isEmpty()) {
							setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
						} else {
							setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
						}
					} else {
						setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
					}
				}

			};
		});

		// Columna con los nombres de los grupos
		groupNamesColumn.prefWidthProperty().bind(groupsTable.widthProperty().divide(3));
		// Each name cell shows a label and switches to a text field when editing starts; every key
		// release copies the text into the group id, and Enter also updates the label and switches
		// back to it.
		groupNamesColumn.setCellFactory((TableColumn<RuleGroup, String> column) -> {
			return new CustomTableCell<RuleGroup, String>() {
				LimitedTextField field;
				Label label;
				RuleGroup selectedItem;

				@Override
				protected void initCell() {
					field = new LimitedTextField(50);
					label = new Label();
					// Installing an empty ContextMenu replaces the text field's default
					// right-click menu.
					field.setContextMenu(new ContextMenu());
					setEditable(true);
					field.setOnKeyReleased(event -> selectedItem.setId(field.getText()));
					field.setOnAction(event -> {
						selectedItem.setId(field.getText());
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
					// The field and label are refreshed with the item before the empty check, so a
					// reused cell never shows a previous row's text.
					field.setText(item);
					label.setText(item);
					super.updateItem(item, empty);
					if (item != null && !empty) {
						// A group with an empty name opens directly in the text field so it can be
						// typed in without starting an edit.
						if (item.equals("")) {
							setGraphic(field);
						} else
							setGraphic(label);
						// selectedItem is the group the key handlers write to; it is set only for
						// non-empty cells, so an emptied cell keeps its last group.
						selectedItem = getTableView().getItems().get(getIndex());
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
		});
		groupNamesColumn.setCellValueFactory((CellDataFeatures<RuleGroup, String> cellData) -> {
			return cellData.getValue().getIdProperty();
		});
		groupNamesColumn.setStyle(PADDING_10);

		// Columna con la def. de las firmas obligatorias de cada grupo
		mandatorySignsColumn.prefWidthProperty().bind(groupsTable.widthProperty().divide(3));
		mandatorySignsColumn.setCellFactory((TableColumn<RuleGroup, Number> column) -> {
			return new CustomTableCell<RuleGroup, Number>() {
				LimitedTextField field;
				Label label;
				RuleGroup selectedItem;

				@Override
				protected void initCell() {
					field = new LimitedTextField(5);
					label = new Label();
					field.setContextMenu(new ContextMenu());
					setEditable(true);
					field.textProperty().addListener((observable, oldValue, newValue) -> {
						// Non-digits are stripped as they are typed, e.g. "1a2" becomes "12";
						// setting the text fires this listener again, which then finds only
						// digits.
						if (!newValue.matches("\\d*")) {
							field.setText(newValue.replaceAll("[^\\d]", ""));
						}
					});
					// An empty field is stored as 0 signatures rather than passed to parseInt.
					field.setOnKeyReleased(event -> {
						if (field.getText().equals("")) {
							selectedItem.setMandatorySigns(0);
						} else {
							selectedItem.setMandatorySigns(Integer.parseInt(field.getText()));
						}
					});
					field.setOnAction(event -> {
						if (field.getText().equals("")) {
							selectedItem.setMandatorySigns(0);
						} else {
							selectedItem.setMandatorySigns(Integer.parseInt(field.getText()));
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
						// A count of 0 shows the text field directly, the same way an empty name
						// does.
						if (item.equals(0)) {
							setGraphic(field);
						} else
							setGraphic(label);
						selectedItem = getTableView().getItems().get(getIndex());
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
		});
		mandatorySignsColumn.setCellValueFactory((CellDataFeatures<RuleGroup, Number> cellData) -> {
			return cellData.getValue().getMandatorySignsProperty();
		});
		mandatorySignsColumn.setStyle(CENTER_ALIGNEMENT + PADDING_10);

		// Columna que indica si el grupo es obligatorio
		mandatoryColumn.prefWidthProperty().bind(groupsTable.widthProperty().divide(3));
		mandatoryColumn.setCellFactory(CheckBoxTableCell.forTableColumn(mandatoryColumn));

		mandatoryColumn
				.setCellValueFactory((CellDataFeatures<RuleGroup, Boolean> cellData) -> cellData.getValue().getMandatoryProperty());
		// The checkbox edit is copied into the row's group through setMandatory.
		mandatoryColumn.setOnEditCommit(event -> event.getRowValue().setMandatory(event.getNewValue()));
		mandatoryColumn.setStyle(CENTER_ALIGNEMENT);
	}

	public void setRule(Rule rule) {
		this.rule = rule;
		// The table shows the rule's own list, so adding or removing groups through the rule
		// changes the rows.
		groupsTable.setItems(rule.getGroups());
		ruleID.setText(rule.getId().toString());
	}

	@FXML
	void addGroup(ActionEvent event) {
		RuleGroup group = new RuleGroup();
		rule.addGroup(group);
	}

	@FXML
	void delGroup(ActionEvent event) {
		// Does nothing when no row is selected.
		if(groupsTable.getSelectionModel().getSelectedItem() != null) {
			RuleGroup group = groupsTable.getSelectionModel().getSelectedItem();
			// Each user of the deleted group is detached from it and handed back to the rule
			// before the group is removed.
			for(RuleUser user : group.getUsers()) {
				user.setGroup(null);
				rule.addUser(user);
			}
			rule.removeGroup(group);
		}
	}

	@FXML
	void loadUsersView(ActionEvent event) {
		try {
			// The current content is cleared and replaced by the users view, anchored at 0 on all
			// four sides so it fills the pane.
			anchorPane.getChildren().clear();

			FXMLLoader loader = new FXMLLoader(MainGUIController.class.getResource("/views/RuleUsersView.fxml"));
			AnchorPane selectedOption = loader.load();
			anchorPane.getChildren().add(selectedOption);
			AnchorPane.setLeftAnchor(selectedOption, 0.0);
			AnchorPane.setRightAnchor(selectedOption, 0.0);
			AnchorPane.setBottomAnchor(selectedOption, 0.0);
			AnchorPane.setTopAnchor(selectedOption, 0.0);
			anchorPane.toFront();
			RuleUsersController controller = loader.getController();
			// The users controller gets the same Rule, so both views edit the same model.
			controller.setRule(rule);
		} catch (IOException e) {
			// If loading fails, the error is logged and the pane stays empty.
			LOGGER.error("Error al cargar la vista de los usuarios asociados a la regla.", e);
		}
	}
}
