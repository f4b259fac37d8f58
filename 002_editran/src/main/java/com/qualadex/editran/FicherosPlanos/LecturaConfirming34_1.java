/*
 * Parses a Confirming 34-1 flat file into one DatosLeidos per logical file, each built from a
 * header record, individual payment records and a totals record. LeeDatosConfirming34_1 reads
 * 72-character records and uses three flags to track how far the current logical file has got. A
 * record out of that order sets the reader-wide error and stops reading. Amounts are summed,
 * counted and checked against the totals record, and a mismatch marks only that logical file's own
 * error as WARN. The getters report the results once LeeDatosConfirming34_1 has run.
 */
package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.DatosFicheros.DatosLeidos;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Normas;
import com.qualadex.editran.utilidades.Parametros;
import com.qualadex.editran.utilidades.SafeList;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;

public class LecturaConfirming34_1 {
	/**
	 * Completed logical files in reading order; a file is added only when its totals record is
	 * processed.
	 */
	List<DatosLeidos> datosFicherosLeidos = new ArrayList<DatosLeidos>();
	int nFicherosLogicos = 0;
	/**
	 * Reader-wide status; it moves from OK or WARN to ERROR_FICHERO and is never lowered back.
	 */
	Codes error = Codes.OK;
	String textoErrorGeneral = "";
	
	public LecturaConfirming34_1(){
		
	}
	
