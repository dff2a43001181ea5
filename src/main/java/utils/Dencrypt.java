package utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encripta los textos del log de Metricad: AES con una clave fija, el resultado en Base64.
 */
public class Dencrypt {

	/**
	 * 16 ASCII characters give 16 bytes, so this is AES-128. A key that is not 16, 24 or 32 bytes
	 * long makes init fail, and that surfaces as IllegalStateException.
	 */
	private static final byte[] CLAVE = "MetricadLogClave".getBytes(StandardCharsets.UTF_8);

	/**
	 * ECB with a fixed key turns the same text into the same output every time. The tests rely on
	 * this when they compare against a fresh call.
	 */
	public static String encriptarTexto(String texto) {
		try {
			Cipher cifrador = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cifrador.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CLAVE, "AES"));
			return Base64.getEncoder().encodeToString(cifrador.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Error al encriptar el texto", e);
		}
	}
}
