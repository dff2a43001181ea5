/*
 * Tests the CRM web-service client against the local CRM on port 38101. It covers opening a
 * session, fetching a record's first image as Base64, and choosing the first image in an
 * attachment list. sesionAbierta asserts OK, so each test that uses it starts with an open
 * session.
 */
package webServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Optional;

import lanveNor.adjuntos.element;
import lanveNor.adjuntos.vAdjuntos;
import lanveNor.getadjunto.GetadjuntoXML;

import org.apache.http.HttpException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pruebas.ServidoresDePrueba;

class WebServicesTest {

	@BeforeAll
	static void arrancarServidores() throws Exception {
		ServidoresDePrueba.arrancar();
	}

	private static SessionWebServicesAltenor sesionAbierta() throws Exception {
		SessionWebServicesAltenor sesion = new SessionWebServicesAltenor("TRUNK", "ge", "comercial", "Ventas2026", "127.0.0.1", "38101");
		assertEquals("OK", sesion.activaSesion().getResultado());
		return sesion;
	}

	@Test
	void laSesionSeAbreYUnaPasswordErroneaDaElMensajeDelServidor() throws Exception {
		assertTrue(sesionAbierta().isEstaActivada());

		SessionWebServicesAltenor erronea = new SessionWebServicesAltenor("TRUNK", "ge", "comercial", "otra", "127.0.0.1", "38101");
		// A wrong password changes the MD5 signature, so the server answers 401 Firma incorrecta,
		// which activaSesion must raise as an HttpException naming both.
		HttpException error = assertThrows(HttpException.class, erronea::activaSesion);
		assertTrue(error.getMessage().contains("401") && error.getMessage().contains("Firma incorrecta"), error.getMessage());
		assertFalse(erronea.isEstaActivada());
	}

	@Test
	void laPrimeraImagenDeUnRegistroLlegaEnBase64YSinImagenNoHayNada() throws Exception {
		SessionWebServicesAltenor sesion = sesionAbierta();

		Optional<GetadjuntoXML> imagen = WebServices.obtenerImagenDeEntidadMaestro("ARTADRI", "4", sesion);
		assertEquals("foto.svg", imagen.get().getNombre());
		// The expected content is the Base64 of the same file the server reads for this record.
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/crm/4/ARTADRI/foto.svg"))),
				imagen.get().getContenido());

		// A record without an image and an unknown record both give an empty Optional, not an
		// exception.
		assertFalse(WebServices.obtenerImagenDeEntidadMaestro("ARTSINFOTO", "4", sesion).isPresent());
		assertFalse(WebServices.obtenerImagenDeEntidadMaestro("NOEXISTE", "4", sesion).isPresent());
	}

	@Test
	void laPrimeraImagenSaltaLosAdjuntosSinTipoYSinElementosNoHayImagen() {
		// The element with a null last argument has no type and is skipped, so the first image is
		// the second element.
		element sinTipo = new element("0", "A", "d", "f", "4", "sin.txt", "1", null);
		element imagen = new element("0", "A", "d", "f", "4", "foto.png", "2", "2");
		assertEquals(imagen, new vAdjuntos(new element[] { sinTipo, imagen }).obtenerPrimeraImagen().get());
		assertFalse(new vAdjuntos().obtenerPrimeraImagen().isPresent());
	}
}
