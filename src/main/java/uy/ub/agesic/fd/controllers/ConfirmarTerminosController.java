package uy.ub.agesic.fd.controllers;

import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * Pantalla de terminos y condiciones del primer ingreso: guarda si el usuario autoriza el envio de
 * estadisticas y que ya respondio, para no volver a mostrarla.
 */
public class ConfirmarTerminosController {

    private Preferences prefs = Preferences.userRoot().node(AppletParams.PREFERENCES);

    @FXML
    private CheckBox cbxAutorizoEnvioEstadisticas;

    @FXML
    private void aceptar(ActionEvent event) {
        prefs.putBoolean(AppletParams.AUTORIZO_ENVIO_ESTADISTICAS, cbxAutorizoEnvioEstadisticas.isSelected());
        prefs.put(AppletParams.YA_INGRESO_RESPUESTA_ESTADISTICAS, Boolean.TRUE.toString());
        new StageUtil().close(event);
    }
}
