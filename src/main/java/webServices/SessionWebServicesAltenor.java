/*
 * Runs the two-step login against the CRM session service and keeps the host, port, session id and
 * MD5 checksum that later calls reuse. activaSesion first calls crearSesion, a plain GET to
 * /sesion/, and reads the "sesionid" and "random" values from its XML reply. It then signs a
 * string built from the user, password, random value and session path, and calls /sesion/<id> with
 * that checksum. The reply is parsed into the nested Sesion data class, the activation flag is
 * set, and the values are copied into the MetricadMgr singleton.
 * WebServices.obtenerImagenDeEntidadMaestro reads sesionID and md5Check, and it returns nothing
 * until this flag is true, so activaSesion must run first.
 */
package webServices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;

import utils.LogDatisa;
import utils.MD5Utils;
import utils.metricad.MetricadMgr;

/**
 * Un objeto de este tipo representa los datos necesarios para comunicarse con
 * los web services del CRM
 *
 */
public class SessionWebServicesAltenor {

    private String dominio;
    private String empresa;
    private String usuario;
    private String password;
    private String servidorDeSeguridadIP;
    private String puertoIP;

    /**
     * Shared path of the session service: it is the path of the first request, it prefixes the
     * session id in the second request, and it is part of the signed string.
     */
    private static String sesionServicio = "/sesion/";
    /**
     * Stays null until activaSesion reads it from the first reply, unless a caller sets it
     * directly.
     */
    private String sesionID;
    /**
     * Checksum computed in activaSesion; attachment requests in WebServices send it again together
     * with sesionID.
     */
    private String md5Check;

    /**
     * Becomes true only once the second session call and its parse both succeed; setActivada can
     * change it without any request.
     */
    private boolean estaActivada = false;

    /**
     * Plain XmlMapper, used only for the final Sesion parse; the first reply is read by a separate
     * mapper with the default wrapper disabled.
     */
    XmlMapper xmlMapper = new XmlMapper();
    private Sesion sesion;

    public void setActivada(boolean activada) {
        estaActivada = activada;
    }

    public Sesion getSesion() {
        return sesion;
    }

    public void setSesion(Sesion sesion) {
        this.sesion = sesion;
    }

    public boolean isEstaActivada() {
        return estaActivada;
    }

    public String getSesionID() {
        return sesionID;
    }

    public void setSesionID(String sesionID) {
        this.sesionID = sesionID;
    }

    public String getMd5Check() {
        return md5Check;
    }

    public void setMd5Check(String md5Check) {
        this.md5Check = md5Check;
    }

    /**
     * Logs in with a fixed domain, company and user and an empty password; the host and port come
     * from the first two arguments or fall back to built-in values. It then requests the first
     * image of one record.
     */
    public static void main(String[] args) throws ClientProtocolException, URISyntaxException, IOException,
            HttpException, NoSuchAlgorithmException {
        SessionWebServicesAltenor ss = new SessionWebServicesAltenor("TRUNK", "ge", "supervisor", "",
                args.length > 0 ? args[0] : "192.0.0.93", args.length > 1 ? args[1] : "38101");
        ss.activaSesion();
        WebServices.obtenerImagenDeEntidadMaestro("ARTADRI", "4", ss);
        System.out.println("Cerco");
    }

    public String getServidorDeSeguridadIP() {
        return servidorDeSeguridadIP;
    }

    public void setServidorDeSeguridadIP(String servidorDeSeguridadIP) {
        this.servidorDeSeguridadIP = servidorDeSeguridadIP;
    }

    public String getPuertoIP() {
        return puertoIP;
    }

    public void setPuertoIP(String puertoIP) {
        this.puertoIP = puertoIP;
    }

    /**
     * Rejects null in any argument but accepts empty strings. The port is not checked here, so a
     * non-numeric port only fails later, in Integer.parseInt, with NumberFormatException.
     */
    public SessionWebServicesAltenor(String dominio, String empresa, String usuario, String password,
            String servidorDeSeguridadIP, String puertoIP) {
        if (dominio == null || empresa == null || usuario == null || password == null
                || servidorDeSeguridadIP == null || puertoIP == null) {
            throw new IllegalArgumentException("No se permiten valores NULL en el constructor");
        }

        this.dominio = dominio;
        this.empresa = empresa;
        this.usuario = usuario;
        this.password = password;
        this.servidorDeSeguridadIP = servidorDeSeguridadIP;
        this.puertoIP = puertoIP;
    }

    /**
     * Leaves every field null. Setters exist only for the host, port, session id, checksum, Sesion
     * and activation flag.
     */
    public SessionWebServicesAltenor() {
    }

