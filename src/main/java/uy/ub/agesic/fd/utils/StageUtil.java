package uy.ub.agesic.fd.utils;

import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import uy.ub.agesic.fd.holder.StageHolder;

/**
 * Carga las vistas (/fxml/NOMBRE.fxml) y abre y cierra las ventanas de la aplicacion.
 */
public class StageUtil {

    public static final String TITLE = "Firma digital";
    public static final Double WIDTH_ALERT = 480d;
    public static final Double HEIGHT_ALERT = 200d;

    public Parent loadFXML(String vista) throws IOException {
        return FXMLLoader.load(getClass().getResource("/fxml/" + vista + ".fxml"));
    }

    /**
     * Abre la vista en una ventana nueva, sin esperar a que se cierre.
     */
    public void open(String vista, String titulo) throws IOException {
        crearStage(vista, titulo.isEmpty() ? TITLE : titulo).show();
    }

    /**
     * Abre la vista como dialogo modal, sobre la ventana del evento si sigue abierta, y espera a
     * que se cierre.
     */
    public void openDialog(Event event, String vista) throws IOException {
        Stage dialogo = crearStage(vista, TITLE);
        dialogo.initModality(Modality.APPLICATION_MODAL);
        Window duenio = ((Node) event.getSource()).getScene().getWindow();
        if (duenio.isShowing()) {
            dialogo.initOwner(duenio);
        }
        dialogo.showAndWait();
    }

    /**
     * Cierra la ventana del control que origino el evento.
     */
    public void close(ActionEvent event) {
        ((Node) event.getSource()).getScene().getWindow().hide();
    }

    /**
     * La ventana principal, duena de los selectores de archivos.
     */
    public Stage getStage() {
        return StageHolder.getInstance().getStage();
    }

    private Stage crearStage(String vista, String titulo) throws IOException {
        Scene scene = new Scene(loadFXML(vista));
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        Stage stage = new Stage();
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/favicon.png")));
        stage.setTitle(titulo);
        stage.setScene(scene);
        stage.setResizable(StageHolder.getInstance().isResizable());
        return stage;
    }
}
