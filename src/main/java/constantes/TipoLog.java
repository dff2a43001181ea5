/*
 * The five log kinds: INFO, DEBUG, TRACE, ERROR and FATAL.
 */
package constantes;

public enum TipoLog {
	INFO,DEBUG,TRACE,ERROR,FATAL;
}
