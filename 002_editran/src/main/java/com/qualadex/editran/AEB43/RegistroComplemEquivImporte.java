/*
 * Parses the equivalent amount complement, code "24": a fixed data code "01", the origin currency
 * at 5 to 7, a 14-digit amount at 8 to 21 and a free area up to 80. It extends Registro directly
 * rather than RegistroComplemConcepto, so it declares its own code field. Its order rule matches
 * the concept complement: it is accepted only after a movement or a concept complement.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCompEquivalencia;
import com.qualadex.editran.utilidades.Codes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistroComplemEquivImporte extends Registro {

	protected static final String CODIGO_REGISTRO_IMPORTE_EQUIVALENTE = "24";
	
	protected static final String CODIGO_DATO = "01";
	
	private static final Log LOGGER = LogFactory.getLog(RegistroComplemEquivImporte.class);


	/**
	 * Both overloads end in the fixed-value check, so the code and the data code ignore permissive
	 * mode.
	 */
	final Campo codigoRegistro = new Campo("Codigo Registro",1,2, 2, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_IMPORTE_EQUIVALENTE.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};

	/**
	 * "Codigo Dato" is not the record code, so a line with the right code and "01" here already
	 * counts as valid even if every later field fails.
	 */
	final Campo codigoDato = new Campo("Codigo Dato",3,4, 2, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return CODIGO_DATO.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};
	
	final Campo claveDivisaOrigen = new Campo("Clave divisa origen del movimiento",5,7,3, FormatoCampo.DIVISA);
	
	final Campo importe = new Campo("Importe",8,21, 14, FormatoCampo.NUMERICO);
	
	final Campo libre = new Campo("Libre", 22,80,59, FormatoCampo.LIBRE);

	public RegistroComplemEquivImporte() {
		this.campos.add(this.codigoRegistro);
		this.campos.add(this.codigoDato);
		this.campos.add(this.claveDivisaOrigen);	
		this.campos.add(this.importe);
		this.campos.add(this.libre);
	}

	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		boolean registroValido = false;
		// As in the concept complement, the previous type must not be null, since equals is called
		// on it directly.
		if (tipoAnteriorRegistro.equals(TipoRegistro.MOVIMIENTO_CUENTA) || tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO)) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			this.setError(Codes.WARN);
			LOGGER.warn("Error de orden de los registros. El registro complementario de conceptos de equivalencia solo puede existir"
					+ " a continuacion del registro de movimiento o de otro complementario.");
		}
		return registroValido;
	}

	public RegCompEquivalencia toBean() {
		RegCompEquivalencia regCompEquivalencia = new RegCompEquivalencia(this.codigoRegistro.getValor(),
				this.codigoDato.getValor(),
				this.claveDivisaOrigen.getValor(),
				this.importe.getValor(),
				this.libre.getValor());
		
		return regCompEquivalencia;
	}

}
