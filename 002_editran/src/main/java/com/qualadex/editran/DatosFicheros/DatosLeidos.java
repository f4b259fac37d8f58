package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.Normas;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds what was read from one file. The counts and amounts start at -1, and the norma and
 * currency at null, so -1 or null means the value was never filled in.
 */
public class DatosLeidos {

    private Normas   norma   = null;
    private String   xsd     = null;
    private String   moneda  = null;

    // Presentador
    private String   idPres  = "";

    // NIF Presentador
    private String   nifPres = "";

    // SufijoPresentador
    private String   sufijoPres = "";

    /**
     * Clase creada para extraer el Pago F.Pago y Sufijo de Pago
     */
    public class Pago{

		private String idFiguraPago = "";

		// NIFPago
		private String nif  = "";

		// SufijoPago
		private String sufijo = "";

		private String cuenta = "";

		// TipoTransferencia
		private String tipoTransferencia = "";

		/**
		 * -1 marks a count that was never set. Merging two unset counts in quitaPagosRepetidos
		 * gives -2.
		 */
		private long nMovimientos = -1;

		/**
		 * devuelve el Id de la Figura de Pago
		 * @return idFiguraPago
		 */
		public String getIdFiguraPago() {
			return idFiguraPago;
		}

		/**
		 * Establece el id de la Figura de Pago
		 * @param id identificador de la Figura de Pago
		 */
		public void setIdFiguraPago(String id) {
			// El identificador se parte en NIF y sufijo según su longitud.
			idFiguraPago = id;
			// Positions in the comments are one-based. With 16 characters the suffix is index 4-6
			// and the NIF index 7-15, so "1234567890123456" gives suffix "567" and NIF
			// "890123456". Characters past 16 are ignored. Ids of 9 to 11 characters set only the
			// NIF, and shorter ones set neither, so values from an earlier call stay. A null id
			// throws NullPointerException.
			if ( id.length() > 15 ) { // sufijo en 5-7 y NIF en 8-16
				nif = id.substring( 7, 15 + 1 );
				sufijo = id.substring( 4, 6 + 1 );
			} else if( id.length() > 11 ) { // NIF en 1-9 y sufijo en 10-12
				// From 12 to 15 characters the NIF is the first nine and the suffix the next
				// three. For example, "ABCDEFGHI001" gives NIF "ABCDEFGHI" and suffix "001".
				this.nif = id.substring( 0, 8 + 1 );
				this.sufijo = id.substring( 9, 11 + 1 );
			} else if( id.length() > 8 )
				this.nif = id.substring( 0, 8 + 1 );
		}

		/**
		 * Devuelve el NIF del Pago
		 * @return nifPago
		 */
		public String getNifFiguraPago() {
			return nif;
		}

		/**
		 * Devuelve el Sufijo del Pago
		 * @return Sufijo del Pago
		 */
		public String getSufijoFiguraPago() {
			return sufijo;
		}

		/**
		 * Devuelve la Cuenta del Pago
		 * @return Cuenta del Pago
		 */
		public String getCuenta() {
			return cuenta;
		}

		/**
		 * Establece la Cuenta del Pago
		 * @param cuentas
		 */
		public void setCuenta(String cuentas) {
			cuenta = cuentas;
		}

		/**
		 * Devuelve el tipo de transferencia
		 * @return tipoTransferencia
		 */
		public String getTipoTransferencia() {
			return tipoTransferencia;
		}

		/**
		 * Establece el tipo de transferencia
		 * @param tipoTransferencia
		 */
		public void setTipoTransferencia(String tipoTransferencia) {
			this.tipoTransferencia = tipoTransferencia;
		}

		/**
		 * Devuelve el numero de movimientos de la cuenta
		 * @return nMovimientos
		 */
		public long getNMovimientos() {
			return nMovimientos;
		}


		/**
		 * Establece el numero de movimientos de la cuenta
		 * @param nMovimientos
		 */
		public void setNMovimientos(long nMovimientos) {
			this.nMovimientos = nMovimientos;
		}

    }


    // Numero de pagos
    private long nPagos = -1;

    // Array de Pago
    private Pago pagos[] = null;


    // Suma de todos los pagos
    private BigDecimal importeTotal = BigDecimal.valueOf( -1 );

    // Importe del Mayor Valor
    private BigDecimal importeMayor = BigDecimal.valueOf( -1 );

