package lanveNor.adjuntos;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.Arrays;
import java.util.Optional;

public class vAdjuntos {
	
	/**
	 * With wrapping off, repeated element tags sit directly under vAdjuntos without an extra
	 * wrapper tag.
	 */
	@JacksonXmlElementWrapper(localName = "element", useWrapping = false) 
	private element[] element;
	
		
	public vAdjuntos() {
	}

	public element[] getElement() {
		return element;
	}

	@Override
	public String toString() {
		return "vAdjuntos [element=" + Arrays.toString(element) + "]";
	}

	public void setElement(element[] element) {
		this.element = element;
	}

	public vAdjuntos(element[] element) {
		super();
		this.element = element;
	}
	
	/**
	 * En este método se coge la primera imagen (tipo "2") que se encuentre en el response
	 * @return
	 */
	public Optional<element> obtenerPrimeraImagen() {
		// A vAdjuntos holding no element tags leaves the array unset, and then there is no image.
		for (int i=0;element != null && i<element.length;i++) {
			 element elem = element[i];
			// An element with no tipo attribute is skipped.
			if ("2".equals(elem.getTipo())) return Optional.of(elem);
		}
		
		return Optional.empty();
		
	}

}
