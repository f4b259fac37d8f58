/*
 * Parses and checks the account header record, code "11", of an 80-character AEB43 line. The
 * constructor registers twelve fields in position order, so the loop inherited from Registro reads
 * them left to right. informarCampos first checks which record came before, then hands the line to
 * that loop, and compares the two dates only if the loop succeeds. toBean is meant to run after
 * informarCampos and copies whatever each field holds into a RegCabeceraCuenta.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.RegCabeceraCuenta;
import com.qualadex.editran.utilidades.Codes;

import java.time.LocalDate;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegistroCabeceraCuenta extends Registro {

	public static final String CODIGO_REGISTRO_CABECERA = "11";

	public static final String CLAVE_DEUDOR = "1";

	public static final String CLAVE_ACREEDOR = "2";

	public static final String MODALIDAD1 = "1";
	public static final String MODALIDAD2 = "2";
	public static final String MODALIDAD3 = "3";

	private static final Log LOGGER = LogFactory.getLog(RegistroCabeceraCuenta.class);

	/**
	 * Positions are 1-based and inclusive, so 1 to 2 becomes substring(0, 2). Only the
	 * one-argument validar is overridden here; the two-argument form that the parent loop calls is
	 * inherited from Campo.
	 */
	final Campo codigoRegistro = new Campo("Codigo Registro", 1,2, 2, FormatoCampo.NUMERICO) {
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_CABECERA.equals(contenido);
		}
	};
	
	/**
	 * Registro singles out entity, office and account number by name. If the line is too short to
	 * reach one of them, informarCampos throws UnmarshallException instead of warning. A
	 * 15-character line, for example, reaches the office at 7 to 10 but fails substring(10, 20)
	 * for the account number, so it throws.
	 */
	final Campo claveEntidad = new Campo("Clave de la Entidad", 3,6,4, FormatoCampo.NUMERICO);
	
	final Campo claveOficina = new Campo("Clave de la Oficina", 7,10,4, FormatoCampo.NUMERICO);
	
	final Campo numeroCuenta = new Campo("Numero de cuenta",11,20,10, FormatoCampo.NUMERICO);
	
	final Campo fechaInicial = new Campo("Fecha inicial", 21, 26, 6, FormatoCampo.FECHA);
	
	final Campo fechaFinal = new Campo("Fecha final", 27, 32, 6, FormatoCampo.FECHA);
	
	/**
	 * Both validar overloads end in the one-argument check, so only "1" or "2" pass, in strict and
	 * permissive mode alike.
	 */
	final Campo claveDebeOHaber = new Campo("Clave Debe o Haber", 33, 33, 1, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return CLAVE_DEUDOR.equals(contenido) || CLAVE_ACREEDOR.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};
	
	final Campo importeSaldoInicial = new Campo("Importe saldo inicial",34, 47, 14, FormatoCampo.NUMERICO);
	
	final Campo claveDivisa = new Campo("Clave de divisa", 48, 50, 3, FormatoCampo.DIVISA);
	
	/**
	 * Same pattern: only "1", "2" or "3" pass, whatever the validation mode.
	 */
	final Campo modalidadInformacion = new Campo("Modalidad de informacion",51,51,1, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return MODALIDAD1.equals(contenido) || MODALIDAD2.equals(contenido) || MODALIDAD3.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido); 
		}
	};

	final Campo nombreAbreviado = new Campo("Nombre abreviado", 52,77, 26, FormatoCampo.ALFANUMERICO); 
	
	/**
	 * The fields run contiguously from 1 to 80, so a line shorter than 80 loses at least libre.
	 * Because libre is not a key field, that costs a warning at most.
	 */
	final Campo libre = new Campo("Libre", 78, 80, 3, FormatoCampo.LIBRE);

	/**
	 * The add order here is the order in which Registro reads and validates the fields. A bad
	 * field is only warned about once an earlier non-code field has passed, so reordering changes
	 * which failures get logged.
	 */
	public RegistroCabeceraCuenta() {
		this.campos.add(this.codigoRegistro);
		this.campos.add(this.claveEntidad);
		this.campos.add(this.claveOficina);
		this.campos.add(this.numeroCuenta);
		this.campos.add(this.fechaInicial);
		this.campos.add(this.fechaFinal);
		this.campos.add(this.claveDebeOHaber);
		this.campos.add(this.importeSaldoInicial);
		this.campos.add(this.claveDivisa);
		this.campos.add(this.modalidadInformacion);
		this.campos.add(this.nombreAbreviado);
		this.campos.add(this.libre);
	}

	/**
	 * Returns the Campo itself, not its text, so callers read the stored value through getValor.
	 */
	public Campo getModalidadInformacion() {
		return modalidadInformacion;
	}
	
	@Override
	public boolean informarCampos(String sRegistro, TipoRegistro tipoAnteriorRegistro, TipoValidacion tipoValidacion) throws UnmarshallException {
		boolean registroValido = false;
		// Accepted at the start (no previous record), right after the file header or right after
		// an account end. Permissive mode also accepts it after a file end. Any other predecessor
		// leaves the fields unread and returns false with WARN.
		if (tipoAnteriorRegistro == null || tipoAnteriorRegistro.equals(TipoRegistro.CABECERA_ARCHIVO)
				|| tipoAnteriorRegistro.equals(TipoRegistro.FINAL_CUENTA)) {
			registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
		} else {
			if (tipoValidacion.equals(TipoValidacion.Permisiva) && tipoAnteriorRegistro.equals(TipoRegistro.FIN_FICHERO)) {
				registroValido = super.informarCampos(sRegistro, tipoAnteriorRegistro, tipoValidacion);
			} else {
				this.setError(Codes.WARN);
				LOGGER.warn("Error de orden de los registros. El registro de cabecera de cuenta solo puede existir"
						+ " a continuaci\u00f3n del registro de cabecera de fichero, al principo del fichero o"
						+ " a continuacion del registro de final de cuenta.");
			}
		}
		// Only a record whose fields were read has dates to check, and only dates that passed
		// validation were stored: a date left out has already been warned about.
		if (registroValido && this.fechaInicial.getValor() != null && this.fechaFinal.getValor() != null) {
			validarValorCamposFechaInformados();
		}
		return registroValido;
	}

	/**
	 * Warns only when the start date is after the end date; equal dates pass. Both dates have
	 * already passed validation with the same format.
	 */
	private void validarValorCamposFechaInformados()  throws UnmarshallException {
		LocalDate fechaInicialCuenta = LocalDate.parse(this.fechaInicial.getValor(), Campo.formatoFecha);
		LocalDate fechaFinalCuenta = LocalDate.parse(this.fechaFinal.getValor(), Campo.formatoFecha);
		if (fechaInicialCuenta.isAfter(fechaFinalCuenta)) {
			this.setError(Codes.WARN);
			LOGGER.warn("La fecha de final de un movimiento no puede ser anterior a la fecha inicial");
		}
	}

	/**
	 * A field that failed validation, or that lay past the end of the line, was never given a
	 * value by informarCampos, so the bean receives whatever that Campo already held.
	 */
	public RegCabeceraCuenta toBean() {
		RegCabeceraCuenta regCabeceraCuenta = new RegCabeceraCuenta(this.codigoRegistro.getValor(),
				this.claveEntidad.getValor(),
			    this.claveOficina.getValor(),
			    this.numeroCuenta.getValor(),
		        this.fechaInicial.getValor(),	
		        this.fechaFinal.getValor(),
				this.claveDebeOHaber.getValor(),
				this.importeSaldoInicial.getValor(),
		        this.claveDivisa.getValor(),
				this.modalidadInformacion.getValor(),
		        this.nombreAbreviado.getValor(),
			    this.libre.getValor());

		return regCabeceraCuenta;
	}
}
