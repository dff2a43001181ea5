/*
 * Provides HTTP GET helpers built on Apache HttpClient, plus a lookup that fetches a record's
 * first image attachment. obtenerImagenDeEntidadMaestro takes the host, port, session id and
 * checksum from an activated SessionWebServicesAltenor. It calls the "adjuntos" service, picks the
 * first image element, then calls "getadjunto" for it; both replies are parsed from XML by
 * ejecutaServicioRest. Every ejecuta variant passes the response through
 * UtilidadesWebServices.checkResponse, so 4xx and 5xx responses become HttpException, and only
 * status 200 returns content.
 */
package webServices;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

import lanveNor.adjuntos.adjuntosXML;
import lanveNor.adjuntos.element;
import lanveNor.adjuntos.vAdjuntos;
import lanveNor.getadjunto.GetadjuntoXML;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import utils.LogDatisa;

public class WebServices {

    /**
     * The result is empty when the session is inactive, when there are no attachments, when no
     * image element exists, or when any exception is thrown. The record id is sent as claveStr.
     */
    public static Optional<GetadjuntoXML> obtenerImagenDeEntidadMaestro(String idArticulo,String entidad, SessionWebServicesAltenor wsPlg){
		LogDatisa.getLoggerAplicacion().info(" init obtenerImagenDeArticulo  "+idArticulo);
    	if(!wsPlg.isEstaActivada()) { return Optional.empty(); }
    	try {
	    	    adjuntosXML adjunto = ejecutaServicioRest("plg_webservices/", "adjuntos", wsPlg.getServidorDeSeguridadIP(),
	                    wsPlg.getPuertoIP(), UtilidadesWebServices.obtenerParametrosDeAdjuntos(idArticulo, entidad, wsPlg.getSesionID(), wsPlg.getMd5Check()), 
	                    adjuntosXML.class);
	    	    vAdjuntos adjuntos = adjunto.getvAdjuntos();
	    	    if(adjuntos == null)  {
	    	    	LogDatisa.getLoggerAplicacion().info(" Sin adjuntos el artículo  "+idArticulo);
	    	    
	    	    }else {
	    	    	// The claveStr, claveNum and secuencia of the chosen element, not the record
	    	    	// id, identify the attachment to download.
	    	    	Optional<element> elemento = adjunto.getvAdjuntos().obtenerPrimeraImagen();
	    	    	if(elemento.isPresent()) {
	    	    		 return Optional.of(ejecutaServicioRest("plg_webservices/", "getadjunto", wsPlg.getServidorDeSeguridadIP(),
	    	    				 wsPlg.getPuertoIP(), UtilidadesWebServices.obtenerParametrosDeGetAdjuntos(elemento.get().getClaveStr(), 
	    	    						 elemento.get().getClaveNum(), elemento.get().getSecuencia(), entidad, wsPlg.getSesionID(), wsPlg.getMd5Check()),
	    	    				 GetadjuntoXML.class));
	    	    	}
	    	    }
    	}catch (Exception e ) {
    		// Every failure, including HTTP errors and XML parse errors, is logged here and ends
    		// in an empty result.
    		LogDatisa.getLoggerAplicacion().error("Error al obtener la imagen del artículo ", e);
    	}
    	LogDatisa.getLoggerAplicacion().info(" finaliza obtenerImagenDeArticulo  "+idArticulo);
    	return Optional.empty();
    }
    private static <T> T ejecutaServicioRest(String urlBase, String servicio, String ip, String puerto,
                                             List<NameValuePair> parametros, Class<T> tipo) throws ClientProtocolException, URISyntaxException,
            IOException, HttpException {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("http").setHost(ip).setPort(Integer.parseInt(puerto)).setPath(urlBase + servicio)
                .setParameters(parametros);

        String body = WebServices.ejecuta(builder);

        JacksonXmlModule xmlModule = new JacksonXmlModule();
        // With the default wrapper disabled, repeated elements that have no enclosing list element
        // can bind to list properties.
        xmlModule.setDefaultUseWrapper(false);
        ObjectMapper objectMapper = new XmlMapper(xmlModule);

        return objectMapper.readValue(body, tipo);
    }

