/*
 * Loads one classpath properties resource as UTF-8, once, in the constructor, and answers lookups
 * from that in-memory copy; subclasses only choose the resource path.
 */
package uy.ub.agesic.fd.config;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Lee un archivo de propiedades en UTF-8 de los recursos de la aplicacion.
 */
abstract class PropiedadesUtil {

    private final Properties propiedades = new Properties();

    PropiedadesUtil(String recurso) {
        // Going through a UTF-8 Reader keeps accented text, which Properties.load(InputStream)
        // would read as ISO-8859-1.
        try (Reader reader = new InputStreamReader(getClass().getResourceAsStream(recurso), StandardCharsets.UTF_8)) {
            propiedades.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getValue(String clave) {
        return propiedades.getProperty(clave);
    }
}
