/*
 * Holds one shared record of telemetry fields and turns it into XML for a log server. getInstance
 * hands every caller the same object, so fields set anywhere, such as session, user, company and
 * environment values, persist across events, while tipoLog, mensaje, ruta, ubicacionTraza and
 * total are cleared after each send. setGeoData fills the network and location fields by calling
 * two public HTTP services in order, public IP first because the geolocation URL is built from it.
 * A send goes through enviarXmlMetricad, which builds the encrypted XML with a fresh trace and
 * timestamp, posts it, then resets the per-event fields.
 */
package utils.metricad;

import constantes.TipoLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;
import org.json.XML;

import utils.Dencrypt;
import utils.LogDatisa;

public class MetricadMgr
{

    /**
     * Lazily created by getInstance; the class keeps Java's default public constructor, so an
     * object built directly would not share this state.
     */
    private static MetricadMgr instance;

    /**
     * Location values copied from the geolocation response; all start empty and stay as they were
     * if the lookup fails.
     */
    public static class GeoData
    {
        public String latitud = "";
        public String longitud = "";
        public String ciudad = "";
        public String pais = "";
    }

    private GeoData geoData = new GeoData();
    private String tipoLog = "";
    private String ipServidor = "";
    private String puerto = "";
    private String md5Check = "";
    private String versionCliente = "";
    private String fecha = "";
    private String versionJava = "";
    private String idSesion = "";
    /**
     * Character-shifted copy of idSesion, kept in step with it by setIdSesion and sent in place of
     * the raw id in the encrypted XML.
     */
    private String idSesionEncriptada = "";
    private String dominio = "";
    private String sistemaOperativo = "";
    private String sistemaOperativoVersion = "";
    private String ipPublica = "";
    private String ipPrivada = "";
    private String mensaje = "";
    private String ubicacionTraza = "";
    private String ruta = "";
    private String usuario = "";
    private String empresa = "";

    /**
     * Milliseconds spent in the last option, set by calcularTiempoOpcion; the XML reports it in
     * whole seconds, and generarStringLog and resetearDatos zero it.
     */
    private long total = 0;
    /**
     * Epoch milliseconds when the current option was entered; 0 means no timing is pending.
     */
    private long entraEnOpcion = 0;


    /**
     * Synchronized so concurrent first calls cannot create two instances; the setters and other
     * methods have no locking.
     */
    public synchronized static MetricadMgr getInstance() {
        if (instance == null) {
            instance = new MetricadMgr();
        }
        return instance;
    }


    public String getIpServidor()
    {
        return ipServidor;
    }

    public void setIpServidor(String ipServidor)
    {
        this.ipServidor = ipServidor;
    }

    public String getPuerto()
    {
        return puerto;
    }

    public void setPuerto(String puerto)
    {
        this.puerto = puerto;
    }

    public String getMd5Check()
    {
        return md5Check;
    }

    public void setMd5Check(String md5Check)
    {
        this.md5Check = md5Check;
    }

    public String getTipoLog() {
        return tipoLog;
    }

    public void setTipoLog(String tipoLog) {
        this.tipoLog = tipoLog;
    }

    public GeoData getGeoData() {
        return geoData;
    }

    public void setGeoData(GeoData geoData) {
        this.geoData = geoData;
    }

    public String getVersionCliente() {
        return versionCliente;
    }

    public void setVersionCliente(String versionCliente) {
        this.versionCliente = versionCliente;
    }

    public String getFecha() {
        return fecha;
    }

    /**
     * Stamps local time to the minute, with no seconds or time zone; both XML generators call it
     * so each event carries its own build time.
     */
    public void setFecha()
    {
        // Obtener la fecha y hora actual
        LocalDateTime fechaActual = LocalDateTime.now();

        // Crear un formateador
        DateTimeFormatter formato = DateTimeFormatter.ofPattern("yyyyMMdd'T'HH:mm");

        // Formatear la fecha
        this.fecha = fechaActual.format(formato);
    }


    public String getVersionJava() {
        return versionJava;
    }

    public void setVersionJava(String versionJava) {
        this.versionJava = versionJava;
    }

    public String getIdSesion() {
        return idSesion;
    }

    public String getIdSesionEncriptada() {
        return idSesionEncriptada;
    }

