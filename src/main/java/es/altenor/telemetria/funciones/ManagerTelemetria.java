package es.altenor.telemetria.funciones;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import es.altenor.telemetria.constantes.ConstantesTelemetria;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import utils.LogDatisa;

/**
 * Sends metrics as raw JSON over TCP port 5045 and builds the licence and metric file paths under
 * the user home folder.
 */
public class ManagerTelemetria {

	private static final String IP_ALTENOR = "203.0.113.13";
	private static final String DNS_ALTENOR="telemetria.example";
	/**
	 * When null, the metric file path is derived from the user home folder; once set, it replaces
	 * that base for every later call.
	 */
	private static String rutaFichero = null;
	
	public static void setRutaFichero(String ruta) {
		rutaFichero=ruta;
	}
	
	/**
	 * En este método se registra la métrica con el valor a logsta.
	 * @param metrica
	 * @param valor
	 * @throws NumberFormatException
	 * @throws Exception
	 */
	public static void registrarAcceso(String metrica, String valor) throws NumberFormatException, Exception {

		//Creamos un objeto JSON para enviarlo a Logsta con la métrica y su valor
		ObjectMapper mapper = new ObjectMapper();
		// A single flat object that carries the metric as its own key next to publicIP.
		ObjectNode nodoMetrica = mapper.createObjectNode();
		
		nodoMetrica.put(metrica, valor);		
		// Makes an outbound HTTP call first, so a metric is only sent when the public IP lookup
		// succeeds.
		nodoMetrica.put("publicIP", getIpPublica());
		
		String jsonInString = mapper.writeValueAsString(nodoMetrica);
		
		LogDatisa.getLoggerAplicacion().info("Valor a enviar al ELK de Ejemplosoft "+jsonInString);
		
		//Enviamos toda la información obtenida al servidor de telemetría
		InetAddress dnsAddress = InetAddress.getByName(DNS_ALTENOR);
		// The host is resolved by DNS on every call; IP_ALTENOR is not read here.
		String ipAltenor = dnsAddress.getHostAddress();
		
		// Plain TCP with no framing or newline: the receiver gets exactly the JSON bytes, and
		// closing the socket ends the message.
		// The socket is closed also when a write throws.
		try (Socket socket = new Socket(ipAltenor, 5045)) {
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			
			// The JSON text is sent as UTF-8 bytes.
			os.write(jsonInString.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
	}
	
	
	/**
	 * En este método se registra la métrica json leída del fichero a logsta.
	 * @param rutaFichero
	 * @throws IOException 
	 */
	public static void registrarMetricaJson(String rutaFichero) throws IOException {
		
		// Reads the whole file into memory as UTF-8; a missing file throws IOException to the
		// caller.
		String content = readFile(rutaFichero, StandardCharsets.UTF_8);
		
		//Comprobamos si el fichero pasado es un JSON válido; si no lo es, no se envía
		if (!isJSONValid(content)) {
			LogDatisa.getLoggerAplicacion().error("El fichero " + rutaFichero + " no contiene un JSON válido, no se envía");
			return;
		}
		
		LogDatisa.getLoggerAplicacion().info("Valor a enviar al ELK de Ejemplosoft "+content);
		
		//Enviamos toda la información obtenida al servidor de telemetría
		InetAddress dnsAddress = InetAddress.getByName(DNS_ALTENOR);
		String ipAltenor = dnsAddress.getHostAddress();
		
		try (Socket socket = new Socket(ipAltenor, 5045)) {
			DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			
			// Sent as UTF-8 bytes, like registrarAcceso.
			os.write(content.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
	}

	/**
	 * Returns the first line of the response, or null if the body is empty.
	 */
	public static String getIpPublica() throws Exception {
		URL whatismyip = new URL("http://checkip.amazonaws.com");
		
		BufferedReader in = null;
		try {

		    in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));

		    String ip = in.readLine(); 
		    return ip;
		} finally {
		    if (in != null) {
		        try {
		            in.close();
		        } catch (IOException e) {
		        	LogDatisa.getLoggerAplicacion().error("Error al obtener la IP ", e);
		        }
		    }
		}
	}
	
	

	/**
	 * En este método se verifica si existe la licencia para poder registrar la métrica
	 * @return
	 */
	public static boolean validarLicenciaTelemetria() {		
		// The licence is judged only by whether the file exists; its content is never read.
		String strFicheroLicencia = obtenerFicheroLicenciaTelemetria();

		//Hay licencia si existe el fichero de licencia
		File ficheroLicencia = new File(strFicheroLicencia);
		
		if (ficheroLicencia.exists()) return true;
		else return false;
		
		
		
	}
	
	
	/**
	 * Método que crea el fichero necesario donde se va a ir almacenando las métricas en formato json.
	 * @param strFichero
	 * @throws IOException
	 */
	private static void crearFichero(String strFichero) throws IOException {
		// If the path has no separator, indx is -1 and substring throws
		// StringIndexOutOfBoundsException.
		int indx=strFichero.lastIndexOf(File.separator);
		String strPathFichero = strFichero.substring(0 ,indx);
		File pathFichero = new File(strPathFichero);
		pathFichero.mkdirs();
		File fichero = new File(strFichero);
		// Returns false without error when the file already exists.
		fichero.createNewFile();
		
	}
	
	/**
	 * En este método se obtiene el fichero de telemetría del profesional, este fichero es donde se encuentran las métricas.
	 * @param sesion
	 * @return
	 */
	private static String obtenerFicheroAccesosTelemetria(String sesion) {
		String strFicheroAccesos;
		
		// With the default base, the telemetria folder is appended twice, for example
		// home/app/telemetria/telemetria_abc.rec when sesion is abc.
		if ( rutaFichero == null ) {
			//Ruta del Usuario
			strFicheroAccesos=ConstantesTelemetria.STR_PATH_CARPETA_USUARIO;
			strFicheroAccesos=strFicheroAccesos.concat(File.separator);
			

			//Segun sea de windows o linux el directorio cambiará.
			if (esSOWindows()) {
				strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP);
				strFicheroAccesos=strFicheroAccesos.concat(File.separator);
			}
			else {
				strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP_LINUX);
				strFicheroAccesos=strFicheroAccesos.concat(File.separator);
			}

			strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_FICHERO_TELEMETRIA);
			
		}
		else {
			strFicheroAccesos = rutaFichero; 
		}

					
		
