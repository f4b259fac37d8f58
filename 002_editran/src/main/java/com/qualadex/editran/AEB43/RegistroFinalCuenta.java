package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegFinalCuenta;
import com.qualadex.editran.utilidades.Codes;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RegistroFinalCuenta - Describe el Registro final de cuenta de la
 * norma AEB43.
 *
 */
public class RegistroFinalCuenta extends Registro {
	
	/*
	 * Valor por defecto del campo 1 del registro final de cuenta
	 */
	public static final String CODIGO_REGISTRO_FINAL_CUENTA = "33";
	/*
	 * Codigo de saldo final deudor
	 */
	public static final String CODIGO_DEUDOR = "1";
	
	/*
	 * Codigo de saldo final acreedor
	 */
	public static final String CODIGO_ACREEDOR = "2";

	/**
	 * Definicion de un logger de la clase
	 */
	private static final Log LOGGER = LogFactory.getLog(RegistroFinalCuenta.class);
	
	/*
	 *  Codigo registro
	 */
	final Campo codigoRegistro = new Campo("Codigo Registro", 1, 2, 2, FormatoCampo.NUMERICO){
		/**
		 * Realiza la validación del campo que ha de ser siempre "33"
		 */
		@Override
		public boolean validar(String contenido) {
			// Exact match only. A blank value or any other record code makes the field invalid.
			return CODIGO_REGISTRO_FINAL_CUENTA.equals(contenido);
		}

		// The validation type is ignored, so this code is checked the same way in strict and
		// permissive modes.
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido);
		}
	};
	
	/*
	 * Clave de la entidad
	 */
	final Campo claveEntidad = new Campo("Clave de la Entidad", 3, 6, 4, FormatoCampo.NUMERICO);

	/*
	 * Clave de la oficina
	 */
	final Campo claveOficina = new Campo("Clave de la Oficina", 7, 10, 4, FormatoCampo.NUMERICO);
	
	/*
	 * Numero de la cuenta
	 */
	final Campo numeroCuenta = new Campo("Numero de cuenta", 11, 20, 10, FormatoCampo.NUMERICO);

	/*
	 * No de apuntes al debe
	 */
	final Campo noApuntesDebe = new Campo("Numero apuntes Debe", 21, 25, 5, FormatoCampo.NUMERICO);

	/*
	 * Total de importes al debe
	 */
	final Campo totalImportesDebe = new Campo("Total Importes Debe", 26, 39, 14, FormatoCampo.NUMERICO);

	/*
	 * Nº de apuntes al haber
	 */
	final Campo noApuntesHaber = new Campo("Numero apuntes Haber", 40, 44, 5, FormatoCampo.NUMERICO);

	/*
	 * Total de importes al haber
	 */
	final Campo totalImportesHaber = new Campo("Total Importes Haber", 45, 58, 14, FormatoCampo.NUMERICO);

	/*
	 * Codigo de saldo final
	 */
	final Campo codigoSaldoFinal = new Campo("Codigo Saldo final", 59, 59, 1, FormatoCampo.NUMERICO){
			/*
			 * Realiza la validación del campo codigo de saldo final que ha de ser
			 * siempre 1 o 2
			 */
			@Override
			public boolean validar(String contenido) {
				// Any value other than CODIGO_DEUDOR or CODIGO_ACREEDOR is rejected, including a
				// blank, in every validation mode.
				return CODIGO_DEUDOR.equals(contenido) || CODIGO_ACREEDOR.equals(contenido);
			}

			@Override
			public boolean validar(String contenido, TipoValidacion tipoValidacion) {
				return validar(contenido);
			}
	};
	
	/*
	 * Saldo final
	 */
	final Campo saldoFinal = new Campo("Saldo final", 60, 73, 14, FormatoCampo.NUMERICO);

	/*
	 * Clave de Divisa
	 */
	final Campo claveDivisa = new Campo("Clave de divisa", 74, 76, 3, FormatoCampo.DIVISA);
	
	/*
	 * Libre
	 */
	final Campo libre = new Campo("Libre", 77, 80, 4, FormatoCampo.LIBRE);
	

	/**
	 * Fields are added in column order and cover positions 1 to 80 without gaps.
	 */
	public RegistroFinalCuenta() {
		super();
		campos.add(codigoRegistro);
		campos.add(claveEntidad);
		campos.add(claveOficina);
		campos.add(numeroCuenta);
		campos.add(noApuntesDebe);
		campos.add(totalImportesDebe);
		campos.add(noApuntesHaber);
		campos.add(totalImportesHaber);
		campos.add(codigoSaldoFinal);
		campos.add(saldoFinal);
		campos.add(claveDivisa);
		campos.add(libre);		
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
		// Stays false when the order check fails, so the caller gets false instead of an
		// exception, unlike in the movement record.
		boolean registroValido = false;
		
		// tipoAnteriorRegistro must not be null, because equals is called on it.
		if (tipoAnteriorRegistro.equals(TipoRegistro.MOVIMIENTO_CUENTA)
		 || tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO)
		 || tipoAnteriorRegistro.equals(TipoRegistro.COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE)) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			// Permissive mode also accepts a final record straight after the account header, that
			// is, an account with no movement records.
			if (tipoValidacion!=null && tipoValidacion.equals(TipoValidacion.Permisiva) 
			 && tipoAnteriorRegistro.equals(TipoRegistro.CABECERA_CUENTA)) {
				registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
			} else {
				// Wrong order is only a warning here. The fields are not filled and no exception
				// is thrown.
				setError(Codes.WARN);				
				LOGGER.warn("Error de orden de los registros. El registro de final de cuenta solo puede existir a continuacion"
						+ " del registro de movimiento, de complementario o de equivalencia de importe.");
			}
		}
		
		return registroValido;
	}
	
	public RegFinalCuenta toBean() {
		
		RegFinalCuenta regFinalCuenta = new RegFinalCuenta(codigoRegistro.getValor(), claveEntidad.getValor(), claveOficina.getValor(),
			numeroCuenta.getValor(), noApuntesDebe.getValor(), totalImportesDebe.getValor(), noApuntesHaber.getValor(), 
			totalImportesHaber.getValor(), codigoSaldoFinal.getValor(), saldoFinal.getValor(), claveDivisa.getValor(), 
			libre.getValor());
		
		return regFinalCuenta;
	}
}
