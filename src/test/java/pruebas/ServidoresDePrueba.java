/*
 * Lets every test class share one server process. arrancar starts it at most once per JVM and
 * treats anything that accepts a connection on the CRM port as already running. lineaRecibida
 * polls the files that process appends to.
 */
package pruebas;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * Starts the stand-ins of stubs/Servidores.java once per test run, or reuses ones that already
 * answer, and reads what they received under target/stubs/.
 */
public class ServidoresDePrueba {

	private static final int PUERTO_CRM = 38101;
	private static boolean enMarcha = false;

	public static synchronized void arrancar() throws Exception {
		if (enMarcha || responde()) {
			enMarcha = true;
			return;
		}
		Files.createDirectories(Paths.get("target"));
		// The JVM's own java launcher runs the single source file stubs/Servidores.java, so tests
		// must run from the project root.
		Process servidores = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/Servidores.java").redirectErrorStream(true).redirectOutput(new File("target/stubs-salida.txt")).start();
		// Only a process started here is destroyed at exit; a reused one keeps running.
		Runtime.getRuntime().addShutdownHook(new Thread(servidores::destroy));
		long limite = System.currentTimeMillis() + 60_000;
		while (!responde()) {
			// Stops waiting at once if the process has exited, and otherwise after 60 seconds.
			if (!servidores.isAlive() || System.currentTimeMillis() > limite) {
				throw new IllegalStateException("Los stand-ins no arrancan; ver target/stubs-salida.txt");
			}
			Thread.sleep(200);
		}
		enMarcha = true;
	}

	private static boolean responde() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", PUERTO_CRM), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The first line of target/stubs/&lt;fichero&gt; that contains the text, waiting up to 5 seconds for it. */
	public static Optional<String> lineaRecibida(String fichero, String texto) throws Exception {
		Path ruta = Paths.get("target", "stubs", fichero);
		long limite = System.currentTimeMillis() + 5_000;
		// The file may not exist before the first write, and do-while reads it at least once even
		// after the deadline.
		do {
			List<String> lineas = Files.exists(ruta) ? Files.readAllLines(ruta, StandardCharsets.UTF_8) : List.of();
			Optional<String> linea = lineas.stream().filter(l -> l.contains(texto)).findFirst();
			if (linea.isPresent()) {
				return linea;
			}
			Thread.sleep(100);
		} while (System.currentTimeMillis() < limite);
		return Optional.empty();
	}
}
