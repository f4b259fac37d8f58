/*
 * Runs the table that assigns local users to one SignApp, where each row is an AppUser with a
 * signer column and a counter-signer column. Both columns are edited through combo boxes created
 * in CustomTableCell subclasses. setApp must run before any edit, because the combo handlers read
 * app and the table shows app's own user list. Assignments go through AppUser setters that can
 * throw EDITRANNotAllowedException; in that case the reason is shown in an alert and the row's
 * value is cleared. addUser appends blank rows only while local users outnumber the app's rows.
 */
package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXComboBox;

import exceptions.EDITRANNotAllowedException;

import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import models.AdminParameters;
import models.AppUser;
import models.LocalUser;
import models.SignApp;
import models.SignMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CustomTableCell;

public class AppUsersController
{
	@FXML
	private JFXButton addUserBtn, delUserBtn;
	@FXML
	private AnchorPane anchorPane;
	@FXML
	private TableView<AppUser> usersTable;
	@FXML
	private TableColumn<AppUser, LocalUser> userColumn, counterSignColumn;
	@FXML
	private Text appID;
	private static final Logger LOGGER = LogManager.getLogger();
	private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
	private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
	private static final String PADDING_10 = "-fx-padding: 10 10 10 10;";
	/**
	 * One Alert instance is reused for every warning; its title, header and text are overwritten
	 * before each display.
	 */
	private Alert alert = new Alert(Alert.AlertType.WARNING);
	private AdminParameters config = AdminParameters.getInstance();
	private SignApp app;

	public void initialize()
	{
		// Rows whose local user is not yet chosen are highlighted
		usersTable.setRowFactory(table -> new TableRow<AppUser>()
		{
			@Override
			protected void updateItem(AppUser user, boolean empty)
			{
				super.updateItem(user, empty);
				// Empty rows get the default style, so a reused row never keeps a highlight from
				// an earlier item.
				if (user != null)
				{
					if (user.getUser() == null)
						setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
					else
						setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
				}
				else
					setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
			}
		});
		// Each column is bound to half the table width.
		userColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(2));
		userColumn.setCellFactory(column -> {
			return new CustomTableCell<AppUser, LocalUser>()
			{
				JFXComboBox<LocalUser> combo;

				@Override
				protected void initCell()
				{
					combo = new JFXComboBox<>();
					// The combo's items are a copy of the local users taken when the cell is
					// built.
					combo.setItems(FXCollections.observableArrayList(config.getUsers().getLocalUsers()));
					combo.setOnAction(e -> {
						LocalUser selection = combo.getSelectionModel().getSelectedItem();
						// A null selection arrives whenever the selection is cleared, including
						// from code, and is ignored so that clearing never reassigns the row.
						if (selection == null)
							return;
						AppUser user = getTableView().getItems().get(getIndex());
						// updateItem selecting the row's own user again is no new choice.
						if (selection.equals(user.getUser()))
							return;
						try
						{
							// setUser receives the app's full AppUser list along with the choice.
							// If it refuses, the combo is cleared and the row's user is reset to
							// null.
							user.setUser(selection, app.getUsers());
						}
						catch (EDITRANNotAllowedException e1)
						{
							LOGGER.warn("Operación no permitida", e1);
							showAlert(e1.getMessage());
							combo.getSelectionModel().clearSelection();
							user.setUser(null);
						}
					});
				}

				@Override
				protected void updateItem(LocalUser item, boolean empty)
				{
					super.updateItem(item, empty);
					// Non-empty cells show the combo even when no user is set, so an unassigned
					// row can still be edited.
					if (!empty)
					{
						if (item == null)
							combo.getSelectionModel().clearSelection();
						else
							combo.getSelectionModel().select(item);
						setGraphic(combo);
					}
					else
					{
						setText(null);
						setGraphic(null);
					}
				}
			};
		});
		userColumn.setCellValueFactory(cellData -> cellData.getValue().getUserProperty());
		userColumn.setStyle(PADDING_10);

