/*
 * Command-line entry point that reads one file, or each plain file directly inside a folder,
 * through LeeFichero and reports what was extracted. main checks the arguments and picks the
 * encoding and output mode, then calls TrataFichero once per file. In FF mode the report goes to a
 * file named f.t in the working directory; otherwise it goes to standard output.
 */
package com.qualadex.editran.DatosFicheros;

import com.qualadex.editran.utilidades.Codes;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Test {
	private static final Log LOG = LogFactory.getLog(Test.class);


	/**
	 * Set to OK at the start of main and to ERROR_NUM_PARAMETROS when the argument count is bad;
	 * nothing shown reads it afterwards.
	 */
	public static Codes errCode;



	public static void main(String[] args) throws XMLStreamException, IOException{

        File fileFolder;
        Character chLenguaje;
        String strEncoding = null;         // Juego de Caracteres del fichero.
        boolean bLlamaFF=false;

		errCode = Codes.OK;

		// A single argument is acted on only when it is -h or -v, and any other lone argument
		// returns silently. Zero arguments, or more than four, log the count error.
		if( args.length < 2 || args.length > 4){
			if( args.length == 1 ){
				if( args[0].contentEquals("-h") ) ModoUso();
				else if( args[0].contentEquals("-v") ) Version();
			}
			else{
				errCode = Codes.ERROR_NUM_PARAMETROS;
				LOG.error(errCode.getMensaje());
			}
			return;
		}else{
			// Only the first character of the second argument is kept, so 'ASCII' is read as 'A'.
			chLenguaje = args[1].charAt(0);
			for( int nA = 0; nA < args.length; nA++ ) System.out.println(args[nA]);
			if( args.length > 2){
				// A third argument other than FF is taken as the encoding. FF may come third (no
				// encoding) or fourth, so 'file A Cp1252 FF' gives encoding Cp1252 in FF mode.
				if( !args[2].contentEquals("FF") ) strEncoding = args[2];
				if( args[2].contentEquals("FF") || ( args.length > 3 && args[3].contentEquals("FF") ) ) bLlamaFF = true;
			}

		}

		fileFolder = new File(args[0]);
		if ( fileFolder.isDirectory() ) {
			// Subfolders are skipped and not searched.
			for (final File fileEntry : fileFolder.listFiles())
				if (!fileEntry.isDirectory()) TrataFichero(fileEntry.getPath(), chLenguaje, strEncoding, bLlamaFF);
		}
		else TrataFichero(args[0], chLenguaje, strEncoding, bLlamaFF);

	}

	private static void ModoUso(){
		System.out.println("EditranData.jar 1.4 (Qualadex)");
		System.out.println("Utilidad para obtener ciertos datos de los ficheros de Transferencias, Adeudos, Confirming y AEB43.");
		System.out.println("Los datos obtenidos se utilizan desde: ");
		System.out.println("     - Editran (control de facturación).");
		System.out.println("     - Editran Signature Services (verificación de firmas con bastanteo).");
		System.out.println("     - EditranFF open (integración de los ficheros).");
		System.out.println("Modo de uso:");
		System.out.println("     java -jar EditranData.jar [Ruta completa del fichero] [A|E] [Encoding] FF");
		System.out.println("Donde:");
		System.out.println("     - [Ruta completa del fichero] es la correspondiente al fichero del que se van a obtener los datos. Parámetro obligatorio.");
		System.out.println("     - [A|E] indica el lenguaje de la máquina: A si es Ascii o E si es Ebcdic. Parámetro obligatorio.");
		System.out.println("     - [Encoding] es el juego de caracteres del fichero. Si no se indica (es opcional), se aplica el que tenga la máquina por defecto.");
		System.out.println("     - FF es un parámetro solo para llamadas desde EditranFF Windows, en cuyo caso es obligatorio.");
	}

	private static void Version(){
            System.out.println("EditranData.jar 1.4 (Qualadex)");
	}

	private static void TrataFichero(String filePath, Character chLenguaje, String strEncoding, boolean bLlamaFF) throws XMLStreamException, IOException{

		File ficheroResultado;

        PrintWriter writer;

        // f.t is opened on every call and in both modes, so it is emptied each time; in folder
        // mode it keeps only the last file's report.
        ficheroResultado = new File("f.t");
        ficheroResultado.setWritable(true);
        writer = new PrintWriter( ficheroResultado );

		LeeFichero lf = new LeeFichero(filePath, chLenguaje, strEncoding);
        if( bLlamaFF )  writer.println( lf.getError().getMensaje() );
        else System.out.println( lf.getError().getMensaje() );

		DatosLeidos[] dls = lf.getDatosLeidos();

		// With no results, f.t is closed holding at most the status line.
		if( dls == null ){
                  writer.close();
		    	return;
		}

		int i = 0;

		// Null entries are skipped without advancing the counter, so 'Fichero' numbers count only
		// non-null results.
		for( DatosLeidos dlAux: dls ){

		    if(dlAux != null){

		        if( bLlamaFF ){

                    writer.print( "Fichero : "+(i+1)+"\n");

                    if( dlAux.getError() != Codes.OK ) {
                        writer.println( dlAux.getLiteralError() );
                        writer.println( dlAux.getError().getMensaje() );
                    }
                    // Under ERROR_FICHERO only the error lines appear; any other status, OK
                    // included, also prints the full extracted data.
                    if( dlAux.getError() != Codes.ERROR_FICHERO )   writer.println( dlAux.toString() );

		        }else {
                    System.out.print( "Fichero : "+(i+1)+"\n");

                    if( dlAux.getError() != Codes.OK ) {
                        System.out.println( dlAux.getLiteralError() );
                        System.out.println( dlAux.getError().getMensaje() );
                    }
                    if( dlAux.getError() != Codes.ERROR_FICHERO )   System.out.println( dlAux.toString() );
		        }

    			i++;
		    }

        } // for dls



		writer.close();
	}

}
