/*
 * Chooses, for each file operation, between z/OS data set access and ordinary java.io files, using
 * isZOS on the name and the character set language.
 */
package com.qualadex.editran.utilidades;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ManejoFicheros {

	/**
	 * Longest name, counting the leading //, that can still be treated as a z/OS data set.
	 */
	private static final int MAX_LEN_HOST = 48;

	
	public static InputStream abrirPlanoLectura(String nombre, Parametros.Lenguaje lenguaje) throws Exception {

		if (isZOS(nombre, lenguaje)) {
			return ManejoFicherosZOS.abrirPlanoLectura(nombre);
		} else {
			return new FileInputStream(nombre);
		}
	}

	public static InputStream abrirXmlLectura(String nombre, Parametros.Lenguaje lenguaje) throws Exception {

		if (isZOS(nombre, lenguaje)) {
			return ManejoFicherosZOS.abrirXmlLectura(nombre);
		} else {
			return new FileInputStream(nombre);
		}
	}
	
	public static boolean exists(String fichero, Parametros.Lenguaje lenguaje) throws Exception{
		
		if (isZOS(fichero, lenguaje)) {
			return ManejoFicherosZOS.exists(fichero);

		} else {
			return new File(fichero).exists();
	
		}
		
	}

	/**
	 * True only for EBCDIC names that start with //, have at most 48 characters and continue with
	 * a letter or with a quote and a letter. //'ABC.DEF' and //ABC pass, while //1ABC and every
	 * ASCII name do not.
	 */
	public static boolean isZOS(String nombre, Parametros.Lenguaje lenguaje) {

		if (lenguaje == Parametros.Lenguaje.EBCDIC && nombre.startsWith("//") && nombre.length() <= MAX_LEN_HOST) {
			if (nombre.length() > 2 && Character.isLetter(nombre.charAt(2))) {
				return true;
			} else if (nombre.length() > 3 && nombre.charAt(2) == '\'') {
				return Character.isLetter(nombre.charAt(3));
			}

			return false;
		} else {
			return false;
		}
	}
	
	/**
	 * append applies only to local files; the z/OS branch always opens in append mode.
	 */
	public static OutputStream abrirXmlEscritura (String nombre, Parametros.Lenguaje lenguaje, boolean append) throws Exception {
		
		if (isZOS(nombre, lenguaje)) {
			return ManejoFicherosZOS.abrirXmlEscritura(nombre);
		} else {			
			 return new FileOutputStream(nombre, append);			 
		}
		
	}
	
	
	
}
