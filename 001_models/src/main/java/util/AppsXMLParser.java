package util;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import models.AdminParameters;
import models.App;
import models.AppUser;
import models.AppsList;
import models.LocalUser;
import models.RemoteUser;
import models.SignApp;
import models.User;
import models.VerifyApp;
import models.rules.Rule;
import models.rules.RuleGroup;
import models.rules.RuleUser;

/**
 * This class parses the xml file with apps, rules, users, etc. that configure the verification and signing process.
 *
 */
public class AppsXMLParser {
	/**
	 * Private constructor; only the static methods are used.
	 */
	private AppsXMLParser() {
		
	}
	
	/**
	 * Reads an XML file with the apps parameters and returns the AppsList.
	 * @param appsXml Input stream of the apps XML.
	 * @return AppsList with the rules.
	 * @throws XMLStreamException When there is an error reading the XML file.
	 */
	public static AppsList read(InputStream appsXml) throws XMLStreamException {		
		AppsList appsList = new AppsList();
		
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// Turns off external entity resolution, so the file cannot pull in outside content.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		XMLStreamReader reader = factory.createXMLStreamReader(appsXml);
		VerifyApp verifyApp = null;
		SignApp signApp = null;
		Rule rule = null;
		RuleGroup group = null;
		String content = null;
		boolean signApps = false;
		boolean defaultSignApp = false;
		// Remote users apply to verify apps, and the casts to RemoteUser below depend on this
		// list.
		List<User> users = new ArrayList<>();
		users.addAll(AdminParameters.getInstance().getUsers().getRemoteUsers());
		while (reader.hasNext()) {
			int event = reader.next();
			switch (event) {
			case XMLStreamConstants.START_ELEMENT:
				if (reader.getLocalName().equals("app")) {
					if (signApps) {
						signApp = new SignApp();
					} else {
						verifyApp = new VerifyApp();
						// Every verify app gets one rule with id 1 and standard "0". Users and
						// groups read later are attached to it.
						rule = new Rule(1);
						rule.setStandard("0");
						verifyApp.getRuleList().addRule(rule);
					}
				}
				if (reader.getLocalName().equals("group") && !signApps) {
					group = new RuleGroup();
				}
				if (reader.getLocalName().equals("signApps")) {
					// Everything after signApps opens is treated as a sign app. User lookups
					// switch to local users so the LocalUser cast holds.
					signApps = true;
					users = new ArrayList<>();
					users.addAll(AdminParameters.getInstance().getUsers().getLocalUsers());
				}
				if (reader.getLocalName().equals("defaultApp")) {
					// While this is set, sign_mode, sign_template and verify_rev go to the
					// AppsList defaults instead of an app.
					defaultSignApp = true;
				}
				break;

			case XMLStreamConstants.CHARACTERS:
				// Whitespace containing a line break, such as the indentation that write produces,
				// counts as empty. content is not cleared at element start, so it holds the last
				// text seen.
				if (reader.getText().matches(" *\n *")) {
					// Ignoring line breaks and spaces
					content = "";
				} else {
					content = reader.getText();
				}
				break;

			case XMLStreamConstants.END_ELEMENT:
				switch (reader.getLocalName()) {
				case "app":
					if (signApps) {
						// Apps are added on their closing tag, after all their fields have been
						// set.
						appsList.addApp(signApp);
					} else {
						appsList.addApp(verifyApp);
					}
					break;
				case "alias_app":
					if (signApps) {
						signApp.setName(content);
					} else {
						verifyApp.setName(content);
					}
					break;
				case "sign_template":
					if (defaultSignApp) {
						appsList.setXadesSchema(content);
					} else {
						signApp.setXadesTemplate(content);
					}
					break;
				case "policy":
					verifyApp.setXadesPolicy(content);
					break;
				case "sign_mode":
					if (signApps) {
						if (defaultSignApp) {
							appsList.setGenericMode(content);
						} else {
							signApp.setSignMode(content);							
						}
					} else {
						verifyApp.setSignMode(content);
					}
					break;
				case "asociacion_tx":
					if (signApps) {
						signApp.setTxRelated(Boolean.parseBoolean(content));
					} else {
						verifyApp.setTxRelated(Boolean.parseBoolean(content));
					}					
					break;
				case "verify_rev":
					if (signApps) {
						if (defaultSignApp) {
							appsList.setVerifyRev(Boolean.parseBoolean(content));
						} else {
							signApp.setVerify(Boolean.parseBoolean(content));
						}
					} else {
						verifyApp.setVerify(Boolean.parseBoolean(content));
					}
					break;
				case "dir_datos":
					if (signApps) {
						signApp.setDataDir(content);
					} else {
						verifyApp.setDataDir(content);
					}
					break;
				case "dir_firmas":
					if (signApps) {
						signApp.setSignDir(content);
					} else {
						verifyApp.setSignDir(content);
					}
					break;
				case "alias_group":
					group.setId(content);
					break;
				case "num_firmas_obligatorias":
					// Throws NumberFormatException if the text is not an integer.
					group.setMandatorySigns(Integer.parseInt(content));
					break;
				case "num_firmas_permitidas":
					// Not stored.
					break;
				case "user_group":
					// Only exact alias matches are used. No match adds nothing, and duplicate
					// aliases add one entry each.
					for (User user : users) {
						if (user.getAlias().equals(content) && !signApps) {
							RuleUser ruleUser = new RuleUser();
							ruleUser.setUser((RemoteUser)user);
							// The user is created through the rule and then taken off it again, so
							// it ends up only in the group.
							rule.createUser(ruleUser);
							rule.removeUser(ruleUser);
							ruleUser.setGroup(group);
							group.addUser(ruleUser);
						}
					}
					break;
				case "alias_user":
					for (User user : users) {
						if (user.getAlias().equals(content)) {
							if (signApps) {
								AppUser appUser = new AppUser();
								appUser.setUser((LocalUser) user);
								signApp.addUser(appUser);
							} else {
								RuleUser ruleUser = new RuleUser();
								ruleUser.setUser((RemoteUser)user);
								rule.createUser(ruleUser);
							}							
						}
					}
					break;
				case "defaultApp":
					defaultSignApp = false;
					break;
				case "group":
					if (!signApps) {						
						// The group joins the rule only on its closing tag, after its id, count
						// and users have been read.
						rule.addGroup(group);
					}
					break;
				}
			}
		}

		// Closing the reader does not close appsXml; the caller still owns that stream.
		reader.close();
		return appsList;
	}
	
