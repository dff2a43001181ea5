package utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Da acceso al log de la aplicación (configurado en log4j2.xml).
 */
public class LogDatisa {

	/**
	 * The name must match a logger in log4j2.xml, or root settings apply.
	 */
	private static final Logger LOGGER_APLICACION = LogManager.getLogger("aplicacion");

	public static Logger getLoggerAplicacion() {
		return LOGGER_APLICACION;
	}
}