    /**
     * Derives the shifted copy before storing the raw id; a null id throws inside encriptarId and
     * leaves both fields unchanged.
     */
    public void setIdSesion(String idSesion) {
        this.idSesionEncriptada = encriptarId(idSesion);
        this.idSesion = idSesion;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getDominio() {
        return dominio;
    }

    public void setDominio(String dominio) {
        this.dominio = dominio;
    }

    public String getSistemaOperativo() {
        return sistemaOperativo;
    }

    public void setSistemaOperativo(String sistemaOperativo) {
        this.sistemaOperativo = sistemaOperativo;
    }

    public String getSistemaOperativoVersion() {
        return sistemaOperativoVersion;
    }

    public void setSistemaOperativoVersion(String sistemaOperativoVersion) {
        this.sistemaOperativoVersion = sistemaOperativoVersion;
    }

    public String getIpPublica() {
        return ipPublica;
    }

    public void setIpPublica(String ipPublica) {
        this.ipPublica = ipPublica;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getIpPrivada() {
        return ipPrivada;
    }

    public void setIpPrivada(String ipPrivada) {
        this.ipPrivada = ipPrivada;
    }

    public String getUbicacionTraza() {
        return ubicacionTraza;
    }

    public void setUbicacionTraza(String ubicacionTraza){
        this.ubicacionTraza = ubicacionTraza ;
    }

    public String getRuta() {
        return ruta;
    }

    public void setRuta(String ruta) {
        this.ruta = ruta;
    }
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }


    public long getEntraEnOpcion() {
        return entraEnOpcion;
    }


    public void setEntraEnOpcion(long entraEnOpcion) {
        this.entraEnOpcion = entraEnOpcion;
    }

    /**
     * Stores the whole response body, with line breaks dropped, as ipPublica. Any failure is only
     * printed to standard error and leaves the previous value, initially empty, in place.
     */
    public void obtenerIpPublica() {
        try {
            // Realizar la solicitud HTTP a un servicio de IP pública
            String url = "https://api.ipify.org";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

            // Leer la respuesta
            StringBuilder content = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            }

            // Guardar la IP pública
            this.ipPublica = content.toString();
        } catch (Exception e) {
            System.err.println("Error al obtener la IP pública: " + e.getMessage());
        }
    }

    /**
     * The pattern admits only 192.0 followed by two octets of one to three digits, so it lets
     * values up to 999 through and the numeric check then rejects anything above 255; a third
     * octet of 256, for instance, matches the pattern yet returns false. Octets cannot be negative
     * because the pattern allows digits only.
     */
    public static boolean esDireccionValida(String ip) {
        // Expresión regular para validar el formato
        String patron = "^192\\.0\\.([0-9]{1,3})\\.([0-9]{1,3})$";

        // Validar si la dirección IP coincide con el patrón
        if (ip.matches(patron)) {
            // Separar los octetos y verificar que estén en el rango válido (0-255)
            String[] partes = ip.split("\\.");
            int tercerOcteto = Integer.parseInt(partes[2]);
            int cuartoOcteto = Integer.parseInt(partes[3]);

            return tercerOcteto >= 0 && tercerOcteto <= 255 && cuartoOcteto >= 0 && cuartoOcteto <= 255;
        }

        return false; // No coincide con el patrón
    }


