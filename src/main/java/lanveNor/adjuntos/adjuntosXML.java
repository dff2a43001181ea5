/*
 * Jackson XML mapping of a root element named response. The attributes hayMas, resultado and
 * descripcion fill the three string fields. The nested vAdjuntos child maps to the vAdjuntos type,
 * which holds the repeated attachment element entries.
 */
package lanveNor.adjuntos;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "response")
public class adjuntosXML {
	/**
	 * All three attributes are kept as strings, so flags and codes arrive as text and any checks
	 * must compare strings.
	 */
	@JacksonXmlProperty(localName = "hayMas", isAttribute = true)
	private String hayMas;
	@JacksonXmlProperty(localName = "resultado", isAttribute = true)
	private String resultado;
	@JacksonXmlProperty(localName = "descripcion", isAttribute = true)
	private String descripcion;
	@JacksonXmlProperty(localName = "vAdjuntos") 
	private vAdjuntos vAdjuntos;
	
	

	
	public adjuntosXML(String hayMas, String resultado, String descripcion, vAdjuntos vAdjuntos) {
		super();
		this.hayMas = hayMas;
		this.resultado = resultado;
		this.descripcion = descripcion;
		this.vAdjuntos = vAdjuntos;
	}
	/**
	 * Jackson uses this empty constructor and then fills the fields when reading XML.
	 */
	public adjuntosXML() {
	}
	@Override
	public String toString() {
		// The nested vAdjuntos prints its whole element array, so this string grows with the
		// number of attachments.
		return "adjuntosXML [hayMas=" + hayMas + ", resultado=" + resultado + ", descripcion=" + descripcion
				+ ", vAdjuntos=" + vAdjuntos + "]";
	}
	public String getHayMas() {
		return hayMas;
	}
	public void setHayMas(String hayMas) {
		this.hayMas = hayMas;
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
	public vAdjuntos getvAdjuntos() {
		return vAdjuntos;
	}
	public void setvAdjuntos(vAdjuntos vAdjuntos) {
		this.vAdjuntos = vAdjuntos;
	}
	


}
