/*
 * Drives ConectorTelemetria.main end to end and checks what the local receiver appends to
 * target/stubs/telemetria.txt. A metric with accents arrives as UTF-8 JSON with publicIP added, a
 * valid JSON file is sent as written while a broken one is not, a missing value prints the option
 * help, and the telemetry folder is created. Each sent name carries System.nanoTime(), so lines
 * left in the appended file by earlier runs don't match.
 */
package es.altenor.telemetria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.altenor.telemetria.funciones.ManagerTelemetria;
import es.altenor.telemetria.principal.ConectorTelemetria;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pruebas.ServidoresDePrueba;

class ConectorTelemetriaTest {

	@BeforeAll
	static void arrancarServidores() throws Exception {
		ServidoresDePrueba.arrancar();
	}

	@Test
	void unaMetricaConAcentoLlegaEnUtf8ConLaIpPublica() throws Exception {
		// lineaRecibida returns the first line containing the text, so a unique name keeps it from
		// finding an older line.
		String metrica = "métrica" + System.nanoTime();
		ConectorTelemetria.main(new String[] { "-idMetrica", metrica, "-valor", "sí" });

		assertEquals("{\"" + metrica + "\":\"sí\",\"publicIP\":\"127.0.0.1\"}",
				ServidoresDePrueba.lineaRecibida("telemetria.txt", metrica).orElse(null));
	}

	@Test
	void unFicheroJsonLlegaComoEstaEscritoYUnoRotoNoLlega() throws Exception {
		long marca = System.nanoTime();
		Path roto = Files.createTempFile("roto", ".json");
		Files.writeString(roto, "{\"roto" + marca + "\": ");
		Path valido = Files.createTempFile("valido", ".json");
		String json = "{\"fichero" + marca + "\": 12, \"nombre\": \"ñandú\"}";
		Files.writeString(valido, json);

		ConectorTelemetria.main(new String[] { "-ficheroConValorJson", roto.toString() });
		// The file and -idMetrica/-valor are given together, and the checks below expect only the
		// file's JSON to be sent.
		ConectorTelemetria.main(new String[] { "-ficheroConValorJson", valido.toString(), "-idMetrica", "ignorada" + marca, "-valor", "1" });

		// Sent after the broken one, so once it has arrived everything before it has too.
		assertEquals(json, ServidoresDePrueba.lineaRecibida("telemetria.txt", "fichero" + marca).orElse(null));
		// Absence is checked on the whole file, since lineaRecibida would wait its full five
		// seconds and then return empty.
		String recibido = Files.readString(Paths.get("target", "stubs", "telemetria.txt"));
		assertFalse(recibido.contains("roto" + marca));
		assertFalse(recibido.contains("ignorada" + marca));
	}

	@Test
	void textoVacioOEnBlancoNoEsJsonValido() {
		assertFalse(ManagerTelemetria.isJSONValid(""));
		assertFalse(ManagerTelemetria.isJSONValid("  \n "));
		assertTrue(ManagerTelemetria.isJSONValid("{\"a\": [1, 2]}"));
	}

	@Test
	void laAyudaListaLasOpcionesEnElLogSiFaltaElValor() {
		// System.out is restored in finally, so later tests print to the console even if main
		// throws.
		PrintStream salidaOriginal = System.out;
		ByteArrayOutputStream salida = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(salida, true, StandardCharsets.UTF_8));
			ConectorTelemetria.main(new String[] { "-idMetrica", "sinValor" });
		} finally {
			System.setOut(salidaOriginal);
		}
		String log = salida.toString(StandardCharsets.UTF_8);
		for (String opcion : new String[] { "idMetrica : Métrica a registrar", "valor : Valor de la métrica a asociar",
				"ficheroConValorJson : Valor En formato json a enviar a logsta", "h : Ayuda" }) {
			assertTrue(log.contains(opcion), opcion + " no está en " + log);
		}
	}

	@Test
	void laCarpetaDeTelemetriaSeCreaConSusPadresYSinFicheroNoHayLicencia() throws Exception {
		Path carpetaAplicacion = Paths.get(System.getProperty("user.home"), utils.Ruta.obtenerRuta());
		if (Files.exists(carpetaAplicacion)) {
			try (Stream<Path> rutas = Files.walk(carpetaAplicacion)) {
				// Reverse order visits children before their parents, so each folder is already
				// empty when File::delete reaches it.
				rutas.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}

		ManagerTelemetria.crearRutaTelemetria();

		assertTrue(Files.isDirectory(carpetaAplicacion.resolve("telemetria")));
		assertEquals(carpetaAplicacion.resolve("telemetria").resolve("licenciaTelemetria.rec").toString(),
				ManagerTelemetria.obtenerFicheroLicenciaTelemetria());
		// The folder was just recreated empty, so there is no licence file to validate.
		assertFalse(ManagerTelemetria.validarLicenciaTelemetria());
	}
}
