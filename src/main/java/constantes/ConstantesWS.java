/*
 * Shared string constants: path fragments for web-service and attachment endpoints, the UTF-8
 * charset name, property keys for SOAP messages, and a fixed test session id.
 */
package constantes;

public class ConstantesWS {
	
	public static final String plg_webservices="plg_webservices/";
	public static final String adjuntos="adjuntos";
	public static final String getAdjunto="getadjunto";
	
	public static final String UTF_8="UTF-8";
	
	//Propiedades para el SOAPteam
	public static final String CLAVESTR = "claveStr";
	public static final String FICHERO = "fichero";
	public static final String MD5_CHECK = "md5Check";
	public static final String  SESION_ID = "SesionId";
	public static final String CLAVENUM = "claveNum";
	public static final String SECUENCIA = "secuencia";

	/**
	 * Unlike every other field here it is not final, so any code can reassign it at runtime.
	 */
	public static String sessionidTest="11111111-1111-1111-1111-111111111111";
	
	
	//Propiedades para el SOAP
	public static final String DOMINIO = "dominio";
	public static final String EMPRESA = "empresa";
	public static final String USUARIO = "usuario";

	
		
}
