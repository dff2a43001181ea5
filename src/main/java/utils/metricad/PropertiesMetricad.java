/*
 * Loads aplication.properties from the classpath into a static Properties returned by
 * getPropertiesMetricad, which is null until iniciarPropertiesMetricad runs.
 */
package utils.metricad;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import utils.LogDatisa;

public class PropertiesMetricad
{
    private static Properties properties;

    public void iniciarPropertiesMetricad() {
        properties = new Properties();
        try (InputStream input = getClass().getClassLoader().getResourceAsStream("aplication.properties")) {
            // Always true, since the object was just created, so every call reloads the file.
            if (properties.isEmpty()){
                properties.load(input);
            }
        } catch (FileNotFoundException e) {
            LogDatisa.getLoggerAplicacion().error(e);
        } catch (IOException e) {
            LogDatisa.getLoggerAplicacion().error(e);
        }
    }

    public static Properties getPropertiesMetricad() {
        return properties;
    }
}
