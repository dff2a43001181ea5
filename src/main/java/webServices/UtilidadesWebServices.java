/*
 * Builds the query parameters for the two attachment services and turns HTTP error statuses into
 * exceptions. The parameter lists pair entity, key, session id and checksum under the names the
 * server expects. checkResponse runs inside every WebServices.ejecuta variant before that variant
 * reads the body.
 */
package webServices;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpException;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.message.BasicNameValuePair;

public class UtilidadesWebServices {


    /**
     * Parameters for fetching one attachment. The entity goes out under the name "fichero", and
     * claveNum and secuencia identify the exact attachment.
     */
    public static List<NameValuePair> obtenerParametrosDeGetAdjuntos(String claveStr, String claveNum, 
    																 String secuencia, String entidad, String session_ID, 
    																 String md5_check) {
        List<NameValuePair> parametros = new ArrayList<>();
        parametros.add(new BasicNameValuePair("fichero", entidad));
        parametros.add(new BasicNameValuePair("claveStr", claveStr));
        parametros.add(new BasicNameValuePair("SesionId", session_ID));
        parametros.add(new BasicNameValuePair("md5Check", md5_check));
        parametros.add(new BasicNameValuePair("claveNum", claveNum));
        parametros.add(new BasicNameValuePair("secuencia", secuencia));
        return parametros;
    }
    
    /**
     * The first four parameters of the single-attachment list, used to list a record's
     * attachments.
     */
    public static List<NameValuePair> obtenerParametrosDeAdjuntos(String claveStr, String entidad, String session_ID, 
    															  String md5_check) {
        List<NameValuePair> parametros = new ArrayList<>();
        parametros.add(new BasicNameValuePair("fichero", entidad));
        parametros.add(new BasicNameValuePair("claveStr", claveStr));
        parametros.add(new BasicNameValuePair("SesionId", session_ID));
        parametros.add(new BasicNameValuePair("md5Check", md5_check));

        return parametros;
    }
    
    /**
     * Acts only on statuses from 400 through 599; any other status returns without reading the
     * body.
     */
    public static void checkResponse(CloseableHttpResponse response)
            throws HttpException, UnsupportedOperationException, IOException {

        StatusLine statusLine = response.getStatusLine();
        if (statusLine.getStatusCode() >= 400 && statusLine.getStatusCode() <= 599) {
            // Reads the error body as JSON. A body that is not a JSON object makes readValue throw
            // an IOException, so the caller gets that instead of HttpException.
            String mensaje = IOUtils.toString(response.getEntity().getContent(), "UTF-8");

            ObjectMapper objectMapper = new ObjectMapper();
            Reader reader = new StringReader(mensaje);
            ObjectNode node = objectMapper.readValue(reader, ObjectNode.class);

            JsonNode nodoMensaje = node.get("message");
            // With no "message" field, a fixed text is used. For example, a 404 with
            // {"message":"x"} yields "Error en cliente HTTP/1.1 404 Not Found x".
            if (nodoMensaje == null) {
                mensaje = "Error en el buscador";
            } else {
                mensaje = nodoMensaje.asText();
            }
            throw new HttpException(
                    "Error en cliente " + statusLine.toString() + " " + mensaje);
        }
    }



}