    // Error a la lectura
    private Codes error = Codes.OK;
    // Indica si hay un texto asociado al error
    private String   textoError = "";

    // Datos de validación
    private List<FileValidationsTO> lstValidationsTO = new ArrayList<FileValidationsTO>();

    /**
     * Devuelve la Norma asociada al fichero
     * @return norma
     */
    public Normas getNorma() {
        return norma;
    }

    /**
     * Establece la norma asociada al fichero
     * @param norma
     */
    public void setNorma( Normas norma ) {
        this.norma = norma;
    }

    /**
     * Devuelve la moneda asociada al fichero
     * @return moneda
     */
    public String getMoneda() {
        return moneda;
    }

    /**
     * Establece la moneda asociada al fichero
     * @param moneda
     */
    public void setMoneda( String moneda ) {
        this.moneda = moneda;
    }

    /**
     * Devuelve el Esquema XSD asociado
     * @return xsd
     */
    public String getXsd() {
        return xsd;
    }

    /**
     * Establece el Esquema XSD asociado
     * @param xsd
     */
    public void setXsd( String xsd ) {
        this.xsd = xsd;
    }

    /**
     * Devuelve el id del Presentador
     * @return id
     */
    public String getIdPresentador() {
        return idPres;
    }

    /**
     * Establece el Id del Presentador
     * @param id
     */
    public void setIdPresentador( String id ) {
        // El identificador se parte en NIF y sufijo según su longitud.
        idPres = id;
        // Same split as Pago.setIdFiguraPago. Ids of 8 characters or fewer leave the previous NIF
        // and suffix in place, and a null id throws NullPointerException.
        if ( id.length() > 15 ) { // sufijo en 5-7 y NIF en 8-16
            nifPres = id.substring( 7, 15 + 1 );
            sufijoPres = id.substring( 4, 6 + 1 );
        } else if( id.length() > 11 ) { // NIF en 1-9 y sufijo en 10-12
            nifPres = id.substring( 0, 8 + 1 );
            sufijoPres = id.substring( 9, 11 + 1 );
        } else if ( id.length() > 8 )
            nifPres = id.substring( 0, 8 + 1 );
    }

    /**
     * Devuelve el NIF del Presentador
     * @return nifPres del presentador
     */
    public String getNifPresentador() {
        return nifPres;
    }

    /**
     * Devuelve el Sufijo del Presentador
     * @return sufijoPres del Presentador
     */
    public String getSufijoPresentador() {
        return sufijoPres;
    }

    /**
     * Devuelve el Importe Total de los Pagos
     * @return importeTotal de los pagos
     */
    public BigDecimal getImporteTotal() {
        return importeTotal;
    }

    /**
     * Establece el Importe Total de los Pagos
     * @param importeTotal
     */
    public void setImporteTotal( BigDecimal importeTotal ) {
        this.importeTotal = importeTotal;
    }

    /**
     * Devuelve el Número Total de Pagos
     * @return nPagos -> Numero total de Pagos
     */
    public long getNPagos() {
        return nPagos;
    }

    /**
     * Establece el Número Total de Pagos
     * @param nPagos
     */
    public void setNPagos( long nPagos ) {
        this.nPagos = nPagos;
    }

    /**
     * Devuelve un Array del tipo Pago
     *  @return pago
     */
    public Pago[] getPagos() {
        return pagos;
    }

    /**
     * Duplicates are merged before storing, and this overwrites nPagos with the merged count. A
     * null or empty array stores null and leaves nPagos unchanged.
     */
    public void setPagos( Pago[] pagos ) {
        this.pagos = quitaPagosRepetidos( pagos );
    }

