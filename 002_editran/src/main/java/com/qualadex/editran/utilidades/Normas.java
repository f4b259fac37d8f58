package com.qualadex.editran.utilidades;

/**
 * Esta clase contiene los enumerados necesarios para identificar la norma correspondiente en un Documento XML y proveer su descripción.
 */

public enum Normas {
	
	AEB43(43,"Extractos de cuentas"),
	
	TRANSFERENCIAS(34,"Transferencias y Cheques"),
	ADEUDOS(19,"Adeudos"),
	
	CONFIRMING_34_1(341,"Confirming 34_1"),
	
	CONFIRMING_UNICO(353,"Confirming Único"),
	
	//MAS_DE_UN_LOGICO
	MAS_DE_UN_LOGICO_XML(-11,"Fichero físico con más de uno lógico");
	
	/**
	 * Stored as short. All codes here fit.
	 */
	private short codigo;
	private String descripcion;
	
	private Normas(int codigo, String descripcion) {
		this.codigo = (short)codigo;
		this.descripcion = descripcion;
	}
	
	public String getDescripcion() {
		return descripcion;
	}
	
	public short getCodigo() {
		return codigo;
	}	
}