		//Nombre de fichero
		strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_FICHERO_TELEMETRIA);
		strFicheroAccesos=strFicheroAccesos.concat("_");
		// A null sesion throws NullPointerException.
		strFicheroAccesos=strFicheroAccesos.concat(sesion);
		strFicheroAccesos=strFicheroAccesos.concat(".rec");
		
		return strFicheroAccesos;
	}
	

	/**
	 * En este método se obtiene el fichero de licencia del profesional, este fichero es donde se encuentran las licencias de telemetría.
	 * @return
	 */
	public static String obtenerFicheroLicenciaTelemetria() {	
		
		String strFicheroAccesos=ConstantesTelemetria.STR_PATH_CARPETA_USUARIO;
		strFicheroAccesos=strFicheroAccesos.concat(File.separator);

		
		//Segun sea de windows o linux el directorio cambiará.
		if (esSOWindows()) {
			strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP);
			strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		}
		else {
			strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP_LINUX);
			strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		}

		strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_FICHERO_TELEMETRIA);
		strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_FICHERO_LICENCIA);		
		
		return strFicheroAccesos;
	}
	

	/**
	 * Método que crea la carpeta donde se van a depositar los ficheros de telemetría
	 * @throws IOException
	 */
	public static void crearRutaTelemetria() throws IOException {
		// Builds the same folder that holds the licence file.
		String strFicheroAccesos=ConstantesTelemetria.STR_PATH_CARPETA_USUARIO;
		strFicheroAccesos=strFicheroAccesos.concat(File.separator);

		
		//Segun sea de windows o linux el directorio cambiará.
		if (esSOWindows()) {
			strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP);
			strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		}
		else {
			strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_APP_LINUX);
			strFicheroAccesos=strFicheroAccesos.concat(File.separator);
		}

		strFicheroAccesos=strFicheroAccesos.concat(ConstantesTelemetria.STR_FICHERO_TELEMETRIA);		
				
		File pathFichero = new File(strFicheroAccesos);
		if (!pathFichero.exists()){
			// mkdirs also creates the app folder when it is missing.
			pathFichero.mkdirs();
		}
	}
	

	/**
	 * Devuelve el sistema operativo que se está ejecutando el programa
	 * @return
	 */
	private static String obtenerSO() {
		String SO = System.getProperty("os.name");
		// A missing os.name becomes an empty string, which counts as not Windows.
		if (SO==null) SO=new String(); 
		return SO;
	}
	
	/**
	 * Dice si es el sistema operativo windows o no
	 * @return
	 */
	public static boolean esSOWindows() {
		String operativo = obtenerSO();
		// Matches on the prefix, ignoring case, so "Windows 10" counts as Windows.
		if (operativo.toLowerCase().startsWith(ConstantesTelemetria.STR_WINDOWS)) return true;
		else return false;
	}
	
	
	/**
	 * Con este método validamos que el fichero pasado es un JSON válido
	 * @param jsonInString
	 * @return
	 */
	public static boolean isJSONValid(String jsonInString) {
	    try {
	       final ObjectMapper mapper = new ObjectMapper();
	       // readTree gives a missing node instead of throwing for empty or blank input.
	       return !mapper.readTree(jsonInString).isMissingNode();
	    } catch (IOException e) {
	       return false;
	    }
	}
	
	
	/**
	 * Leer un archivo pasándole una ruta y obteniendo el contenido con la codificación indicada
	 * 
	 * @param path
	 * @param encoding
	 * @return
	 * @throws IOException
	 */
	static String readFile(String path, Charset encoding) throws IOException {
	  byte[] encoded = Files.readAllBytes(Paths.get(path));
	  return new String(encoded, encoding);
	}
	
	
}
