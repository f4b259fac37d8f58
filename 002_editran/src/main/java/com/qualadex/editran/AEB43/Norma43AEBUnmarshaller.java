package com.qualadex.editran.AEB43;

import com.qualadex.editran.AEB43.beans.InformeNorma43;
import com.qualadex.editran.AEB43.beans.RegCabeceraCuenta;
import com.qualadex.editran.AEB43.beans.RegCompConcepto;
import com.qualadex.editran.AEB43.beans.RegCompEquivalencia;
import com.qualadex.editran.AEB43.beans.RegPrincipalMovimiento;
import com.qualadex.editran.AEB43.beans.RegistrosCuenta;
import com.qualadex.editran.AEB43.beans.RegistrosMovimiento;
import com.qualadex.editran.AEB43.exception.ServiceException;
import com.qualadex.editran.utilidades.Codes;
import com.qualadex.editran.utilidades.ManejoFicheros;
import com.qualadex.editran.utilidades.Parametros;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lee un fichero de la norma AEB 43 registro a registro y lo convierte en un InformeNorma43.
 * El orden y la validez de cada registro los deciden las clases de registro; aqui solo se elige
 * la clase por el codigo de registro, se guarda el error mas grave y se montan los beans.
 */
public class Norma43AEBUnmarshaller {

	private static final Log LOGGER = LogFactory.getLog(Norma43AEBUnmarshaller.class);

	private Codes error = Codes.OK;

	/**
	 * Abre el fichero (ordinario o dataset z/OS), lo decodifica con charset (el de la maquina si
	 * es null) y lo lee en registros de 80 caracteres, con o sin saltos de linea entre ellos.
	 * Las excepciones que lanzan los registros llegan tal cual al llamante.
	 */
	public InformeNorma43 unmarshall(String fichero, TipoValidacion tipoValidacion, Parametros.Lenguaje lenguaje, String charset)
			throws IOException, ServiceException, UnmarshallException {
		error = Codes.OK;
		Charset juego = (charset == null) ? Charset.defaultCharset() : Charset.forName(charset);
		InputStream entrada;
		try {
			entrada = ManejoFicheros.abrirPlanoLectura(fichero, lenguaje);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException("No se ha podido abrir el fichero: " + fichero, e);
		}
		try (Reader lector = new BufferedReader(new InputStreamReader(new BOMInputStream(entrada), juego))) {
			return leerRegistros(lector, tipoValidacion);
		}
	}

	/**
	 * El error mas grave de los registros leidos: OK, WARN o ERROR_FICHERO.
	 */
	public Codes getError() {
		return error;
	}

