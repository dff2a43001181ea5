/*
 * Jackson XML maps the root element response onto this class. It reads resultado, descripcion,
 * nombre and contenido as attributes of that element, not as child elements. With no setters,
 * Jackson writes the annotated private fields directly, and callers only read them through the
 * getters.
 */
package lanveNor.getadjunto;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * Respuesta de plg_webservices/getadjunto: el nombre del fichero adjunto y su contenido en Base64.
 */
@JacksonXmlRootElement(localName = "response")
public class GetadjuntoXML {
	@JacksonXmlProperty(localName = "resultado", isAttribute = true)
	private String resultado;
	@JacksonXmlProperty(localName = "descripcion", isAttribute = true)
	private String descripcion;
	@JacksonXmlProperty(localName = "nombre", isAttribute = true)
	private String nombre;
	@JacksonXmlProperty(localName = "contenido", isAttribute = true)
	private String contenido;

	/**
	 * Jackson needs this no-argument constructor to create the object before it fills the fields.
	 */
	public GetadjuntoXML() {
	}
	@Override
	public String toString() {
		return "GetadjuntoXML [resultado=" + resultado + ", descripcion=" + descripcion + ", nombre=" + nombre
				+ ", contenido=" + contenido + "]";
	}
	public String getResultado() {
		return resultado;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public String getNombre() {
		return nombre;
	}
	public String getContenido() {
		return contenido;
	}
}
