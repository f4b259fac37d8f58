/*
 * Maps concept codes 1 to 17, 98 and 99 to message keys and turns a code into its localized
 * description. The table is filled once in a static block. getDescripcionConcepto looks up the
 * key, loads i18n.MessagesBundle for the locale through UTF8Control, and returns that key's text.
 * getConceptos returns the live map, so a caller's change affects every later lookup.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.utilidades.UTF8Control;

import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

public class ConceptosComunes {

	private static final HashMap<Integer, String> conceptosComunes;
	static {
		conceptosComunes = new HashMap<Integer, String>();
		
		ConceptosComunes.conceptosComunes.put(1, "CCI01");
		ConceptosComunes.conceptosComunes.put(2, "CCI02");
		ConceptosComunes.conceptosComunes.put(3, "CCI03");
		ConceptosComunes.conceptosComunes.put(4, "CCI04");
		ConceptosComunes.conceptosComunes.put(5, "CCI05");
		ConceptosComunes.conceptosComunes.put(6, "CCI06");
		ConceptosComunes.conceptosComunes.put(7, "CCI07");
		ConceptosComunes.conceptosComunes.put(8, "CCI08");
		ConceptosComunes.conceptosComunes.put(9, "CCI09");
		ConceptosComunes.conceptosComunes.put(10, "CCI10");
		ConceptosComunes.conceptosComunes.put(11, "CCI11");
		ConceptosComunes.conceptosComunes.put(12, "CCI12");
		ConceptosComunes.conceptosComunes.put(13, "CCI13");
		ConceptosComunes.conceptosComunes.put(14, "CCI14");
		ConceptosComunes.conceptosComunes.put(15, "CCI15");
		ConceptosComunes.conceptosComunes.put(16, "CCI16");
		ConceptosComunes.conceptosComunes.put(17, "CCI17");
		ConceptosComunes.conceptosComunes.put(98, "CCI98");
		ConceptosComunes.conceptosComunes.put(99, "CCI99");
	}


	public static HashMap<Integer, String> getConceptos() {
		return ConceptosComunes.conceptosComunes;
	}

	public static String getDescripcionConcepto(Integer codigoConcepto, Locale currentLocale) {
		// An unknown code, such as 18 or null, returns "" before any bundle is loaded.
		if (ConceptosComunes.conceptosComunes.get(codigoConcepto) == null)
			return "";
		if (currentLocale == null)
			currentLocale = Locale.getDefault();
		ResourceBundle messages = ResourceBundle.getBundle("i18n.MessagesBundle", currentLocale, new UTF8Control());
		// getString throws MissingResourceException if the bundle lacks the key.
		return messages.getString(ConceptosComunes.conceptosComunes.get(codigoConcepto));
	}

}
