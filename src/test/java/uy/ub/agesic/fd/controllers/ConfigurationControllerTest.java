/*
 * Exercises the configuration view through its FXML controller. abrir loads Configuracion.fxml on
 * the FX thread and keeps both the stage and the controller. The tests set fields, fire buttons
 * and then read the stored preferences. Each test starts with cleared preferences and no open
 * windows and closes all windows afterwards, so values seen on reopening can only come from what
 * Aceptar stored.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.FxPrueba.PREFS;
import static uy.ub.agesic.fd.FxPrueba.cerrarAlerta;
import static uy.ub.agesic.fd.FxPrueba.enFx;
import static uy.ub.agesic.fd.FxPrueba.lanzar;
import static uy.ub.agesic.fd.FxPrueba.nodo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;

class ConfigurationControllerTest {

    /**
     * Ids of the five signature-content checkboxes, whose enabled state follows the Si/No
     * customize choice.
     */
    private static final List<String> OPCIONES = List.of("checkFirmaAvanzada", "checkFirmadoPor", "checkDocumento",
            "checkFecha", "checkAutoridad");

    @TempDir
    Path carpeta;
    private Stage ventana;
    private ConfigurationController controller;

    @BeforeEach
    void preparar() throws Exception {
        FxPrueba.reiniciar();
    }

    @AfterEach
    void cerrar() throws Exception {
        FxPrueba.cerrarVentanas();
    }

    private void abrir() throws Exception {
        enFx(() -> {
            // The loader is created here so that getController returns the live instance, whose
            // cargarImagenFirma the tests call directly.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/Configuracion.fxml"));
            ventana = new Stage();
            ventana.setScene(new Scene(loader.load()));
            controller = loader.getController();
            ventana.show();
            return null;
        });
    }

    private File imagen(String nombre, int ancho, int alto) throws Exception {
        File archivo = carpeta.resolve(nombre).toFile();
        ImageIO.write(new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB), "png", archivo);
        return archivo;
    }

    @Test
    void aceptarGuardaYAlReabrirSeRestauraYCancelarNoGuarda() throws Exception {
        abrir();
        // The file is named .jpg but written as PNG; the stored copy asserted below is
        // imagen-firma.png with PNG content.
        File firma = imagen("firma.jpg", 400, 250);
        enFx(() -> {
            ((TextField) nodo(ventana, "txfHost")).setText("proxy.local");
            ((TextField) nodo(ventana, "txfPort")).setText("3128");
            ((CheckBox) nodo(ventana, "cbxAutorizoEnvioEstadisticas")).setSelected(true);
            ((TextField) nodo(ventana, "txfDriverTokenAbitab")).setText(FxPrueba.SOFTHSM);
            ((RadioButton) nodo(ventana, "radioButSi")).fire();
            ((CheckBox) nodo(ventana, "checkFecha")).setSelected(true);
            // Runs in the same FX action, before Aceptar, so the image is part of what gets saved.
            controller.cargarImagenFirma(firma);
            ((Button) nodo(ventana, "btnAceptar")).fire();
            return null;
        });
        assertEquals("proxy.local", PREFS.get(AppletParams.HOST, ""));
        assertEquals("3128", PREFS.get(AppletParams.PORT, ""));
        assertTrue(PREFS.getBoolean(AppletParams.AUTORIZO_ENVIO_ESTADISTICAS, false));
        assertEquals(FxPrueba.SOFTHSM, PREFS.get(AppletParams.PATH_DRIVER_TOKEN_ABITAB, ""));
        assertEquals("true", PREFS.get(AppletParams.CUSTOMIZE_SIGNATURE, ""));
        assertEquals("true", PREFS.get(AppletParams.SIGN_INC_FECHA, ""));
        assertEquals("false", PREFS.get(AppletParams.SIGN_INC_AUTORIDAD, ""));
        // The image is copied into .firmagubuy/images under the user's home, and the preference
        // stores the path of that copy, not of the chosen file.
        File copia = new File(PREFS.get(AppletParams.IMAGE_SIGN_URI, ""));
        assertEquals(new File(System.getProperty("user.home"), ".firmagubuy/images/imagen-firma.png"), copia);
        // In a PNG file, bytes 1 to 3 are the ASCII letters PNG, following the first signature
        // byte.
        assertEquals("PNG", new String(Files.readAllBytes(copia.toPath()), 1, 3));

        abrir();
        enFx(() -> {
            assertEquals("proxy.local", ((TextField) nodo(ventana, "txfHost")).getText());
            assertEquals(FxPrueba.SOFTHSM, ((TextField) nodo(ventana, "txfDriverTokenAbitab")).getText());
            assertTrue(((RadioButton) nodo(ventana, "radioButSi")).isSelected());
            assertTrue(((CheckBox) nodo(ventana, "checkFecha")).isSelected());
            // A width of 400 matches the saved image, showing that the view reloads it from the
            // stored path.
            assertEquals(400, ((ImageView) nodo(ventana, "imageSign")).getImage().getWidth());
            ((TextField) nodo(ventana, "txfHost")).setText("otro.proxy");
            ((Button) nodo(ventana, "btnDeleteImageSign")).fire();
            ((Button) nodo(ventana, "btnCancelar")).fire();
            return null;
        });
        // Cancelar discards both the new host and the image deletion, so host and image path keep
        // the values from the first Aceptar.
        assertEquals("proxy.local", PREFS.get(AppletParams.HOST, ""));
        assertEquals(copia.toString(), PREFS.get(AppletParams.IMAGE_SIGN_URI, ""));
    }

    @Test
    void laImagenDeFirmaSeRechazaPorTamanioODimension() throws Exception {
        abrir();
        Image inicial = enFx(() -> ((ImageView) nodo(ventana, "imageSign")).getImage());
        File pesada = carpeta.resolve("pesada.png").toFile();
        // 500001 bytes is one over 500 × 1000, and the alert names the 500 kb limit, so the limit
        // is counted in thousands of bytes.
        Files.write(pesada.toPath(), new byte[500001]);
        lanzar(() -> controller.cargarImagenFirma(pesada));
        assertTrue(cerrarAlerta(null).endsWith("tamaño máximo de 500 kb."));

        // The first test accepts exactly 400 × 250; here each side goes one pixel over while the
        // other stays at its limit, and both are rejected.
        File ancha = imagen("ancha.png", 401, 250);
        lanzar(() -> controller.cargarImagenFirma(ancha));
        assertTrue(cerrarAlerta(null).endsWith("dimensiones máximas de 400 x 250 px."));
        File alta = imagen("alta.png", 400, 251);
        lanzar(() -> controller.cargarImagenFirma(alta));
        assertTrue(cerrarAlerta(null).endsWith("dimensiones máximas de 400 x 250 px."));
        // Rejected images leave the view's image as it was, and Aceptar then stores no image path.
        assertEquals(inicial, enFx(() -> ((ImageView) nodo(ventana, "imageSign")).getImage()));

        enFx(() -> {
            ((Button) nodo(ventana, "btnAceptar")).fire();
            return null;
        });
        assertEquals("", PREFS.get(AppletParams.IMAGE_SIGN_URI, ""));
    }

    @Test
    void personalizarSiONoHabilitaLasCincoOpciones() throws Exception {
        // A stored false keeps the five options disabled on open, while a stored true for one
        // option still shows as selected.
        PREFS.put(AppletParams.CUSTOMIZE_SIGNATURE, "false");
        PREFS.put(AppletParams.SIGN_INC_FIRMADO_POR, "true");
        abrir();
        enFx(() -> {
            OPCIONES.forEach(id -> assertTrue(nodo(ventana, id).isDisabled(), id));
            assertTrue(((CheckBox) nodo(ventana, "checkFirmadoPor")).isSelected());
            ((RadioButton) nodo(ventana, "radioButSi")).fire();
            OPCIONES.forEach(id -> assertFalse(nodo(ventana, id).isDisabled(), id));
            ((RadioButton) nodo(ventana, "radioButNo")).fire();
            OPCIONES.forEach(id -> assertTrue(nodo(ventana, id).isDisabled(), id));
            return null;
        });
    }
}
