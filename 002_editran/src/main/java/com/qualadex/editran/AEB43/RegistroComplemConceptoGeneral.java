/*
 * Parses one concept complement line: after the inherited "23" code come a 2-digit data code at 3
 * to 4 and two 38-character concept texts filling 5 to 80. The sequence number passed to the
 * constructor decides which data code strict mode expects. informarCampos accepts the line only
 * after a movement or another concept complement.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCompConcepto;
import com.qualadex.editran.utilidades.Codes;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase para el registro complementario de conceptos, con un codigo de dato
 * segun su numero de secuencia y dos campos de concepto.
 *
 */
public class RegistroComplemConceptoGeneral extends RegistroComplemConcepto {
	
	private static final Log LOGGER = LogFactory.getLog(RegistroComplemConceptoGeneral.class);

	/**
	 * codigoDato reads this value when it validates, not while the field is being built, so
	 * assigning it in the constructor body after the field initializers is enough.
	 */
	final int numeroSecuencia;
	
	final Campo codigoDato = new Campo("Codigo Dato",3,4, 2, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			// Strict mode maps sequence 1 to "01" and so on up to 5 to "05". Any other sequence,
			// such as 6, rejects every value.
			switch (numeroSecuencia) {
			case 1:
				return CODIGO_DATO_UNO.equals(contenido);
			case 2:
				return CODIGO_DATO_DOS.equals(contenido);
			case 3:
				return CODIGO_DATO_TRES.equals(contenido);
			case 4:
				return CODIGO_DATO_CUATRO.equals(contenido);
			case 5:
				return CODIGO_DATO_CINCO.equals(contenido);	
			default:
				return false;
			}
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			if (tipoValidacion.equals(TipoValidacion.Permisiva)) {
				// Permissive mode accepts any non-empty run of digits, for example "07" for
				// sequence 2.
				return NumberUtils.isDigits(contenido);
			}
			return validar(contenido); 
		}
	};
	
	final Campo concepto1 = new Campo("Concepto 1",5,42, 38, FormatoCampo.ALFANUMERICO);
	
	final Campo concepto2 = new Campo("Concepto 2",43,80, 38, FormatoCampo.ALFANUMERICO);

	public RegistroComplemConceptoGeneral(int aNumeroSecuencia) {
		super();
		this.numeroSecuencia = aNumeroSecuencia;
		this.campos.add(this.codigoDato);
		this.campos.add(this.concepto1);
		this.campos.add(this.concepto2);
	}

	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		boolean registroValido = false;
		// tipoAnteriorRegistro must not be null, since equals is called on it directly.
		if (tipoAnteriorRegistro.equals(TipoRegistro.MOVIMIENTO_CUENTA) || tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO)) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			this.setError(Codes.WARN);
			LOGGER.warn("Error de orden de los registros. El registro complementario de conceptos solo puede existir"
					+ " a continuacion del registro de movimiento o de otro complementario.");
		}
		return registroValido;
	}

	public RegCompConcepto toBean() {
		RegCompConcepto regCompConcepto = new RegCompConcepto(this.codigoRegistro.getValor(),
				this.codigoDato.getValor(),
				this.concepto1.getValor(),
				this.concepto2.getValor());
		return regCompConcepto;
	}

}
