package com.qualadex.editran.AEB43;

/**
 * 
 * Tipo de registro de la norma AEB 43
 *
 */
public enum TipoRegistro {
	/**
	 * Record-order checks in informarCampos compare the new record against the previous record's
	 * type.
	 */
	CABECERA_ARCHIVO,
	CABECERA_CUENTA,
	MOVIMIENTO_CUENTA,
	COMPLEMENTARIO_CONCEPTO,
	COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE,
	FINAL_CUENTA,
	FIN_FICHERO		
}