	private InformeNorma43 leerRegistros(Reader lector, TipoValidacion tipoValidacion) throws IOException, UnmarshallException {
		InformeNorma43 informe = new InformeNorma43();
		List<RegistrosCuenta> cuentas = new ArrayList<>();
		informe.setRegistrosCuentas(cuentas);

		TipoRegistro tipoAnterior = null;
		Modalidad modalidad = Modalidad.Modalidad1;
		int secuenciaComplemento = 0;
		int linea = 0;

		// Cuenta y movimiento en curso: solo se abren con registros aceptados.
		RegCabeceraCuenta cabeceraCuenta = null;
		List<RegistrosMovimiento> movimientos = null;
		RegPrincipalMovimiento principal = null;
		List<RegCompConcepto> conceptos = null;
		RegCompEquivalencia equivalencia = null;

		String sRegistro;
		while ((sRegistro = leerRegistro(lector)) != null) {
			linea++;
			String codigo = sRegistro.substring(0, Math.min(2, sRegistro.length()));
			TipoRegistro tipo;

			switch (codigo) {
			case RegistroCabeceraFichero.CODIGO_REGISTRO_CABECERA_FICHERO: {
				tipo = TipoRegistro.CABECERA_ARCHIVO;
				RegistroCabeceraFichero registro = new RegistroCabeceraFichero();
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea)) {
					informe.setRegCabeceraFichero(registro.toBean());
				}
				break;
			}
			case RegistroCabeceraCuenta.CODIGO_REGISTRO_CABECERA: {
				tipo = TipoRegistro.CABECERA_CUENTA;
				RegistroCabeceraCuenta registro = new RegistroCabeceraCuenta();
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea)) {
					cabeceraCuenta = registro.toBean();
					movimientos = new ArrayList<>();
					principal = null;
					modalidad = modalidad(registro.getModalidadInformacion().getValor());
				}
				break;
			}
			case RegistroMovimientoCuenta.CODIGO_REGISTRO_MOVIMIENTOS: {
				tipo = TipoRegistro.MOVIMIENTO_CUENTA;
				if (principal != null) {
					movimientos.add(new RegistrosMovimiento(principal, conceptos, equivalencia));
					principal = null;
				}
				secuenciaComplemento = 0;
				RegistroMovimientoCuenta registro = new RegistroMovimientoCuenta(modalidad, tipoValidacion);
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea) && movimientos != null) {
					principal = registro.toBean();
					conceptos = new ArrayList<>();
					equivalencia = null;
				}
				break;
			}
			case RegistroComplemConcepto.CODIGO_REGISTRO_COMPLEMENTARIO: {
				tipo = TipoRegistro.COMPLEMENTARIO_CONCEPTO;
				secuenciaComplemento++;
				RegistroComplemConceptoGeneral registro = new RegistroComplemConceptoGeneral(secuenciaComplemento);
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea) && principal != null) {
					conceptos.add(registro.toBean());
				}
				break;
			}
			case RegistroComplemEquivImporte.CODIGO_REGISTRO_IMPORTE_EQUIVALENTE: {
				tipo = TipoRegistro.COMPLEMENTARIO_CONCEPTO_EQUIVALENTE_IMPORTE;
				RegistroComplemEquivImporte registro = new RegistroComplemEquivImporte();
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea) && principal != null) {
					equivalencia = registro.toBean();
				}
				break;
			}
			case RegistroFinalCuenta.CODIGO_REGISTRO_FINAL_CUENTA: {
				tipo = TipoRegistro.FINAL_CUENTA;
				RegistroFinalCuenta registro = new RegistroFinalCuenta();
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea) && cabeceraCuenta != null) {
					if (principal != null) {
						movimientos.add(new RegistrosMovimiento(principal, conceptos, equivalencia));
						principal = null;
					}
					cuentas.add(new RegistrosCuenta(cabeceraCuenta, movimientos, registro.toBean()));
					cabeceraCuenta = null;
					movimientos = null;
				}
				break;
			}
			case RegistroFinFichero.CODIGO_REGISTRO_FIN_FICHERO: {
				tipo = TipoRegistro.FIN_FICHERO;
				RegistroFinFichero registro = new RegistroFinFichero();
				if (informar(registro, sRegistro, tipoAnterior, tipo, tipoValidacion, linea)) {
					informe.setRegFinalFichero(registro.toBean());
				}
				break;
			}
			default:
				throw new UnmarshallException(linea, "Linea " + linea + ": el codigo de registro '" + codigo
						+ "' no corresponde a ningun registro de la norma AEB43");
			}
			tipoAnterior = tipo;
		}
		return informe;
	}

	/**
	 * Informa los campos del registro y anota su error, tambien cuando el registro lanza
	 * excepcion. Solo las cabeceras pueden ir al principio del fichero: el resto de registros
	 * necesita el tipo del registro anterior.
	 */
	private boolean informar(Registro registro, String sRegistro, TipoRegistro tipoAnterior, TipoRegistro tipo,
			TipoValidacion tipoValidacion, int linea) throws UnmarshallException {
		if (tipoAnterior == null && tipo != TipoRegistro.CABECERA_ARCHIVO && tipo != TipoRegistro.CABECERA_CUENTA) {
			error = Codes.ERROR_FICHERO;
			throw new UnmarshallException(linea, "Linea " + linea + ": error de orden de los registros."
					+ " El fichero debe empezar por el registro de cabecera de fichero o de cuenta.");
		}
		try {
			boolean valido = registro.informarCampos(sRegistro, tipoAnterior, tipoValidacion);
			if (!valido) {
				LOGGER.warn("Linea " + linea + ": el registro " + tipo + " no es valido y no se tiene en cuenta");
			}
			return valido;
		} finally {
			if (registro.getError().getCodigo() > error.getCodigo()) {
				error = registro.getError();
			}
		}
	}

	/**
	 * Devuelve el siguiente registro: los caracteres hasta un salto de linea o hasta completar la
	 * longitud de registro. Se saltan las lineas vacias y los registros en blanco; null al final.
	 */
	private static String leerRegistro(Reader lector) throws IOException {
		StringBuilder registro = new StringBuilder(Registro.LONGITUD_REGISTRO);
		int c;
		while ((c = lector.read()) != -1) {
			if (c == '\r' || c == '\n') {
				if (registro.toString().trim().isEmpty()) {
					registro.setLength(0);
					continue;
				}
				break;
			}
			registro.append((char) c);
			if (registro.length() == Registro.LONGITUD_REGISTRO) {
				if (!registro.toString().trim().isEmpty()) {
					break;
				}
				registro.setLength(0);
			}
		}
		return registro.toString().trim().isEmpty() ? null : registro.toString();
	}

	/**
	 * Modalidad de informacion de la cabecera de cuenta (1, 2 o 3). Si la cabecera no trae una
	 * valida se toma la 1, la que menos exige a los movimientos.
	 */
	private static Modalidad modalidad(String valor) {
		if (RegistroCabeceraCuenta.MODALIDAD2.equals(valor)) {
			return Modalidad.Modalidad2;
		}
		if (RegistroCabeceraCuenta.MODALIDAD3.equals(valor)) {
			return Modalidad.Modalidad3;
		}
		return Modalidad.Modalidad1;
	}
}
