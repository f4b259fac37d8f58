/*
 * Holds one account block of a parsed AEB43 file as three parts: the opening account record, the
 * movement groups in between and the closing account record. The parts are set once in the
 * constructor and then only read. toString prints whichever parts are non-null.
 */
package com.qualadex.editran.AEB43.beans;

import java.util.List;

public class RegistrosCuenta {
    private final RegCabeceraCuenta         regCabeceraCuenta;
    /**
     * This is the very list passed in, not a copy, so changes made through the caller's reference
     * show up here and in toString.
     */
    private final List<RegistrosMovimiento> registrosMovimientos;
    private final RegFinalCuenta            regFinalCuenta;

    public RegistrosCuenta(RegCabeceraCuenta regCabeceraCuenta,
                           List<RegistrosMovimiento> registrosMovimientos,
                           RegFinalCuenta regFinalCuenta) {
        this.regCabeceraCuenta = regCabeceraCuenta;
        this.registrosMovimientos = registrosMovimientos;
        this.regFinalCuenta = regFinalCuenta;
    }

    public RegCabeceraCuenta getRegCabeceraCuenta() {
        return regCabeceraCuenta;
    }

    public List<RegistrosMovimiento> getRegistrosMovimientos() {
        return registrosMovimientos;
    }

    public RegFinalCuenta getRegFinalCuenta() {
        return regFinalCuenta;
    }

    /**
     * Skips null parts and puts a separator after the first two, so a null final record leaves the
     * text ending in ', ]'.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append( "RegistrosCuenta [" );
        if ( regCabeceraCuenta != null ) {
            builder.append( "regCabeceraCuenta=" );
            builder.append( regCabeceraCuenta );
            builder.append( ", " );
        }
        if ( registrosMovimientos != null ) {
            builder.append( "registrosMovimientos=" );
            builder.append( registrosMovimientos );
            builder.append( ", " );
        }
        if ( regFinalCuenta != null ) {
            builder.append( "regFinalCuenta=" );
            builder.append( regFinalCuenta );
        }
        builder.append( "]" );
        return builder.toString();
    }
}