    /**
     * Corrige el array de pagos eliminando aquellos en los que se repiten el mismo identificador y cuenta,
     * totalizando el número de movimientos
     * @param pagos
     * @return pagos sin repetidos, o null si no hay pagos
     */
    private Pago[] quitaPagosRepetidos(Pago[] pagos) {
		// Returns null rather than an empty array, so callers of getPagos() must handle null.
		if ( (pagos == null) || (pagos.length == 0) ) return null;

		boolean bModificado;
		List<Pago> arrPagos = new ArrayList<Pago>();
		Pago[]pagosDefinitivos;

		// The first payment is always kept. Each later one is compared against those already kept,
		// so the result keeps first-appearance order.
		arrPagos.add( pagos[0] );
		for(int nPago=1; nPago<pagos.length; nPago++) {
			bModificado = false;
			// Two payments match only when both the full id and the account are exactly equal. A
			// null element, id or account throws NullPointerException.
			for (int ap=0; ap < arrPagos.size(); ap++)
				if ( (pagos[nPago].getIdFiguraPago().contentEquals( arrPagos.get(ap).getIdFiguraPago() )) &&
					 (pagos[nPago].cuenta.contentEquals( arrPagos.get(ap).cuenta ) ) ) {
					// The kept entry is changed in place, so the caller's Pago object receives the
					// summed count. Example: A/c1 with 5, B/c1 with 2 and A/c1 with 3 give A/c1
					// with 8 and B/c1 with 2, and nPagos becomes 2.
					arrPagos.get(ap).setNMovimientos(pagos[nPago].getNMovimientos() + arrPagos.get(ap).getNMovimientos());
					bModificado = true;
					break;
				}
			if (!bModificado) arrPagos.add( pagos[nPago] );
		}

		pagosDefinitivos = new Pago[arrPagos.size()];
		for(int nPago=0; nPago<arrPagos.size(); nPago++) pagosDefinitivos[nPago] = arrPagos.get( nPago );

		setNPagos( pagosDefinitivos.length );

		return pagosDefinitivos;
	}

    /**
     * Devuelve el Importe del Mayor valor
     * @return importe
     */
    public BigDecimal getImporteMayor() {
        return importeMayor;
    }

    /**
     * Establece el Importe del Mayor Valor
     * @param importeMayor
     */
    public void setImporteMayor( BigDecimal importeMayor ) {
        this.importeMayor = importeMayor;
    }

    /**
     * Devuelve si existe algún error
     * @return error
     */
    public Codes getError() {
        return error;
    }

    /**
     * Establece si existe algún error
     * @param error
     */
    public void setError(Codes error) {
        this.error = error;
    }

    /**
     * Literal asociado al error
     * @return textoError
     */
    public String getLiteralError() {
        return textoError;
    }

    /**
     * Literal asociado al error
     * @param textoError
     */
    public void setLiteralError(String textoError) {
        this.textoError = textoError;
    }

    /**
     * Requires norma to be set; a null norma throws NullPointerException. Amounts that were never
     * set print as -1.
     */
    public String toString(){
        String strPrint = "" ;
        strPrint += " Norma=" + getNorma().getCodigo();
        strPrint += "\n Descriptivo norma=" + getNorma().getDescripcion();
        strPrint += "\n Esquema=" + getXsd();
        strPrint += "\n Id. Presentador=" + getIdPresentador();
        strPrint += "\n NIF Presentador=" + getNifPresentador();
        strPrint += "\n Sufijo Presentador=" + getSufijoPresentador();
        strPrint += "\n Número Pagos=" + getNPagos();
        strPrint += "\n Moneda=" + getMoneda()+"\n";

        if( getPagos() != null){
        	int nP = 0;
        	for( Pago pago: getPagos() ){
	            strPrint += " Pago " +(nP+1)+":\n";
	            strPrint += "         Id. Figura Pago=" + pago.getIdFiguraPago()+"\n";
	            strPrint += "         NIF Figura Pago=" +pago.getNifFiguraPago()+"\n";
	            strPrint += "         Sufijo Figura Pago=" + pago.getSufijoFiguraPago()+"\n";
	            strPrint += "         Cuenta=" + pago.getCuenta()+"\n";
	            // The transfer type line is printed only for the TRANSFERENCIAS norma.
	            if( getNorma().equals(Normas.TRANSFERENCIAS) )
	            	strPrint += "         Tipo Transferencia=" + pago.getTipoTransferencia()+"\n";
	            strPrint += "         Movimientos=" + pago.getNMovimientos()+"\n";
	            nP++;
        	}
        }

        strPrint += " Importe Total=" + getImporteTotal().toString()+"\n";
        strPrint += " Importe Mayor=" + getImporteMayor().toString()+"\n";

        return  strPrint;
    }

    /**
     * @return the lstValidationsTO
     */
    public List<FileValidationsTO> getLstValidationsTO() {
        // Returns the live list. It starts empty and is null only if null is set.
        return lstValidationsTO;
    }

    /**
     * @param lstValidationsTO the lstValidationsTO to set
     */
    public void setLstValidationsTO( List<FileValidationsTO> lstValidationsTO ) {
        this.lstValidationsTO = lstValidationsTO;
    }
}
