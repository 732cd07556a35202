/*
 * Builds and shows modal JavaFX alerts. Warnings and information take their header from the
 * message bundle, while errors use the header the caller passes. All four public methods go
 * through mostrar, which applies the shared title, stylesheet and minimum size, then blocks until
 * the user closes the dialog.
 */
package uy.ub.agesic.fd.utils;

import javafx.scene.control.Alert;

import uy.ub.agesic.fd.config.MessagesUtil;

/**
 * Alertas de la aplicacion; cada una espera a que el usuario la cierre.
 */
public class AlertasUtil {

    private MessagesUtil msgUtil = new MessagesUtil(null);

    public void displayAlertWarning(String mensaje) {
        mostrar(Alert.AlertType.WARNING, msgUtil.getValue("MSG_ALERT_HEADER_WARNING"), mensaje);
    }

    /**
     * Advertencia cuando no se pudo acceder al servicio: sugiere revisar el proxy configurado.
     */
    public void displayAlertWarningConProxy(String mensaje) {
        mostrar(Alert.AlertType.WARNING, msgUtil.getValue("MSG_ALERT_HEADER_PROXY"), mensaje);
    }

    public void displayAlertError(String encabezado, String mensaje) {
        mostrar(Alert.AlertType.ERROR, encabezado, mensaje);
    }

    public void displayAlertInfo(String mensaje) {
        mostrar(Alert.AlertType.INFORMATION, msgUtil.getValue("MSG_ALERT_HEADER_INFO"), mensaje);
    }

    /**
     * showAndWait has to run on the JavaFX thread and returns only after the alert is closed, so
     * callers resume only once the user dismisses it.
     */
    private void mostrar(Alert.AlertType tipo, String encabezado, String mensaje) {
        Alert alert = new Alert(tipo);
        alert.setTitle(StageUtil.TITLE);
        alert.setHeaderText(encabezado);
        alert.setContentText(mensaje);
        alert.getDialogPane().getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        alert.getDialogPane().setMinSize(StageUtil.WIDTH_ALERT, StageUtil.HEIGHT_ALERT);
        alert.showAndWait();
    }
}
