package uy.ub.agesic.fd.config;

/**
 * Mensajes de la aplicacion en español, leidos de /messages.properties o del recurso indicado.
 */
public class MessagesUtil extends PropiedadesUtil {

    public MessagesUtil(String recurso) {
        super(recurso != null ? recurso : "/messages.properties");
    }
}
