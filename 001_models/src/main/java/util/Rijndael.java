package util;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifrado Rijndael con bloques de 128 bits (AES), en modo ECB con relleno PKCS5. El cifrado es
 * determinista, de modo que el mismo texto da siempre el mismo resultado y puede compararse (así
 * se comprueba la contraseña del administrador).
 */
public class Rijndael {

	private static final String TRANSFORMACION = "AES/ECB/PKCS5Padding";

	/** Clave por defecto para las contraseñas de la configuración. */
	private static final SecretKey CLAVE_DEFECTO = new SecretKeySpec(
			new byte[] { 0x45, 0x64, 0x69, 0x74, 0x72, 0x61, 0x6E, 0x46,
					0x46, 0x41, 0x64, 0x6D, 0x69, 0x6E, 0x31, 0x37 }, "AES");

	private Rijndael() {
	}

	/**
	 * Cifra con la clave por defecto.
	 * @param datos Datos en claro.
	 * @return Datos cifrados.
	 * @throws GeneralSecurityException Si falla el cifrado.
	 */
	public static byte[] encrypt(byte[] datos) throws GeneralSecurityException {
		return cifrar(Cipher.ENCRYPT_MODE, datos, CLAVE_DEFECTO);
	}

	/**
	 * Descifra con la clave por defecto.
	 * @param datos Datos cifrados.
	 * @return Datos en claro.
	 * @throws GeneralSecurityException Si falla el descifrado.
	 */
	public static byte[] decrypt(byte[] datos) throws GeneralSecurityException {
		return decrypt(datos, CLAVE_DEFECTO);
	}

	/**
	 * Descifra con la clave indicada.
	 * @param datos Datos cifrados.
	 * @param clave Clave AES.
	 * @return Datos en claro.
	 * @throws GeneralSecurityException Si falla el descifrado.
	 */
	public static byte[] decrypt(byte[] datos, SecretKey clave) throws GeneralSecurityException {
		return cifrar(Cipher.DECRYPT_MODE, datos, clave);
	}

	private static byte[] cifrar(int modo, byte[] datos, SecretKey clave) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMACION);
		cipher.init(modo, clave);
		return cipher.doFinal(datos);
	}
}
