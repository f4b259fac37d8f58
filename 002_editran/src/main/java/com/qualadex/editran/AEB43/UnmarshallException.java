/*
 * Checked exception for a failed read of AEB43 record data, which can carry the input line number
 * and the failing Campo for reporting.
 */
package com.qualadex.editran.AEB43;

public class UnmarshallException extends Exception {
	private static final long serialVersionUID = -8589138777076626556L;

	/**
	 * Stays null unless the constructor takes it, as with the message-only constructor used for
	 * record-order errors; with no setter, it is fixed at construction.
	 */
	private Integer linea;
	private Campo campo;

	public Campo getCampo() {
		return campo;
	}

	public Integer getLinea() {
		return linea;
	}

	/**
	 * Only constructor that sets both linea and campo.
	 */
	public UnmarshallException(Integer linea, Campo campo, String mensaje, Throwable causa) {
		super(mensaje, causa);
		this.linea = linea;
		this.campo = campo;
	}

	public UnmarshallException(Campo campo, String mensaje) {
		super(mensaje);
		this.campo = campo;
	}

	public UnmarshallException(Campo campo, String mensaje, Throwable causa) {
		super(mensaje, causa);
		this.campo = campo;
	}

	public UnmarshallException(Integer linea, String mensaje) {
		super(mensaje);
		this.linea = linea;
	}

	public UnmarshallException() {
	}

	public UnmarshallException(String mensaje, Throwable causa) {
		super(mensaje, causa);
	}

	public UnmarshallException(String mensaje) {
		super(mensaje);
	}

	public UnmarshallException(Throwable causa) {
		super(causa);
	}

}
