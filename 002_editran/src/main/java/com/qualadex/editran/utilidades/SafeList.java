package com.qualadex.editran.utilidades;

import com.qualadex.editran.DatosFicheros.DatosLeidos;

import java.util.Collections;
import java.util.List;

public class SafeList {

	/**
	 * A null list becomes an immutable empty list so callers can iterate without checking. Adding
	 * to that result throws UnsupportedOperationException.
	 */
	public static List<String> safeListString(List<String> list) {
		List<String> s = Collections.emptyList();
		return list == null ? s : list;
	}
	
	public static List<DatosLeidos.Pago> safeListPago(List<DatosLeidos.Pago> list) {
		List<DatosLeidos.Pago> s = Collections.emptyList();
		return list == null ? s : list;
	}

	public static List<DatosLeidos> safeListDatosLeidos(List<DatosLeidos> list) {
		List<DatosLeidos> s = Collections.emptyList();
		return list == null ? s : list;
	}
}
