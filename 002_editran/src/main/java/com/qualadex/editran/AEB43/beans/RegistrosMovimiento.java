/*
 * Groups one movement of an AEB43 account block: its main record, the list of concept complement
 * records that follow it and an equivalence complement record. Values are fixed by the constructor
 * and only read afterwards. RegistrosCuenta keeps a list of these.
 */
package com.qualadex.editran.AEB43.beans;

import java.util.List;

public class RegistrosMovimiento {
    private final RegPrincipalMovimiento  regPrincipalMovimiento;
    /**
     * This is the caller's list reference, not a copy, and it may be null, in which case toString
     * leaves it out.
     */
    private final List<RegCompConcepto>   registrosCompConcepto;
    private final RegCompEquivalencia     regCompEquivalencia;

    public RegistrosMovimiento(RegPrincipalMovimiento regPrincipalMovimiento,
                               List<RegCompConcepto> registrosCompConcepto,
                               RegCompEquivalencia regCompEquivalencia) {
        this.regPrincipalMovimiento = regPrincipalMovimiento;
        this.registrosCompConcepto = registrosCompConcepto;
        this.regCompEquivalencia = regCompEquivalencia;
    }

    public RegPrincipalMovimiento getRegPrincipalMovimiento() {
        return regPrincipalMovimiento;
    }

    public List<RegCompConcepto> getRegistrosCompConcepto() {
        return registrosCompConcepto;
    }

    public RegCompEquivalencia getRegCompEquivalencia() {
        return regCompEquivalencia;
    }

    /**
     * Appends each non-null part with its name; if the equivalence record is null, the text ends
     * with a trailing ', ' before ']'.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append( "RegistrosMovimiento [" );
        if ( regPrincipalMovimiento != null ) {
            builder.append( "regPrincipalMovimiento=" );
            builder.append( regPrincipalMovimiento );
            builder.append( ", " );
        }
        if ( registrosCompConcepto != null ) {
            builder.append( "registrosCompConcepto=" );
            builder.append( registrosCompConcepto );
            builder.append( ", " );
        }
        if ( regCompEquivalencia != null ) {
            builder.append( "regCompEquivalencia=" );
            builder.append( regCompEquivalencia );
        }
        builder.append( "]" );
        return builder.toString();
    }
}
