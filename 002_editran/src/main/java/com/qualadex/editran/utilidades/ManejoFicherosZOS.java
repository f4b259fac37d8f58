/*
 * Opens z/OS data sets through the JZOS ZFile class with C-style mode strings: binary record-mode
 * reads for plain files, binary reads for XML, and binary append for writing.
 */
package com.qualadex.editran.utilidades;

import com.ibm.jzos.ZFile;

import java.io.InputStream;
import java.io.OutputStream;

class ManejoFicherosZOS {

	static InputStream abrirPlanoLectura(String nombre) throws Exception {

		return (new ZFile(nombre, "rb,type=record")).getInputStream();

	}

	static InputStream abrirXmlLectura(String nombre) throws Exception {

		return (new ZFile(nombre, "rb")).getInputStream();
	}

	static OutputStream abrirXmlEscritura(String nombre) throws Exception {

		return (new ZFile(nombre, "ab")).getOutputStream();

	}

	static boolean exists(String fichero) throws Exception {

		return ZFile.exists(fichero);
	}
}
