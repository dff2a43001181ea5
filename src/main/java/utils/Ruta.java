package utils;

/**
 * Carpeta de la aplicación, relativa a la carpeta del usuario.
 */
public class Ruta {

	private static final String STR_CARPETA_APLICACION = "altenor";

	public static String obtenerRuta() {
		// This is only a relative name; callers join it to user.home.
		return STR_CARPETA_APLICACION;
	}
}
