/*
 * Shows a dialog listing keystore/alias pairs (or token/alias pairs) read from an encrypted
 * configuration file, either on local disk or over SSH, and stores the chosen pair on a user. The
 * FXML loader calls initialize, which reads the store type and sets up the columns. Before
 * initData loads the rows, the caller should supply the user and the user list, because rows
 * already taken by other users are filtered out during loading. The stage must be set before onOk
 * or onCancel runs, since both close it.
 */
package controllers;

import com.jfoenix.controls.JFXButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import models.AdminParameters;
import models.LocalUser;
import models.XAdESConfiguration;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.CustomTableCell;
import util.Rijndael;
import util.SshConnection;

public class KeystoreChooserController {

	/**
	 * Key used with Rijndael to decrypt every Base64 line of the keystore or HSM file.
	 */
	private static final SecretKey CLAVE_FICHERO = new SecretKeySpec(
			new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
					0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, "AES");

	/** Directorio de ficheros de configuracion. */
	private static final String ESS_CONF_DIRECTORY = ".." + File.separator + "SignatureServices"+ File.separator + "conf" + File.separator;

	/**
	 * Read when the store type is "FICHERO"; HSM_FILE is read for any other type.
	 */
	private static final String KEYSTORE_FILE = "FicheroKeyStores.txt";
	private static final String HSM_FILE = "FicheroHSM.txt";

	@FXML
	private TableView<KeystoreAlias> keystoreTable;

	@FXML
	private TableColumn<KeystoreAlias, String> keystoreColumn;

	@FXML
	private TableColumn<KeystoreAlias, String> aliasColumn;

	@FXML
	private JFXButton acceptBtn;

	@FXML
	private JFXButton cancelBtn;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set in initialize and read again by loadData, so initialize must run before initData.
	 */
	String storeType;

	private Stage stage;

	private ObservableList<LocalUser> localUserList;

	private LocalUser localUser;

