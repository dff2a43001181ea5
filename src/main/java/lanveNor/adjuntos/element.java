/*
 * One attachment entry inside vAdjuntos. Each of its eight properties is read from an XML
 * attribute of the same name, and all of them are kept as plain strings with no parsing or checks.
 * vAdjuntos.obtenerPrimeraImagen scans these entries and returns the first one whose tipo equals
 * "2".
 */
package lanveNor.adjuntos;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class element {
	/**
	 * Held as text, so a value such as 0042 keeps its leading zeros.
	 */
	@JacksonXmlProperty(localName = "claveNum", isAttribute = true)
	private String claveNum;
	@JacksonXmlProperty(localName = "claveStr", isAttribute = true)
	private String claveStr;
	@JacksonXmlProperty(localName = "descripcion", isAttribute = true)
	private String descripcion;
	/**
	 * The date is stored exactly as received, with no date parsing.
	 */
	@JacksonXmlProperty(localName = "fecha", isAttribute = true)
	private String fecha;
	@JacksonXmlProperty(localName = "fichero", isAttribute = true)
	private String fichero;
	@JacksonXmlProperty(localName = "nombre", isAttribute = true)
	private String nombre;
	@JacksonXmlProperty(localName = "secuencia", isAttribute = true)
	private String secuencia;
	/**
	 * Matched against "2" exactly, so a value such as "02" or " 2" does not count as an image.
	 */
	@JacksonXmlProperty(localName = "tipo", isAttribute = true)
	private String tipo;
	
	
	@Override
	public String toString() {
		// A field with no attribute prints as null.
		return "element [claveNum=" + claveNum + ", claveStr=" + claveStr + ", descripcion=" + descripcion + ", fecha="
				+ fecha + ", fichero=" + fichero + ", nombre=" + nombre + ", secuencia=" + secuencia + ", tipo=" + tipo
				+ "]";
	}
	/**
	 * The arguments follow the field order. Since all eight are strings, a call that swaps two of
	 * them still compiles.
	 */
	public element(String claveNum, String claveStr, String descripcion, String fecha, String fichero, String nombre,
			String secuencia, String tipo) {
		super();
		this.claveNum = claveNum;
		this.claveStr = claveStr;
		this.descripcion = descripcion;
		this.fecha = fecha;
		this.fichero = fichero;
		this.nombre = nombre;
		this.secuencia = secuencia;
		this.tipo = tipo;
	}
	
	/**
	 * Jackson calls this empty constructor and then fills the fields through the setters.
	 */
	public element()
	{
		
	}
	
	public String getClaveNum() {
		return claveNum;
	}
	public void setClaveNum(String claveNum) {
		this.claveNum = claveNum;
	}
	public String getClaveStr() {
		return claveStr;
	}
	public void setClaveStr(String claveStr) {
		this.claveStr = claveStr;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public String getFecha() {
		return fecha;
	}
	public void setFecha(String fecha) {
		this.fecha = fecha;
	}
	public String getFichero() {
		return fichero;
	}
	public void setFichero(String fichero) {
		this.fichero = fichero;
	}
	public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getSecuencia() {
		return secuencia;
	}
	public void setSecuencia(String secuencia) {
		this.secuencia = secuencia;
	}
	/**
	 * Returns null when the attribute is absent, and obtenerPrimeraImagen then skips the entry.
	 */
	public String getTipo() {
		return tipo;
	}
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
	


}
