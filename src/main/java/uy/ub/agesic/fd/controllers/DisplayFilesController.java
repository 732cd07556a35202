/*
 * Builds the main window in code. It downloads every document the platform lists for the
 * identifier and password held in ProcesoHolder into a new temporary folder, shows their names,
 * and on the Firmar button opens the signing dialog over them. The ProcesoDTO is filled here with
 * the method and the downloaded files, passed to the holder only when the button is pressed, and
 * read again after openDialog returns to upload every file in its signed list. Platform errors
 * show an alert; during setup they also leave the window unshown.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * Muestra los documentos de la plataforma indicados por el archivo de parametros, los firma con el
 * metodo de ese archivo y devuelve los firmados a la plataforma.
 */
public class DisplayFilesController {

    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private MessagesUtil msgUtil = new MessagesUtil(null);
    private ClientService cliente = new ClientService();
    private ProcesoDTO proceso = new ProcesoDTO();

    public void initialize(Stage stage) {
        // The method comes from the parameter file through the holder and must be set before
        // FirmarController reads the process.
        proceso.setMetodoFirma(holder.getParemeterMetodo());
        ListView<String> lista = new ListView<>();
        try {
            // A new folder on every call, so names from earlier runs cannot collide; each file
            // keeps the name the platform listed.
            Path carpeta = Files.createTempDirectory("documentos");
            // One listing and then one download per name; the first IOException stops the loop,
            // and files already written stay in the folder.
            for (String nombre : cliente.listarDocumentos(holder.getParemeterUrl(), holder.getParemeterIdentifier(),
                    holder.getParemeterPassword())) {
                Path documento = carpeta.resolve(nombre);
                Files.write(documento, cliente.descargarDocumento(holder.getParemeterUrl(),
                        holder.getParemeterIdentifier(), holder.getParemeterPassword(), nombre));
                // The documents keep the listing order, which is the order FirmarController shows
                // and signs them in.
                proceso.getDocumentos().add(documento.toFile());
                lista.getItems().add(nombre);
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "No se pudieron obtener los documentos", e);
            new AlertasUtil().displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_ERROR_PLATAFORMA"));
            // Returning here skips building the scene, so the stage is never shown.
            return;
        }
        Label sistema = new Label(holder.getParemeterSistema());
        sistema.getStyleClass().add("titulo");
        Button btnFirmar = new Button(msgUtil.getValue("FIRMAR"));
        btnFirmar.setId("btnFirmar");
        btnFirmar.setOnAction(this::firmar);
        VBox raiz = new VBox(10, sistema, lista, btnFirmar);
        raiz.setPadding(new Insets(20));
        // Fixed 480 x 360 window holding the title, the name list and the button.
        Scene scene = new Scene(raiz, 480, 360);
        scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/favicon.png")));
        stage.setTitle(StageUtil.TITLE);
        stage.setScene(scene);
        // Registered before show so screens opened later can reach this stage through StageHolder.
        StageHolder.getInstance().setStage(stage);
        stage.show();
    }

    /**
     * Abre el dialogo Firmar sobre los documentos y envia a la plataforma los que firmo. El proceso
     * pasa al holder recien aqui: el inicio pone otro al abrir los terminos del primer ingreso.
     */
    private void firmar(ActionEvent event) {
        AlertasUtil alerta = new AlertasUtil();
        holder.setProceso(proceso);
        try {
            new StageUtil().openDialog(event, "Firmar");
            // Uploads whatever FirmarController left in the signed list, each under its own file
            // name, e.g. "a_firmado.pdf"; if the dialog was cancelled the list is empty and
            // nothing is sent.
            for (File firmado : proceso.getFirmados()) {
                cliente.enviarDocumento(holder.getParemeterUrl(), holder.getParemeterIdentifier(),
                        holder.getParemeterPassword(), firmado.getName(), Files.readAllBytes(firmado.toPath()));
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "No se pudieron enviar los documentos firmados", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_ERROR_PLATAFORMA"));
            return;
        }
        // The confirmation appears only when at least one file was sent.
        if (!proceso.getFirmados().isEmpty()) {
            alerta.displayAlertInfo(msgUtil.getValue("MSG_DOCUMENTOS_ENVIADOS"));
        }
    }
}
