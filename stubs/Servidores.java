/*
 * Stand-ins for the servers the back end calls, which can't be reached here: the telemetry
 * receiver (TCP 5045), the public-IP services checkip.amazonaws.com (HTTP 80) and api.ipify.org
 * (HTTPS 443), the geolocation service ip-api.com (HTTP 80, /json/<ip>) and the CRM server's web
 * services (HTTP, port of the argument, 38101 by default). All listen on 127.0.0.1; stubs/hosts
 * sends the code's host names here. Run from the project root, as root for ports 80 and 443:
 *   java stubs/Servidores.java [puerto CRM]
 * What they receive is written under target/stubs/.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Servidores {

	static final String LOCAL = "127.0.0.1";
	static final Path SALIDA = Path.of("target", "stubs");
	static final Path DATOS_CRM = Path.of("stubs", "crm");
	static final String CLAVE_ALMACEN = "changeit";

	/** Sesiones pedidas a /sesion/: id -> random. */
	static final Map<String, String> sesionesPedidas = new ConcurrentHashMap<>();
	/** Sesiones abiertas en /sesion/<id>: id -> md5Check. */
	static final Map<String, String> sesionesAbiertas = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		int puertoCrm = args.length > 0 ? Integer.parseInt(args[0]) : 38101;
		Files.createDirectories(SALIDA);

		arrancarReceptorTelemetria(5045);

		HttpServer http = HttpServer.create(new InetSocketAddress(LOCAL, 80), 0);
		http.createContext("/", intercambio -> responder(intercambio, 200, direccionDelLlamante(intercambio) + "\n"));
		http.createContext("/json/", Servidores::geolocalizar);
		arrancar(http);

		HttpsServer https = HttpsServer.create(new InetSocketAddress(LOCAL, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(contextoSsl()));
		// api.ipify.org answers the bare address without a trailing newline; this stub adds one
		// and answers on any path.
		https.createContext("/", intercambio -> responder(intercambio, 200, direccionDelLlamante(intercambio) + "\n"));
		arrancar(https);

		HttpServer crm = HttpServer.create(new InetSocketAddress(LOCAL, puertoCrm), 0);
		crm.createContext("/sesion/", Servidores::sesion);
		crm.createContext("/plg_webservices/adjuntos", Servidores::adjuntos);
		crm.createContext("/plg_webservices/getadjunto", Servidores::getadjunto);
		crm.createContext("/log/metricad/enviar/", Servidores::enviarMetricad);
		arrancar(crm);

		System.out.println("Stand-ins en marcha: telemetría 5045, IP pública 80 y 443, geolocalización 80, CRM " + puertoCrm);
	}

	static void arrancar(HttpServer servidor) {
		servidor.setExecutor(Executors.newCachedThreadPool());
		servidor.start();
	}

	// ---- Receptor de telemetría ----

	static void arrancarReceptorTelemetria(int puerto) throws IOException {
		ServerSocket servidor = new ServerSocket(puerto, 50, java.net.InetAddress.getByName(LOCAL));
		Thread hilo = new Thread(() -> {
			while (true) {
				try (Socket conexion = servidor.accept()) {
					String recibido = new String(conexion.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					System.out.println("Telemetría recibida: " + recibido);
					anotar("telemetria.txt", recibido.replaceAll("\\R", " "));
				} catch (IOException e) {
					System.err.println("Error en el receptor de telemetría: " + e);
				}
			}
		});
		hilo.start();
	}

	static synchronized void anotar(String fichero, String linea) throws IOException {
		Files.createDirectories(SALIDA);
		Files.writeString(SALIDA.resolve(fichero), linea + "\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	// ---- IP pública y geolocalización ----

	static String direccionDelLlamante(HttpExchange intercambio) {
		return intercambio.getRemoteAddress().getAddress().getHostAddress();
	}

	/** stubs/geolocalizacion.csv: prefijo;pais;ciudad;latitud;longitud */
	static void geolocalizar(HttpExchange intercambio) throws IOException {
		String ip = intercambio.getRequestURI().getPath().substring("/json/".length());
		for (String linea : Files.readAllLines(Path.of("stubs", "geolocalizacion.csv"), StandardCharsets.UTF_8)) {
			String[] campos = linea.split(";", -1);
			if (linea.startsWith("#") || campos.length < 5 || !ip.startsWith(campos[0])) {
				continue;
			}
			// ip-api.com also returns fields such as countryCode, region, timezone and isp. This
			// stub sends only these six, taken from the first CSV line whose prefix the IP starts
			// with.
			responder(intercambio, 200, "{\"status\":\"success\",\"country\":\"" + campos[1] + "\",\"city\":\"" + campos[2]
					+ "\",\"lat\":" + campos[3] + ",\"lon\":" + campos[4] + ",\"query\":\"" + ip + "\"}");
			return;
		}
		// Any IP without a matching line gets this fail answer here, even one that ip-api.com
		// would locate.
		responder(intercambio, 200, "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + ip + "\"}");
	}

	/** Certificado para api.ipify.org, hecho con keytool; clientes: -Djavax.net.ssl.trustStore=target/stubs/confianza.jks */
	static SSLContext contextoSsl() throws Exception {
		Path almacen = SALIDA.resolve("servidor.p12");
		Path confianza = SALIDA.resolve("confianza.jks");
		if (!Files.exists(almacen) || !Files.exists(confianza)) {
			Files.deleteIfExists(almacen);
			Files.deleteIfExists(confianza);
			Path certificado = SALIDA.resolve("servidor.cer");
			keytool("-genkeypair", "-alias", "api.ipify.org", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=api.ipify.org", "-ext", "SAN=dns:api.ipify.org", "-storetype", "PKCS12",
					"-keystore", almacen.toString(), "-storepass", CLAVE_ALMACEN);
			keytool("-exportcert", "-rfc", "-alias", "api.ipify.org", "-keystore", almacen.toString(), "-storepass", CLAVE_ALMACEN,
					"-file", certificado.toString());
			keytool("-importcert", "-noprompt", "-alias", "api.ipify.org", "-file", certificado.toString(),
					"-storetype", "JKS", "-keystore", confianza.toString(), "-storepass", CLAVE_ALMACEN);
		}
		KeyStore claves = KeyStore.getInstance("PKCS12");
		try (InputStream entrada = new FileInputStream(almacen.toFile())) {
			claves.load(entrada, CLAVE_ALMACEN.toCharArray());
		}
		KeyManagerFactory gestor = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		gestor.init(claves, CLAVE_ALMACEN.toCharArray());
		SSLContext contexto = SSLContext.getInstance("TLS");
		contexto.init(gestor.getKeyManagers(), null, null);
		return contexto;
	}

	static void keytool(String... argumentos) throws Exception {
		List<String> orden = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		orden.addAll(List.of(argumentos));
		Process proceso = new ProcessBuilder(orden).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		if (proceso.waitFor() != 0) {
			throw new IllegalStateException("keytool falló: " + orden);
		}
	}

	// ---- CRM ----

	/** /sesion/ crea una sesión; /sesion/<id> la abre si md5Check es la firma del usuario. */
	static void sesion(HttpExchange intercambio) throws IOException {
		String id = intercambio.getRequestURI().getPath().substring("/sesion/".length());
		if (id.isEmpty()) {
			String nueva = UUID.randomUUID().toString();
			String random = String.valueOf(new java.security.SecureRandom().nextInt(1_000_000_000));
			sesionesPedidas.put(nueva, random);
			responderXml(intercambio, "<sesion><sesionid>" + nueva + "</sesionid><random>" + random + "</random></sesion>");
			return;
		}
		Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
		String random = sesionesPedidas.get(id);
		String password = passwordDe(p.get("dominio"), p.get("empresa"), p.get("usuario"));
		if (random == null) {
			responder(intercambio, 401, "{\"message\": \"Sesion desconocida\"}");
		} else if (password == null) {
			responder(intercambio, 401, "{\"message\": \"Usuario desconocido\"}");
		} else if (!firma(p.get("usuario").toLowerCase() + password.toUpperCase() + random + "/sesion/" + id.toLowerCase()
				+ "SALT_PLACEHOLDER").equals(p.get("md5Check"))) {
			responder(intercambio, 401, "{\"message\": \"Firma incorrecta\"}");
		} else {
			sesionesPedidas.remove(id);
			sesionesAbiertas.put(id, p.get("md5Check"));
			responderXml(intercambio, "<sesion><versionServidor>1.0</versionServidor><release>1</release><protocolo>1</protocolo>"
					+ "<versionCliente>1.0</versionCliente><versionInstalada>1.0</versionInstalada>"
					+ "<versionMinimaLite>1.0</versionMinimaLite><resultado>OK</resultado>"
					+ "<descripcion>Sesion abierta para " + xml(p.get("usuario")) + "</descripcion></sesion>");
		}
	}

	/** stubs/usuarios.csv: dominio;empresa;usuario;password */
	static String passwordDe(String dominio, String empresa, String usuario) throws IOException {
		for (String linea : Files.readAllLines(Path.of("stubs", "usuarios.csv"), StandardCharsets.UTF_8)) {
			String[] campos = linea.split(";", -1);
			if (!linea.startsWith("#") && campos.length == 4 && campos[0].equals(dominio) && campos[1].equals(empresa)
					&& campos[2].equals(usuario)) {
				return campos[3];
			}
		}
		return null;
	}

	static boolean sesionAbierta(String id, String md5Check) {
		return id != null && md5Check != null && md5Check.equals(sesionesAbiertas.get(id));
	}

	/** Lista los ficheros de stubs/crm/<fichero>/<claveStr>/, uno por element; tipo 2 para una imagen. */
	static void adjuntos(HttpExchange intercambio) throws IOException {
		Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
		List<Path> ficheros = ficherosDeSesionAbierta(intercambio, p);
		if (ficheros == null) {
			return;
		}
		StringBuilder respuesta = new StringBuilder("<response hayMas=\"N\" resultado=\"OK\" descripcion=\"\">");
		if (!ficheros.isEmpty()) {
			respuesta.append("<vAdjuntos>");
			for (int i = 0; i < ficheros.size(); i++) {
				String nombre = ficheros.get(i).getFileName().toString();
				String tipoMime = URLConnection.guessContentTypeFromName(nombre);
				respuesta.append("<element claveNum=\"0\" claveStr=\"").append(xml(p.get("claveStr")))
						.append("\" descripcion=\"").append(xml(nombre)).append("\" fecha=\"")
						.append(Files.getLastModifiedTime(ficheros.get(i)).toInstant().toString().substring(0, 10))
						.append("\" fichero=\"").append(xml(p.get("fichero"))).append("\" nombre=\"").append(xml(nombre))
						.append("\" secuencia=\"").append(i + 1).append("\" tipo=\"")
						.append(tipoMime != null && tipoMime.startsWith("image/") ? "2" : "1").append("\"/>");
			}
			respuesta.append("</vAdjuntos>");
		}
		responderXml(intercambio, respuesta.append("</response>").toString());
	}

	/** El fichero de número secuencia del registro, en Base64. */
	static void getadjunto(HttpExchange intercambio) throws IOException {
		Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
		List<Path> ficheros = ficherosDeSesionAbierta(intercambio, p);
		if (ficheros == null) {
			return;
		}
		int secuencia;
		try {
			secuencia = Integer.parseInt(p.get("secuencia"));
		} catch (NumberFormatException e) {
			secuencia = 0;
		}
		if (secuencia < 1 || secuencia > ficheros.size()) {
			responder(intercambio, 404, "{\"message\": \"Adjunto no encontrado\"}");
			return;
		}
		Path adjunto = ficheros.get(secuencia - 1);
		responderXml(intercambio, "<response resultado=\"OK\" descripcion=\"\" nombre=\"" + xml(adjunto.getFileName().toString())
				+ "\" contenido=\"" + Base64.getEncoder().encodeToString(Files.readAllBytes(adjunto)) + "\"/>");
	}

	/** The files of the record named by fichero and claveStr; null, after answering 401, without an open session. */
	static List<Path> ficherosDeSesionAbierta(HttpExchange intercambio, Map<String, String> p) throws IOException {
		if (!sesionAbierta(p.get("SesionId"), p.get("md5Check"))) {
			responder(intercambio, 401, "{\"message\": \"Sesion no abierta\"}");
			return null;
		}
		return ficherosDelRegistro(p.get("fichero"), p.get("claveStr"));
	}

	static List<Path> ficherosDelRegistro(String fichero, String claveStr) throws IOException {
		if (fichero == null || claveStr == null || fichero.contains("..") || claveStr.contains("..")) {
			return List.of();
		}
		Path carpeta = DATOS_CRM.resolve(fichero).resolve(claveStr);
		if (!Files.isDirectory(carpeta)) {
			return List.of();
		}
		try (var listado = Files.list(carpeta)) {
			return listado.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	/** Guarda el campo post de una sesión abierta en target/stubs/metricad.txt (sesionId, tabulador, post). */
	static void enviarMetricad(HttpExchange intercambio) throws IOException {
		Map<String, String> p = parametros(intercambio.getRequestURI().getRawQuery());
		String post = parametros(new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).get("post");
		if (!sesionAbierta(p.get("sesionId"), p.get("md5Check"))) {
			responder(intercambio, 200, "Error: sesion no abierta");
		} else if (post == null) {
			responder(intercambio, 200, "Error: falta el campo post");
		} else {
			anotar("metricad.txt", p.get("sesionId") + "\t" + post.replaceAll("\\R", " "));
			responder(intercambio, 200, "OK");
		}
	}

	// ---- Utilidades ----

	static Map<String, String> parametros(String consulta) {
		Map<String, String> parametros = new HashMap<>();
		if (consulta == null || consulta.isEmpty()) {
			return parametros;
		}
		for (String par : consulta.split("&")) {
			int igual = par.indexOf('=');
			String nombre = igual < 0 ? par : par.substring(0, igual);
			String valor = igual < 0 ? "" : par.substring(igual + 1);
			parametros.put(URLDecoder.decode(nombre, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
		}
		return parametros;
	}

	static String firma(String texto) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(texto.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String xml(String texto) {
		return texto == null ? "" : texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void responderXml(HttpExchange intercambio, String cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
		responder(intercambio, 200, cuerpo);
	}

	static void responder(HttpExchange intercambio, int estado, String cuerpo) throws IOException {
		byte[] bytes = cuerpo.getBytes(StandardCharsets.UTF_8);
		if (!intercambio.getResponseHeaders().containsKey("Content-Type")) {
			intercambio.getResponseHeaders().set("Content-Type",
					(cuerpo.startsWith("{") ? "application/json" : "text/plain") + "; charset=UTF-8");
		}
		intercambio.sendResponseHeaders(estado, bytes.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(bytes);
		}
	}
}
