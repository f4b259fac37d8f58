/*
 * Loads a ResourceBundle's .properties file through a UTF-8 reader, so accented message texts are
 * decoded as UTF-8 whatever the platform's default charset is.
 */
package com.qualadex.editran.utilidades;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * ResourceBundle.Control that reads the bundle's .properties files as UTF-8.
 */
public class UTF8Control extends ResourceBundle.Control {

	@Override
	public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
			throws IllegalAccessException, InstantiationException, IOException {
		// Builds the resource path from the base name and locale. For example, base "msg" with
		// locale es_ES looks for "msg_es_ES.properties".
		String resourceName = toResourceName(toBundleName(baseName, locale), "properties");
		try (InputStream stream = loader.getResourceAsStream(resourceName)) {
			// Returning null tells ResourceBundle that this locale has no file of its own, so
			// lookup goes on to the parent locale.
			if (stream == null) {
				return null;
			}
			return new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
		}
	}
}
