/*
 * Command-line entry point that sends one telemetry value. It builds the Apache Commons CLI
 * options and parses the arguments. It then does one of three things: it prints help, it forwards
 * a JSON file to ManagerTelemetria.registrarMetricaJson, or it sends one metric id and value
 * through ManagerTelemetria.registrarAcceso. Both of those open a TCP connection to the telemetry
 * server. All output, help included, goes to the application logger, and any exception ends as one
 * error log line rather than escaping main.
 */
package es.altenor.telemetria.principal;

import es.altenor.telemetria.funciones.ManagerTelemetria;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import utils.LogDatisa;

public class ConectorTelemetria {

	/**
	 * These strings are the option names typed after a single dash, for example -idMetrica accesos
	 * -valor 1.
	 */
	private static final String ID_METRICA = "idMetrica";
	private static final String VALOR_METRICA = "valor";
	private static final String FICHERO_JSON = "ficheroConValorJson";
	private static final String AYUDA = "h";	
	

	public static Options construirOpcionesDeAplicacion() {
		Options options = new Options();	
		options.addOption(ID_METRICA, true, "Métrica a registrar");
		options.addOption(VALOR_METRICA, true, "Valor de la métrica a asociar ");
		options.addOption(FICHERO_JSON, true, "Valor En formato json a enviar a logsta");
		options.addOption(AYUDA, false, "Ayuda");
		
		return options;
	}

	/**
	 * Throws ParseException for an unknown option or an option given without its value.
	 */
	public static CommandLine parseaElementos(Options options, String[] args) throws ParseException {
		CommandLineParser parser = new DefaultParser();
		return parser.parse(options, args);
	}


	public static void main(String[] args) {
		
		try {
			LogDatisa.getLoggerAplicacion().info("INICIANDO");			
			
			Options opciones = construirOpcionesDeAplicacion();
			CommandLine lineaDeComandosParseada = parseaElementos(opciones, args);
			
			if (lineaDeComandosParseada.hasOption(AYUDA)) {
				mostrarAyuda(opciones);
				
				return;
			}
			
			// When a JSON file is given, it wins and any -idMetrica or -valor is ignored.
			if (lineaDeComandosParseada.hasOption(FICHERO_JSON)) {
				ManagerTelemetria.registrarMetricaJson(lineaDeComandosParseada.getOptionValue(FICHERO_JSON));
			}
			else if(lineaDeComandosParseada.hasOption(ID_METRICA) && lineaDeComandosParseada.hasOption(VALOR_METRICA)) {
				LogDatisa.getLoggerAplicacion().info("Registramos la métrica "+lineaDeComandosParseada.getOptionValue(ID_METRICA)+" con valor "+lineaDeComandosParseada.getOptionValue(VALOR_METRICA) );				
				ManagerTelemetria.registrarAcceso(lineaDeComandosParseada.getOptionValue(ID_METRICA), lineaDeComandosParseada.getOptionValue(VALOR_METRICA));			
				LogDatisa.getLoggerAplicacion().info("Registro finalizado");	
			}			
			else {
				// Reached when no file is given and the id and value are not both present, for
				// example only -idMetrica.
				mostrarAyuda(opciones);					
			}
			
			
			
		}
		catch(Exception e) {
			// Concatenating the exception logs only its toString, with no stack trace. Because
			// main returns normally, the process does not signal the failure through its exit
			// status.
			LogDatisa.getLoggerAplicacion().error("Error al registrar la métrica " + e);
		}
		
	}

	private static void mostrarAyuda(Options opciones) {
		LogDatisa.getLoggerAplicacion().info("Mostramos la ayuda");
		// Logs one line per option: its short name and description.
		opciones.getOptions().forEach( opcion -> LogDatisa.getLoggerAplicacion().info(opcion.getOpt()+" : "+opcion.getDescription()));
		
	}
}
