/*
 * Stand-in for the version service and the document platform: a small HTTP server on localhost,
 * written from the calls of uy.ub.agesic.fd.business.services.ClientService.
 *
 *   java stubs/ServidorPlataforma.java PUERTO VERSION_VIGENTE [IDENTIFICADOR PASSWORD CARPETA_PDF CARPETA_FIRMADOS]
 *
 * GET /firmagubuy/version?version=V answers "ok" when V is the current version, a download base URL
 * when V is older, and an error text otherwise. With the last four arguments it also serves
 * /plataforma/documentos for that identifier and password (other credentials get 401):
 * GET lists the PDFs of CARPETA_PDF, one a line; GET /NOMBRE gives one; POST /NOMBRE writes the
 * body into CARPETA_FIRMADOS.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ServidorPlataforma {

    public static void main(String[] args) throws IOException {
        int puerto = Integer.parseInt(args[0]);
        String vigente = args[1];
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", puerto), 0);
        servidor.createContext("/firmagubuy/version", ex -> {
            String pedida = parametros(ex).getOrDefault("version", "");
            int comparacion = comparar(pedida, vigente);
            String respuesta = comparacion == 0 ? "ok"
                    : comparacion < 0 ? "http://localhost:" + puerto + "/descargas/"
                    : "Version desconocida: " + pedida;
            responder(ex, 200, respuesta.getBytes(StandardCharsets.UTF_8));
        });
        if (args.length >= 6) {
            Path documentos = Path.of(args[4]);
            Path firmados = Path.of(args[5]);
            Files.createDirectories(firmados);
            servidor.createContext("/plataforma/documentos", ex -> {
                Map<String, String> p = parametros(ex);
                if (!args[2].equals(p.get("identificador")) || !args[3].equals(p.get("password"))) {
                    responder(ex, 401, "No autorizado".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String ruta = ex.getRequestURI().getPath().substring("/plataforma/documentos".length());
                String nombre = new File(URLDecoder.decode(ruta, StandardCharsets.UTF_8)).getName();
                if ("POST".equals(ex.getRequestMethod())) {
                    Files.write(firmados.resolve(nombre), ex.getRequestBody().readAllBytes());
                    responder(ex, 200, new byte[0]);
                } else if (nombre.isEmpty()) {
                    StringBuilder lista = new StringBuilder();
                    for (File f : documentos.toFile().listFiles((d, n) -> n.toLowerCase().endsWith(".pdf"))) {
                        lista.append(f.getName()).append('\n');
                    }
                    responder(ex, 200, lista.toString().getBytes(StandardCharsets.UTF_8));
                } else if (Files.isRegularFile(documentos.resolve(nombre))) {
                    responder(ex, 200, Files.readAllBytes(documentos.resolve(nombre)));
                } else {
                    responder(ex, 404, new byte[0]);
                }
            });
        }
        servidor.start();
        System.out.println("Servidor de la plataforma en http://localhost:" + puerto);
    }

    private static Map<String, String> parametros(HttpExchange ex) {
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String par : query.split("&")) {
                String[] kv = par.split("=", 2);
                p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return p;
    }

    /** Compares dotted versions number by number; missing parts count as 0. */
    private static int comparar(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(numero(x, i), numero(y, i));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static int numero(String[] partes, int i) {
        try {
            return i < partes.length ? Integer.parseInt(partes[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    private static void responder(HttpExchange ex, int estado, byte[] cuerpo) throws IOException {
        ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(cuerpo);
        }
    }
}
