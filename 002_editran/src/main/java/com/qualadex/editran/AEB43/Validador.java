package com.qualadex.editran.AEB43;

/**
 * Interfaz para realizar la validación de los campos
 *
 */
public interface Validador {
	/**
	 * Realiza la validación del campo
	 * @param contenido valor del campo a validar
	 * @return true si el valor es válido, false en caso contrario
	 */
	boolean validar(String contenido);
}