	/** Inicializa el controlador. */
	public void initialize() {
		this.storeType = XAdESConfiguration.getInstance().getStoreType();
		if (this.storeType.equals("FICHERO")){
			this.keystoreColumn.setText("Keystore");
		} else {
			this.keystoreColumn.setText("Token");
		}

		// Each column is bound to half the table width, so together they always fill the table.
		this.keystoreColumn.prefWidthProperty().bind(this.keystoreTable.widthProperty().divide(2));
		// Shows the value in a label with a tooltip, so a long path cut off by the column width
		// can still be read in full.
		this.keystoreColumn.setCellFactory(column -> new CustomTableCell<KeystoreAlias, String>() {
			Label label;
			Tooltip tooltip;

			@Override
			protected void initCell() {
				this.label = new Label();
				this.tooltip = new Tooltip();
				this.label.setTooltip(this.tooltip);
			}
			
			@Override
			protected void updateItem(String item, boolean empty) {
				// Cells are reused while scrolling, so empty cells must clear both graphic and
				// text, or they would show stale values.
				if (!empty && item!=null) {
					this.label.setText(item);
					this.tooltip.setText(item);
					this.setGraphic(this.label);
				}
				else {
					this.setGraphic(null);
					this.setText(null);
				}
			}
		});
		this.keystoreColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().keystore));
		this.keystoreColumn.setStyle("-fx-padding: 10 10 10 10;");
		this.aliasColumn.prefWidthProperty().bind(this.keystoreTable.widthProperty().divide(2));
		this.aliasColumn.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().alias));
	    this.aliasColumn.setStyle("-fx-padding: 10 10 10 10;");
	}

	public void initData() {
		try {
			this.keystoreTable.setItems(loadData());
		}
		catch(IOException e) {
			LOGGER.error("Error al cargar los datos de la tabla", e);
		}
	}

	/**
	 * Entries take four lines each: encrypted keystore, one ignored line, encrypted alias, another
	 * ignored line. For example, an eight-line file yields two entries before any filtering.
	 * Errors while reading are logged and the entries parsed so far are returned; only failures
	 * while closing propagate as IOException.
	 */
	private ObservableList<KeystoreAlias> loadData() throws IOException{
		ObservableList<KeystoreAlias> list = FXCollections.observableArrayList();

		Reader initialReader = null;
		BufferedReader reader = null;
		SshConnection sshConnection=AdminParameters.getInstance().getSshConnection();
		try{
			// Without an SSH connection, the file is read from the local configuration directory.
			if (sshConnection==null) {
				// Ficheros de configuracion de keystores y HSMs
				if (this.storeType.equals("FICHERO")){
					initialReader = new FileReader(ESS_CONF_DIRECTORY + KEYSTORE_FILE);
				} else {
					initialReader = new FileReader(ESS_CONF_DIRECTORY + HSM_FILE);
				}
			} else {
				sshConnection.connect();
				if (this.storeType.equals("FICHERO")){
					initialReader = new InputStreamReader(sshConnection.getKeystoresFile());
				} else {
					initialReader = new InputStreamReader(sshConnection.getHsmFile());
				}
			}
			reader = new BufferedReader(initialReader);

			String textoCifrado = reader.readLine();
			while(textoCifrado!=null){
				KeystoreAlias keystoreAlias = new KeystoreAlias();

				// Recuperamos el keystore cifrado y saltamos la linea siguiente
				keystoreAlias.keystore = new String(Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO));
				reader.readLine();

				// Recuperamos el alias cifrado
				textoCifrado = reader.readLine();
				keystoreAlias.alias = new String(Rijndael.decrypt(Base64.decodeBase64(textoCifrado), CLAVE_FICHERO));

				// Agregamos dato a la lista si no está ya incluido en la lista de altas de usuarios
				if(!checkAlreadyUsedKeystore(keystoreAlias.keystore, keystoreAlias.alias)) {
					list.add(keystoreAlias);
				}

				// Saltamos la linea siguiente al alias
				reader.readLine();

				textoCifrado = reader.readLine();
			}
		}
		catch(final Exception e){
			LOGGER.error("Error al leer el fichero de KeyStores", e);
		}
		finally{
			if(initialReader!=null) {
				initialReader.close();
			}
			if(reader!=null) {
				reader.close();
			}
			// The connection is opened inside this method, so it is always released here, even
			// after a read error.
			if (sshConnection!=null) {
				sshConnection.disconnect();
			}
		}
		return list;
	}

	/**
	 * Indica si el par keystore/alias se encuentra ya dado de alta por otro usuario distinto del actual.
	 * @param keystore ruta del keystore
	 * @param alias alias del certificado
	 * @return true si otro usuario ya utiliza el par keystore/alias
	 */
	private boolean checkAlreadyUsedKeystore(String keystore, String alias) {

			// When no list was supplied, no pair counts as used and every entry is shown.
			if(this.localUserList!=null){
				for(LocalUser user : localUserList) {
					// The current user's own pair is not excluded, so it stays selectable when
					// that user is edited.
					if(!user.equals(localUser)) {
						if (user.getKeystorePath().equals(keystore) && user.getCertificateAlias().equals(alias)) {
							return true;
						}
					}
				}
			}
		return false;
	}

	public void setLocalUser(LocalUser localUser) {
		this.localUser = localUser;
	}

	public void setLocalUserList(ObservableList<LocalUser> localUserList) {
		this.localUserList = localUserList;
	}

	/**
	 * A window close request only closes the stage, leaving the user unchanged, just like cancel.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;
		this.stage.getIcons().add(new Image("/resources/indra16x16.png")); //$NON-NLS-1$
		this.stage.getIcons().add(new Image("/resources/indra32x32.png")); //$NON-NLS-1$
		this.stage.setOnCloseRequest(e -> {
			//Cerrar ventana cancela el proceso
			stage.close();
		});
	}

	@FXML
	void onOk(ActionEvent event) {
		// With nothing selected, the user keeps its previous keystore and alias, but the window
		// still closes.
		KeystoreAlias selected = this.keystoreTable.getSelectionModel().getSelectedItem();
		if (selected!=null) {
			this.localUser.setKeystorePath(selected.keystore);
			this.localUser.setCertificateAlias(selected.alias);
		}
		this.stage.close();
	}

	@FXML
	void onCancel(ActionEvent event) {
		this.stage.close();
	}

	/**
	 * Holds one decrypted pair; the column cell value factories read its fields directly.
	 */
	private  class KeystoreAlias {
		public String keystore;
		public String alias;
	}
}
