/*
 * Drives application start-up end to end against the stub server from FxPrueba. Each test sets the
 * version the server reports, or leaves it stopped, then launches AppViewer on a fresh stage
 * without waiting. It then closes the resulting alerts or waits for views by node id. Before each
 * test, preferences and the shared ProcesoHolder parameters are reset and the development key file
 * is deleted.
 */
package uy.ub.agesic.fd.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.FxPrueba.PREFS;
import static uy.ub.agesic.fd.FxPrueba.cerrarAlerta;
import static uy.ub.agesic.fd.FxPrueba.enFx;
import static uy.ub.agesic.fd.FxPrueba.esperarVista;
import static uy.ub.agesic.fd.FxPrueba.hayVista;
import static uy.ub.agesic.fd.FxPrueba.lanzar;
import static uy.ub.agesic.fd.FxPrueba.nodo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class AppViewerTest {

    private final ProcesoHolder holder = ProcesoHolder.getInstance();
    private final File archivoDev = new File(System.getProperty("user.home"), ".firmagubuy/.firmagubuy_dev");

    @TempDir
    Path carpeta;

    @BeforeEach
    void preparar() throws Exception {
        FxPrueba.reiniciar();
        // Marks the terms question as already answered, so start-up skips the terms view; tests
        // that need that view remove this key.
        PREFS.put(AppletParams.YA_INGRESO_RESPUESTA_ESTADISTICAS, "true");
        // ProcesoHolder is a shared singleton, so parameters loaded by one test would otherwise
        // leak into the next start-up.
        holder.setParemeterIdentifier(null);
        holder.setParemeterPassword(null);
        holder.setParemeterUrl(null);
        archivoDev.delete();
    }

    @AfterAll
    static void terminar() throws Exception {
        FxPrueba.detenerServidor();
        FxPrueba.cerrarVentanas();
    }

    /**
     * The stage is created on the FX thread and start runs through lanzar, not enFx, because start
     * can block in alerts that the test must close from its own thread.
     */
    private Stage iniciar() throws Exception {
        AppViewer app = new AppViewer();
        Stage stage = enFx(Stage::new);
        lanzar(() -> app.start(stage));
        return stage;
    }

    @Test
    void conArchivoDeParametrosMuestraLosDocumentosDeLaPlataforma() throws Exception {
        FxPrueba.crearPdf(carpeta.resolve("pdf/contrato.pdf").toFile());
        FxPrueba.iniciarServidor("1.0.0", "usuario", "clave", carpeta.resolve("pdf").toString(), carpeta.resolve("firmados").toString());
        // Parameter file lines in order: identifier, password, signing method name, documents URL
        // and system name; the assertions below read back the first, third and fifth.
        Path parametros = Files.write(carpeta.resolve("p.firmagubuy"), List.of("usuario", "clave", "TOKEN_CORREO",
                "http://localhost:8765/plataforma/documentos", "Sistema de prueba"));

        new AppViewer().loadFile(parametros.toString());
        assertEquals("usuario", holder.getParemeterIdentifier());
        assertEquals(MetodoFirmaEnum.TOKEN_CORREO, holder.getParemeterMetodo());
        assertEquals("Sistema de prueba", holder.getParemeterSistema());

        // Removing the answer brings back the terms view, to check that signing still uses the
        // file's parameters after the terms are accepted.
        PREFS.remove(AppletParams.YA_INGRESO_RESPUESTA_ESTADISTICAS);
        Stage ventana = iniciar();
        Stage terminos = esperarVista("btnAceptar");
        lanzar(() -> ((Button) nodo(terminos, "btnAceptar")).fire());
        esperarVista("btnFirmar");
        ListView<String> lista = enFx(() -> (ListView<String>) ventana.getScene().lookup(".list-view"));
        assertEquals(List.of("contrato.pdf"), lista.getItems());

        // Firmar abre el dialogo sobre los documentos y el metodo del archivo, aun tras los terminos.
        lanzar(() -> ((Button) nodo(ventana, "btnFirmar")).fire());
        Stage firmar = esperarVista("pfPin");
        assertEquals("Token Correo", enFx(() -> ((Label) nodo(firmar, "lblMetodo")).getText()));
        assertEquals(List.of("contrato.pdf"), enFx(() -> ((ListView<File>) nodo(firmar, "lvDocumentos"))
                .getItems().stream().map(File::getName).toList()));
        lanzar(() -> ((Button) nodo(firmar, "btnCancelar")).fire());
    }

    @Test
    void versionVigenteSinParametrosMuestraLaSeleccionDeDispositivo() throws Exception {
        FxPrueba.iniciarServidor("1.0.0");
        iniciar();
        esperarVista("rbCedulaIdentidad");
    }

    @Test
    void versionAnteriorOfreceDescargarYDespuesContinua() throws Exception {
        FxPrueba.iniciarServidor("1.1.0");
        iniciar();
        // With 1.1.0 reported, the app offers a download; declining with Más tarde leads to a
        // second alert about an earlier version, and then device selection opens.
        assertTrue(cerrarAlerta("Más tarde").startsWith("Hay una nueva versión"));
        assertTrue(cerrarAlerta(null).contains("versión anterior"));
        esperarVista("rbCedulaIdentidad");
    }

    @Test
    void sinServicioAdvierteDelProxyYContinua() throws Exception {
        // With nothing listening on the port, start-up shows the proxy warning but still reaches
        // device selection.
        FxPrueba.detenerServidor();
        iniciar();
        assertTrue(cerrarAlerta(null).contains("proxy"));
        esperarVista("rbCedulaIdentidad");
    }

    @Test
    void otraRespuestaMuestraElErrorYNoAbreLaPantallaPrincipal() throws Exception {
        // A reported version of 0.9.0 ends start-up with an error: the main stage stays hidden and
        // device selection never opens.
        FxPrueba.iniciarServidor("0.9.0");
        Stage ventana = iniciar();
        assertTrue(cerrarAlerta(null).startsWith("Error al iniciar"));
        assertFalse(enFx(ventana::isShowing));
        assertFalse(hayVista("rbCedulaIdentidad"));
    }

    @Test
    void laRespuestaALosTerminosSeGuardaYNoSeVuelveAPreguntar() throws Exception {
        FxPrueba.iniciarServidor("1.0.0");
        PREFS.remove(AppletParams.YA_INGRESO_RESPUESTA_ESTADISTICAS);
        iniciar();
        Stage terminos = esperarVista("cbxAutorizoEnvioEstadisticas");
        // Selecting and accepting run together on the FX thread and enFx waits for them, so the
        // preferences are already written when asserted.
        enFx(() -> {
            ((CheckBox) nodo(terminos, "cbxAutorizoEnvioEstadisticas")).setSelected(true);
            ((Button) nodo(terminos, "btnAceptar")).fire();
            return null;
        });
        assertEquals("true", PREFS.get(AppletParams.YA_INGRESO_RESPUESTA_ESTADISTICAS, ""));
        assertTrue(PREFS.getBoolean(AppletParams.AUTORIZO_ENVIO_ESTADISTICAS, false));
        assertEquals("", PREFS.get(AppletParams.CUSTOMIZE_SIGNATURE, ""));

        FxPrueba.cerrarVentanas();
        iniciar();
        esperarVista("rbCedulaIdentidad");
        assertFalse(hayVista("cbxAutorizoEnvioEstadisticas"));
        // CUSTOMIZE_SIGNATURE is still empty right after accepting the terms but reads false after
        // the second start-up, which shows that a start-up with the terms already answered writes
        // that default.
        assertEquals("false", enFx(() -> PREFS.get(AppletParams.CUSTOMIZE_SIGNATURE, "")));
    }

    @Test
    void unaClaveDeDesarrolloEquivocadaDejaElP12Apagado() throws Exception {
        FxPrueba.iniciarServidor("1.0.0");
        archivoDev.getParentFile().mkdirs();
        Files.write(archivoDev.toPath(), List.of("clave-equivocada"));
        // ACTIVAR_P12 is a static flag shared across tests; with a wrong key in the dev file,
        // start-up turns it off and hides the disk-file option.
        AppletParams.ACTIVAR_P12 = true;
        iniciar();
        Stage seleccion = esperarVista("rbCedulaIdentidad");
        assertFalse(AppletParams.ACTIVAR_P12);
        assertFalse(enFx(() -> nodo(seleccion, "rbArchivoDisco").isVisible()));
    }
}
