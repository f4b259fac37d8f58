/*
 * Three constants, Modalidad1 to Modalidad3, with no data or behaviour.
 */
package com.qualadex.editran.AEB43;

public enum Modalidad {
	Modalidad1,
	Modalidad2,
	Modalidad3
}
