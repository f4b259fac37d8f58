/*
 * Reads a direct-debit XML file in a single StAX pass and fills a DatosLeidos with the norm,
 * schema, presenter id, one Pago per payment block, currency, largest amount and computed total.
 * As it reads, it adds up amounts and operation counts per block and for the whole file. At each
 * block end and at the document end it compares them with the declared CtrlSum and NbOfTxs,
 * raising the code from OK to WARN and adding a FileValidationsTO entry for each mismatch. A
 * malformed amount stops reading with ERROR_FICHERO, and a failure to open or set up the input
 * gives ERROR_ABRIR_ENTRADA. Callers run LeeDatosADE first and then fetch the result with
 * getDatosLeidos.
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

public class LecturaADE {

	private static final Log LOG = LogFactory.getLog(LecturaADE.class);
	
    /**
     * Created on the first read and then kept, so a second LeeDatosADE call on the same instance
     * writes into the same DatosLeidos object.
     */
    private DatosLeidos dl = null; 
    
    int nFichero = 0;

    /**
     * The schema id is picked from the root element: CstmrDrctDbtInitn gives pain.008,
     * CstmrPmtStsRpt gives pain.002, and any other recognised root (CstmrPmtRvsl) gives pain.007.
     */
    private static final String ESQUEMA_ADE_PRES = "pain.008.001.02";
	private static final String ESQUEMA_ADE_RECH_DEV = "pain.002.001.03";
	private static final String ESQUEMA_ADE_RETR = "pain.007.001.02"; 
    
	/**
	 * strEncoding must be a charset name the JVM knows; an unknown name makes Charset.forName
	 * throw, which the outer catch turns into ERROR_ABRIR_ENTRADA. Stream errors are caught
	 * inside, so the declared XMLStreamException comes only from places outside the inner try.
	 */
	public void LeeDatosADE(String strFichero, Parametros.Lenguaje lenguaje, String strEncoding) throws XMLStreamException
	{
	
		List<DatosLeidos.Pago> pagos = new ArrayList<DatosLeidos.Pago>();
		
		DatosLeidos.Pago pago = null; 
		
		if (dl == null) dl = new DatosLeidos();
		
		Codes error = Codes.OK; 
		
		// BOMInputStream with default settings drops a leading UTF-8 byte order mark, so the
		// parser does not see a stray character before the XML prolog.
		try (InputStream input = ManejoFicheros.abrirXmlLectura(strFichero, lenguaje);
			    InputStreamReader reader = new InputStreamReader(new BOMInputStream(input), Charset.forName(strEncoding))) 
		{
			
			LOG.debug("InputStreamReader encoding: " + reader.getEncoding());
			
			Source xmlFile = new StreamSource(reader);
			
			XMLInputFactory xmlif  = XMLInputFactory.newInstance();
			//Sin DTD ni entidades externas
			xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			xmlif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
	        XMLStreamReader xmlsr = xmlif.createXMLStreamReader(xmlFile);
		    
	        String tag = null;
	        String textoError = "";
	        
	        List<FileValidationsTO> lstValidations = new ArrayList<FileValidationsTO>();
	        
	        // Starts at -1 so the first non-negative amount replaces it; a file with no amounts
	        // stores -1 as the largest amount.
	        BigDecimal importeMayorTmp = new BigDecimal(-1);
	        
	        //Acumuladores y leídos del fichero
	        BigDecimal importeTotalCalculado = new BigDecimal(0);
	    	// -1 marks a total that was not declared or could not be parsed; the end checks skip
	    	// totals still at -1, so a declared value of exactly -1 is also treated as absent.
	    	BigDecimal importeTotalLeido = new BigDecimal(-1);
	    	BigDecimal importeTotalPagoCalculado = new BigDecimal(0);
	    	BigDecimal importeTotalPagoLeido = new BigDecimal(-1);
	    	
	    	long numOperacionesTotalCalculado = 0;
	    	long numOperacionesTotalLeido = -1;   	
	    	long numOperacionesTotalPagoCalculado = 0;
	    	long numOperacionesTotalPagoLeido = -1;   	
    	
	        //Banderas para saber si estamos dentro del presentador, acreedor o pago
	        boolean bLeerPresentador = false;
	        boolean bLeerIdPres = false;
	        boolean bLeerPago = false;
	        boolean bLeerIdAcr = false;
	        boolean bLeerCuentaAcr = false;
	        boolean bLeidoIdAcr = false;
	        boolean bLeidaCuentaAcr = false;
	    	
	    	try 
	        {			    	     
	
		    	lectura:
		    	while (xmlsr.hasNext()) {           		        
		    		
		        	int eventType = xmlsr.next();
		        	
		            switch(eventType){
		            
		                case XMLStreamConstants.START_ELEMENT:                                        		                	
		                	
		                	tag = xmlsr.getLocalName();
		                	
		                	// Any of the three recognised root elements sets the norm to ADEUDOS;
		                	// other roots leave norm and schema unset and are still read.
		                	if (tag.equals("CstmrDrctDbtInitn") || tag.equals("CstmrPmtStsRpt") || tag.equals("CstmrPmtRvsl"))
	                		{
		                		dl.setNorma (Normas.ADEUDOS);
		                		
		                		//El esquema dependerá del tipo de fichero que se esté leyendo
		                		
		                		if (tag.equals("CstmrDrctDbtInitn")){
		                			dl.setXsd(ESQUEMA_ADE_PRES);
		                		}else if (tag.equals("CstmrPmtStsRpt")){
		                			dl.setXsd(ESQUEMA_ADE_RECH_DEV);
		                		}else {
		                			dl.setXsd(ESQUEMA_ADE_RETR);
		                		}
		                		
	                		}else if (tag.equals("GrpHdr")){
	                        		
	                        	bLeerPresentador = true;
	                        		
	                        }else if (tag.equals("CtrlSum")){
	                        	
	                        	// getElementText leaves the cursor on the matching END_ELEMENT, so
	                        	// the next call to next() moves past it and the END_ELEMENT branch
	                        	// never sees it. It also throws if the element has child elements,
	                        	// which ends reading through the XMLStreamException catch.
	                        	String strAux = xmlsr.getElementText().trim();
	                        	BigDecimal bigAux = null;
	                        	
	                        	try{
	                        		
	                        		bigAux = new BigDecimal(strAux);
	                        		
	                        	}catch(NumberFormatException nfe){
	                        		// Only OK is raised to WARN, so a WARN never replaces an error
	                        		// code that was already set.
	                        		if(error == Codes.OK) error = Codes.WARN;
	                        		textoError += "El importe total " + strAux + " no tiene un formato válido.";
	                        		
	                        		FileValidationsTO fileValid = new FileValidationsTO();
	                        		fileValid.setKey("CtrlSum");
	                        		fileValid.setTotal (strAux);
	                        		lstValidations.add(fileValid);
	                        	}
	                        	
	                        	if (bigAux != null)
	                        	{
	                        	    // A CtrlSum outside both the header and a payment block is
	                        	    // read but dropped. For example, a GrpHdr CtrlSum of "150.00"
	                        	    // becomes importeTotalLeido and is checked at the end of the
	                        	    // document.
	                        	    if (bLeerPresentador){
	                        		    importeTotalLeido = bigAux;
	                        	    }else if (bLeerPago){
	                        		    importeTotalPagoLeido = bigAux;
	                        	    }
	                        	}
	                        	
	                		}else if (tag.equals("InitgPty")){
	                    		
	                    		bLeerIdPres = true;
	                    		
	                    		
	                    	}else if (tag.equals("Id") && (bLeerIdPres || bLeerIdAcr)) {//Registramos sólo el id del presentador o del acreedor
	                    		
	                    		
	                    		try{            		
	                        					                        		
	        						// The presenter Id has no "already read" flag, so each Id
	        						// inside InitgPty overwrites the last one. The creditor Id
	        						// relies on pago having been created by the enclosing payment
	        						// block.
	        						String aux = xmlsr.getElementText();
	        						
	        						if(bLeerIdPres){
	        							dl.setIdPresentador(aux);
	        						}else if (bLeerIdAcr && !bLeidoIdAcr){
	        							pago.setIdFiguraPago(aux);
	        							bLeidoIdAcr = true;
	        						}       					
	                        		
	                        	}catch (XMLStreamException ex){
	                        		
	                        	}
	                    		
	                    	}else if (tag.equals("PmtInf")||tag.equals("OrgnlPmtInfAndSts")||tag.equals("OrgnlPmtInfAndRvsl")) {
	                		
	                		// Each block gets a fresh Pago bound to dl, and the per-block flags
	                		// are cleared so the first creditor Id and IBAN of this block are
	                		// taken.
	                		pago = dl.new Pago();
	                		
	                		bLeerPago = true;
	                		bLeidaCuentaAcr = false;
	                		bLeidoIdAcr = false;
	                		
	                	}else if (tag.equals("CdtrSchmeId")){
	                		
	                		bLeerIdAcr = true;
	                		
	                	}else if (tag.equals("NbOfTxs")){
	                		
	                		// Works like CtrlSum: an unparsable count stays at -1 and is not
	                		// stored, so only the format warning is recorded.
	                		String strAux = xmlsr.getElementText().trim();
	                		long auxLong = -1;
	                		
	                		try{
	                			
	                			auxLong = Long.parseLong(strAux);
	                			
	                		}catch(NumberFormatException nfe){
	                			if(error == Codes.OK) error = Codes.WARN;
	                			textoError += "El número de operaciones " + strAux + " no tiene un formato válido. ";
	                			
	                			FileValidationsTO fileValid = new FileValidationsTO();
                        		fileValid.setKey("NbOfTxs");
                        		fileValid.setTotal (strAux);
                        		lstValidations.add(fileValid);
	                		}
	                		
	                		if (auxLong != -1){
	                			if (bLeerPresentador){
	                				numOperacionesTotalLeido = auxLong;
	                			}else if (bLeerPago){
	                				numOperacionesTotalPagoLeido = auxLong;
	                			}
	                		}
	                		
	                	}else if (tag.equals("CdtrAcct")){
	                		
	                		bLeerCuentaAcr = true;
	                		
	                	}else if (tag.equals("IBAN") && bLeerCuentaAcr && !bLeidaCuentaAcr){
	                		
	                		String iban = xmlsr.getElementText().trim();
	                		
	            			// An invalid IBAN still becomes the block's account; it only adds a
	            			// WARN and a validation entry.
	            			if (! ValidaIBAN.validaIBAN(iban))
	            			{
	            				if(error == Codes.OK) error = Codes.WARN;
	                			textoError += "El nº de cuenta " + iban + " no es válido. ";
	                			
	                			FileValidationsTO fileValid = new FileValidationsTO();
                        		fileValid.setKey("IBAN");
                        		fileValid.setTotal (iban);
                        		lstValidations.add(fileValid);
	            			}				                                		
	                		
	                		pago.setCuenta(iban);
	                		bLeidaCuentaAcr = true;
	                		
	                		
	                	}else if(tag.equals("InstdAmt") || tag.equals("RvsdInstdAmt")){
	                		
	                		// The currency is overwritten by each amount, so dl ends up with the
	                		// Ccy of the last amount read.
	                		dl.setMoneda(xmlsr.getAttributeValue(null, "Ccy"));
	                		
	                		String straux = xmlsr.getElementText().trim();
	                		BigDecimal aux = null;
	                		
	                		try {
	                			
	                			aux = new BigDecimal(straux);
	                			
							} catch (NumberFormatException nfe) {
								// OK or WARN is raised to ERROR_FICHERO. Breaking out of the
								// labelled loop skips END_DOCUMENT, so payments, totals and
								// validations are never stored. That is why the error text is set
								// here, and the outer finally still stores the code.
								if(error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_FICHERO;
								textoError += "El importe " + straux + " no tiene un formato válido. ";
								dl.setLiteralError(textoError);
								//Importe erróneo: se deja de leer el fichero
								break lectura;
							}
	                		
	                		// aux is never null at this point, because a parse failure has already
	                		// left the loop.
	                		if (aux != null)
	                		{	
	                			if( aux.compareTo(importeMayorTmp)>0){
	                				importeMayorTmp = aux;
	                			}
	                			
	                			//Ahora ir sumando para el total:
	                			importeTotalPagoCalculado = importeTotalPagoCalculado.add(aux);
	                			importeTotalCalculado = importeTotalCalculado.add(aux);
	                		}
	                		
	                		// Each amount element counts as one operation. Example: a block with
	                		// 10.00 and 5.50 ends with a block sum of 15.50 and a count of 2,
	                		// which are then compared with that block's CtrlSum and NbOfTxs.
	                		numOperacionesTotalPagoCalculado++;
	                		numOperacionesTotalCalculado++;
	                	}
	                	
	                break;
	                
		            case XMLStreamConstants.END_ELEMENT:
		            	
		                tag = xmlsr.getLocalName();
		                
		                // Clearing these flags on their end tags keeps later CtrlSum, NbOfTxs, Id
		                // and IBAN elements from being taken as header, presenter or creditor
		                // values.
		                if (tag.equals("GrpHdr")){
	                		
	                		bLeerPresentador = false;
	                		
	                	}else if (tag.equals("InitgPty")){
	                		
	                		bLeerIdPres = false;
	                		
	                	}else if (tag.equals("CdtrSchmeId")){
	                		
	                		bLeerIdAcr = false;
	                		
	                	}else if (tag.equals("CdtrAcct")){
	                		
	                		bLeerCuentaAcr = false;
	                	}else if (tag.equals("PmtInf")||tag.equals("OrgnlPmtInfAndSts")||tag.equals("OrgnlPmtInfAndRvsl")) {
		    			
	                		bLeerPago = false;
	                		
	                		// The block stores the computed number of operations, not the NbOfTxs
	                		// it declares.
	                		pago.setNMovimientos(numOperacionesTotalPagoCalculado);
		                	       		                		
	                		pagos.add(pago);
		                	
		                	// pagos.size() is read after the add, so it is the 1-based block
		                	// number. Example: declared 3 but computed 2 in the first block gives
		                	// "Pago 1: ... (3) ... (2)" and a validation entry with index 1.
		                	if (numOperacionesTotalPagoLeido != -1 && (numOperacionesTotalPagoLeido!= numOperacionesTotalPagoCalculado) ) {

		                		if(error == Codes.OK) error = Codes.WARN;
	                			textoError += "Pago " + pagos.size() + ": el número total de operaciones del bloque de pago informado (" 
	                   		  		+numOperacionesTotalPagoLeido +") no coincide con el calculado ("+ numOperacionesTotalPagoCalculado +"). ";
	    		                
	    		                FileValidationsTO fileValid = new FileValidationsTO();
	    		                fileValid.setKey("NbOfTxs");
	    		                fileValid.setIndex(pagos.size());
	    		                fileValid.setTotal (String.valueOf(numOperacionesTotalPagoLeido));
	                			fileValid.setCalculated (String.valueOf(numOperacionesTotalPagoCalculado));

	                			lstValidations.add(fileValid);
		                	}
		                	
		                	// compareTo ignores scale, so a declared 15.5 matches a computed
		                	// 15.50.
		                	if (importeTotalPagoLeido.compareTo(new BigDecimal(-1)) != 0 && (importeTotalPagoLeido.compareTo(importeTotalPagoCalculado) != 0)) {
		                			

		                		if(error == Codes.OK) error = Codes.WARN;
	                			textoError += "Pago " + pagos.size() + ": el importe total del bloque de pago informado (" 
	                   		  		+importeTotalPagoLeido +") no coincide con el calculado ("+ importeTotalPagoCalculado +"). ";
	    		                
	    		                FileValidationsTO fileValid = new FileValidationsTO();
	    		                fileValid.setKey("CtrlSum");
	    		                fileValid.setIndex(pagos.size());
	    		                fileValid.setTotal (String.valueOf(importeTotalPagoLeido));
	                			fileValid.setCalculated (String.valueOf(importeTotalPagoCalculado));

	                			lstValidations.add(fileValid);
		                	}
		                	
		                	// The per-block values start again, the read ones as not given, so the
		                	// next block is checked only against the totals it declares itself.
		                	importeTotalPagoCalculado = new BigDecimal(0);   
		                	numOperacionesTotalPagoCalculado = 0;
		                	importeTotalPagoLeido = new BigDecimal(-1);
		                	numOperacionesTotalPagoLeido = -1;
	                	}
	                	
		                
		                break;

		                
		            case XMLStreamConstants.END_DOCUMENT:
		                
		            	// The payments gathered so far are copied into an array in reading order,
		            	// and the count stored in dl matches that array's length.
		            	DatosLeidos.Pago[] pagosBis = new DatosLeidos.Pago[SafeList.safeListPago(pagos).size()]; 
		        		for(int nP = 0; nP < SafeList.safeListPago(pagos).size(); nP++)
		        		{
		        			pagosBis[nP] = pagos.get(nP);
		        		}
		        		dl.setNPagos(SafeList.safeListPago(pagos).size());
		        		dl.setPagos(pagosBis);
		        		dl.setImporteTotal(importeTotalCalculado);
		        		
		        		
		        		// File-level checks run only when the header declared a value; each
		        		// mismatch adds a WARN and an entry with no index.
		        		if (numOperacionesTotalLeido != -1 && (numOperacionesTotalLeido!= numOperacionesTotalCalculado) ) {
		                
		                	if(error == Codes.OK) error = Codes.WARN;
		                	textoError += "El número total de operaciones del fichero informado (" + numOperacionesTotalLeido +") no coincide con el calculado ("+ numOperacionesTotalCalculado + "). ";
		                	
		                	FileValidationsTO fileValid = new FileValidationsTO();
		                	fileValid.setKey("NbOfTxs");
		                	fileValid.setTotal (String.valueOf(numOperacionesTotalLeido));
		                	fileValid.setCalculated (String.valueOf(numOperacionesTotalCalculado));
		                	
		                	lstValidations.add(fileValid);
		                }
		        		
		        		if (importeTotalLeido.compareTo(new BigDecimal(-1)) != 0 && (importeTotalLeido.compareTo(importeTotalCalculado) != 0)) {

		                	if(error == Codes.OK) error = Codes.WARN;
		                	textoError += "El importe total del fichero informado (" + importeTotalLeido +") no coincide con el calculado ("+ importeTotalCalculado + "). ";
		                	
		                	FileValidationsTO fileValid = new FileValidationsTO();
		                	fileValid.setKey("CtrlSum");
		                	fileValid.setTotal (String.valueOf(importeTotalLeido));
		                	fileValid.setCalculated (String.valueOf(importeTotalCalculado));

		                	lstValidations.add(fileValid);
		                 
		                }
		        		
		        		// Every field set from here on reaches dl only when the document end is
		        		// reached normally.
		        		dl.setImporteMayor(importeMayorTmp);
		        		
		        		dl.setError(error);
		        		dl.setLiteralError(textoError);
		        		dl.setLstValidationsTO(lstValidations);
		        		
		        		break;
		            		            		
		            }
		    	}
		    	
	    	}catch(XMLStreamException xse){
	    		// A malformed document raises OK or WARN to ERROR_FICHERO. If this happens before
	    		// END_DOCUMENT, the payments and the error text are not stored.
	    		if(error == Codes.OK || error == Codes.WARN) error = Codes.ERROR_FICHERO;
				LOG.error(error.getMensaje(), xse);
	    	}finally{
	    		// Closes only the StAX reader; the stream and the InputStreamReader are closed by
	    		// the try-with-resources.
	    		xmlsr.close();
        	}  
	         
        }catch (Exception e){
        	// Any other failure, including opening the file or an unknown charset, replaces the
        	// code set so far with ERROR_ABRIR_ENTRADA.
        	error = Codes.ERROR_ABRIR_ENTRADA;
        	LOG.error(error.getMensaje(), e);
        } finally {
        	// The final code is written on every path, including the early stop on a bad amount.
        	dl.setError(error);
        }

	}
	
	/**
	 * Returns null until LeeDatosADE has run at least once.
	 */
	public DatosLeidos getDatosLeidos(){
        return dl;
    }
	
}
