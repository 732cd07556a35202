/*
 * Runs the platform-documents flow against the stub server. preparar clears state, sets the cédula
 * driver to SoftHSM, places one PDF in the folder given to the server and fills the shared
 * ProcesoHolder with user, method, URL and system. mostrar sets the password and starts
 * DisplayFilesController on a new stage without waiting; that password decides whether the listing
 * is accepted.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.FxPrueba.PREFS;
import static uy.ub.agesic.fd.FxPrueba.cerrarAlerta;
import static uy.ub.agesic.fd.FxPrueba.enFx;
import static uy.ub.agesic.fd.FxPrueba.esperarVista;
import static uy.ub.agesic.fd.FxPrueba.lanzar;
import static uy.ub.agesic.fd.FxPrueba.nodo;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class DisplayFilesControllerTest {

    @TempDir
    Path carpeta;
    private final ProcesoHolder holder = ProcesoHolder.getInstance();

    @BeforeEach
    void preparar() throws Exception {
        FxPrueba.reiniciar();
        // Points the cédula driver preference at the SoftHSM library, so the signing step can open
        // a software token.
        PREFS.put(AppletParams.PATH_DRIVER_CEDULA, FxPrueba.SOFTHSM);
        FxPrueba.crearPdf(carpeta.resolve("pdf/contrato.pdf").toFile());
        FxPrueba.iniciarServidor("1.0.0", "usuario", "clave", carpeta.resolve("pdf").toString(),
                carpeta.resolve("firmados").toString());
        holder.setParemeterIdentifier("usuario");
        holder.setParemeterMetodo(MetodoFirmaEnum.CEDULA);
        holder.setParemeterUrl("http://localhost:8765/plataforma/documentos");
        holder.setParemeterSistema("Sistema de prueba");
    }

    @AfterAll
    static void terminar() throws Exception {
        FxPrueba.detenerServidor();
    }

    private Stage mostrar(String password) throws Exception {
        holder.setParemeterPassword(password);
        Stage stage = enFx(Stage::new);
        // lanzar is used because initialize may block in alerts, which the test closes from its
        // own thread.
        lanzar(() -> new DisplayFilesController().initialize(stage));
        return stage;
    }

    @Test
    void firmaLosDocumentosDeLaPlataformaYLeDevuelveLosFirmados() throws Exception {
        mostrar("clave");
        Stage lista = esperarVista("btnFirmar");
        lanzar(() -> ((Button) nodo(lista, "btnFirmar")).fire());
        Stage firmar = esperarVista("pfPin");
        lanzar(() -> {
            ((PasswordField) nodo(firmar, "pfPin")).setText("1234");
            ((Button) nodo(firmar, "btnFirmar")).fire();
        });
        // Two alerts come in order: one after signing and one after the signed files are sent
        // back.
        assertTrue(cerrarAlerta(null).endsWith("Los documentos se firmaron correctamente."));
        assertTrue(cerrarAlerta(null).endsWith("Los documentos firmados se enviaron a la plataforma."));

        // The server receives the file under the original name plus _firmado, in the firmados
        // folder it was given.
        Path recibido = carpeta.resolve("firmados/contrato_firmado.pdf");
        try (PDDocument doc = PDDocument.load(recibido.toFile())) {
            assertEquals(1, doc.getSignatureDictionaries().size());
        }
        // The larger size confirms that signature data was added, rather than the original being
        // returned.
        assertTrue(Files.size(recibido) > Files.size(carpeta.resolve("pdf/contrato.pdf")));
    }

    @Test
    void passwordIncorrectaMuestraElErrorSinListar() throws Exception {
        // With the wrong password the app shows the credentials error and the stage is never
        // shown.
        Stage stage = mostrar("otra");
        assertTrue(cerrarAlerta(null).endsWith("Verifique el identificador y la contraseña."));
        assertFalse(enFx(stage::isShowing));
    }
}
