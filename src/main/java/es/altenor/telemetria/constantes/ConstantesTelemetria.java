package es.altenor.telemetria.constantes;

import utils.Ruta;

/**
 * STR_APP and STR_APP_LINUX are both filled by Ruta.obtenerRuta() when the class loads, so the
 * Windows and non-Windows branches in ManagerTelemetria resolve to the same folder.
 */
public class ConstantesTelemetria {


	//Carpeta de la aplicación en Windows
	public static  String STR_APP=obtenerRuta();
	
	//Carpeta de la aplicación en otros sistemas operativos
	public static  String STR_APP_LINUX=obtenerRuta();
	
	//Identifica que el SO es windows
	public static final String STR_WINDOWS="windows";
	
	public static final String STR_TELEMETRIA="telemetria";
	
	//Coge la ruta del usuario (depende de la el usuario que ejecute el proceso)
	public static final String STR_PATH_CARPETA_USUARIO=System.getProperty("user.home"); 
	
	//Nombre del fichero de licencia de telemetría
	public static final String STR_FICHERO_LICENCIA="licenciaTelemetria.rec";
	
	//Fichero con el que se registra las peticiones a telemetría
	/**
	 * Shared by the folder name and the metric file prefix, so renaming it moves both.
	 */
	public static final String STR_FICHERO_TELEMETRIA="telemetria";
	
	
	/**
	 * Runs during static initialisation; if Ruta throws here, the class fails to load.
	 */
	public static String obtenerRuta() {
		return Ruta.obtenerRuta();
	}

	
	

}
