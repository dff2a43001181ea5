package utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * Firma MD5 del texto (bytes UTF-8) en 32 caracteres hexadecimales en minúscula.
	 */
	public static String firmaMD5(String texto) throws NoSuchAlgorithmException {
		byte[] resumen = MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8));
		StringBuilder firma = new StringBuilder();
		for (byte b : resumen) {
			// %02x keeps leading zeros and gives two hex digits even for negative bytes: -1
			// becomes ff and 10 becomes 0a.
			firma.append(String.format("%02x", b));
		}
		return firma.toString();
	}
}