	public void LeeDatosConfirming34_1(String pathName, Parametros.Lenguaje lenguaje, String encoding){
		DatosLeidos dl = null;
		DatosLeidos.Pago pago = null;
		List<DatosLeidos.Pago> listaPagos = null;
		
				String registro = "";
				String idRegistro = "";
				String idDatoComposicion = "";
				String textoErrorLogico = "";
				BigDecimal bdImpMayor = new BigDecimal(0);
				BigDecimal bdImpTotalCalculado = new BigDecimal(0);
				// Number of individual records in the current logical file, compared later with
				// the count stated in its totals record.
				long lNumOperacionesCalculado = 0;
				
				boolean bHayPrimerReg = false;
				boolean bHayIndivReg = false;
				boolean bHayFinReg = false;
		
		// BOMInputStream drops a leading byte order mark before decoding; a null or unknown
		// encoding makes Charset.forName throw, which the catch below turns into ERROR_FICHERO.
		try (InputStream entrada = ManejoFicheros.abrirPlanoLectura(pathName, lenguaje)) {
			//	Creo el objeto para lectura
				 try (InputStreamReader lector = new InputStreamReader(new BOMInputStream(entrada), Charset.forName(encoding))) {
							
				 //Mientras haya registros...
				 while ((registro = Lectura.leerRegistro(lector, encoding, "", 72)) != null) {
					 idRegistro = registro.substring(0, 4);
					 // Records with other ids or composition codes match no branch and are
					 // skipped; a record shorter than 31 characters throws here and ends the read.
					 idDatoComposicion = registro.substring(28, 31);
					
					 if (idRegistro.equals("0362") && idDatoComposicion.equals("001")){
						//Ini Fichero logico
							// Estado del fichero lógico anterior: cerrado con su registro de totales, o no había ninguno
							boolean bHabiaFinReg = bHayFinReg || !bHayPrimerReg;
							// The flags are reset only after bHabiaFinReg has captured the
							// previous state: for the first header both flags are false, giving
							// true; a second header that comes after payments but no totals has
							// bHayPrimerReg true and bHayFinReg false, giving false and the error
							// branch.
							bHayFinReg = false;
							bHayIndivReg = false;
							bHayPrimerReg = false;
							dl = new DatosLeidos();
							dl.setError(Codes.OK);
							pago = dl.new Pago();
							listaPagos = new ArrayList<DatosLeidos.Pago>();
							bdImpMayor = new BigDecimal(0);
							bdImpTotalCalculado = new BigDecimal(0);
							lNumOperacionesCalculado = 0;
							textoErrorLogico = "";
							
						//Evaluo el fichero logico
							textoErrorLogico = "";
							// Logical files are numbered from 1 in messages, so the second header
							// gives the prefix "Fichero lógico 2 - ".
							textoErrorLogico = "Fichero l\u00f3gico " + (nFicherosLogicos+1) + " - ";
							dl.setNorma(Normas.CONFIRMING_34_1);
						
						//Ya tengo registro de cabecera, pero:
						//¿ Se ha tenido Registro final ?
							if (bHabiaFinReg){
								
		//Ini Fichero Logico
									bHayPrimerReg = true;
									
								//Recojo datos de cabecera
										String id = registro.substring(4, 16);
										// Columns 4 to 15 are stored as the figure id and 43 to 62
										// as the account, both on the single Pago this header
										// starts.
										String cuenta = registro.substring(43, 63);
										
										pago.setIdFiguraPago(id);
										pago.setCuenta(cuenta);
										 
							}else{
								// After this break the checks after the loop add nothing, because
								// each of them runs only while the error is still OK or WARN.
								if (error == Codes.OK || error == Codes.WARN)
									error = Codes.ERROR_FICHERO;
								
								textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de totales.";
								setTextoError(textoErrorLogico);
								break;
							}
						
					}else if (idRegistro.equals("0656") && idDatoComposicion.equals("010")){
		//Ini Fichero Logico
								//Si he encontrado la cabecera
								if (bHayPrimerReg)
								{
					bHayIndivReg = true;
					// The amount is 12 digits in cents: "000000012345" becomes 12345, then divided
					// by 100 gives 123.45 at scale 2; non-digits make BigInteger throw.
					String strImporte = registro.substring(31, 43);
					BigInteger biImp = new BigInteger(strImporte);
					BigDecimal bdImpIndiv = new BigDecimal(biImp).divide(new BigDecimal(100)).setScale(2);
					// Keeps the largest single amount for setImporteMayor and the running sum for
					// the totals check.
					if (bdImpIndiv.compareTo(bdImpMayor) > 0) bdImpMayor = bdImpIndiv;
					bdImpTotalCalculado = bdImpTotalCalculado.add(bdImpIndiv);
					lNumOperacionesCalculado++;
								}else{
									if (error == Codes.OK || error == Codes.WARN)
										error = Codes.ERROR_FICHERO;
									
									textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de cabecera. ";
									setTextoError(textoErrorLogico);
									break;
								}
						
					}else if (idRegistro.equals("0962")){
						
		//Ini Fichero Logico
								if (bHayIndivReg)
								{
					// Totals records are matched on the id alone, without the composition code,
					// and are accepted only after at least one payment record.
					bHayFinReg = true;
									// The movement count stored is the computed one, not the count
									// printed in the totals record.
									pago.setNMovimientos(lNumOperacionesCalculado);
									//Introducimos el pago en la lista interna del fichero
									listaPagos.add(pago);
									
									//Importe Total
										
										String strImpTotal = registro.substring(31, 43);
										BigInteger biImpTotal = new BigInteger(strImpTotal);
										BigDecimal bdImpTotal = new BigDecimal(biImpTotal).divide(new BigDecimal(100)).setScale(2);
										//Si los importes calculados y reflejado en el registro no coinciden
										if (bdImpTotal.compareTo(bdImpTotalCalculado) != 0)
										{
											if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
											
											// Both mismatch messages append to textoErrorLogico,
											// so if both checks fail the literal error set second
											// carries both texts.
											textoErrorLogico = textoErrorLogico + "El importe total del fichero calculado ("+bdImpTotalCalculado+") no coincide con el reflejado en el registro de totales ("+bdImpTotal+").";
											dl.setLiteralError(textoErrorLogico);
										}
										
									//Numero de operaciones
										String strNumOperaciones = registro.substring(43, 51);
										// Columns 43 to 50 hold the stated count; Long.parseLong
										// throws on non-digits, ending the read through the catch.
										long lNumOperac = Long.parseLong(strNumOperaciones);
										//Si no coincide el numero de pagos
										if (lNumOperac != lNumOperacionesCalculado){
											if (dl.getError() == Codes.OK) dl.setError(Codes.WARN);
											
											textoErrorLogico = textoErrorLogico + "El n\u00famero total de operaciones del fichero calculado ("+lNumOperacionesCalculado+") no coincide con el reflejado en el registro de totales ("+lNumOperac+").";
											dl.setLiteralError(textoErrorLogico);
										}
										DatosLeidos.Pago[] pagos = new DatosLeidos.Pago[SafeList.safeListPago(listaPagos).size()];
										for (int nP = 0; nP < SafeList.safeListPago(listaPagos).size(); nP++){
											pagos[nP] = SafeList.safeListPago(listaPagos).get(nP);
										}
										dl.setNPagos(SafeList.safeListPago(listaPagos).size());
										dl.setPagos(pagos);
										// The stored total is the computed sum even when it
										// disagrees with the totals record.
										dl.setImporteTotal(bdImpTotalCalculado);
										dl.setImporteMayor(bdImpMayor);
										datosFicherosLeidos.add(dl);
										nFicherosLogicos++;
									
									
								//Si no existe ningun registro individual
								}else{
									if (error == Codes.OK || error == Codes.WARN)
										error = Codes.ERROR_FICHERO;
									
									textoErrorLogico = textoErrorLogico + "No se ha encontrado ning\u00fan Registro de operaci\u00f3n individual. ";
									setTextoError(textoErrorLogico);
									break;
								}
								
							}
				 }
		//Fin lectura interna
					//¿Se cumplen todas las condiciones de lo leido?	
						if (!bHayPrimerReg){
						//Si No se cumplen los mensajes de encabezado
							if (error == Codes.OK || error == Codes.WARN){
								// Also reached for an empty or all-blank input, since leerRegistro
								// then returns null at once and the loop never runs.
								error = Codes.ERROR_FICHERO;
								
								textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de cabecera. ";
								setTextoError(textoErrorLogico);
							}
						}else if (!bHayIndivReg) { 
			if (error == Codes.OK || error == Codes.WARN){
				textoErrorLogico = textoErrorLogico + "No se ha encontrado ning\u00fan Registro de operaci\u00f3n individual. ";
				error = Codes.ERROR_FICHERO;
				setTextoError(textoErrorLogico);
			}
		}else if (!bHayFinReg){ 
			// A final logical file without totals is never added to datosFicherosLeidos, but
			// earlier complete files stay in it.
			if (error == Codes.OK || error == Codes.WARN){
				error = Codes.ERROR_FICHERO;
				
				textoErrorLogico = textoErrorLogico + "No se ha encontrado el Registro de totales.";
				setTextoError(textoErrorLogico);
			}
		}
					
		 }
		}catch (Exception e){
			// An I/O failure, a non-numeric amount or count, or a record too short for its fields
			// ends the read as ERROR_FICHERO; datosFicherosLeidos keeps the files completed before it.
			error = Codes.ERROR_FICHERO;
			setTextoError("Excepcion inesperada durante la lectura del fichero");
			e.printStackTrace();
		}
			}
		
		public List<DatosLeidos> getListDatosLeidos(){
			return this.datosFicherosLeidos;
		}
		
		public int getNumeroFicherosLogicos(){
			return this.nFicherosLogicos;
		}
		
		/**
		 * Per-file warnings for amount or count mismatches live on each DatosLeidos, not in this
		 * status.
		 */
		public Codes getError(){
			return this.error;
		}
		
		/**
		 * Each call overwrites the text, so the last message set is the one returned.
		 */
		private void setTextoError(String texto){
			this.textoErrorGeneral = texto;
		}
		public String getTextoError(){
			return this.textoErrorGeneral;
		}
	
}
