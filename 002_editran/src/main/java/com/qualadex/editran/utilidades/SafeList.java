/*
 * Turns a null list into an immutable empty list and returns any other list itself, so callers can
 * loop without null checks; adding to the returned empty list fails.
 */
package com.qualadex.editran.utilidades;

import com.qualadex.editran.DatosFicheros.DatosLeidos;

import java.util.Collections;
import java.util.List;

public class SafeList {

	public static List<String> safeListString(List<String> list) {
		return list == null ? Collections.emptyList() : list;
	}
	
	public static List<DatosLeidos.Pago> safeListPago(List<DatosLeidos.Pago> list) {
		return list == null ? Collections.emptyList() : list;
	}

	public static List<DatosLeidos> safeListDatosLeidos(List<DatosLeidos> list) {
		return list == null ? Collections.emptyList() : list;
	}
}
