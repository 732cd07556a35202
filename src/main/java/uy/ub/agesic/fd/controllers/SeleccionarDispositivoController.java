/*
 * Lets the user choose a signing device type, shows a connection-status icon for each token-based
 * type, and opens the signing dialog. On initialization it hides the disk-file option unless
 * AppletParams.ACTIVAR_P12 is set, then probes the configured device lists through VerifyToken and
 * sets each label's icon. Confirming, by button or by Enter, records the chosen MetodoFirmaEnum on
 * the shared ProcesoHolder's process, closes this window and opens the "Firmar" dialog. The
 * refresh handlers run the same probe again. The holder is a singleton, so the recorded method is
 * kept in process state outside this controller.
 */
package uy.ub.agesic.fd.controllers;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.store.pkcs11.VerifyToken;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

public class SeleccionarDispositivoController implements Initializable {

    @FXML
    private Button btnNext;

    @FXML
    private RadioButton rbCedulaIdentidad;

    @FXML
    private RadioButton rbTokenAbitab;

    @FXML
    private RadioButton rbTokenCorreo;

    @FXML
    private Button btnCancelar;

    @FXML
    private RadioButton rbArchivoDisco;
    
    /**
     * Singleton process state: the continue handlers write the signing method into its process,
     * and determinarDispositivosDisponibles reads the device lists from its config utility.
     */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    /**
     * Looks up user-facing texts by key for the warning and error alerts and for the configuration
     * window title.
     */
    MessagesUtil msgUtil = new MessagesUtil(null);
    /**
     * Uses AppViewer's logger name, so these entries follow that logger's configuration.
     */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());


    /**
     * This label and the two below get their graphic replaced with a status icon on every probe.
     */
    @FXML
    private Label cedulaLbIcon;
    @FXML
    private Label abitabLbIcon;
    @FXML
    private Label correoLbIcon;
    @FXML
    private Button btnActualizar;
    
    

    @FXML
    private ToggleGroup tgSelected1;
    
    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // With P12 support off, the disk-file option is disabled and hidden, so it can't be
        // chosen; the continue handlers check the flag again before recording P12.
        if(!AppletParams.ACTIVAR_P12){
            rbArchivoDisco.setDisable(true);
            rbArchivoDisco.setVisible(false);
        }
        // Probes here so the icons match device state when the screen first appears; the returned
        // count of connected devices is not used.
        determinarDispositivosDisponibles();
        // Key handlers are attached here because the FXML fields are only injected by the time
        // initialize runs.
        initButtons();
    }

    @FXML
    private void handleBtnNext(ActionEvent event) throws IOException {
        AlertasUtil alerta = new AlertasUtil();
        
        String firmar = "Firmar";
        try {
            // When nothing is selected, the user gets a warning and the window stays open, because
            // this check runs before the close.
            if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected() && !rbArchivoDisco.isSelected()) {
                alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                return;
            }
            StageUtil stage = new StageUtil();
            // The window closes before the dialog opens, so if a later step throws, the error
            // alert appears after this screen is already gone.
            stage.close(event);
            // Only the first selected option in this order is used: cédula, then the second token
            // type, then the third token type, then the disk file.
            if (rbCedulaIdentidad.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.CEDULA);
                stage.openDialog(event, firmar);
            } else if (rbTokenAbitab.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                stage.openDialog(event, firmar);
            } else if (rbTokenCorreo.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                stage.openDialog(event, firmar);
            }else if (rbArchivoDisco.isSelected()) {
                // P12 is recorded only while the flag is on; with the flag off, initialize has
                // already hidden this option.
                if(AppletParams.ACTIVAR_P12){
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.P12);
                    stage.openDialog(event, firmar);
                }
            }
        } catch (Exception e) {
            // Any exception, including a failure to open the dialog, becomes a generic application
            // error alert; the cause is neither logged nor rethrown.
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_APLICATION_DES"));
        }
    }
    
    
    /**
     * Only Enter does anything; it then runs the same sequence as handleBtnNext: validate, close,
     * record the method, open the dialog.
     */
    @FXML
    private void pressContinue(KeyEvent event) throws IOException {
        
        //*************Hace lo mismo que handleBtnNext, pero validando la pulsacion de la tecla Enter***********///
        if (event.getCode() == KeyCode.ENTER) {
        AlertasUtil alerta = new AlertasUtil();
        
        String firmar = "Firmar";
        try {
            if (!rbCedulaIdentidad.isSelected() && !rbTokenAbitab.isSelected() && !rbTokenCorreo.isSelected() && !rbArchivoDisco.isSelected()) {
                alerta.displayAlertWarning(msgUtil.getValue("MSG_SELECT_TIPO_DISPOSITIVO"));
                return;
            }
            StageUtil stage = new StageUtil();
            // Closes the window that holds the node receiving the key press.
            Node nodeClose = (Node) event.getSource();
            Stage stageToClose = (Stage) nodeClose.getScene().getWindow();
            stageToClose.close();
            if (rbCedulaIdentidad.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.CEDULA);
                stage.openDialog(event, firmar);
            } else if (rbTokenAbitab.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_ABITAB);
                stage.openDialog(event, firmar);
            } else if (rbTokenCorreo.isSelected()) {
                holder.getProceso().setMetodoFirma(MetodoFirmaEnum.TOKEN_CORREO);
                stage.openDialog(event, firmar);
            }else if (rbArchivoDisco.isSelected()) {
                if(AppletParams.ACTIVAR_P12){
                    holder.getProceso().setMetodoFirma(MetodoFirmaEnum.P12);
                    stage.openDialog(event, firmar);
                }
            }
        } catch (Exception e) {
            alerta.displayAlertError(msgUtil.getValue("MSG_APLICATION"), msgUtil.getValue("MSG_APLICATION_DES"));
        }
           
        }
    }

    @FXML
    private void actualizarDispositivos(ActionEvent event) throws IOException {
        // Probe failures, such as a missing config key or icon resource, are logged at INFO.
        // Labels already updated in that pass keep their new icons.
        try {
            determinarDispositivosDisponibles();
        } catch (Exception e) {
            logger.log(Level.INFO, "No se pudirón actualizar los dispositivos ", e);
        }
    }
    
    @FXML
    private void pressUpdate(KeyEvent event) throws IOException {
        // Same refresh as actualizarDispositivos, but triggered only by Enter.
        if (event.getCode()== KeyCode.ENTER) {
            try {
                determinarDispositivosDisponibles();
            } catch (Exception e) {
                logger.log(Level.INFO, "No se pudirón actualizar los dispositivos ", e);
            }
        }
    }

    /**
     * Probes the three token-based types in a fixed order and sets each one's label icon; the
     * disk-file option gets no icon. Returns the total of connected tokens, for example 1 + 0 + 2
     * = 3.
     */
    private int determinarDispositivosDisponibles() {
        int cantDispositivos = 0;
        String icono;
        // Together with imagesPath and extension, each status name forms a classpath resource such
        // as /images/DEV-CONNECTED.png. A missing resource makes getResource return null, and
        // toExternalForm then throws.
        String devNotAvailable = "DEV-NOT-AVAILABLE";
        String devDisconected = "DEV-DISCONECTED";
        String devConected = "DEV-CONNECTED";
        String imagesPath = "/images/";
        String extension = ".png";
        
        //Verificar tokens de cedula
        VerifyToken verify = new VerifyToken();
        // The config value is a semicolon-separated list of device identifiers. verificarTokens
        // returns an array; element 0 is read as the installed count and element 1 as the
        // connected count.
        String[] dispositivos = this.holder.getCfgUtil().getValue("DISPOSITIVOS_CEDULA").split(";");
        int[] tokens = verify.verificarTokens(dispositivos);
        int tokensInstalados = tokens[0];
        int tokensConectados = tokens[1];
        
        // Icon choice: no installed tokens gives the not-available icon; installed but none
        // connected gives the disconnected icon; otherwise the connected icon. For example,
        // installed=2 and connected=0 yields DEV-DISCONECTED.
        icono = tokensInstalados < 1? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageCedula = new Image(this.getClass().getResource(imagesPath + icono + extension).toExternalForm());
        cedulaLbIcon.setGraphic(new ImageView(imageCedula));
        
        // Only connected tokens count toward the returned total; installed but disconnected ones
        // add nothing.
        cantDispositivos += tokensConectados;
        
        //Verificar tokens de ABITAB
        dispositivos = this.holder.getCfgUtil().getValue("DISPOSITIVOS_ABITAB").split(";");
        // Same steps for the second configured list, reusing the variables from the first probe.
        tokens = verify.verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        
        icono = tokensInstalados < 1? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageAbitab = new Image(this.getClass().getResource(imagesPath + icono + extension).toExternalForm());
        abitabLbIcon.setGraphic(new ImageView(imageAbitab));
        
        cantDispositivos += tokensConectados;
        
        //Verificar tokens de CORREO CU
        dispositivos = this.holder.getCfgUtil().getValue("DISPOSITIVOS_CORREO").split(";");
        tokens = verify.verificarTokens(dispositivos);
        tokensInstalados = tokens[0];
        tokensConectados = tokens[1];
        
        icono = tokensInstalados < 1? devNotAvailable : (tokensConectados < 1 ? devDisconected : devConected);
        Image imageCorreo = new Image(this.getClass().getResource(imagesPath + icono + extension).toExternalForm());
        correoLbIcon.setGraphic(new ImageView(imageCorreo));
        
        cantDispositivos += tokensConectados;
        
        return cantDispositivos;
    }

    /**
     * Opens the configuration screen; after changing a driver, Actualizar refreshes the icons.
     */
    @FXML
    private void abrirConfiguracion(ActionEvent event) throws IOException {
        // Opens the window named Configuracion with a localized title; this screen is not closed
        // here.
        StageUtil stage = new StageUtil();
        stage.open("Configuracion", msgUtil.getValue("CONFIGURACION"));
    }

    @FXML
    private void cancelar(ActionEvent event) throws IOException{
        // Closes only this window; no signing method is written to the holder.
        StageUtil stage = new StageUtil();
        stage.close(event);
    }
    
    @FXML
    private void pressCancel(KeyEvent ke) {
      // Only Enter closes the window; it uses the stage that owns the node receiving the key
      // press.
      if (ke.getCode() == KeyCode.ENTER) {  
        Node nodeClose = (Node) ke.getSource();
        Stage stage = (Stage) nodeClose.getScene().getWindow();
        stage.close();
      }
    }
    
    
     //***************Metódos para detectar la pulsación de la tecla Enter ************//
    //Esto se hace con el fin de mejorar la accesibilidad del programa para su uso con teclado.
    private void initButtons() {
        
       // Enter on a selected button deselects it, which can leave nothing chosen, so continuing
       // shows the warning. Enter on an unselected button selects it and clears the other two
       // token options by hand.
       rbCedulaIdentidad.setOnKeyPressed((KeyEvent e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (rbCedulaIdentidad.isSelected()) {
                    rbCedulaIdentidad.setSelected(false);
                } else {
                    rbCedulaIdentidad.setSelected(true);
                    rbTokenAbitab.setSelected(false);
                    rbTokenCorreo.setSelected(false);
                }
            } 
        });
       
        rbTokenAbitab.setOnKeyPressed((KeyEvent e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (rbTokenAbitab.isSelected()) {
                    rbTokenAbitab.setSelected(false);
                } else {
                    rbTokenAbitab.setSelected(true);
                    rbCedulaIdentidad.setSelected(false);
                    rbTokenCorreo.setSelected(false);
                }
            } 
        });
        
        rbTokenCorreo.setOnKeyPressed((KeyEvent e) -> {
            if (e.getCode() == KeyCode.ENTER) {
                if (rbTokenCorreo.isSelected()) {
                    rbTokenCorreo.setSelected(false);
                } else {
                    rbTokenCorreo.setSelected(true);
                    rbCedulaIdentidad.setSelected(false);
                    rbTokenAbitab.setSelected(false);
                }
            } 
        });  
        
    }
           
    
}
