/*
 * Command-line converter that loads users and apps from the default local XML files and writes
 * users, apps and verification rules through JSONParser. An empty list is reported but does not
 * stop the conversion.
 */
package util;

import exceptions.JsonParsingException;

import models.AdminParameters;
import models.AppsList;
import models.UsersList;

/**
 * Genera json con datos de xml
 */
public class XMLToJSON {

	public static void main(String[] args) {
		final AdminParameters admin = AdminParameters.getInstance();

		UsersList users = XMLParsers.getUsersListFromXML();
		if (users.getLocalUsers().isEmpty() && users.getRemoteUsers().isEmpty()) {
			System.out.println("No se han encontrado usuarios");
		}
		admin.setUsers(users);

		AppsList apps = XMLParsers.getAppsListFromXML();
		if (apps.getAllApps().isEmpty()) {
			System.out.println("No se han encontrado aplicaciones");
		}

		// A JsonParsingException stops the remaining writes: if writeApps fails, the users are
		// already written and the rules are not.
		try {
			JSONParser.writeUsers(users);
			JSONParser.writeApps(apps);
			JSONParser.writeRules(apps.getVerifyApps());
			System.out.println("Conversión correcta");
		} catch (JsonParsingException e) {
			System.out.println("Error durante la conversión: " + e.getMessage());
		}
	}
}
