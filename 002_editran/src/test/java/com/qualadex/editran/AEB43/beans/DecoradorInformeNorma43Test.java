/*
 * Checks concept-code descriptions for the Spanish locale: the known code "02" gets its text, and
 * the unknown "55" gets an empty string.
 */
package com.qualadex.editran.AEB43.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.Test;

class DecoradorInformeNorma43Test {

	@Test
	void descripcionDelConceptoComun() {
		Locale es = new Locale("es", "ES");
		assertEquals("Abonarés, entregas e ingresos", DecoradorInformeNorma43.descripcionClaveConceptoComun("02", es));
		assertEquals("", DecoradorInformeNorma43.descripcionClaveConceptoComun("55", es));
	}
}
