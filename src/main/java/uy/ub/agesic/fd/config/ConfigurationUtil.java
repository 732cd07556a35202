package uy.ub.agesic.fd.config;

/**
 * Valores de configuracion de la aplicacion, leidos de /config.properties o del recurso indicado.
 */
public class ConfigurationUtil extends PropiedadesUtil {

    public ConfigurationUtil(String recurso) {
        super(recurso != null ? recurso : "/config.properties");
    }
}
