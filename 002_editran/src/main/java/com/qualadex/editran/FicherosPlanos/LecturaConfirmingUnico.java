/*
 * Parses a fixed-width Confirming file of 250-character records into one DatosLeidos per logical
 * file. Each logical file is a header record of type 1 with FU at columns 170-171, then supplier
 * records (3), payment records (6) and a totals record (7). One pass in LeeDatosConfirmingUnico
 * tracks which record types have appeared since the last header, counts supplier records and sums
 * payment amounts. On the totals record it checks those figures and appends the result to the
 * shared list. A structural gap stops reading and raises the instance-wide error code, which the
 * getters expose afterwards.
 */
package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.FileValidationsTO;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;
import com.qualadex.editran.utilidades.ValidaIBAN;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;

public class LecturaConfirmingUnico {

	/**
	 * Filled in the order totals records are read; a logical file whose totals record never
	 * arrives is not added.
	 */
	List<DatosLeidos>	datosFicherosLeidos	= new ArrayList<DatosLeidos>();
	/**
	 * Incremented only when a totals record completes a logical file, so it equals the list size
	 * and also numbers the next file in error texts.
	 */
	int					nFicherosLogicos	= 0;
	/**
	 * Status of the whole read: an invalid IBAN raises OK to WARN, and a structural error or
	 * exception sets ERROR_FICHERO. Mismatched totals are recorded on each DatosLeidos instead.
	 */
	Codes				error				= Codes.OK;
	/**
	 * Holds the latest accumulated message of the logical file being read; it is replaced, not
	 * appended, across files.
	 */
	String				textoErrorGeneral	= "";

