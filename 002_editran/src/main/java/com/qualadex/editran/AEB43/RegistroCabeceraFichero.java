/*
 * Parses the file header record, code "00": a 2-digit code, the entity key, a date at positions 7
 * to 12 and a free area up to 80. informarCampos accepts it only as the first line, or in
 * permissive mode right after a file end. Otherwise it sets WARN and returns false without reading
 * any field.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCabeceraFichero;
import com.qualadex.editran.utilidades.Codes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistroCabeceraFichero extends Registro {

	public static final String CODIGO_REGISTRO_CABECERA_FICHERO = "00";

	private static final Log LOGGER = LogFactory.getLog(RegistroCabeceraFichero.class);
	
	final Campo codigoRegistro = new Campo("Codigo Registro",1,2, 2, FormatoCampo.NUMERICO) {
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_CABECERA_FICHERO.equals(contenido);
		}
	};
	
	final Campo claveEntidad = new Campo("Clave de la Entidad", 3,6,4, FormatoCampo.NUMERICO);
	
	final Campo fechaContable = new Campo("Fecha inicial", 7, 12, 6, FormatoCampo.FECHA);
	
	/**
	 * Libre ends at position 80, so a 79-character line fails its substring. Because libre is not
	 * a key field, that is at most a warning, and libre stays unset.
	 */
	final Campo libre = new Campo("Libre",13,80,68, FormatoCampo.LIBRE);

	public RegistroCabeceraFichero() {
		this.campos.add(this.codigoRegistro);
		this.campos.add(this.claveEntidad);
		this.campos.add(this.fechaContable);
		this.campos.add(this.libre);
	}

	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		boolean registroValido = false;
		if (tipoAnteriorRegistro == null) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			if (tipoValidacion.equals(TipoValidacion.Permisiva) && tipoAnteriorRegistro.equals(TipoRegistro.FIN_FICHERO)) {
				registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
			} else {
				this.setError(Codes.WARN);
				LOGGER.warn("Error de orden de los registros. El registro de cabecera de fichero solo puede existir"
						+ " al principo del fichero o a continuacion del registro de final de fichero.");
			}
		}

		return registroValido;
	}
	
	/**
	 * Values are copied as the Campo objects hold them after informarCampos, including fields that
	 * were skipped.
	 */
	public RegCabeceraFichero toBean() {
		RegCabeceraFichero regCabeceraFichero = new RegCabeceraFichero(this.codigoRegistro.getValor(),
				this.claveEntidad.getValor(),
				this.fechaContable.getValor(),
			    this.libre.getValor());

		return regCabeceraFichero;
	}
}