    /**
     * Takes the first address, on the first up, non-loopback interface, that is site-local or
     * passes esDireccionValida; the labeled break leaves both loops at that match. Interface order
     * comes from the platform, and if nothing matches or enumeration fails, ipPrivada keeps its
     * earlier value.
     */
    public void obtenerIpPrivada(){

        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            buscar:
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback()) {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();
                        if (address.isSiteLocalAddress() || esDireccionValida(address.getHostAddress())){
                            ipPrivada = address.getHostAddress();
                            break buscar;
                        }
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public void calcularTiempoOpcion() {
        // Calcular el tiempo transcurrido en la opción
        long tiempoEnOpcion = 0L;

        // Only measures when an entry time was recorded; clearing it afterwards makes a repeated
        // call without a new entry do nothing. Example: entraEnOpcion 1000 and current time 6500
        // give total 5500, reported as 5 in the XML.
        if (this.entraEnOpcion != 0L) {
            long tiempoActual = System.currentTimeMillis();
            tiempoEnOpcion = tiempoActual - entraEnOpcion; // Tiempo en milisegundos
            this.total = tiempoEnOpcion;
            entraEnOpcion = 0L;
        }
    }

    /**
     * Adds 2 to each character code and keeps at most the first 100 characters, so "ab1" becomes
     * "cd3" and a 150-character id yields 100 characters.
     */
    private String encriptarId(String idSesion) {
        StringBuilder mensajeModificado = new StringBuilder();

        // Iterar hasta el menor entre la longitud del mensaje y 100 caracteres
        for (int i = 0; i < idSesion.length() && i < 100; i++) {
            char caracterModificado = (char) (idSesion.charAt(i) + 2);
            mensajeModificado.append(caracterModificado);
        }

        return mensajeModificado.toString();
    }

    /**
     * The null check only prints a message and does not stop the request. optString supplies an
     * empty string for any missing key, and any failure is printed while geoData keeps its
     * previous values.
     */
    public void setGeoData() {
        obtenerIpPublica();
        obtenerIpPrivada();

        if (ipPublica == null) {
            System.err.println("Error: la dirección IP está vacía.");
        }

        try {
            // Realizar la solicitud HTTP a un servicio de geolocalización
            String url = "http://ip-api.com/json/" + ipPublica;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");

            // Leer la respuesta
            StringBuilder content = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }
            }

            // Parsear la respuesta JSON usando org.json
            JSONObject response = new JSONObject(content.toString());

            // Establecer los valores en GeoData
            geoData.latitud = response.optString("lat", "");
            geoData.longitud = response.optString("lon", "");
            geoData.ciudad = response.optString("city", "");
            geoData.pais = response.optString("country", "");

        } catch (Exception e) {
            System.err.println("Error al obtener los datos geográficos: " + e.getMessage());
        }
    }

    /**
     * Thread.getStackTrace normally puts its own frame at index 0 and this method at 1, so 3 from
     * generarStringLog names that method's caller, and 5 from generarStringLogEncriptado reaches
     * two frames above enviarXmlMetricad when called through it. An index beyond the array throws
     * before the try block is reached.
     */
    public void setTraza(int nivel)
    {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        StackTraceElement elemento = stackTrace[nivel];

        String nombreClase = elemento.getClassName();
        String nombreMetodo = elemento.getMethodName();
        int numeroLinea = elemento.getLineNumber();
        try
        {
            this.ubicacionTraza = "[" + nombreClase + "]" + ": " + nombreMetodo + ", linea: " + numeroLinea;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Unlike generarStringLogEncriptado, this first overwrites tipoLog and mensaje from its
     * arguments. Zeroing total after the XML is built makes each measured time appear in only one
     * plain XML string.
     */
    public String generarStringLog(String mensaje, TipoLog tipoLog)
    {
        this.tipoLog = tipoLog.toString();
        this.mensaje = mensaje;

        // Obtener la información de la traza (clase, método y línea de código)
        setTraza(3);

        // Obtener la fecha y hora actual
        setFecha();

        String xml = crearXmlMetricad();

        if (total != 0)
        {
            total = 0;
        }
        return xml;
    }

    /**
     * Uses whatever tipoLog and mensaje are already stored and leaves total as is;
     * enviarXmlMetricad clears it afterwards through resetearDatos.
     */
    public String generarStringLogEncriptado()
    {
        setTraza(5);

        // Obtener la fecha y hora actual
        setFecha();

        String xml = crearXmlMetricadEncriptado();
        return xml;
    }

    /**
     * Clears only per-event fields; session, identity, environment, IP and geo values remain for
     * the next event, and entraEnOpcion is untouched so a running timer survives.
     */
    public void resetearDatos()
    {
        this.tipoLog = "";
        this.mensaje = "";
        this.ubicacionTraza = "";
        this.ruta = "";
        this.total = 0;
    }

    /**
     * Every value goes through XML.escape except fecha, whose format yields only digits, 'T' and
     * ':'. total uses integer division, so 5500 ms prints as 5 and 999 ms as 0.
     */
    public String crearXmlMetricad() {


        return "<?xml version=\"1.0\"?>" +
                "<submit>" +
                    "<logMetricad ip=\"" + XML.escape(this.ipPublica) + "\" " +
                                "ipPrivada=\"" + XML.escape(this.ipPrivada) + "\" " +
                                "pais=\"" + XML.escape(this.geoData.pais) + "\" " +
                                "ciudad=\"" + XML.escape(this.geoData.ciudad) + "\" " +
                                "latitud=\"" + XML.escape(this.geoData.latitud) + "\" " +
                                "longitud=\"" + XML.escape(this.geoData.longitud) + "\" " +
                                "fecha=\"" + fecha + "\" " +
                                "sistemaOperativo=\"" + XML.escape(this.sistemaOperativo) + "\" " +
                                "sistemaOperativoVersion=\"" + XML.escape(this.sistemaOperativoVersion) + "\" " +
                                "versionJava=\"" + XML.escape(this.versionJava) + "\" " +
                                "versionCliente=\"" + XML.escape(this.versionCliente) + "\" " +
                                "dominio=\"" + XML.escape(this.dominio) + "\" " +
                                "idSesion=\"" + XML.escape(this.idSesion) + "\" " +
                                "usuario=\"" + XML.escape(this.usuario) + "\" " +
                                "empresa=\"" + XML.escape(this.empresa) + "\" " +
                                "ruta=\"" + XML.escape(this.ruta) + "\" " +
                                "ubicacionTraza=\"" + XML.escape(this.ubicacionTraza) + "\" " +
                                "total=\"" + String.valueOf(this.total/1000) + "\" " +
                                "mensaje=\"" + XML.escape(this.mensaje) + "\" " +
                                "tipoLog=\"" + XML.escape(this.tipoLog) + "\"" +
                                "></logMetricad>" +
                  "</submit>";
    }

    /**
     * Same attributes in the same order as crearXmlMetricad, but each value goes through
     * Dencrypt.encriptarTexto instead of XML.escape, and idSesion carries the shifted
     * idSesionEncriptada rather than the raw id.
     */
    public String crearXmlMetricadEncriptado() {
        return "<?xml version=\"1.0\"?>" +
                "<submit>" +
                "<logMetricad ip=\"" + Dencrypt.encriptarTexto(this.ipPublica) + "\" " +
                "ipPrivada=\"" + Dencrypt.encriptarTexto(this.ipPrivada) + "\" " +
                "pais=\"" + Dencrypt.encriptarTexto(this.geoData.pais) + "\" " +
                "ciudad=\"" + Dencrypt.encriptarTexto(this.geoData.ciudad) + "\" " +
                "latitud=\"" + Dencrypt.encriptarTexto(this.geoData.latitud) + "\" " +
                "longitud=\"" + Dencrypt.encriptarTexto(this.geoData.longitud) + "\" " +
                "fecha=\"" + Dencrypt.encriptarTexto(fecha) + "\" " +
                "sistemaOperativo=\"" + Dencrypt.encriptarTexto(this.sistemaOperativo) + "\" " +
                "sistemaOperativoVersion=\"" + Dencrypt.encriptarTexto(this.sistemaOperativoVersion) + "\" " +
                "versionJava=\"" + Dencrypt.encriptarTexto(this.versionJava) + "\" " +
                "versionCliente=\"" + Dencrypt.encriptarTexto(this.versionCliente) + "\" " +
                "dominio=\"" + Dencrypt.encriptarTexto(this.dominio) + "\" " +
                "idSesion=\"" + Dencrypt.encriptarTexto(this.idSesionEncriptada) + "\" " +
                "usuario=\"" + Dencrypt.encriptarTexto(this.usuario) + "\" " +
                "empresa=\"" + Dencrypt.encriptarTexto(this.empresa) + "\" " +
                "ruta=\"" + Dencrypt.encriptarTexto(this.ruta) + "\" " +
                "ubicacionTraza=\"" + Dencrypt.encriptarTexto(this.ubicacionTraza)  + "\" " +
                "total=\"" + Dencrypt.encriptarTexto(String.valueOf(this.total/1000)) + "\" " +
                "mensaje=\"" + Dencrypt.encriptarTexto(this.mensaje) + "\" " +
                "tipoLog=\"" + Dencrypt.encriptarTexto(this.tipoLog) + "\"" +
                "></logMetricad>" +
                "</submit>";
    }

    /**
     * The raw session id and md5Check travel URL-encoded in the query string, while the encrypted
     * XML goes as the form field post. Success is judged only by the response body containing OK.
     * An IOException during the request is logged rather than thrown, and releaseConnection runs
     * either way.
     */
    public void enviarXmlMetricad() throws IOException
    {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("sesionId", idSesion);
        parameters.put("md5Check", md5Check);
        // ipServidor and puerto must be set beforehand; with their empty defaults the URL has no
        // host or port.
        PostMethod post = new PostMethod("http://" + ipServidor + ":" + puerto + "/log/metricad/enviar/?" + getParamsString(parameters));
        try
        {
            post.addParameter("post", generarStringLogEncriptado());
            HttpClient httpclient = new HttpClient();
            httpclient.executeMethod(post);
            LogDatisa.getLoggerAplicacion().info(post.getResponseBodyAsString());
            if (post.getResponseBodyAsString().contains("OK"))
            {
                LogDatisa.getLoggerAplicacion().info("Log enviado al metricad con exito");
            }
            else
            {
                LogDatisa.getLoggerAplicacion().error("Error al enviar log al Metricad: " + post.getResponseBodyAsString());
            }
        }
        catch (IOException e)
        {
            LogDatisa.getLoggerAplicacion().error(e);
        }
        finally
        {
            post.releaseConnection();
        }
        // Runs after both a success and a logged failure, so per-event fields do not carry over
        // from a completed attempt; it is skipped if building the URL throws.
        resetearDatos();
    }

    /**
     * Encodes each key and value as UTF-8 form data and joins pairs with &; HashMap gives no fixed
     * pair order. Example: sesionId "a b" and md5Check "x" yield sesionId=a+b&md5Check=x or the
     * reverse.
     */
    public static String getParamsString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"))
                    .append("&");
        }
        // Eliminar el último "&" sobrante
        String resultString = result.toString();
        // Drops the trailing & left by the loop; an empty map gives an empty string.
        return resultString.length() > 0 ? resultString.substring(0, resultString.length() - 1) : resultString;
    }
}
