package com.qualadex.editran.FicherosPlanos;

import com.qualadex.editran.utilidades.Codes;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Lectura {
	private static final Log LOGGER = LogFactory.getLog(Lectura.class);
	private static String strIdTrozo = "==Trozo==";
	public Lectura(){
		
	}
	
	/**
	 * Returns up to longRegistro characters, starting with strTrozoPendiente. Returns null at end
	 * of input if only blanks were read, or on a runtime failure; an I/O error is thrown.
	 */
	public static String leerRegistro (Reader reader, String encoding, String strTrozoPendiente, int longRegistro) throws IOException {
		String strRegistro = "";
		long numChars = -1;
		try {
			StringWriter writer = new StringWriter();
			
			if(strTrozoPendiente.length()>0) writer.append(strTrozoPendiente);
			//En un primer lugar recogeremos el siguiente registro
				   do {
				    // Asks only for what is still missing after conversion. With longRegistro 72,
				    // a first read of a line break plus 71 characters shrinks to 71, so the next
				    // pass asks for 1 more.
				    numChars = IOUtils.copyLarge(reader, writer, 0, longRegistro - strRegistro.length());
				    strRegistro = CambiaCaracteres(writer.toString(), encoding);
				    if (numChars == 0) {
				    	if (strRegistro.trim().isEmpty()) return null; else break;
				    }
				    // A line break past the start has become the marker, so the record ends early.
				    if (strRegistro.indexOf(strIdTrozo) > 0) break;
				  } while (strRegistro != null && strRegistro.length() < longRegistro);
				   
				   if (numChars == 0) {
					   if (strRegistro.trim().isEmpty()) return null; 
				   }
		}catch(RuntimeException e) {
			return null;
		}

	  
	  //devuelvo el registro leido
	  return strRegistro;
	}

	/**
	 * A CR or LF in the first two characters is dropped. Later breaks become strIdTrozo. A blank
	 * result gives null.
	 */
	private static String CambiaCaracteres(String input, String encoding){
		String output = input;
		int i=-1;
		boolean bTrozo = false;
		
		//Reemplazo Retorno de carro o linefeed al inicio
			if (((i = output.indexOf('\r')) > -1 && i < 2) || 
					((i = output.indexOf('\n')) > -1 && i < 2)){
				String inicio = output.substring(0, Math.min(2, output.length()));
				output = inicio.replaceFirst("\r", "").replaceFirst("\n", "") + output.substring(inicio.length());
			}	
		
		//Reemplazo Retor de carro por cadena a reemplazar
			i = output.indexOf('\r');
			if ( i > 1)
			{
				output = output.replaceAll("\r", strIdTrozo);
				bTrozo = true;
			} 
		
		//Reemplazo Linefeed por cadena a reemplazar,
		//en caso de que anteriormente se haya encontrado un \r se suprimira
			i = output.indexOf('\n');	
			if ( i > 1)
			{
				if(bTrozo)
				{
					output = output.replaceAll("\n", "");
				} else
				{
					output = output.replaceAll("\n", strIdTrozo);
				}
			} 

		// Null (00) y Substitute (1A) Char, no interpretadas desde Java
		if (encoding != null)
			try {
				output = output.replaceAll(new String(new byte[]{0}, encoding), " ").replaceAll(new String(new byte[]{26}, encoding), " ");
			} catch (UnsupportedEncodingException e) {
				LOGGER.error(Codes.ERROR_ENCODING.getMensaje(), e.getCause());
			}

		//Si cadena vacia, devuelvo null
			if (output.trim().isEmpty()) 
				return null;
			else
				return output;
	}
	
}
