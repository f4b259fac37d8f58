/*
 * Converts a UsersList to and from an XML document whose users root holds a localUsers section and
 * a remoteUsers section, each a run of user elements. read walks the document once with a StAX
 * cursor. It tracks which section is open and the last text seen, and fills a LocalUser or
 * RemoteUser as each child element closes. write emits the same layout with fixed
 * newline-and-space indentation, which read treats as blank text.
 */
package util;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import models.LocalUser;
import models.RemoteUser;
import models.UsersList;

public class UsersXMLParser {
	/**
	 * Only static methods are offered, so no instances are made.
	 */
	private UsersXMLParser() {
		
	}
	
	/**
	 * content carries the text of the latest CHARACTERS event to the next END_ELEMENT, where it
	 * becomes the value of the closing tag. Closing the reader does not close usersXml, so the
	 * caller still owns that stream.
	 */
	public static UsersList read(InputStream usersXml) throws XMLStreamException {
		UsersList usersList = new UsersList();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are not resolved. Coalescing delivers each run of text as one
		// CHARACTERS event, so content holds a whole value rather than a fragment.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		factory.setProperty(XMLInputFactory.IS_COALESCING, true);
		XMLStreamReader reader = factory.createXMLStreamReader(usersXml);
		LocalUser localUser = null;
		RemoteUser remoteUser = null;
		// alias_user and user appear in both sections, so this flag picks which current object
		// they go to. It starts false and is set by the localUsers and remoteUsers start tags.
		boolean onLocalUsers = false;
		String content = null;
		while (reader.hasNext()) {
			switch (reader.next()) {
				case XMLStreamConstants.START_ELEMENT:
					if (reader.getLocalName().equals("localUsers"))
						onLocalUsers = true;
					if (reader.getLocalName().equals("remoteUsers"))
						onLocalUsers = false;
					// A new object per user start tag means no field carries over from the
					// previous user.
					if (reader.getLocalName().equals("user")) {
						if (onLocalUsers)
							localUser = new LocalUser();
						else
							remoteUser = new RemoteUser();
					}
					break;
					
				case XMLStreamConstants.CHARACTERS:
					// Text made only of spaces around a single newline, such as the indentation
					// write produces, clears content. Any other text is kept as is. An empty
					// element like <alias_cert/> after indentation "\n            " therefore
					// reads back as "".
					if (reader.getText().matches(" *\n *")) {
						content = "";
					} else {
						content = reader.getText();
					}
					break;
					
				case XMLStreamConstants.END_ELEMENT:
					switch (reader.getLocalName()) {
						case "alias_user":
							if (onLocalUsers)
								localUser.setAlias(content);
							else
								remoteUser.setAlias(content);
							break;
							
						// parseBoolean gives true only for "true" in any case. "" or any other
						// text gives false.
						case "user_admin":
							localUser.setAdministrator(Boolean.parseBoolean(content));
							break;
							
						case "alias_cert":
							localUser.setCertificateAlias(content);
							break;
							
						case "keystore":
							localUser.setKeystorePath(content);
							break;
							
						case "password":
							localUser.setPassword(content);
							break;
							
						case "dn":
							remoteUser.setDN(content);
							break;
							
						// The finished object is added to the list of the section that is
						// currently open.
						case "user":
							if (onLocalUsers) {
								usersList.addLocalUser(localUser);
							} else {
								usersList.addRemoteUser(remoteUser);
							}
							
							break;
							
						default:
							break;
					}
					break;
					
				default:
					break;
			}
		}
		reader.close();
		return usersList;
	}
	
	/**
	 * Both section elements are always written, even when a list is empty. Closing the writer does
	 * not close usersXml.
	 */
	public static void write(UsersList usersList, OutputStream usersXml) throws XMLStreamException {
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = factory.createXMLStreamWriter(usersXml, "UTF-8");
		writer.writeStartDocument("UTF-8", "1.0");
		writer.writeCharacters("\n");
		writer.writeStartElement("users");
		writer.writeCharacters("\n    ");
		writer.writeStartElement("localUsers");
		for (LocalUser user : usersList.getLocalUsers()) {
			writer.writeCharacters("\n        ");
			writer.writeStartElement("user");
			writer.writeCharacters("\n            ");
			writeElement(writer, "alias_user", user.getAlias());
			writer.writeCharacters("\n            ");
			writeElement(writer, "user_admin", Boolean.toString(user.isAdministrator()));
			writer.writeCharacters("\n            ");
			writeElement(writer, "alias_cert", user.getCertificateAlias());
			writer.writeCharacters("\n            ");
			writeElement(writer, "keystore", user.getKeystorePath());
			// The password element is written only for administrators. A non-admin user is
			// therefore read back without a password set.
			if (user.isAdministrator()) {
				writer.writeCharacters("\n            ");
				writeElement(writer, "password", user.getPassword());
			}
			writer.writeCharacters("\n        ");
			writer.writeEndElement(); // user
		}
		writer.writeCharacters("\n    ");
		writer.writeEndElement(); // localUsers
		writer.writeCharacters("\n    ");
		writer.writeStartElement("remoteUsers");
		for (RemoteUser user : usersList.getRemoteUsers()) {
			writer.writeCharacters("\n        ");
			writer.writeStartElement("user");
			writer.writeCharacters("\n            ");
			writeElement(writer, "alias_user", user.getAlias());
			writer.writeCharacters("\n            ");
			writeElement(writer, "dn", user.getDN());
			writer.writeCharacters("\n        ");
			writer.writeEndElement(); // user
		}
		writer.writeCharacters("\n    ");
		writer.writeEndElement(); // remoteUsers
		writer.writeCharacters("\n");
		writer.writeEndElement(); // users
		writer.close();
	}
	
	/**
	 * A null or "" value becomes an empty element such as <keystore/>, never a start tag with
	 * empty text.
	 */
	private static void writeElement(XMLStreamWriter writer, String elementName, String element) throws XMLStreamException {
		if (element == null || element.equals("")) {
			writer.writeEmptyElement(elementName);
		} else {
			writer.writeStartElement(elementName);
			writer.writeCharacters(element);
			writer.writeEndElement();
		}
	}
}
