/*
 * Parses the file end record: code "88", then eighteen nines, a 6-digit record count and a free
 * area up to 80. It is accepted after an account end, or in permissive mode after another file
 * end. Any other predecessor sets WARN and returns false without reading the line.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegFinalFichero;
import com.qualadex.editran.utilidades.Codes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistroFinFichero extends Registro {
	
	protected static final String CODIGO_REGISTRO_FIN_FICHERO = "88";
	
	private static final Log LOGGER = LogFactory.getLog(RegistroFinFichero.class);


	final Campo codigoRegistro = new Campo("Codigo Registro",1,2, 2, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_FIN_FICHERO.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};
	final Campo nueves = new Campo("Nueves",3,20, 18, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			// matches requires the whole string to fit the pattern, so exactly 18 nines pass. A
			// run one nine short, or any other digit, fails in both modes.
			return contenido.matches("[9]{18}"); 
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};
	/**
	 * Only the digit content is validated through Campo; nothing in this class compares the count
	 * with the number of lines read.
	 */
	final Campo numeroRegistros = new Campo("Numero de registros",21,26, 6, FormatoCampo.NUMERICO);
	
	final Campo libre = new Campo("Libre", 27,80,54, FormatoCampo.LIBRE);

	public RegistroFinFichero() {
		this.campos.add(this.codigoRegistro);
		this.campos.add(this.nueves);
		this.campos.add(this.numeroRegistros);
		this.campos.add(this.libre);
	}

	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		boolean registroValido = false;
		// tipoAnteriorRegistro must not be null, since equals is called on it first.
		if (tipoAnteriorRegistro.equals(TipoRegistro.FINAL_CUENTA)) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			if (tipoValidacion.equals(TipoValidacion.Permisiva) && tipoAnteriorRegistro.equals(TipoRegistro.FIN_FICHERO)) {
				registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
			} else {
				this.setError(Codes.WARN);
				LOGGER.warn("Error de orden de los registros. El registro de final de fichero solo puede existir"
						+ " a continuacion del registro de fin de cuenta. Registro anterior: " + tipoAnteriorRegistro);
			}
		}
		return registroValido;
	}

	public RegFinalFichero toBean() {
		// Values go in as code, libre, nueves and count, which is not the field order; any change
		// here must match the RegFinalFichero constructor.
		RegFinalFichero regFinalFichero = new RegFinalFichero(this.codigoRegistro.getValor(),
				this.libre.getValor(),
				this.nueves.getValor(),
				this.numeroRegistros.getValor());
		return regFinalFichero;
	}

}
