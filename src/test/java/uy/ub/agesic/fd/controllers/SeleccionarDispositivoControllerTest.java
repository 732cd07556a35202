/*
 * Exercises the device-selection window through the FxPrueba helpers, which reset shared state and
 * open a fresh SeleccionDispositivoFirma window before each test and close every window after it.
 * One test checks that Next without a choice raises a warning. It then checks that choosing the
 * Abitab token stores TOKEN_ABITAB in the process held by ProcesoHolder and moves on to the view
 * holding pfPin. The other test opens the configuration panel and checks that Refresh recolors
 * only the group whose driver preference was set.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static uy.ub.agesic.fd.FxPrueba.PREFS;
import static uy.ub.agesic.fd.FxPrueba.cerrarAlerta;
import static uy.ub.agesic.fd.FxPrueba.enFx;
import static uy.ub.agesic.fd.FxPrueba.esperarVista;
import static uy.ub.agesic.fd.FxPrueba.lanzar;
import static uy.ub.agesic.fd.FxPrueba.nodo;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class SeleccionarDispositivoControllerTest {

    private Stage ventana;

    @BeforeEach
    void abrir() throws Exception {
        FxPrueba.reiniciar();
        ventana = FxPrueba.abrirVista("SeleccionDispositivoFirma");
    }

    @AfterEach
    void cerrar() throws Exception {
        FxPrueba.cerrarVentanas();
    }

    @Test
    void continuarSinEleccionAdvierteYConEleccionGuardaElMetodoYAbreFirmar() throws Exception {
        lanzar(() -> ((Button) nodo(ventana, "btnNext")).fire());
        assertEquals("Atención\nSeleccione el tipo de dispositivo de firma.", cerrarAlerta(null));

        // Selecting the radio button and firing Next in the same block means the handler already
        // sees the choice when it runs.
        lanzar(() -> {
            ((RadioButton) nodo(ventana, "rbTokenAbitab")).setSelected(true);
            ((Button) nodo(ventana, "btnNext")).fire();
        });
        // The window is awaited before the holder is read, so the assertion runs after the Next
        // handler has navigated.
        esperarVista("pfPin");
        assertEquals(MetodoFirmaEnum.TOKEN_ABITAB, ProcesoHolder.getInstance().getProceso().getMetodoFirma());
    }

    /** Color del icono de estado del grupo: gris no disponible, rojo desconectado, verde conectado. */
    private String color(String icono) throws Exception {
        // Reads the top-left pixel of the label's graphic, and JavaFX Color.toString renders it as
        // 0xRRGGBBAA, which the tests compare as text.
        return enFx(() -> ((ImageView) ((Label) nodo(ventana, icono)).getGraphic()).getImage()
                .getPixelReader().getColor(0, 0).toString());
    }

    @Test
    void configuracionSeAbreYActualizarCambiaElIconoDelGrupoConSuDriver() throws Exception {
        lanzar(() -> ((Button) nodo(ventana, "btnConfiguracion")).fire());
        esperarVista("txfDriverCedula");

        // No cedula driver path has been stored yet, so the icon shows the not-available shade.
        assertEquals("0x969696ff", color("cedulaLbIcon"));
        PREFS.put(AppletParams.PATH_DRIVER_CEDULA, FxPrueba.SOFTHSM);
        // The block runs through enFx, which returns its result, so the refresh finishes before
        // the colors are read; the null only satisfies the value-returning lambda.
        enFx(() -> {
            ((Button) nodo(ventana, "btnActualizar")).fire();
            return null;
        });
        assertEquals("0x28a03cff", color("cedulaLbIcon"));
        // Only the cedula driver was set, so the mail group must keep its not-available shade
        // after the same refresh.
        assertEquals("0x969696ff", color("correoLbIcon"));
    }
}
