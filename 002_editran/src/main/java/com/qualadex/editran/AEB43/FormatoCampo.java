/*
 * Field formats; Campo runs one validation check per format.
 */
package com.qualadex.editran.AEB43;

public enum FormatoCampo {
	NUMERICO,
	ALFANUMERICO,
	LIBRE,
	FECHA,
	DIVISA	
}
