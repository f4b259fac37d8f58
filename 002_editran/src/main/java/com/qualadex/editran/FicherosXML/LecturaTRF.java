/*
 * Reads a pain.001.001.03 credit transfer XML file with StAX and fills a DatosLeidos with the
 * initiating party Id and, for each PmtInf block, a Pago holding the debtor Id, debtor IBAN,
 * transfer type and movement count. Start tags set boolean flags and end tags clear them, so that
 * generic tags such as Id, IBAN, Cd, CtrlSum and NbOfTxs are sent to the right field. Declared
 * counts and control sums are checked against totals built from InstdAmt amounts, at each block
 * end and at the end of the document. Call LeeDatosTRF before getDatosLeidos.
 */
package com.qualadex.editran.FicherosXML;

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
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LecturaTRF {
    
    private static final Log LOG = LogFactory.getLog(LecturaTRF.class);

	/**
	 * Created on the first call and then kept, so a second call writes into the same object.
	 */
	private DatosLeidos dl = null;
	private static final String ESQUEMA_TRF	= "pain.001.001.03";

	public LecturaTRF() {
		super();
	}
	
	/**
	 * The result goes into dl rather than being returned. The code in dl.setError only moves
	 * upward within a read: OK, then WARN for mismatches or bad optional values, then
	 * ERROR_FICHERO for bad amounts or broken XML. Any other exception sets ERROR_ABRIR_ENTRADA.
	 */
	public void LeeDatosTRF(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) throws XMLStreamException {
		List<DatosLeidos.Pago> pagos = new ArrayList<DatosLeidos.Pago>();
		DatosLeidos.Pago pago = null;
		
		if (dl == null) {
			dl = new DatosLeidos();
		}
		Codes error = Codes.OK;
		// BOMInputStream drops a leading byte order mark, so the reader does not see it as text
		// before the XML prolog. The charset name comes from the caller.
		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje);
			// Lectura mediante BOMInputStream para que no haya problemas con el BOM
			InputStreamReader isr = new InputStreamReader(new BOMInputStream(input), Charset.forName(strEncoding));) {
			LOG.debug("InputStreamReader encoding: " + isr.getEncoding());
			Source xmlFile = new StreamSource(isr);
			XMLInputFactory xmlif = XMLInputFactory.newInstance();
			// DTD support and external entities are switched off, so the parser does not load or
			// expand outside content.
			xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader xmlsr = xmlif.createXMLStreamReader(xmlFile);
			//Variables iniciales
			String tag = null;
			String textoError = "";
			FileValidationsTO fileValid = null;
			List<FileValidationsTO> lstValidations = new ArrayList<FileValidationsTO>();
			
			// A value of -1 means "not yet seen." An empty file leaves importeMayor at -1. A
			// declared total that was never read or never parsed stays at -1, and its comparison
			// is skipped.
			BigDecimal importeMayorTmp = new BigDecimal(-1);
			BigDecimal importeTotalCalculado = new BigDecimal(0);
			BigDecimal importeTotalLeido = new BigDecimal(-1);
			BigDecimal importeTotalPagoCalculado = new BigDecimal(0);
			BigDecimal importeTotalPagoLeido = new BigDecimal(-1);
			long numOperacionesTotalCalculado = 0;
			long numOperacionesTotalLeido = -1;
			long numOperacionesTotalPagoCalculado = 0;
			long numOperacionesTotalPagoLeido = -1;
			
			// Each bLeer flag marks an open enclosing element. Each bLeido flag makes sure only
			// the first match per PmtInf is stored.
			boolean bLeerPresentador = false;
			boolean bLeerIdPres = false;
			boolean bLeerPago = false;
			boolean bLeerIdOrd = false;
			boolean bLeerCuentaOrd = false;
			boolean bLeerTipoTransf = false;
			boolean bLeidoIdOrd = false;
			boolean bLeidaCuentaOrd = false;
			boolean bLeidoTipoTransf = false;
			
			try {
				// The label lets an unparseable InstdAmt stop the whole read from inside the
				// switch.
				loop:
				while  (xmlsr.hasNext()) {
					int eventType = xmlsr.next();
					switch (eventType) {
						case XMLStreamConstants.START_ELEMENT:
							tag = xmlsr.getLocalName();
							if (tag.equals("CstmrCdtTrfInitn"))	{
								dl.setNorma(Normas.TRANSFERENCIAS);
								dl.setXsd(ESQUEMA_TRF);
							} else if (tag.equals("GrpHdr")) {
								bLeerPresentador = true;
							} else if (tag.equals("CtrlSum")) {
								// getElementText reads up to the closing tag, so CtrlSum's
								// END_ELEMENT never reaches the switch.
								String strAux = xmlsr.getElementText().trim();
								BigDecimal bigAux = null;
								try {
									bigAux = new BigDecimal(strAux);
								} catch (NumberFormatException nfe) {
									if (error == Codes.OK) {
										error = Codes.WARN;
									}
									textoError += "El importe total " + strAux + " no tiene un formato válido. ";
									fileValid = new FileValidationsTO();
									fileValid.setKey("CtrlSum");
									fileValid.setTotal(strAux);
									lstValidations.add(fileValid);
								}

								if (bigAux != null) {
									// A CtrlSum inside GrpHdr is the file total, and one inside
									// PmtInf is the block total. Any other CtrlSum is ignored.
									if (bLeerPresentador) {
										importeTotalLeido = bigAux;
									} else if (bLeerPago) {
										importeTotalPagoLeido = bigAux;
									}
								}
							} else if (tag.equals("InitgPty")) {
								bLeerIdPres = true;
							} else if (tag.equals("Id") && (bLeerIdPres || bLeerIdOrd)) {
								// An Id whose content cannot be read as plain text throws. The
								// exception is swallowed, and that Id is skipped without a
								// warning.
								try {
									String aux = xmlsr.getElementText();
									if (bLeerIdPres) {
										dl.setIdPresentador(aux);
									} else if(bLeerIdOrd) {
										if (!bLeidoIdOrd) {
											pago.setIdFiguraPago(aux);
											bLeidoIdOrd = true;
										}
									}
								} catch (XMLStreamException e2) {
									// Se ignora el identificador ilegible
								}
							} else if (tag.equals("PmtInf")) {
								// Each PmtInf starts a new payment, and the flags are reset so
								// that only the first debtor Id, debtor IBAN and category purpose
								// Cd inside each block are stored.
								pago = dl.new Pago();
								bLeerTipoTransf = false;
								bLeerPago = true;
								bLeidoTipoTransf = false;
								bLeidaCuentaOrd = false;
								bLeidoIdOrd = false;
							} else if (tag.equals("Dbtr")) {
								bLeerIdOrd = true;
							} else if (tag.equals("NbOfTxs")) {
								String strAux = xmlsr.getElementText().trim();
								long auxBig = -1;
								try {
									auxBig = Long.parseLong(strAux);
								} catch (NumberFormatException nfe) {
									if (error == Codes.OK) {
										error = Codes.WARN;
									}
									textoError += "El número de operaciones " + strAux + " no tiene un formato válido. ";
									fileValid = new FileValidationsTO();
									fileValid.setKey("NbOfTxs");
									fileValid.setTotal(strAux);
									lstValidations.add(fileValid);
								}
								// A failed parse keeps -1, so the matching count check is skipped
								// later.
								if (auxBig != -1) {
									if (bLeerPresentador) {
										numOperacionesTotalLeido = auxBig;
									} else if (bLeerPago) {
										numOperacionesTotalPagoLeido = auxBig;
									}
								}
							} else if (tag.equals("DbtrAcct")) {
								bLeerCuentaOrd = true;
							} else if (tag.equals("IBAN")) {
								if (bLeerCuentaOrd) {
									if (!bLeidaCuentaOrd) {
										String iban = xmlsr.getElementText().trim();
										// An invalid IBAN is still stored in the Pago. It only
										// adds a warning and a validation entry.
										if (!ValidaIBAN.validaIBAN(iban)) {
											if (error == Codes.OK) {
												error = Codes.WARN;
											}
											textoError += "El nº de cuenta " + iban + " no es válido. ";
											fileValid = new FileValidationsTO();
											fileValid.setKey("IBAN");
											fileValid.setTotal(iban);
											lstValidations.add(fileValid);
										}
										pago.setCuenta(iban);
										bLeidaCuentaOrd = true;
									}
								}
							} else if (tag.equals("CtgyPurp")) {
								// Only the Cd inside the category purpose is the transfer type.
								if (!bLeidoTipoTransf) {
									bLeerTipoTransf = true;
								}
							} else if (tag.equals("Cd")) {
								if (bLeerTipoTransf) {
									if (!bLeidoTipoTransf) {
										String tt = xmlsr.getElementText().trim();
										pago.setTipoTransferencia(tt);
										bLeerTipoTransf = false;
										bLeidoTipoTransf = true;
									}
								}
							} else if (tag.equals("CdtTrfTxInf")) {
								// Once the transactions start, the type is marked as read. A
								// CtgyPurp/Cd inside a transaction therefore cannot replace the
								// block's type.
								bLeerTipoTransf = false;
								bLeidoTipoTransf = true;
							} else if (tag.equals("InstdAmt")) {
								// The currency is overwritten by every InstdAmt, so the last
								// amount's Ccy is the one kept.
								dl.setMoneda(xmlsr.getAttributeValue(null, "Ccy"));
								String straux	= xmlsr.getElementText().trim();
								BigDecimal aux = null;
								try {
									aux		= new BigDecimal(straux);
								} catch (NumberFormatException nfe) {
									// A bad amount is a file error. The error text is stored here
									// because the loop stops and END_DOCUMENT never runs, which
									// leaves pagos, totals and validations unset in dl.
									if (error == Codes.OK || error == Codes.WARN) {
										error = Codes.ERROR_FICHERO;
									}
									textoError += "El importe " + straux + " no tiene un formato válido. ";
									dl.setLiteralError(textoError);
									break loop;
								}
								if (aux != null) {
									// Example: amounts 100.50 then 20 give importeMayor 100.50,
									// and they add 120.50 to both the block sum and the file sum.
									if (aux.compareTo(importeMayorTmp) > 0)	{
										importeMayorTmp	= aux;
									}
									importeTotalPagoCalculado = importeTotalPagoCalculado.add(aux);
									importeTotalCalculado = importeTotalCalculado.add(aux);
								}
								numOperacionesTotalPagoCalculado++;
								numOperacionesTotalCalculado++;
							} 
							break;
						case XMLStreamConstants.END_DOCUMENT:
							// The collected blocks are copied into an array in the same order as
							// their end tags. Their count becomes NPagos.
							DatosLeidos.Pago[] pagosBis = new DatosLeidos.Pago[SafeList.safeListPago(pagos).size()];
							for (int nP = 0; nP < SafeList.safeListPago(pagos).size(); nP++) {
								pagosBis[nP] = SafeList.safeListPago(pagos).get(nP);
							}
							dl.setNPagos(SafeList.safeListPago(pagos).size());
							dl.setPagos(pagosBis);
							dl.setImporteTotal(importeTotalCalculado);
							
							// Example: a header NbOfTxs of 3 with only two InstdAmt gives WARN and
							// a NbOfTxs entry with total "3" and calculated "2".
							if (numOperacionesTotalLeido != -1 && numOperacionesTotalLeido != numOperacionesTotalCalculado) {
								if (error == Codes.OK) {
									error = Codes.WARN;
								}
								textoError += "El número total de operaciones del fichero informado (" + numOperacionesTotalLeido + ") no coincide con el calculado (" + numOperacionesTotalCalculado + "). ";
								fileValid = new FileValidationsTO();
								fileValid.setKey("NbOfTxs");
								fileValid.setTotal(String.valueOf(numOperacionesTotalLeido));
								fileValid.setCalculated(String.valueOf(numOperacionesTotalCalculado));
								lstValidations.add(fileValid);
							}
							// compareTo ignores scale, so a declared 120.5 matches a calculated
							// 120.50.
							if (importeTotalLeido.compareTo(new BigDecimal(-1)) != 0 && importeTotalLeido.compareTo(importeTotalCalculado) != 0) {
								if (error == Codes.OK) {
									error = Codes.WARN;
								}
								textoError += "El importe total del fichero informado (" + importeTotalLeido + ") no coincide con el calculado (" + importeTotalCalculado + "). ";
								fileValid = new FileValidationsTO();
								fileValid.setKey("CtrlSum");
								fileValid.setTotal(String.valueOf(importeTotalLeido));
								fileValid.setCalculated(String.valueOf(importeTotalCalculado));
								lstValidations.add(fileValid);
							}
							// These values are stored only when END_DOCUMENT is reached. The
							// finally block below may still replace the error code.
							dl.setImporteMayor(importeMayorTmp);
							dl.setError(error);
							dl.setLiteralError(textoError);
							dl.setLstValidationsTO(lstValidations);
							break;
						// ATTRIBUTE shares this branch and uses the same name-based flag clearing.
						case XMLStreamConstants.END_ELEMENT:
						case XMLStreamConstants.ATTRIBUTE:
							tag = xmlsr.getLocalName();
							if (tag.equals("GrpHdr"))
								bLeerPresentador = false;
							else if (tag.equals("InitgPty"))
								bLeerIdPres = false;
							else if (tag.equals("Dbtr"))
								bLeerIdOrd = false;
							else if (tag.equals("DbtrAcct"))
								bLeerCuentaOrd = false;
							else if (tag.equals("CtgyPurp"))
								bLeerTipoTransf = false;
							else if (tag.equals("PmtInf")) {
								bLeerPago = false;
								// The block's movement count is the number of InstdAmt read since
								// the previous PmtInf ended.
								pago.setNMovimientos(numOperacionesTotalPagoCalculado);
								pagos.add(pago);
								if (numOperacionesTotalPagoLeido != -1 && numOperacionesTotalPagoLeido != numOperacionesTotalPagoCalculado) {
									if (error == Codes.OK) {
										error = Codes.WARN;
									}
									// pagos.size() is taken after the add, so blocks are numbered
									// from 1 in the message and in setIndex.
									textoError += "Pago " + pagos.size() + ": el número total de operaciones del bloque de pago informado (" + numOperacionesTotalPagoLeido + ") no coincide con el calculado (" + numOperacionesTotalPagoCalculado + "). ";
									fileValid = new FileValidationsTO();
									fileValid.setKey("NbOfTxs");
									fileValid.setIndex(pagos.size());
									fileValid.setTotal(String.valueOf(numOperacionesTotalPagoLeido));
									fileValid.setCalculated(String.valueOf(numOperacionesTotalPagoCalculado));
									lstValidations.add(fileValid);
								}
								if (importeTotalPagoLeido.compareTo(new BigDecimal(-1)) != 0 && importeTotalPagoLeido.compareTo(importeTotalPagoCalculado) != 0) {
									if (error == Codes.OK) {
										error = Codes.WARN;
									}
									textoError += "Pago " + pagos.size() + ": el importe total del bloque de pago informado (" + importeTotalPagoLeido + ") no coincide con el calculado (" + importeTotalPagoCalculado + "). ";
									fileValid = new FileValidationsTO();
									fileValid.setKey("CtrlSum");
									fileValid.setIndex(pagos.size());
									fileValid.setTotal(String.valueOf(importeTotalPagoLeido));
									fileValid.setCalculated(String.valueOf(importeTotalPagoCalculado));
									lstValidations.add(fileValid);
								}
								// Block sums start again from zero, and the declared totals as not
								// read, so the next PmtInf is checked on its own.
								importeTotalPagoCalculado = new BigDecimal(0);
								numOperacionesTotalPagoCalculado = 0;
								importeTotalPagoLeido = new BigDecimal(-1);
								numOperacionesTotalPagoLeido = -1;
							}
							
							break;
						default:
							break;
					}
				}
			} catch (XMLStreamException xse) {
				// Malformed XML is a file error. END_DOCUMENT has not run, so pagos and totals are
				// not stored.
				if (error == Codes.OK || error == Codes.WARN) {
					error = Codes.ERROR_FICHERO;
				}
				LOG.error(error.getMensaje(), xse);
			} finally {
				xmlsr.close();
			}
		} catch (Exception e) {
			// This replaces any earlier code. It covers failing to open the file, an unknown
			// encoding name and any other exception not caught inside.
			error = Codes.ERROR_ABRIR_ENTRADA;
			LOG.error(error.getMensaje(), e);
		} finally {
			// This runs on every path. dl is created before the try block, so it is never null
			// here.
			dl.setError(error);
		}
	}

	/**
	 * Returns null until LeeDatosTRF has run once. After that it returns the same object on every
	 * call.
	 */
	public DatosLeidos getDatosLeidos() {
		return dl;
	}
}
