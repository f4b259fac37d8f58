/*
 * Shared base for the concept complement records, code "23". Its constructor adds the code field
 * before any subclass constructor body runs, so the code is always the first field Registro reads.
 * The code check ignores the validation mode.
 */
package com.qualadex.editran.AEB43;

/**
 * Clase base para el registro complementario de conceptos, que aporta el campo
 * de codigo de registro comun.
 *
 */
public abstract class RegistroComplemConcepto extends Registro {

	protected static final String CODIGO_REGISTRO_COMPLEMENTARIO = "23";

	/**
	 * Data codes one to five, which RegistroComplemConceptoGeneral matches against its sequence
	 * number.
	 */
	protected static final String CODIGO_DATO_UNO = "01";

	protected static final String CODIGO_DATO_DOS = "02";

	protected static final String CODIGO_DATO_TRES = "03";

	protected static final String CODIGO_DATO_CUATRO = "04";

	protected static final String CODIGO_DATO_CINCO = "05";

	final Campo codigoRegistro = new Campo("Codigo Registro",1,2, 2, FormatoCampo.NUMERICO){
		@Override
		public boolean validar(String contenido) {
			return CODIGO_REGISTRO_COMPLEMENTARIO.equals(contenido);
		}
		@Override
		public boolean validar(String contenido, TipoValidacion tipoValidacion) {
			return validar(contenido);
		}
	};

	public RegistroComplemConcepto() {
		this.campos.add(this.codigoRegistro);
	}

}