	/**
	 * Writes the parameters of the given AppsList to an XML output stream.
	 * @param appsList AppsList which will be written.
	 * @param appsXml OutputStream in which the XML file will be written.
	 * @throws XMLStreamException When there is an error writting the XML file.
	 */
	public static void write(AppsList appsList, OutputStream appsXml) throws XMLStreamException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// Element names and nesting here must match what read expects.
		XMLStreamWriter writer = factory.createXMLStreamWriter(appsXml, "UTF-8");
		
		// Start of the XML. Creates the headers and starts the configuration:
		writer.writeStartDocument("UTF-8","1.0");
		writer.writeCharacters("\n");
		writer.writeStartElement("apps");
		// Indentation is written as text. read discards it because each piece is spaces around a
		// single line break.
		writer.writeCharacters("\n    ");
		writer.writeStartElement("verifyApps");
		
		for (VerifyApp app : appsList.getVerifyApps()) {
			writer.writeCharacters("\n        ");
			writer.writeStartElement("app");
			writer.writeCharacters("\n            ");
			
			// Application data:
			writeElement(writer, "alias_app", app.getName());
			writer.writeCharacters("\n            ");
			writeElement(writer, "sign_mode", app.getSignMode());
			writer.writeCharacters("\n            ");
			writeElement(writer, "dir_datos", app.getDataDir());
			writer.writeCharacters("\n            ");
			writeElement(writer, "dir_firmas", app.getSignDir());
			writer.writeCharacters("\n            ");
			writeElement(writer, "policy", app.getXadesPolicy());			
			writer.writeCharacters("\n            ");
			writeElement(writer, "verify_rev", Boolean.toString(app.isVerify()));
			writer.writeCharacters("\n            ");
			writeElement(writer, "asociacion_tx", Boolean.toString(app.isTxRelated()));
			writer.writeCharacters("\n            ");
			
			// Users:
			writeGroups(writer, app);		
			writeUsers(writer, app);			
			writer.writeCharacters("\n        ");
			writer.writeEndElement();
		}
		
