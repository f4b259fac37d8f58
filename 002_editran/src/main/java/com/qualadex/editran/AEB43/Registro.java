package com.qualadex.editran.AEB43;

import com.qualadex.editran.utilidades.Codes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Clase abstracta que los registros de la norma AEB43 extenderán.
 *
 */
abstract class Registro {
	private static final Log LOGGER = LogFactory.getLog(Registro.class);
	
	static final int LONGITUD_REGISTRO = 80;

	protected final List<Campo> campos = new ArrayList<>();

	/**
	 * Starts as OK; the code here only ever raises it to WARN and never sets it back.
	 */
	private Codes error = Codes.OK;

	/**
	 * Este metodo toma el contenido del fichero de texto y lo procesa campo por
	 * campo. Las reglas de validacion son:
	 * 1. Si no puede recuperarse del contenido la clave de la entidad, la clave de la
	 *  oficina o el numero de cuenta se lanza excepcion.
	 * 2. Si alguno del resto de campos falla, se marca el error como aviso cuando
	 *  ya hay algun campo valido.
	 * 3. Se asignan los campos validos aunque algun campo falle.
	 * 4. Se devuelve false si ningun campo distinto del codigo de registro es valido.
	 * @throws UnmarshallException 
	 */
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		
		// Only longer records are rejected. A shorter one passes, and any field running past its
		// end lands in the IndexOutOfBoundsException handler below.
		if (sRegistro.length() > LONGITUD_REGISTRO) {
			throw new UnmarshallException("La longitud del registro no es valida: " + sRegistro.length() + ". Debe ser de " + LONGITUD_REGISTRO + " caracteres");
		}
		
		String valorCampo = null;
		
		boolean bAlgunoEsValido = false;
		
		for (Campo campo : campos) {
			try {
		
				// Positions are 1-based and inclusive: a field at 3..6 reads indices 2 to 5, four
				// characters.
				valorCampo = sRegistro.substring(campo.getPosicionDesde() - 1, campo.getPosicionHasta());
				
				if (!campo.validar(valorCampo, tipoValidacion)) {
					// Failures before the first valid field are skipped with no warning and no
					// change to error.
					if (bAlgunoEsValido) {
						error = Codes.WARN;
						
						
						LOGGER.warn("El campo " + campo.getNombre() + " con valor " + valorCampo + " no es valido");
					}
					
					continue;
				} else {
					// A matching record code alone never makes the record valid. Field names are
					// matched by substring here and below, so renaming a field changes these
					// rules.
					if (!campo.getNombre().contains("Codigo Registro")) {
						bAlgunoEsValido = true;
					}
				}
				// Only valid fields receive a value; an invalid one keeps whatever it already
				// held.
				campo.setValor(valorCampo);
				LOGGER.debug("El campo: " + campo.getNombre() + " se establece con valor: " + campo.getValor());
			} catch (IndexOutOfBoundsException iobe) {
				// A missing bank, office or account key aborts the whole record, even before any
				// valid field.
				if (campo.getNombre().contains("Clave de la Entidad") || campo.getNombre().contains("Clave de la Oficina")
						|| campo.getNombre().contains("Numero de cuenta")) {
					throw new UnmarshallException(campo, "El campo: " + campo.getNombre() + " no ha podido recuperarse del contenido entre las posiciones inicial: " + campo.getPosicionDesde() + " y final: " + campo.getPosicionHasta(), iobe);

				}
				if (bAlgunoEsValido) {
					error = Codes.WARN;
					LOGGER.warn("El campo: " + campo.getNombre() + " no ha podido recuperarse del contenido entre las posiciones inicial: " + campo.getPosicionDesde() + " y final: " + campo.getPosicionHasta());
				}
			}
		}
		
		if (!bAlgunoEsValido) {
				return false;
		}

		LOGGER.debug("El registro es valido para el contenido: " + sRegistro);
		return true;
	}

	public Codes getError() {
		return error;
	}

	protected void setError(Codes err) {
		this.error = err;
	}
}
