package controllers;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXComboBox;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import models.AdminParameters;
import models.App;
import models.SignMode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import calteLin.DirectoryBuilder;
import util.CustomTableCell;
import util.LimitedTextField;

/**
 * Common part of the verification and sign apps screens: an editable table of apps whose rows stay
 * highlighted while the app is not minimally complete, and the choice of its directories or files,
 * locally or with the remote explorer. The setters of the typed texts (name, policy) replace the
 * property objects the cells observe, so a key typed does not redraw the field it is typed in; each
 * cell shows its own edit and restyles its row.
 */
public abstract class AppsController<T extends App> {

    @FXML protected JFXButton addAppBtn;
    @FXML protected JFXButton delAppBtn;
    @FXML protected TableView<T> appsTable;
    @FXML protected TableColumn<T, String> nameColumn;
    @FXML protected TableColumn<T, String> signModeColumn;
    @FXML protected TableColumn<T, String> dataDirColumn;
    @FXML protected TableColumn<T, String> signDirColumn;
    @FXML protected TableColumn<T, Boolean> verifyColumn;
    @FXML protected TableColumn<T, Boolean> txRelatedColumn;

    private static final Logger LOGGER = LogManager.getLogger();
    private static final String HIGHLIGHTED_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(palegreen, 30%);";
    private static final String DEFAULT_CONTROL_INNER_BACKGROUND = "-fx-control-inner-background: derive(-fx-base,80%);";
    private static final String CENTER_ALIGNEMENT = "-fx-alignment: CENTER;";
    protected static final String PADDING_10 = "-fx-padding: 10 10 10 10;";

    protected AdminParameters config = AdminParameters.getInstance();

    /**
     * Set through setPath while the remote explorer is open, read by the cell that opened it.
     */
    private String path;

    public void initialize() {
        appsTable.setRowFactory(table -> new TableRow<T>() {
            @Override
            protected void updateItem(T app, boolean empty) {
                super.updateItem(app, empty);
                highlight(this);
            }
        });

        nameColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(8));
        // VerifyApp.setName keeps the rule list id in step, so the rules file follows the new name.
        nameColumn.setCellFactory(column -> textCell(50, App::setName));
        nameColumn.setCellValueFactory(cell -> cell.getValue().getNameProperty());
        nameColumn.setStyle(PADDING_10);

        signModeColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(5));
        signModeColumn.setCellFactory(column -> signModeCell());
        signModeColumn.setCellValueFactory(cell -> cell.getValue().getSignModeProperty());
        signModeColumn.setStyle(PADDING_10);

        dataDirColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(5));
        dataDirColumn.setCellFactory(column -> pathCell(App::setDataDir, true));
        dataDirColumn.setCellValueFactory(cell -> cell.getValue().getDataDirProperty());
        dataDirColumn.setStyle(PADDING_10);

        signDirColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(5));
        signDirColumn.setCellFactory(column -> pathCell(App::setSignDir, true));
        signDirColumn.setCellValueFactory(cell -> cell.getValue().getSignDirProperty());
        signDirColumn.setStyle(PADDING_10);

        verifyColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(13));
        verifyColumn.setCellFactory(column -> checkCell(App::setVerify));
        verifyColumn.setCellValueFactory(cell -> cell.getValue().isVerifyProperty());
        verifyColumn.setStyle(CENTER_ALIGNEMENT + PADDING_10);

        txRelatedColumn.prefWidthProperty().bind(appsTable.widthProperty().divide(13).subtract(10));
        txRelatedColumn.setCellFactory(column -> checkCell(App::setTxRelated));
        txRelatedColumn.setCellValueFactory(cell -> cell.getValue().isTxRelatedProperty());
        txRelatedColumn.setStyle(CENTER_ALIGNEMENT + PADDING_10);
    }

    /**
     * Text cell as in the user tables: a label, or the field while empty or being edited. Every
     * key release writes the model and restyles the row.
     */
    protected TableCell<T, String> textCell(int maxLength, BiConsumer<T, String> setter) {
        return new CustomTableCell<T, String>() {
            LimitedTextField field;
            Label label;
            T selectedItem;

            @Override
            protected void initCell() {
                field = new LimitedTextField(maxLength);
                label = new Label();
                field.setContextMenu(new ContextMenu());
                setEditable(true);
                field.setOnKeyReleased(event -> {
                    setter.accept(selectedItem, field.getText());
                    highlight(getTableRow());
                });
                field.setOnAction(event -> {
                    setter.accept(selectedItem, field.getText());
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
                super.updateItem(item, empty);
                if (item != null && !empty) {
                    // Filled only for rows with an item: the field refuses a null text once it
                    // holds one.
                    field.setText(item);
                    label.setText(item);
                    setGraphic(item.isEmpty() ? field : label);
                    selectedItem = getTableView().getItems().get(getIndex());
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    private TableCell<T, String> signModeCell() {
        return new CustomTableCell<T, String>() {
            JFXComboBox<String> combo;

            @Override
            protected void initCell() {
                combo = new JFXComboBox<>();
                combo.setItems(FXCollections.observableArrayList(
                        Arrays.stream(SignMode.values()).map(Enum::name).collect(Collectors.toList())));
                combo.setOnAction(event -> {
                    String selection = combo.getSelectionModel().getSelectedItem();
                    // Selections made by updateItem itself bring the app's own value and are ignored.
                    T app = getTableView().getItems().get(getIndex());
                    if (selection != null && !selection.equals(app.getSignMode())) {
                        app.setSignMode(selection);
                        highlight(getTableRow());
                    }
                });
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    if (item == null || item.isEmpty()) {
                        combo.getSelectionModel().clearSelection();
                    } else {
                        combo.getSelectionModel().select(item);
                    }
                    setGraphic(combo);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * A label with the directory (folder true) or template and a button that chooses it, locally
     * or with the remote explorer.
     */
    protected TableCell<T, String> pathCell(BiConsumer<T, String> setter, boolean folder) {
        return new CustomTableCell<T, String>() {
            HBox hbox;
            Label label;
            JFXButton searchBtn;

            @Override
            protected void initCell() {
                hbox = new HBox();
                label = new Label();
                searchBtn = new JFXButton();
                hbox.setSpacing(10);
                hbox.setAlignment(Pos.CENTER_LEFT);
                hbox.getChildren().addAll(searchBtn, label);
                searchBtn.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                searchBtn.setGraphic(new ImageView(folder ? "resources/folder.png" : "resources/file.png"));
                searchBtn.setTooltip(new Tooltip(folder ? "Seleccionar directorio" : "Seleccionar plantilla XAdES"));
                searchBtn.setOnAction(event -> {
                    T app = getTableView().getItems().get(getIndex());
                    String chosen = searchPath(searchBtn.getScene().getWindow(), folder);
                    if (chosen != null) {
                        setter.accept(app, chosen);
                        label.setText(chosen);
                        highlight(getTableRow());
                    }
                });
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty) {
                    label.setText(item);
                    label.setTooltip(new Tooltip(item));
                    setGraphic(hbox);
                } else {
                    setText(null);
                    setGraphic(null);
                }
            }
        };
    }

    /**
     * Highlights the row while its app is not minimally complete, as such an app blocks the save.
     * For modes other than PKCS7 that includes the XAdES template.
     */
    private void highlight(TableRow<T> row) {
        if (row.getItem() != null && !row.getItem().isMinimalComplete()) {
            row.setStyle(HIGHLIGHTED_CONTROL_INNER_BACKGROUND);
        } else {
            row.setStyle(DEFAULT_CONTROL_INNER_BACKGROUND);
        }
    }

    private TableCell<T, Boolean> checkCell(BiConsumer<T, Boolean> setter) {
        return new CustomTableCell<T, Boolean>() {
            JFXCheckBox check;

            @Override
            protected void initCell() {
                check = new JFXCheckBox();
                check.setOnAction(event -> setter.accept(getTableView().getItems().get(getIndex()), check.isSelected()));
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
        };
    }

    /**
     * Chooses a directory or the template with a local chooser, or over SSH with the remote
     * explorer (folders only for a directory). Returns null when nothing was chosen.
     */
    private String searchPath(Window owner, boolean folder) {
        if (config.getSshConnection() == null) {
            File chosen;
            if (folder) {
                DirectoryChooser dirExplorer = new DirectoryChooser();
                dirExplorer.setTitle("Explorador de directorios");
                chosen = dirExplorer.showDialog(owner);
            } else {
                FileChooser templateExplorer = new FileChooser();
                templateExplorer.setTitle("Explorador de plantillas XAdES");
                chosen = templateExplorer.showOpenDialog(owner);
            }
            return (chosen != null) ? chosen.getAbsolutePath() : null;
        }
        RemoteFilesExplorerController.open(owner, folder ? DirectoryBuilder.VISIBILITY.FOLDERS_ONLY : DirectoryBuilder.VISIBILITY.ALL,
                this::setExplorerParent);
        String chosen = path;
        path = null;
        return chosen;
    }

    /**
     * Establece una ruta.
     *
     * @param path Ruta a establecer
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Gives the remote explorer this screen as the parent that receives the chosen path.
     */
    protected abstract void setExplorerParent(RemoteFilesExplorerController explorer);

    /**
     * Loads a view into the pane, anchored on all four sides, and returns its controller; null
     * when the view cannot be loaded.
     */
    protected <C> C loadInto(AnchorPane pane, String view) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(view));
            Node selectedOption = loader.load();
            pane.getChildren().add(selectedOption);
            AnchorPane.setLeftAnchor(selectedOption, 0.0);
            AnchorPane.setRightAnchor(selectedOption, 0.0);
            AnchorPane.setBottomAnchor(selectedOption, 0.0);
            AnchorPane.setTopAnchor(selectedOption, 0.0);
            return loader.getController();
        } catch (IOException e) {
            LOGGER.error("Error al cargar la vista " + view, e);
            return null;
        }
    }
}
