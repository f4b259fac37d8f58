/*
 * Holds the character set language chosen from a one-letter parameter: A or a selects ASCII, E or
 * e selects EBCDIC, and any other letter throws IllegalArgumentException.
 */
package com.qualadex.editran.utilidades;

public class Parametros {
	
	/**
	 * Null until setLenguaje succeeds.
	 */
	private Lenguaje lenguaje;

	public enum Lenguaje{
		/*ENUM: lenguaje que soporta la app.*/
		ASCII,
		EBCDIC
	}
	
	public Lenguaje getLenguaje() {
		return lenguaje;
	}
	public void setLenguaje(char lenguaje) throws IllegalArgumentException {
		switch(Character.toUpperCase(lenguaje)) {
		case 'A':
			this.lenguaje = Lenguaje.ASCII;
			break;
		case 'E':
			this.lenguaje = Lenguaje.EBCDIC;
			break;
        default :
        	throw new IllegalArgumentException(Codes.ERROR_LENGUAJE.getMensaje() + ". Valor del parametro: " + lenguaje);
        }
	}
	
}
