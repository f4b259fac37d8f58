package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegPrincipalMovimiento;
import com.qualadex.editran.utilidades.Codes;

import java.time.LocalDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RegistroMovimientoCuenta - Registro principal de movimiento de la
 * norma AEB43.
 *
 */
public class RegistroMovimientoCuenta extends Registro {

	/**
	 * Definicion de un logger de la clase
	 */
	private static final Log LOGGER = LogFactory.getLog(RegistroMovimientoCuenta.class);

	/**
	 * claveDebeOHaber accepts only APUNTES_DEBE or APUNTES_HABER, in every validation mode.
	 */
	public static final String CODIGO_REGISTRO_MOVIMIENTOS = "22";
	public static final String APUNTES_DEBE = "1";
	public static final String APUNTES_HABER = "2";

	/**
	 * Read by the field validators below. It must not be null, because they call equals on it.
	 */
	final Modalidad modalidad;

	final TipoValidacion tipoValidacion;

	// Codigo registro
	final Campo codigoRegistro = new Campo("Codigo Registro", 1, 2, 2, FormatoCampo.NUMERICO) {
		/**
		 * Realiza la validación del campo que ha de ser siempre "22"
		 */
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_MOVIMIENTOS.equals(contenido);
		}
	};

	// Libre, rellenar con espacios 
	final Campo libre = new Campo("Libre", 3, 6, 4, FormatoCampo.LIBRE);

	// Clave oficina de origen
	final Campo claveOficinaOrigen = new Campo("Clave de Oficina Origen", 7, 10, 4, FormatoCampo.NUMERICO) {

		@Override
		public boolean validar(String contenido) {
			// In Modalidad1 the origin office is a free field; every other modality requires
			// digits.
			if (modalidad.equals(Modalidad.Modalidad1)) {
				return validarLibre(contenido);
			} else {
				return validarNumero(contenido);
			}
		}

		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido);
		}

	};

	// Fecha de operacion
	final Campo fechaOperacion = new Campo("Fecha operacion", 11, 16, 6, FormatoCampo.FECHA);

	// Fecha valor 
	final Campo fechaValor = new Campo("Fecha valor", 17, 22, 6, FormatoCampo.FECHA);

	// Concepto comun
	final Campo conceptoComun = new Campo("Concepto comun", 23, 24, 2, FormatoCampo.NUMERICO) {

		@Override
		public boolean validar(String contenido) {
			// Ha de ser numerico y estar entre los conceptos comunes conocidos
			if (validarNumero(contenido)) {
				// Parsed as an unsigned int, so "05" and "5" look up the same key. Only codes
				// present in ConceptosComunes pass.
				return ConceptosComunes.getConceptos().containsKey(Integer.parseUnsignedInt(contenido));
			} else {
				// No se permiten valores no numericos
				return false;
			}
		}

		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido);
		}

	};

	// Concepto propio
	final Campo conceptoPropio = new Campo("Concepto propio", 25, 27, 3, FormatoCampo.ALFANUMERICO);

	// Clave debe haber
	final Campo claveDebeOHaber = new Campo("Clave Debe o Haber", 28, 28, 1, FormatoCampo.NUMERICO) {
		/**
		 * Realiza la validación del campo clave debe o haber que ha de ser
		 * siempre 1 o 2
		 */
		@Override
		public boolean validar(String contenido) {
			return APUNTES_DEBE.equals(contenido) || APUNTES_HABER.equals(contenido);
		}

		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido);
		}

	};

	// Importe
	final Campo importe = new Campo("Importe", 29, 42, 14, FormatoCampo.NUMERICO);

	// Numero de documento
	final Campo numeroDocumento = new Campo("Numero de documento", 43, 52, 10, FormatoCampo.NUMERICO);

	// Referencia 1
	final Campo referencia1 = new Campo("Referencia 1", 53, 64, 12, FormatoCampo.NUMERICO) {

		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {

			// Si el contenido esta rellenado con espacios es opcional
			if (modalidad.equals(Modalidad.Modalidad1) 
				|| modalidad.equals(Modalidad.Modalidad2) ) {
				return validarLibre(contenido);
			} else if (modalidad.equals(Modalidad.Modalidad3)) {

				// In Modalidad3, strict mode needs a numeric value whose last digit matches the
				// check digit. A non-numeric value falls through to false.
				if (tipoValidacion!=null && tipoValidacion.equals(TipoValidacion.Estricta)) {
					if (validarNumero(contenido)) {

						// Logica b: si es ESTRICTO, ha de calcular y validar algoritmo del digito de control.
						return validarReferencia1(contenido);

					} 
				} else {

					// Logica a: si no es ESTRICTO, no calcula ni valida el digito de control.
					return validarLibre(contenido);

				}
			} 
			// Reached for a modality other than the three handled, or for a strict Modalidad3
			// value that is not numeric.
			return false;
		}

	};

	// Referencia 2
	final Campo referencia2 = new Campo("Referencia 2", 65, 80, 16, FormatoCampo.ALFANUMERICO) {

		@Override
		public boolean validar(String contenido) {
			// Si el contenido esta rellenado con espacios es opcional
			if (modalidad.equals(Modalidad.Modalidad1) || modalidad.equals(Modalidad.Modalidad2)) {
				return validarLibre(contenido);
			} else if (modalidad.equals(Modalidad.Modalidad3)) {

				return validarAlfanumerico(contenido);

			} else {
				return false;
			}
		}

		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {

			// Outside strict mode, including a null type, Referencia 2 is always accepted. The
			// modality rules in validar(String) apply only in strict mode.
			if (TipoValidacion.Estricta.equals(tipoValidacion))
				return validar(contenido);
			else 
				return true;

		}
	};

	/**
	 * Fields are added in column order and cover positions 1 to 80 without gaps.
	 */
	public RegistroMovimientoCuenta(Modalidad aModalidad, TipoValidacion tipoValidacion) {
		super();

		modalidad = aModalidad;
		this.tipoValidacion = tipoValidacion;

		campos.add(codigoRegistro);
		campos.add(libre);
		campos.add(claveOficinaOrigen);
		campos.add(fechaOperacion);
		campos.add(fechaValor);
		campos.add(conceptoComun);
		campos.add(conceptoPropio);
		campos.add(claveDebeOHaber);
		campos.add(importe);
		campos.add(numeroDocumento);
		campos.add(referencia1);
		campos.add(referencia2);

	}

	/**
	 * Valida el digito de control de la referencia 1: se multiplican las once
	 * primeras cifras por los pesos 4 3 2 9 8 7 6 5 4 3 2, se suman los productos
	 * y se toma el resto de dividir por 11 (un resto de 10 vale 0). El resultado
	 * ha de coincidir con la ultima cifra.
	 *
	 * @param contenido valor de la referencia 1
	 * @return true|false
	 */
	protected boolean validarReferencia1(String contenido) {
		// The caller has already checked that the value is numeric. It must hold at least 11
		// digits, or charAt fails.
		Integer dc = Integer.parseUnsignedInt(contenido.substring(contenido.length() - 1));
		Integer dcCalculado = 0;

		// El digito de control se encuentra en la posicion 12 y no es calculable
		for (int pos = 0; pos < 11; pos++) {
			int numericValue = Character.getNumericValue( contenido.charAt(pos) );
			switch (pos) {
			case 0:
				dcCalculado += numericValue * 4;
				break;
			case 1:
				dcCalculado += numericValue * 3;
				break;
			case 2:
				dcCalculado += numericValue * 2;
				break;
			case 3:
				dcCalculado += numericValue * 9;
				break;
			case 4:
				dcCalculado += numericValue * 8;
				break;
			case 5:
				dcCalculado += numericValue * 7;
				break;
			case 6:
				dcCalculado += numericValue * 6;
				break;
			case 7:
				dcCalculado += numericValue * 5;
				break;
			case 8:
				dcCalculado += numericValue * 4;
				break;
			case 9:
				dcCalculado += numericValue * 3;
				break;
			case 10:
				dcCalculado += numericValue * 2;
				break;
			}
		}

		// For 123456789011 the weighted sum of the first 11 digits is 254, and 254 % 11 = 1, which
		// matches the last digit 1.
		dcCalculado = dcCalculado % 11;
		if (dcCalculado==10)
			dcCalculado = 0;

		return dc.equals(dcCalculado);
	}

	/**
	 * Informa los valores de los campos de la cadena de caracteres en este Registro. 
	 * @param sRegistro cadena de caracteres con la informacion de este registro.
	 * @param tipoAnteriorRegistro Tipo del registro anterior leido.
	 * @param tipoValidacion el tipo de validacion que se haya indicado.
	 * @return true si todo ha sido correcto, false en caso contrario.
	 * @throws UnmarshallException en cualquier caso que la validacion indique un fallo. 
	 */
	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion)
			throws UnmarshallException {
		boolean registroValido = false;
		
		// Unlike the final record, wrong order is fatal here. ERROR_FICHERO is set and an
		// exception is thrown, even in permissive mode.
		if (!tipoAnteriorRegistro.equals(TipoRegistro.CABECERA_CUENTA)
				&& !tipoAnteriorRegistro.equals(TipoRegistro.MOVIMIENTO_CUENTA)
				&& !tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO)
				&& !tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE)) {
			
			setError(Codes.ERROR_FICHERO);				
			throw new UnmarshallException(
							"Error de orden de los registros."
									+ " El registro principal de movimientos solo puede existir"
									+ " a continuacion del registro de cabecera, de movimiento, complementario o de equivalencia de importe.");
		} 			
		registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		// Date checks run only in strict mode, after the fields are filled, whether or not
		// registroValido is true, and only when both dates passed validation and were stored.
		if (tipoValidacion!=null && tipoValidacion.equals(TipoValidacion.Estricta)
				&& fechaOperacion.getValor() != null && fechaValor.getValor() != null) {
			validarValorCamposFechaInformados();
		}
			
		return registroValido;
	}

	private void validarValorCamposFechaInformados() throws UnmarshallException {
		// Both dates have already passed validation with Campo.formatoFecha.
		LocalDate fechaOperacionMov = LocalDate.parse(fechaOperacion.getValor(), Campo.formatoFecha);
		LocalDate fechaValorMov = LocalDate.parse(fechaValor.getValor(), Campo.formatoFecha);
		// For a debit, the value date may not precede the operation date; for a credit, it may not
		// follow it. Either breach only logs a warning and leaves the return value unchanged.
		if (APUNTES_DEBE.equals(claveDebeOHaber.getValor())
			&& fechaValorMov.isBefore(fechaOperacionMov)) {
			setError(Codes.WARN);				
			LOGGER.warn("La fecha de valor de un movimiento no puede ser anterior a la fecha de operacion en los cargos en cuenta");
		}
						
		if (APUNTES_HABER.equals(claveDebeOHaber.getValor())
			&& fechaValorMov.isAfter(fechaOperacionMov)) {
			setError(Codes.WARN);				
			LOGGER.warn("La fecha de valor de un movimiento no puede ser posterior a la fecha de operacion en los abonos en cuenta");
		}
	}
	
	public RegPrincipalMovimiento toBean() {
		
		RegPrincipalMovimiento regPrincipalMovimiento = new RegPrincipalMovimiento(codigoRegistro.getValor(), libre.getValor(),
			claveOficinaOrigen.getValor(), fechaOperacion.getValor(), fechaValor.getValor(), conceptoComun.getValor(),
			conceptoPropio.getValor(), claveDebeOHaber.getValor(), importe.getValor(), numeroDocumento.getValor(), 
			referencia1.getValor(), referencia2.getValor());
		
		return regPrincipalMovimiento;
	}
}
