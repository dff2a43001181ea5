/*
 * Checks MetricadMgr and LogMetricad through their output. It covers the XML line built for a
 * message, user, type and elapsed time, and the encrypted post that reaches the CRM's
 * /log/metricad/enviar/ only for an open session. It also checks the geographic data for the
 * public IP and that the properties load.
 */
package utils.metricad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import constantes.TipoLog;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import pruebas.ServidoresDePrueba;
import utils.Dencrypt;
import webServices.SessionWebServicesAltenor;

class MetricadMgrTest {

	@BeforeAll
	static void arrancarServidores() throws Exception {
		ServidoresDePrueba.arrancar();
	}

	@Test
	void elLogLlevaElMensajeSuTipoYElTiempoEnSegundos() throws Exception {
		MetricadMgr metricad = MetricadMgr.getInstance();
		// Entering 3.5 seconds earlier and expecting total="3" means whole seconds are truncated,
		// not rounded.
		metricad.setEntraEnOpcion(System.currentTimeMillis() - 3_500);
		metricad.calcularTiempoOpcion();

		// An apostrophe, quotes, angle brackets and an ampersand check that the XML is escaped:
		// parsing must give back the exact strings.
		metricad.setUsuario("O'Neil <ventas>");
		String xml = metricad.generarStringLog("Abre la ficha \"Tornillo M8\" & <otra>", TipoLog.DEBUG);

		Element log = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getElementsByTagName("logMetricad").item(0);
		assertEquals("Abre la ficha \"Tornillo M8\" & <otra>", log.getAttribute("mensaje"));
		assertEquals("O'Neil <ventas>", log.getAttribute("usuario"));
		assertTrue(xml.contains("tipoLog=\"DEBUG\""), xml);
		assertTrue(xml.contains("total=\"3\""), xml);
	}

	@Test
	void elLogEncriptadoLlegaAlServidorSoloConUnaSesionAbierta() throws Exception {
		SessionWebServicesAltenor sesion = new SessionWebServicesAltenor("TRUNK", "ge", "supervisor", "", "127.0.0.1", "38101");
		sesion.activaSesion();
		new LogMetricad();
		String mensaje = "Error al guardar " + System.nanoTime();
		LogMetricad.log(mensaje, TipoLog.ERROR);

		MetricadMgr.getInstance().enviarXmlMetricad();

		// The server writes each accepted post as the session id, a tab and the post, so the id
		// plus a tab finds this session's line.
		String post = ServidoresDePrueba.lineaRecibida("metricad.txt", sesion.getSesionID() + "\t").orElse("");
		Matcher campoMensaje = Pattern.compile("mensaje=\"([^\"]*)\"").matcher(post);
		assertTrue(campoMensaje.find(), post);
		// Dencrypt uses AES/ECB with a fixed key, so encrypting the same message again gives the
		// same text that was sent.
		assertEquals(Dencrypt.encriptarTexto(mensaje), campoMensaje.group(1));
		assertEquals("", MetricadMgr.getInstance().getMensaje());

		String desconocida = UUID.randomUUID().toString();
		// The server never opened this id, so it refuses the post and the id must not show up in
		// metricad.txt.
		MetricadMgr.getInstance().setIdSesion(desconocida);
		LogMetricad.log(mensaje, TipoLog.ERROR);
		MetricadMgr.getInstance().enviarXmlMetricad();
		Path recibidos = Paths.get("target", "stubs", "metricad.txt");
		assertFalse(Files.readString(recibidos).contains(desconocida));
	}

	@Test
	void losDatosGeograficosSonLosDeLaIpPublica() {
		MetricadMgr metricad = MetricadMgr.getInstance();
		metricad.setGeoData();

		assertEquals("127.0.0.1", metricad.getIpPublica());
		assertEquals("Spain", metricad.getGeoData().pais);
		assertEquals("Vigo", metricad.getGeoData().ciudad);
		assertEquals("42.2406", metricad.getGeoData().latitud);
		assertEquals("-8.7207", metricad.getGeoData().longitud);
	}

	@Test
	void lasPropiedadesSeCargan() {
		new PropertiesMetricad().iniciarPropertiesMetricad();
		assertNotNull(PropertiesMetricad.getPropertiesMetricad());
	}
}