	/**
	 * Función que lee el fichero Confirming UNICO y vuelca los datos en listas
	 * propiedad de la clase
	 *
	 * @param fileName
	 * @param fileLenguaje
	 * @param fileEncoding
	 */
	public void LeeDatosConfirmingUnico(String fileName, Parametros.Lenguaje fileLenguaje, String fileEncoding) {
		// The BOM wrapper drops a leading UTF-8 byte-order mark so the type character at column 0
		// of the first record is read correctly.
		try(InputStream is = ManejoFicheros.abrirPlanoLectura(fileName, fileLenguaje);
				InputStreamReader istrReader = new InputStreamReader(new BOMInputStream(is), Charset.forName(fileEncoding));)
		{
			DatosLeidos dl = null;
			DatosLeidos.Pago pago = null;
			List<DatosLeidos.Pago> listaPagos = new ArrayList<DatosLeidos.Pago>();
			String registro = "";
			String textoErrorLogico = "";
			List<FileValidationsTO> lstValidations=new ArrayList<FileValidationsTO>();

			BigDecimal bdImpMayor = new BigDecimal(0);
			BigDecimal bdImpTotalCalculado = new BigDecimal(0);
			long lNumOperacionesCalculado = 0;
			// Flags for header, supplier, payment and totals progress in the current logical file;
			// each record type requires the previous flag, and only a new header clears them.
			boolean bHayPrimerReg = false;
			boolean bHayProveedorReg = false;
			boolean bHayPagoReg = false;
			boolean bHayFinReg = false;
			// Columns 170-171 are read from every record, so a record shorter than 172 characters
			// throws and lands in the catch. A type-1 record without FU, or any other type such as
			// 2, matches no branch and is skipped.
			while ((registro = Lectura.leerRegistro(istrReader, fileEncoding, "", 250)) != null) {

				String strTipoRegistro = registro.substring(0, 1);
				// continue si la clave de plaza es distinta de "FU"
				String strAux = registro.substring(170, 172);
				if (strTipoRegistro.equals("1") && strAux.equals("FU"))
				{
					// Estado del fichero lógico anterior: cerrado con su registro de totales, o no había ninguno
					boolean bHabiaFinReg = bHayFinReg || !bHayPrimerReg;
					bHayFinReg = false;
					bHayPagoReg = false;
					bHayProveedorReg = false;
					bHayPrimerReg = false;
					dl = new DatosLeidos();
					dl.setError(Codes.OK);
					dl.setNorma(Normas.CONFIRMING_UNICO);
					pago = dl.new Pago();
					listaPagos = new ArrayList<DatosLeidos.Pago>();
					lstValidations = new ArrayList<FileValidationsTO>();
					bdImpMayor = new BigDecimal(0);
					bdImpTotalCalculado = new BigDecimal(0);
					lNumOperacionesCalculado = 0;
					// Reseteo flag de errores
					textoErrorLogico = "";
					textoErrorLogico = ("Fichero lógico " + (nFicherosLogicos + 1) + " - ");

					// Worked case: header, supplier, payment, then a second header with no totals
					// record between them leaves bHayFinReg false and bHayPrimerReg true, so
					// reading stops with ERROR_FICHERO.
					if (!bHabiaFinReg)
					{
						if (error == Codes.OK || error == Codes.WARN)
						{
							error = Codes.ERROR_FICHERO;
						}
						textoErrorLogico += "No se ha encontrado el Registro de totales.";
						this.setTextoError(textoErrorLogico);
						break;
					}
					bHayPrimerReg = true;
					String id = registro.substring(51, 66);
					String cuenta = registro.substring(102, 136);
					pago.setIdFiguraPago(id);
					// An invalid account does not stop reading; it raises only an OK instance code
					// to WARN, and dl itself stays OK.
					if (!ValidaIBAN.validaIBAN(cuenta) )
					{
						if (error == Codes.OK)
						{
							error = Codes.WARN;
						}
						textoErrorLogico += "El nº de cuenta " + cuenta + " no es válido. ";
						this.setTextoError(textoErrorLogico);
					}
					pago.setCuenta(cuenta);

				}
				else if (strTipoRegistro.equals("3"))
				{
					if (bHayPrimerReg)
					{
						bHayProveedorReg = true;
						// Each supplier record counts as one operation; this count is compared
						// with the totals record and stored as the payment's movement count.
						lNumOperacionesCalculado++;
					}
					else
					{
						if (error == Codes.OK || error == Codes.WARN)
						{
							error = Codes.ERROR_FICHERO;
						}
						textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
						this.setTextoError(textoErrorLogico);
						break;
					}
				}
				else if (strTipoRegistro.equals("6"))
				{
					if (bHayProveedorReg)
					{
						bHayPagoReg = true;
						String strImporte = registro.substring(21, 37);
						BigInteger biImp = new BigInteger(strImporte);
						// The amount is in cents: digits 0000000000012345 give 123.45. The maximum
						// starts at zero, so if every amount is negative it stays 0.
						BigDecimal bdImpIndiv =  new BigDecimal(biImp).divide(new BigDecimal(100)).setScale(2);
						if (bdImpIndiv.compareTo(bdImpMayor) > 0)
						{
							bdImpMayor = bdImpIndiv;
						}
						bdImpTotalCalculado = bdImpTotalCalculado.add(bdImpIndiv);
					}
					else
					{
						if (error == Codes.OK || error == Codes.WARN)
						{
							error = Codes.ERROR_FICHERO;
						}
						textoErrorLogico += "No se ha encontrado ningún Registro de proveedor. ";
						this.setTextoError(textoErrorLogico);
						break;
					}
				}
				else if (strTipoRegistro.equals("7")){
					if (bHayPagoReg)
					{
						bHayFinReg = true;
						pago.setNMovimientos(lNumOperacionesCalculado);
						listaPagos.add(pago);

						String strImpTotal = registro.substring(13, 28);
						BigInteger biImpTotal = new BigInteger(strImpTotal);
						BigDecimal bdImpTotal =  new BigDecimal(biImpTotal).divide(new BigDecimal(100)).setScale(2);
						// The stated total is compared with the absolute value of the calculated
						// sum, so a sum of -50.00 matches a totals field of 5000. A mismatch only
						// marks this DatosLeidos as WARN and records a totalAmount validation; the
						// logical file is still kept.
						if (bdImpTotal.compareTo(bdImpTotalCalculado.abs()) != 0)
						{
							if (dl.getError() == Codes.OK)
							{
								dl.setError(Codes.WARN);
							}
							textoErrorLogico += "El importe total relativo del fichero calculado ("
									+ bdImpTotalCalculado.abs() + ") no coincide con el reflejado en el registro de totales ("
									+ bdImpTotal + ").";
							dl.setLiteralError(textoErrorLogico);
							FileValidationsTO fileValid=new FileValidationsTO();
							fileValid.setKey("totalAmount");
							fileValid.setTotal(String.valueOf(bdImpTotal));
							fileValid.setCalculated(String.valueOf(bdImpTotalCalculado.abs()));
							lstValidations.add(fileValid);
						}
						String strNumOperaciones = registro.substring(1, 13);
						// Columns 1-12 hold the operation count, e.g. 000000000003 gives 3,
						// checked against the supplier records counted since the header.
						long lNumOperaciones = Long.parseLong(strNumOperaciones);

						if (lNumOperaciones != lNumOperacionesCalculado)
						{
							if (dl.getError() == Codes.OK)
							{
								dl.setError(Codes.WARN);
							}
							textoErrorLogico += "El número total de operaciones del fichero calculado ("
									+ lNumOperacionesCalculado
									+ ") no coincide con el reflejado en el registro de totales (" + lNumOperaciones
									+ ").";
							dl.setLiteralError(textoErrorLogico);
							FileValidationsTO fileValid=new FileValidationsTO();
							fileValid.setKey("totalOrders");
							fileValid.setTotal(String.valueOf(lNumOperaciones));
							fileValid.setCalculated(String.valueOf(lNumOperacionesCalculado));
							lstValidations.add(fileValid);
						}

						// Copies the list into an array; the list holds the single pago created
						// for this logical file.
						DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[SafeList.safeListPago(listaPagos).size()];
						for (int nP = 0; nP < SafeList.safeListPago(listaPagos).size(); nP++)
						{
							pagos[nP] = SafeList.safeListPago(listaPagos).get(nP);
						}
						dl.setNPagos(SafeList.safeListPago(listaPagos).size());
						dl.setPagos(pagos);
						// The stored total is the calculated sum with its sign, not its absolute
						// value and not the figure from the totals record.
						dl.setImporteTotal(bdImpTotalCalculado);
						dl.setImporteMayor(bdImpMayor);
						dl.setLstValidationsTO(lstValidations);
						this.datosFicherosLeidos.add(dl);
						nFicherosLogicos++;
					}
					else
					{
						if (error == Codes.OK || error == Codes.WARN)
						{
							error = Codes.ERROR_FICHERO;
						}
						textoErrorLogico += "No se ha encontrado ningún Registro de pago. ";
						this.setTextoError(textoErrorLogico);
						break;
					}
				}
			}

			// After the loop only the last logical file's flags are checked, reporting the first
			// stage it lacks. An empty file is reported as a missing header. The OK-or-WARN guard
			// skips this when a break already set ERROR_FICHERO.
			if (!bHayPrimerReg)
			{
				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado el Registro de cabecera. ";
					this.setTextoError(textoErrorLogico);
				}
			}
			else if (!bHayProveedorReg)
			{

				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado ningún Registro de proveedor. ";
					this.setTextoError(textoErrorLogico);
				}
			}
			else if (!bHayPagoReg)
			{

				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado ningún Registro de pago. ";
					this.setTextoError(textoErrorLogico);
				}
			}
			else if (!bHayFinReg){
				if (error == Codes.OK || error == Codes.WARN)
				{
					error = Codes.ERROR_FICHERO;
					textoErrorLogico += "No se ha encontrado el Registro de totales.";
					this.setTextoError(textoErrorLogico);
				}
			}

		}
		catch (Exception ex)
		{
			// Any failure, an I/O error as well as a malformed number or a short record, marks the
			// whole file as ERROR_FICHERO.
			error=Codes.ERROR_FICHERO;
			// This message replaces any earlier text, and the list keeps the logical files
			// completed before the failure.
			this.setTextoError("Excepcion inesperada durante la lectura del fichero");
			ex.printStackTrace();
		}
	}

	/**
	 * @return List<DatosLeidos> the datosFicherosLeidos
	 */
	public List <DatosLeidos> getListDatosLeidos() {
		// Returns the field itself, so a caller sees and can change the instance's list.
		return datosFicherosLeidos;
	}

	/**
	 * @return int the numeroFicherosLogicos
	 */
	public int getNumeroFicherosLogicos() {
		return nFicherosLogicos;
	}

	/**
	 * @return Codes the error
	 */
	public Codes getError() {
		return error;
	}

	/**
	 * @param strTextoError the textoError to set
	 */
	private void setTextoError(String strTextoError) {
		// Each call overwrites the text, so only the last message survives.
		this.textoErrorGeneral = strTextoError;
	}

	/**
	 * @return String the textoError
	 */
	public String getTextoError() {
		return textoErrorGeneral;
	}

}