    /**
     * Crea una sesión en el CRM. post id sesión no nulo.
     * 
     * @return la sesion activa
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException
     * @throws NoSuchAlgorithmException
     */
    public Sesion activaSesion() throws ClientProtocolException, URISyntaxException, IOException, HttpException,
            NoSuchAlgorithmException {

        // Step one: the unauthenticated reply carries the session id and the random value that
        // must be signed.
        String sesionInicial = crearSesion();
        LogDatisa.getLoggerAplicacion().info(sesionInicial);
        JacksonXmlModule xmlModule = new JacksonXmlModule();
        // The reply is read as a generic tree. If "sesionid" or "random" is missing, get returns
        // null and asText throws NullPointerException before any state changes.
        xmlModule.setDefaultUseWrapper(false);
        ObjectMapper objectMapper = new XmlMapper(xmlModule);
        ObjectNode datosSesionInicialParseado = objectMapper.readValue(sesionInicial, ObjectNode.class);

        this.sesionID = datosSesionInicialParseado.get("sesionid").asText();
        String random = datosSesionInicialParseado.get("random").asText();

        URIBuilder builder = new URIBuilder();
        builder.setScheme("http").setHost(servidorDeSeguridadIP).setPort(Integer.parseInt(puertoIP))
                .setPath(sesionServicio + this.sesionID);

        // Case is fixed before signing: the user is lower-cased, the password upper-cased and the
        // id lower-cased, while random stays as received. For example, user "Supervisor", password
        // "abc", random "R1" and id "XY" give "supervisorABCR1/sesion/xy" followed by the fixed
        // suffix.
        String clave = usuario.toLowerCase() + password.toUpperCase() + random + sesionServicio
                + this.sesionID.toLowerCase() + "SALT_PLACEHOLDER";
        this.md5Check = MD5Utils.firmaMD5(clave);
        List<NameValuePair> parametros = new ArrayList<>();
        parametros.add(new BasicNameValuePair("dominio", dominio));
        parametros.add(new BasicNameValuePair("md5Check", md5Check));
        parametros.add(new BasicNameValuePair("usuario", usuario));
        parametros.add(new BasicNameValuePair("empresa", empresa));

        builder.setParameters(parametros);

        // If this call fails, nothing below runs: metrics are not updated and the session stays
        // inactive, although sesionID and md5Check have already been overwritten.
        String resultado = WebServices.ejecuta(builder);
        // The metrics singleton is updated before the Sesion body is parsed, so a parse failure
        // still leaves these values in MetricadMgr.
        MetricadMgr metricad = MetricadMgr.getInstance();
        metricad.setMd5Check(md5Check);
        metricad.setIpServidor(servidorDeSeguridadIP);
        metricad.setPuerto(puertoIP);
        metricad.setIdSesion(sesionID);

        // A default XmlMapper fails on elements that have no matching Sesion property, and in that
        // case estaActivada is not set.
        sesion = xmlMapper.readValue(resultado, Sesion.class);
        estaActivada = true;
        LogDatisa.getLoggerAplicacion().info(resultado);
        return sesion;
    }

    /**
     * Llama al servicio de sesión de CRM ESM para crear una.
     * 
     * @return el string recibido como respuesta.
     * @throws ClientProtocolException
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException
     */
    public String crearSesion() throws ClientProtocolException, URISyntaxException, IOException, HttpException {
        // Makes no state change and returns the raw reply body.
        URIBuilder builder = new URIBuilder();
        builder.setScheme("http").setHost(servidorDeSeguridadIP).setPort(Integer.parseInt(puertoIP))
                .setPath(sesionServicio);
        return WebServices.ejecuta(builder);
    }

    @Override
    public String toString() {
        return "SessionWebServicesAltenor [dominio=" + dominio + ", empresa=" + empresa + ", usuario=" + usuario
                + ", password=" + password + ", servidorDeSeguridadIP=" + servidorDeSeguridadIP + ", puertoIP="
                + puertoIP + "]";
    }

    /**
     *
     * Objeto de datos que modela una sesión con el servidor.
     *
     */
    public static class Sesion {
        /**
         * Public fields plus getters and setters; Jackson binds reply elements to these properties
         * by name.
         */
        public String versionServidor;
        public String release;
        public String protocolo;
        public String versionCliente;
        public String versionInstalada;
        public String versionMinimaLite;
        public String resultado;
        public String descripcion;

        /**
         * Jackson needs this no-argument constructor to create an instance before it fills the
         * fields.
         */
        public Sesion() {
        }

        public Sesion(String versionServidor, String release, String protocolo, String versionCliente,
                String versionInstalada, String versionMinimaLite, String resultado, String descripcion) {
            this.versionServidor = versionServidor;
            this.release = release;
            this.protocolo = protocolo;
            this.versionCliente = versionCliente;
            this.versionInstalada = versionInstalada;
            this.versionMinimaLite = versionMinimaLite;
            this.resultado = resultado;
            this.descripcion = descripcion;
        }

        public String getVersionServidor() {
            return versionServidor;
        }

        public void setVersionServidor(String versionServidor) {
            this.versionServidor = versionServidor;
        }

        public String getRelease() {
            return release;
        }

        public void setRelease(String release) {
            this.release = release;
        }

        public String getProtocolo() {
            return protocolo;
        }

        public void setProtocolo(String protocolo) {
            this.protocolo = protocolo;
        }

        public String getVersionCliente() {
            return versionCliente;
        }

        public void setVersionCliente(String versionCliente) {
            this.versionCliente = versionCliente;
        }

        public String getVersionInstalada() {
            return versionInstalada;
        }

        public void setVersionInstalada(String versionInstalada) {
            this.versionInstalada = versionInstalada;
        }

        public String getVersionMinimaLite() {
            return versionMinimaLite;
        }

        public void setVersionMinimaLite(String versionMinimaLite) {
            this.versionMinimaLite = versionMinimaLite;
        }

        public String getResultado() {
            return resultado;
        }

        public void setResultado(String resultado) {
            this.resultado = resultado;
        }

        public String getDescripcion() {
            return descripcion;
        }

        public void setDescripcion(String descripcion) {
            this.descripcion = descripcion;
        }
    }
}
