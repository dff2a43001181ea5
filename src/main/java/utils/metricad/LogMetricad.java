/*
 * Copies a log type and message into the shared MetricadMgr; construct one instance first, since
 * the constructor fills metricadMgr.
 */
package utils.metricad;

import constantes.TipoLog;

public class LogMetricad
{
    private static MetricadMgr metricadMgr;

    public LogMetricad()
    {
        metricadMgr = MetricadMgr.getInstance();
    }

    public static void log(String message, TipoLog logType)
    {
        metricadMgr.setTipoLog(logType.toString());
        metricadMgr.setMensaje(message);
    }

}
