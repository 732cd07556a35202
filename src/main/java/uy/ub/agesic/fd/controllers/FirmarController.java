/*
 * Runs the signing dialog over the ProcesoDTO the holder carries. It lists the process documents,
 * lets the user pick PDFs only when there are none, and shows the P12 file row only for the P12
 * method. On Firmar it checks the list and the PIN, opens the key store for the method, signs each
 * listed file with FirmaPDF into the process's signed list, and logs out of the token whether
 * signing worked or not. Whoever opened the dialog reads the signed files from that same
 * ProcesoDTO.
 */
package uy.ub.agesic.fd.controllers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.StringUtils;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.pdf.FirmaPDF;
import uy.ub.agesic.fd.store.pkcs11.VerifyToken;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * Dialogo Firmar: firma los documentos del proceso (o los PDF que elija el usuario) con la clave
 * del dispositivo del metodo elegido.
 */
public class FirmarController implements Initializable {

    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    @FXML
    private Label lblMetodo;
    @FXML
    private ListView<File> lvDocumentos;
    @FXML
    private Button btnAgregar;
    @FXML
    private HBox hbP12;
    @FXML
    private TextField txfP12;
    @FXML
    private PasswordField pfPin;

    private ProcesoHolder holder = ProcesoHolder.getInstance();
    private MessagesUtil msgUtil = new MessagesUtil(null);
    private ProcesoDTO proceso;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The holder must already hold the process when the FXML loads; this dialog fills the
        // signed list of that same instance.
        proceso = holder.getProceso();
        // The label key is built from the enum name, e.g. CEDULA reads METODO_CEDULA.
        lblMetodo.setText(msgUtil.getValue("METODO_" + proceso.getMetodoFirma()));
        lvDocumentos.getItems().setAll(proceso.getDocumentos());
        // Los documentos de la plataforma son los que se firman; si no hay, los elige el usuario.
        btnAgregar.setVisible(proceso.getDocumentos().isEmpty());
        hbP12.setVisible(proceso.getMetodoFirma() == MetodoFirmaEnum.P12);
    }

    @FXML
    private void agregarDocumentos(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(msgUtil.getValue("MSG_SELECT_DOCUMENTOS"));
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF (*.pdf)", "*.pdf"));
        List<File> archivos = chooser.showOpenMultipleDialog(lvDocumentos.getScene().getWindow());
        if (archivos != null) {
            // Chosen files are appended, so picking the same file twice lists it, and signs it,
            // twice.
            lvDocumentos.getItems().addAll(archivos);
        }
    }

    @FXML
    private void buscarP12(ActionEvent event) {
        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("P12 (*.p12, *.pfx)", "*.p12", "*.pfx"));
        File archivo = chooser.showOpenDialog(lvDocumentos.getScene().getWindow());
        if (archivo != null) {
            // The path is only read when the P12 method opens its store.
            txfP12.setText(archivo.getAbsolutePath());
        }
    }

    @FXML
    private void firmar(ActionEvent event) {
        AlertasUtil alerta = new AlertasUtil();
        if (lvDocumentos.getItems().isEmpty()) {
            alerta.displayAlertWarning(msgUtil.getValue("MSG_SIN_DOCUMENTOS"));
            return;
        }
        // The same field holds the token PIN or the P12 password, so a blank value is rejected for
        // every method.
        if (StringUtils.isBlank(pfPin.getText())) {
            alerta.displayAlertWarning(msgUtil.getValue("MSG_PIN_VACIO"));
            return;
        }
        // The one char array is used both to open the store and to read the private key in
        // FirmaPDF.
        char[] pin = pfPin.getText().toCharArray();
        KeyStore almacen;
        try {
            almacen = abrirAlmacen(pin);
        } catch (IOException | GeneralSecurityException e) {
            logger.log(Level.WARNING, "No se pudo abrir el almacen de claves", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_PIN_INCORRECTO"));
            return;
        }
        // Null means no connected device was found, or P12 is disabled.
        if (almacen == null) {
            alerta.displayAlertWarning(msgUtil.getValue("MSG_DISPOSITIVO_NO_CONECTADO"));
            return;
        }
        try {
            FirmaPDF firma = new FirmaPDF(almacen, pin);
            // Clearing first keeps repeated signings in one dialog from piling up; if a file fails
            // midway, the files signed before it stay in the list.
            proceso.getFirmados().clear();
            for (File documento : lvDocumentos.getItems()) {
                proceso.getFirmados().add(firma.firmar(documento));
            }
        } catch (IOException | GeneralSecurityException e) {
            logger.log(Level.SEVERE, "No se pudo firmar", e);
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_ERROR_FIRMA"));
            return;
        } finally {
            // The finally block runs after success and after failure; almacen cannot be null at
            // this point.
            cerrarSesion(almacen);
        }
        alerta.displayAlertInfo(msgUtil.getValue("MSG_FIRMA_OK"));
        // The dialog closes only after every file was signed; on errors it stays open so the user
        // can retry.
        new StageUtil().close(event);
    }

    @FXML
    private void cancelar(ActionEvent event) {
        new StageUtil().close(event);
    }

    /**
     * Cierra la sesion del token: la sesion abierta queda para todo el modulo PKCS#11, y la
     * proxima firma aceptaria cualquier PIN.
     */
    private void cerrarSesion(KeyStore almacen) {
        // Stores whose provider is not an AuthProvider have no login to close and are skipped; a
        // logout failure is only logged.
        if (almacen.getProvider() instanceof AuthProvider) {
            try {
                ((AuthProvider) almacen.getProvider()).logout();
            } catch (LoginException e) {
                logger.log(Level.WARNING, "No se pudo cerrar la sesion del token", e);
            }
        }
    }

    /**
     * El almacen con la clave del metodo: el del primer dispositivo conectado de su grupo, con el
     * PIN, o el archivo P12 con su contraseña (solo en modo desarrollo). Null si no hay ninguno.
     */
    private KeyStore abrirAlmacen(char[] pin) throws IOException, GeneralSecurityException {
        MetodoFirmaEnum metodo = proceso.getMetodoFirma();
        if (metodo == MetodoFirmaEnum.P12) {
            // With AppletParams.ACTIVAR_P12 off, null makes the caller show the
            // device-not-connected warning.
            if (!AppletParams.ACTIVAR_P12) {
                return null;
            }
            KeyStore almacen = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(txfP12.getText())) {
                almacen.load(in, pin);
            }
            return almacen;
        }
        // The configuration value is a ';'-separated list of device names, tried in order, e.g.
        // "a;b" checks a then b; P12 never reaches here, as its key is null.
        String[] dispositivos = holder.getCfgUtil().getValue(metodo.getClaveDispositivos()).split(";");
        new VerifyToken().verificarTokens(dispositivos);
        for (String dispositivo : dispositivos) {
            // Providers are looked up by the SunPKCS11 naming convention "SunPKCS11-" + name; one
            // with no services counts as not connected, and the first usable one wins.
            Provider proveedor = Security.getProvider("SunPKCS11-" + dispositivo);
            if (proveedor != null && !proveedor.getServices().isEmpty()) {
                KeyStore almacen = KeyStore.getInstance("PKCS11", proveedor);
                // Loading with the PIN logs in to the token, so a wrong PIN fails here and reaches
                // the caller's catch.
                almacen.load(null, pin);
                return almacen;
            }
        }
        return null;
    }
}
