package com.qualadex.editran.utilidades;

/**
 * Esta clase contiene enumerados necsarios en la ejecución que proveen de códigos de retorno y mensajes.
 */

public enum Codes {
	/* ENUM: código final en la ejecución y su descripción */
	OK(0, "Los datos se han obtenido correctamente."),

	WARN(1, "El fichero de datos tiene errores formales de norma (el valor de alguna etiqueta o campo no es correcto)."),

	ERROR_NUM_PARAMETROS(2, "Numero de parametros incorrecto."),
	ERROR_LENGUAJE(3, "Lenguaje invalido."),
	ERROR_ENCODING(4, "Encoding no soportado."),
	ERROR_ABRIR_ENTRADA(5, "No se ha podido abrir el fichero de entrada."),
	ERROR_ESQUEMAS_XML(6, "No se ha encontrado el esquema para validar fichero XML."),
	ERROR_FICHERO(7, "El fichero tiene errores de estructura que han impedido obtener los datos."),
	ERROR_NORMA_NO_TRATADA(8, "El formato del fichero no corresponde a ninguna de las normas tratadas.");

	private short codigo;
	private String mensaje;

	/**
	 * Codes are stored as short. Every value here, from 0 to 8, fits.
	 */
	private Codes(int codigo, String mensaje) {
		this.codigo = (short) codigo;
		this.mensaje = mensaje;
	}

	public String getMensaje() {
		return mensaje;
	}

	public short getCodigo() {
		return codigo;
	}	

	/**
	 * TiposXML is nested here but is unrelated to the return codes.
	 */
	public enum TiposXML {
		TRF, ADE
	}

}
