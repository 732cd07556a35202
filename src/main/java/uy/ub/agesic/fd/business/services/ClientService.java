/*
 * Sends HTTP requests to the version service and to the document platform: the version check,
 * listing, downloading and uploading documents. Every public method builds a full URL and goes
 * through solicitar, which connects through the HTTP proxy saved in the user preferences when a
 * host is set. The platform identifier and password travel as URL-encoded query parameters built
 * by credenciales, and document names as an encoded path segment. Preferences are read again on
 * each request, so a changed proxy applies to the next call without a new instance.
 */
package uy.ub.agesic.fd.business.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.ConfigurationUtil;

/**
 * Cliente del servicio de versiones y de la plataforma de documentos, a traves del proxy
 * configurado cuando lo hay.
 */
public class ClientService {

    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    private ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    private Preferences prefs = Preferences.userRoot().node(AppletParams.PREFERENCES);

    /**
     * Devuelve la respuesta del servicio de versiones ("ok", una url de descarga o un error), o
     * null si no se lo pudo consultar.
     */
    public String validarVersion(String version) {
        // The base URL comes from the FIRMAGUBUY_URL configuration key, and the version is encoded
        // so characters such as spaces or '&' stay inside the query value.
        String url = cfgUtil.getValue(AppletParams.FIRMAGUBUY_URL) + "/version?version=" + codificar(version);
        try {
            // The body is decoded as UTF-8 and trimmed, so a trailing newline from the server is
            // not part of the answer; any IOException, including an error status, yields null.
            return new String(solicitar("GET", url, null), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            logger.log(Level.WARNING, "No se pudo validar la version", e);
            return null;
        }
    }

    /**
     * Nombres de los documentos del usuario en la plataforma.
     */
    public List<String> listarDocumentos(String url, String identificador, String password) throws IOException {
        String respuesta = new String(solicitar("GET", url + credenciales(identificador, password), null), StandardCharsets.UTF_8);
        List<String> nombres = new ArrayList<>();
        // The body holds one name per line; trim drops the '\r' of CRLF endings and blank lines
        // are skipped, e.g. "a.pdf\r\n\r\nb.pdf\n" gives [a.pdf, b.pdf] and an empty body gives an
        // empty list.
        for (String linea : respuesta.split("\n")) {
            if (StringUtils.isNotBlank(linea)) {
                nombres.add(linea.trim());
            }
        }
        return nombres;
    }

    public byte[] descargarDocumento(String url, String identificador, String password, String nombre) throws IOException {
        // The name becomes a path segment before the query, e.g. "mi doc.pdf" is requested as url
        // + "/mi%20doc.pdf?identificador=...".
        return solicitar("GET", url + "/" + codificar(nombre) + credenciales(identificador, password), null);
    }

    public void enviarDocumento(String url, String identificador, String password, String nombre, byte[] documento) throws IOException {
        // The response body is read and ignored; an error status still surfaces as IOException to
        // the caller.
        solicitar("POST", url + "/" + codificar(nombre) + credenciales(identificador, password), documento);
    }

    private String credenciales(String identificador, String password) {
        // The result starts with '?', so the url it is appended to must not already carry a query.
        return "?identificador=" + codificar(identificador) + "&password=" + codificar(password);
    }

    private String codificar(String valor) {
        // URLEncoder does form encoding and writes spaces as '+'; a literal '+' is already %2B, so
        // the replace only turns spaces into %20, valid in paths too, e.g. "a b+c" becomes
        // "a%20b%2Bc".
        return URLEncoder.encode(valor, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Hace el pedido y devuelve el cuerpo de la respuesta; una respuesta de error lanza IOException.
     */
    private byte[] solicitar(String metodo, String url, byte[] cuerpo) throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        // An empty or blank saved host means a direct connection.
        String host = prefs.get(AppletParams.HOST, "");
        if (StringUtils.isNotBlank(host)) {
            // A port that is empty or not a number falls back to 80, since NumberUtils.toInt
            // returns the default instead of throwing.
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, NumberUtils.toInt(prefs.get(AppletParams.PORT, ""), 80)));
        }
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(proxy);
        String usuario = prefs.get(AppletParams.USER, "");
        // Basic proxy credentials are sent only when a proxy is in use and a user is saved;
        // "user:pass" is Base64-encoded from its UTF-8 bytes.
        if (proxy != Proxy.NO_PROXY && StringUtils.isNotBlank(usuario)) {
            String usuarioClave = usuario + ":" + prefs.get(AppletParams.PASS, "");
            con.setRequestProperty("Proxy-Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(usuarioClave.getBytes(StandardCharsets.UTF_8)));
        }
        // 10 s to connect and 30 s between reads; either timeout reaches the caller as an
        // IOException.
        con.setConnectTimeout(10000);
        con.setReadTimeout(30000);
        con.setRequestMethod(metodo);
        // setDoOutput must be set before getOutputStream; GET calls pass a null body and write
        // nothing.
        if (cuerpo != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(cuerpo);
            }
        }
        // The whole response is read into memory; disconnect in finally also runs when
        // getInputStream throws on an error status.
        try (InputStream in = con.getInputStream()) {
            return in.readAllBytes();
        } finally {
            con.disconnect();
        }
    }
}
