/*
 * Loads an AEB43 file through Norma43AEBUnmarshaller in permissive mode and turns each account
 * block into a DatosLeidos payment entry. LeeDatosAEB43 must run before the getters because it
 * sets error, norma and dl as side effects. If unmarshalling fails or yields no accounts, error
 * becomes ERROR_FICHERO and dl and norma keep their earlier values (null on a fresh instance).
 * Otherwise error takes the unmarshaller's own code and the data is still built.
 */
package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.exception.ServiceException;
import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.FicherosXML.LecturaTRF;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;

import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LecturaAEB43 {
	// Instanciamos el logger para gestionar los errores que se van a producir en esta clase
	private static final Log LOG = LogFactory.getLog(LecturaTRF.class);
	
	private DatosLeidos dl = null; 
	private Normas norma = null;
	private Codes error = Codes.OK;

	public void LeeDatosAEB43(String strFichero, Parametros.Lenguaje lenguaje, String strCharset) {

		Norma43AEBUnmarshaller n43 = new Norma43AEBUnmarshaller();
		InformeNorma43 in43=null;
		//Cargando AEB43 a un Bean para ser su posterior tratamiento
		try {
			in43 = n43.unmarshall(strFichero, TipoValidacion.Permisiva, lenguaje, strCharset);

			// A null or empty account list counts as a file error, and norma is then not set.
			if (in43.getRegistrosCuentas()==null ||in43.getRegistrosCuentas().size()<=0)
			{
				// Error en la carga del fichero
				setError(Codes.ERROR_FICHERO);
				return;
			}
			setNorma(Normas.AEB43);
			setError(n43.getError());
		}
		catch (IOException io) {
			setError(Codes.ERROR_FICHERO);
			LOG.error(Codes.ERROR_FICHERO, io.getCause());
			return;
		}
		catch (ServiceException se) {
			setError(Codes.ERROR_FICHERO);
			LOG.error(Codes.ERROR_FICHERO, se.getCause());
			return;

		} 
		catch (UnmarshallException e) {
			setError(Codes.ERROR_FICHERO);
			LOG.error(Codes.ERROR_FICHERO, e.getCause());
			return;
		}
		
		// dl is replaced only after a successful load.
		dl = new DatosLeidos();

		List<RegistrosCuenta> lRC = in43.getRegistrosCuentas();

		dl.setNorma(Normas.AEB43);
		dl.setIdPresentador("");
		if (lRC!=null && lRC.size()>0) {
		
			DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[lRC.size()];

			for (int nC=0;nC<lRC.size();nC++) {
				pagos[nC]=dl.new Pago();
				pagos[nC].setIdFiguraPago("");
				// The account string joins entity key, office key and account number, e.g. "0049"
				// + "1500" + "1234567890" gives "004915001234567890".
				pagos[nC].setCuenta(lRC.get(nC).getRegCabeceraCuenta().getClaveEntidad() + lRC.get(nC).getRegCabeceraCuenta().getClaveOficina() + lRC.get(nC).getRegCabeceraCuenta().getNumeroCuenta());
				// Movements are the debit count plus the credit count from the account's final
				// record, e.g. "00012" and "00003" give 15. A non-numeric count throws
				// NumberFormatException, which is not caught here.
				long auxLongDebe = Long.parseLong(lRC.get(nC).getRegFinalCuenta().getNumApuntesDebe());
				long auxLongHaber = Long.parseLong(lRC.get(nC).getRegFinalCuenta().getNumApuntesHaber());
				pagos[nC].setNMovimientos(auxLongDebe+auxLongHaber);
			}
			
			// The payment count equals the number of accounts read.
			dl.setNPagos(pagos.length);
			dl.setPagos(pagos);
		}
	}

	public DatosLeidos getDatosLeidos() {
		return dl;
	}

	public Normas getNorma() {
		return norma;
	}

	public void setNorma(Normas norma) {
		this.norma = norma;
	}

	private void setError(Codes err) {
		this.error=err;
	}

	public Codes getError() {
		return error;
	}

}