		writer.writeCharacters("\n    ");
		writer.writeEndElement();
		writer.writeCharacters("\n    ");
		writer.writeStartElement("signApps");
		writer.writeCharacters("\n        ");
		// defaultApp comes before the sign apps and holds the sign defaults for the whole
		// AppsList.
		writer.writeStartElement("defaultApp");
		writer.writeCharacters("\n            ");
		
		// Default app data:
		writeElement(writer, "sign_mode", appsList.getGenericMode());
		writer.writeCharacters("\n            ");
		
		writeElement(writer, "sign_template", appsList.getXadesSchema());
		writer.writeCharacters("\n            ");
		writeElement(writer, "verify_rev", Boolean.toString(appsList.isVerifyRev()));
		writer.writeCharacters("\n        ");
		writer.writeEndElement();		
		for (SignApp app : appsList.getSignApps()) {
			writer.writeCharacters("\n        ");
			writer.writeStartElement("app");
			writer.writeCharacters("\n            ");
			
			// Application data:
			writeElement(writer, "alias_app", app.getName());			
			writer.writeCharacters("\n            ");
			writeElement(writer, "sign_mode", app.getSignMode());
			writer.writeCharacters("\n            ");
			writeElement(writer, "dir_datos", app.getDataDir());
			writer.writeCharacters("\n            ");
			writeElement(writer, "dir_firmas", app.getSignDir());
			writer.writeCharacters("\n            ");
			writeElement(writer, "sign_template", app.getXadesTemplate());			
			writer.writeCharacters("\n            ");
			writeElement(writer, "verify_rev", Boolean.toString(app.isVerify()));
			writer.writeCharacters("\n            ");
			writeElement(writer, "asociacion_tx", Boolean.toString(app.isTxRelated()));
			writer.writeCharacters("\n            ");
			
			// Users:
			writeGroups(writer, app);		
			writeUsers(writer, app);			
			writer.writeCharacters("\n        ");
			writer.writeEndElement();			
		}
		
		writer.writeCharacters("\n    ");
		writer.writeEndElement();
		writer.writeCharacters("\n");
		writer.writeEndElement();
		
		// Closing the writer does not close appsXml; the caller still owns that stream.
		writer.close();
	}
	
	/**
	 * Writes the groups element of an App, currently always empty.
	 * @param writer XML writer.
	 * @param app App data which will be written.
	 * @throws XMLStreamException Error writing to the XML stream.
	 */
	private static void writeGroups(XMLStreamWriter writer, App app) throws XMLStreamException {
		writer.writeEmptyElement("groups");
	}
	
	/**
	 * Writes the users element of an App, currently always empty.
	 * @param writer XML writer.
	 * @param app App data which will be written.
	 * @throws XMLStreamException Error writing to the XML stream.
	 */
	private static void writeUsers(XMLStreamWriter writer, App app) throws XMLStreamException {
		writer.writeEmptyElement("usersApp");
	}
	
	/**
	 * Writes an element with text to an XML output stream.
	 * @param writer XML writer.
	 * @param elementName Name of the element to be written.
	 * @param element Text of the element.
	 * @throws XMLStreamException Error writing to the XML stream.
	 */
	private static void writeElement(XMLStreamWriter writer, String elementName, String element) throws XMLStreamException {
		// Null and empty values both become an empty element.
		if (element != null && !element.equals("")) {
			writer.writeStartElement(elementName);
			writer.writeCharacters(element);
			writer.writeEndElement();
		} else {
			writer.writeEmptyElement(elementName);
		}		
	}
}
