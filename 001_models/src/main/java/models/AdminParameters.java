package models;

import util.SshConnection;

/**
 * Parámetros de administración.
 *
 */
public class AdminParameters {

	/** Single private instance. */
	private static AdminParameters instance = new AdminParameters();
	
	/** Conexión SSH. */
	private SshConnection connection;

	/** Lista de usuarios. */
	private UsersList users;

	/** Lista de aplicaciones. */
	private AppsList appsList;

	/** Primera carga. */
	private boolean firstLoad;

	/** Migrado. */
	private boolean migrated;

	/**
	 * Constructor privado.
	 */
	private AdminParameters() {
	}

	/**
	 * Getter de sshConnection.
	 * 
	 * @return Conexión SSH
	 */
	public SshConnection getSshConnection() {
		// Null means there is no remote session. The configuration controller then uses local file
		// choosers instead of the remote explorer.
		return connection;
	}

	/**
	 * Setter de sshConnection.
	 * 
	 * @param connection the sshConnection to set
	 */
	public void setSshConnection(SshConnection connection) {
		this.connection = connection;
	}

	/**
	 * Getter de users.
	 * 
	 * @return Lista de usuarios
	 */
	public UsersList getUsers() {
		// Null until set. AppUser.read dereferences this list, so users must be loaded before any
		// app user is read.
		return users;
	}

	/**
	 * Setter de users.
	 * 
	 * @param users Lista de usuarios a establecer
	 */
	public void setUsers(UsersList users) {
		this.users = users;
	}

	/**
	 * Getter de appsList.
	 * 
	 * @return Lista de aplicaciones
	 */
	public AppsList getAppsList() {
		return appsList;
	}

	/**
	 * Setter de appsList.
	 * 
	 * @param appsList Lista de aplicaciones a establecer
	 */
	public void setAppsList(AppsList appsList) {
		this.appsList = appsList;
	}

	/**
	 * Getter de firstLoad.
	 * 
	 * @return Primera carga
	 */
	public boolean isFirstLoad() {
		return firstLoad;
	}

	/**
	 * Setter de firstLoad.
	 * 
	 * @param firstLoad the firstLoad to set
	 */
	public void setFirstLoad(boolean firstLoad) {
		this.firstLoad = firstLoad;
	}

	/**
	 * Getter de migrated.
	 * 
	 * @return Migrado
	 */
	public boolean hasMigrated() {
		return migrated;
	}

	/**
	 * Setter de migrated.
	 * 
	 * @param migrated the migrated to set
	 */
	public void setMigrated(boolean migrated) {
		this.migrated = migrated;
	}

	/**
	 * Getter en modo instancia.
	 * 
	 * @return Instancia de la clase
	 */
	public static AdminParameters getInstance() {
		// Created eagerly once, so every caller shares the same state.
		return instance;
	}
}