		counterSignColumn.prefWidthProperty().bind(usersTable.widthProperty().divide(2));
		counterSignColumn.setCellFactory(column -> {
			return new CustomTableCell<AppUser, LocalUser>()
			{
				HBox hbox;
				JFXButton delCounter;
				JFXComboBox<LocalUser> combo;

				protected void initCell()
				{
					hbox = new HBox();
					combo = new JFXComboBox<>();
					delCounter = new JFXButton();
					combo.setItems(FXCollections.observableArrayList(config.getUsers().getLocalUsers()));
					hbox.setSpacing(10);
					hbox.getChildren().addAll(combo, delCounter);
					delCounter.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
					delCounter.setGraphic(new ImageView("resources/delete.png"));
					delCounter.setTooltip(new Tooltip("Quitar contrafirmante"));
					delCounter.setVisible(false);
					combo.setOnAction(e -> {
						LocalUser selection = combo.getSelectionModel().getSelectedItem();
						if (selection == null)
							return;
						// Counter-signing is refused for both PKCS7 modes by comparing the string
						// mode with the enum names. select(null) then fires a null selection,
						// which the check above ignores.
						if (app.getSignMode().equals(SignMode.PKCS7_ATTACHED.name()) || app.getSignMode().equals(SignMode.PKCS7_DETACHED.name()))
						{
							alert.setTitle("Alerta");
							alert.setHeaderText("Funcionalidad no disponible");
							alert.setContentText(
									"Actualmente no se encuentra disponible la contrafirma para firmas PKCS7.\nSentimos las molestias.");
							alert.showAndWait();
							combo.getSelectionModel().select(null);
							return;
						}
						AppUser user = getTableView().getItems().get(getIndex());
						try
						{
							// Unlike setUser, this check gets the local users of all rows, mapped
							// out of the AppUser list.
							user.setCounterSigner(selection, app.getUsers().stream().map(u -> u.getUser()).collect(Collectors.toList()));
							// The delete button is visible only while a counter-signer is set.
							delCounter.setVisible(true);
						}
						catch (EDITRANNotAllowedException e1)
						{
							LOGGER.warn("Operación no permitida", e1);
							showAlert(e1.getMessage());
							combo.getSelectionModel().clearSelection();
							user.setCounterSigner(null);
							delCounter.setVisible(false);
						}
					});
					delCounter.setOnAction(e -> {
						// Does nothing when no counter-signer is selected.
						if (combo.getSelectionModel().getSelectedItem() == null)
							return;
						// Clearing fires the combo action with null, which returns early, so the
						// null counter-signer is set explicitly on the next line.
						combo.getSelectionModel().clearSelection();
						AppUser user = getTableView().getItems().get(getIndex());
						user.setCounterSigner(null);
						delCounter.setVisible(false);
					});
				}

				@Override
				protected void updateItem(LocalUser item, boolean empty)
				{
					super.updateItem(item, empty);
					if (!empty)
					{
						// Keeps the delete button's visibility in step with the value each time
						// the cell is reused.
						if (item != null)
						{
							combo.getSelectionModel().select(item);
							delCounter.setVisible(true);
						}
						else
						{
							combo.getSelectionModel().clearSelection();
							delCounter.setVisible(false);
						}
						setGraphic(hbox);
					}
					else
					{
						setText(null);
						setGraphic(null);
					}
				}
			};
		});
		counterSignColumn.setCellValueFactory(cellData -> cellData.getValue().getCounterSignerProperty());
		counterSignColumn.setStyle(PADDING_10);
	}

	private void showAlert(String message)
	{
		alert.setTitle("Alerta");
		alert.setHeaderText("Operación no permitida");
		alert.setContentText(message);
		alert.showAndWait();
	}

	/**
	 * The table's items are the app's own list, so deleting rows through the table edits the app
	 * directly.
	 */
	public void setApp(SignApp app)
	{
		appID.setText(app.getName());
		this.app = app;
		usersTable.setItems(app.getUsers());
	}

	@FXML
	void addUser(ActionEvent event)
	{
		// With no local users no row can be filled. For example, with 3 local users and 3 rows the
		// second alert is shown, while with 2 rows a blank AppUser is added.
		if (config.getUsers().getLocalUsers().isEmpty())
		{
			alert.setTitle("Alerta");
			alert.setHeaderText("Usuarios");
			alert.setContentText("No hay usuarios locales registrados en la aplicación.\nPor favor, añada primero usuarios locales.");
			alert.showAndWait();
		}
		else if (config.getUsers().getLocalUsers().size() == app.getUsers().size())
		{
			alert.setTitle("Alerta");
			alert.setHeaderText("Usuarios");
			alert.setContentText("No hay más usuarios locales disponibles.\nPor favor, añada primero más usuarios locales.");
			alert.showAndWait();
		}
		else
			app.addUser(new AppUser());
	}

	@FXML
	void delUser(ActionEvent event)
	{
		// Deletes by the selected index from the shared list; with no selection nothing happens.
		if (usersTable.getSelectionModel().getSelectedItem() != null)
			usersTable.getItems().remove(usersTable.getSelectionModel().getSelectedIndex());
	}
}