    /**
     * Ejecuta una url proporcionada en un builder y enviando las credenciales.
     *
     * @param builder
     * @param provider
     * @return El contenido recibido en texto
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     * @throws HttpException
     */
    static String ejecuta(URIBuilder builder, CredentialsProvider provider)
            throws URISyntaxException, IOException, ClientProtocolException, HttpException {
        HttpEntity responseEntity;
        CloseableHttpResponse response;
        // Each call builds a new client that answers authentication challenges from the given
        // provider.
        CloseableHttpClient httpClient = HttpClients.custom().setDefaultCredentialsProvider(provider).build();
        HttpGet getBusqueda = new HttpGet(builder.build());
        LogDatisa.getLoggerAplicacion().info("Haciendo llamada a: " + getBusqueda.getURI());
        response = httpClient.execute(getBusqueda);
        responseEntity = response.getEntity();

        // Error statuses throw here, so the else branch below only handles other non-200 statuses,
        // such as 204 or redirects.
        UtilidadesWebServices.checkResponse(response);

        if (response.getStatusLine().getStatusCode() == 200) {
            // Reads the whole body as text, releases the entity and closes the response before
            // returning.
            String body = EntityUtils.toString(responseEntity);
            EntityUtils.consume(responseEntity);
            response.close();
            return body;
        } else {
            throw new IOException(IOUtils.toString(responseEntity.getContent(), "UTF-8"));
        }
    }

    /**
     * Realiza una consulta en un cliente autenticado.
     *
     * @param builder
     * @param httpClient
     * @return El contenido recibido en texto
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     * @throws HttpException
     */
    static String ejecuta(URIBuilder builder, CloseableHttpClient httpClient)
            throws URISyntaxException, IOException, ClientProtocolException, HttpException {
        HttpEntity responseEntity;
        CloseableHttpResponse response;

        // Uses a client owned by the caller, which keeps any login state and is closed by the
        // caller.
        HttpGet getBusqueda = new HttpGet(builder.build());
        LogDatisa.getLoggerAplicacion().info("Haciendo llamada a: " + getBusqueda.getURI());
        response = httpClient.execute(getBusqueda);
        responseEntity = response.getEntity();
        UtilidadesWebServices.checkResponse(response);

        if (response.getStatusLine().getStatusCode() == 200) {
            String body = EntityUtils.toString(responseEntity);
            EntityUtils.consume(responseEntity);
            response.close();

            return body;
        } else {
            throw new IOException(IOUtils.toString(responseEntity.getContent(), "UTF-8"));
        }
    }

    /**
     * Realiza una consulta en un cliente autenticado.
     *
     * @param builder
     * @param httpClient
     * @return El contenido recibido en bytes
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     * @throws HttpException
     */
    static HttpEntity ejecutaYDevuelveBytes(URIBuilder builder, CloseableHttpClient httpClient)
            throws URISyntaxException, IOException, ClientProtocolException, HttpException {
        HttpEntity responseEntity;
        CloseableHttpResponse response;

        HttpGet getBusqueda = new HttpGet(builder.build());
        LogDatisa.getLoggerAplicacion().info("Haciendo llamada a: " + getBusqueda.getURI());
        response = httpClient.execute(getBusqueda);
        responseEntity = response.getEntity();
        UtilidadesWebServices.checkResponse(response);

        // The entity is returned unread and open; the caller must consume its content to release
        // the connection.
        if (response.getStatusLine().getStatusCode() == 200) {
            LogDatisa.getLoggerAplicacion().info("Finalizada llamada a: " + getBusqueda.getURI());
            return responseEntity;
        } else {
            throw new IOException(IOUtils.toString(responseEntity.getContent(), "UTF-8"));
        }
    }

    /**
     * Ejecuta una url sin autentificar.
     *
     * @param builder
     * @return El contenido recibido en texto
     * @throws URISyntaxException
     * @throws IOException
     * @throws ClientProtocolException
     * @throws HttpException
     */
    static String ejecuta(URIBuilder builder)
            throws URISyntaxException, IOException, ClientProtocolException, HttpException {
        HttpEntity responseEntity;
        CloseableHttpResponse response;
        // Default client with no credentials; the session handshake and ejecutaServicioRest both
        // go through this variant.
        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet getBusqueda = new HttpGet(builder.build());
        LogDatisa.getLoggerAplicacion().info("Haciendo llamada a: " + getBusqueda.getURI());
        response = httpClient.execute(getBusqueda);
        responseEntity = response.getEntity();

        UtilidadesWebServices.checkResponse(response);

        if (response.getStatusLine().getStatusCode() == 200) {
            String body = EntityUtils.toString(responseEntity);
            EntityUtils.consume(responseEntity);
            response.close();

            return body;
        } else {
            response.close();
            throw new IOException(IOUtils.toString(responseEntity.getContent(), "UTF-8"));
        }
    }
   
  
}
