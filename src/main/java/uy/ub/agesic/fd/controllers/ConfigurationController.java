/*
 * Backs a JavaFX settings window that copies user preferences into its controls when FXML calls
 * initialize, and writes them back only when the user accepts. Host, port, stored user and
 * password values, the statistics consent flag, three driver library paths, the signature
 * customization choice with its five inclusion flags, and a signature image path all live in one
 * Preferences node. Choosing or clearing an image only changes the preview and the fields
 * signImageFile and borrarImagen. aceptar then either clears the stored image path or re-encodes
 * the chosen file as a PNG under the user's home folder. Cancelling closes the window without
 * touching the preferences, so every pending change is dropped.
 */
package uy.ub.agesic.fd.controllers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * FXML Controller class.
 */
public class ConfigurationController implements Initializable {

   private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

   /**
    * Every key read in initialize and written in aceptar lives in this one per-user node, so a
    * renamed key must change in both places.
    */
   private Preferences prefs = Preferences.userRoot().node("PREFERENCES");

   @FXML
   private TextField txfHost = new TextField();
   @FXML
   private TextField txfPort = new TextField();
   /**
    * Not injected by FXML, so these two fields are never shown; they only carry the stored USER
    * and PASS values from initialize to aceptar unchanged.
    */
   private TextField txfUser = new TextField();
   private TextField txfPass = new TextField();
   @FXML
   private CheckBox cbxAutorizoEnvioEstadisticas;
   @FXML
   private Button btnAceptar;
   @FXML
   private Button btnCancelar;
   @FXML
   private Hyperlink hlTermsAndConds;
   @FXML
   private Hyperlink btnSearchCedula;
   @FXML
   private Hyperlink btnDeleteCedula;
   @FXML
   private TextField txfDriverCedula;
   @FXML
   private Hyperlink btnSearchTokenAbitab;
   @FXML
   private Hyperlink btnDeleteTokenAbitab;
   @FXML
   private TextField txfDriverTokenAbitab;
   @FXML
   private Hyperlink btnSearchTokenCorreo;
   @FXML
   private Hyperlink btnDeleteTokenCorreo;
   @FXML
   private TextField txfDriverTokenCorreo;
   @FXML
   private Button btnSearchImageSign;
   @FXML
   private Button btnDeleteImageSign;
   @FXML
   private ImageView imageSign;
   private MessagesUtil msgUtil = new MessagesUtil(null);
   /**
    * Image chosen in this session that passed cargarImagenFirma's checks; null until one is
    * chosen, and reset to null by borrarImagenFirma.
    */
   private File signImageFile;
   /**
    * Set by borrarImagenFirma and cleared by a successful cargarImagenFirma; when true, aceptar
    * clears the stored image path instead of writing a file.
    */
   private boolean borrarImagen = false;
   @FXML
   private Label lblImagen;
   /**
    * Size limit in bytes and pixel limits checked by cargarImagenFirma; the same values are shown
    * to the user in lblImagen.
    */
   private static long IMAGE_SIZE = 500000;
   private static long IMAGE_WIDTH = 400;
   private static long IMAGE_HEIGHT = 250;
   @FXML
   private CheckBox checkFirmaAvanzada;
   @FXML
   private CheckBox checkFirmadoPor;
   @FXML
   private CheckBox checkDocumento;
   @FXML
   private CheckBox checkFecha;
   @FXML
   private CheckBox checkAutoridad;
   @FXML
   private RadioButton radioButSi;
   @FXML
   private RadioButton radioButNo;

   /**
    * Groups the two radio buttons so that selecting one deselects the other.
    */
   ToggleGroup toggleGroup = new ToggleGroup();

   /**
    * Initializes the controller class.
    */
   @Override
   public void initialize(URL url, ResourceBundle rb) {
      txfHost.setText(prefs.get("HOST", ""));
      txfPort.setText(prefs.get("PORT", ""));
      txfUser.setText(prefs.get("USER", ""));
      txfPass.setText(prefs.get("PASS", ""));

      radioButSi.setToggleGroup(toggleGroup);
      radioButNo.setToggleGroup(toggleGroup);

      // Only "true" or "false" (any case) selects a button; a missing or other value leaves both
      // unselected and the five checkboxes enabled.
      String configValor = prefs.get("CUSTOMIZE_SIGNATURE", "");
      if ("true".equalsIgnoreCase(configValor)) {
         radioButSi.setSelected(true);
      } else if ("false".equalsIgnoreCase(configValor)) {
         // Se deshabilitan las opciones a incorporar en la imagen de la firma.
         radioButNo.setSelected(true);
         checkFirmaAvanzada.setDisable(true);
         checkAutoridad.setDisable(true);
         checkDocumento.setDisable(true);
         checkFecha.setDisable(true);
         checkFirmadoPor.setDisable(true);
      }

      // Each flag is stored as the text "true" or "false"; any other value, including a missing
      // key, leaves the box unchecked.
      checkFirmaAvanzada.setSelected("true".equalsIgnoreCase(prefs.get("SIGN_INC_FIRMA_AVAZADA", "")));
      checkAutoridad.setSelected("true".equalsIgnoreCase(prefs.get("SIGN_INC_AUTORIDAD", "")));
      checkDocumento.setSelected("true".equalsIgnoreCase(prefs.get("SIGN_INC_DOCUMENTO", "")));
      checkFecha.setSelected("true".equalsIgnoreCase(prefs.get("SIGN_INC_FECHA", "")));
      checkFirmadoPor.setSelected("true".equalsIgnoreCase(prefs.get("SIGN_INC_FIRMADO_POR", "")));
      
      // Accepts digits only, of any length and including empty; on any other text it restores the
      // previous value, e.g. typing "80a" after "80" puts back "80". The restore fires the
      // listener again, but "80" matches, so it stops there.
      txfPort.textProperty().addListener(new ChangeListener<String>() {
         @Override
         public void changed(ObservableValue<? extends String> observable,
               String oldValue, String newValue) {
            if (!newValue.matches("[0-9]*")) {
               txfPort.setText(oldValue);
            }
         }
      });

      // Lets the keyboard open the terms link with ENTER by calling the same handler as a click,
      // with a fresh empty event.
      hlTermsAndConds.setOnKeyPressed(event -> {
         if (event.getCode() == KeyCode.ENTER) {
            openLink(new ActionEvent());
         }
      });

      // A missing key counts as no consent.
      if (!prefs.getBoolean("AUTORIZO_ENVIO_ESTADISTICAS", false)) {
         cbxAutorizoEnvioEstadisticas.setSelected(Boolean.FALSE);
      } else {
         cbxAutorizoEnvioEstadisticas.setSelected(Boolean.TRUE);
      }

      txfDriverCedula.setText(prefs.get("PATH_DRIVER_CEDULA", ""));
      txfDriverTokenAbitab.setText(prefs.get("PATH_DRIVER_TOKEN_ABITAB", ""));
      txfDriverTokenCorreo.setText(prefs.get("PATH_DRIVER_TOKEN_CORREO", ""));

      // Each button gets its own ImageView, since a JavaFX node can be shown in only one place at
      // a time; the text is cleared so only the icon is visible.
      ImageView findCedula = new ImageView(new Image(getClass().getResourceAsStream("/images/search.png")));
      ImageView deleteCedula = new ImageView(new Image(getClass().getResourceAsStream("/images/delete.png")));

      btnSearchCedula.setGraphic(findCedula);
      btnDeleteCedula.setGraphic(deleteCedula);
      btnSearchCedula.setText("");
      btnDeleteCedula.setText("");

      ImageView findTokenAbitab = new ImageView(new Image(getClass().getResourceAsStream("/images/search.png")));
      ImageView deleteTokenAbitab = new ImageView(new Image(getClass().getResourceAsStream("/images/delete.png")));

      btnSearchTokenAbitab.setGraphic(findTokenAbitab);
      btnSearchTokenAbitab.setText("");
      btnDeleteTokenAbitab.setGraphic(deleteTokenAbitab);
      btnDeleteTokenAbitab.setText("");

      ImageView findTokenCorreo = new ImageView(new Image(getClass().getResourceAsStream("/images/search.png")));
      ImageView deleteTokenCorreo = new ImageView(new Image(getClass().getResourceAsStream("/images/delete.png")));

      btnSearchTokenCorreo.setGraphic(findTokenCorreo);
      btnDeleteTokenCorreo.setGraphic(deleteTokenCorreo);
      btnSearchTokenCorreo.setText("");
      btnDeleteTokenCorreo.setText("");

      // A non-empty stored path is loaded as a file URL; otherwise the bundled placeholder image
      // is shown.
      if (!prefs.get("IMAGE_SIGN_URI", "").equals("")) {
         imageSign.setImage(new Image("file:" + prefs.get("IMAGE_SIGN_URI", null)));
      } else {
         imageSign.setImage(new Image(getClass().getResourceAsStream("/images/no_image.png")));
      }

      ImageView findImagenFirma = new ImageView(new Image(getClass().getResourceAsStream("/images/config.png")));
      ImageView deleteImagenFirma = new ImageView(new Image(getClass().getResourceAsStream("/images/delete.png")));

      btnSearchImageSign.setGraphic(findImagenFirma);
      btnDeleteImageSign.setGraphic(deleteImagenFirma);

      // Pone el tamaño de la imagen en la etiqueta lblImagen.
      lblImagen.setText("Imagen (" + IMAGE_SIZE / 1000 + " kb, " + IMAGE_WIDTH + " x " + IMAGE_HEIGHT + " px)");
   }

   /**
    * Writes every control's value to the preferences; called only by accept and pressAccept, so
    * nothing is saved on cancel.
    */
   private void aceptar() {
      prefs.put("HOST", txfHost.getText());
      prefs.put("PORT", txfPort.getText());
      prefs.put("USER", txfUser.getText());
      prefs.put("PASS", txfPass.getText());

      if (cbxAutorizoEnvioEstadisticas.isSelected()) {
         prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", Boolean.TRUE);
      } else {
         prefs.putBoolean("AUTORIZO_ENVIO_ESTADISTICAS", Boolean.FALSE);
      }

      prefs.put("PATH_DRIVER_CEDULA", txfDriverCedula.getText());
      prefs.put("PATH_DRIVER_TOKEN_ABITAB", txfDriverTokenAbitab.getText());
      prefs.put("PATH_DRIVER_TOKEN_CORREO", txfDriverTokenCorreo.getText());

      // Agrega a las preferencias las configuraciones de las opciones personalizadas de la imagen.
      prefs.put("SIGN_INC_FIRMA_AVAZADA", checkFirmaAvanzada.isSelected() ? "true" : "false");
      prefs.put("SIGN_INC_AUTORIDAD", checkAutoridad.isSelected() ? "true" : "false");
      prefs.put("SIGN_INC_DOCUMENTO", checkDocumento.isSelected() ? "true" : "false");
      prefs.put("SIGN_INC_FECHA", checkFecha.isSelected() ? "true" : "false");
      prefs.put("SIGN_INC_FIRMADO_POR", checkFirmadoPor.isSelected() ? "true" : "false");
      // From here on the key always holds "true" or "false", so the next initialize selects one of
      // the two radio buttons.
      if(radioButSi.isSelected()) 
         prefs.put("CUSTOMIZE_SIGNATURE", "true");
      else prefs.put("CUSTOMIZE_SIGNATURE", "false");

      // Clearing only empties the stored path; the previously written PNG file stays on disk.
      if (borrarImagen) {
         prefs.put("IMAGE_SIGN_URI", "");
      } else {
         // With neither a deletion nor a new image pending, the stored image path is left as it
         // was.
         if (this.signImageFile != null) {
            try {
               String userHome = System.getProperty("user.home");
               // The chosen image is decoded and re-encoded as PNG to one fixed file, overwriting
               // any earlier one, so a JPEG choice is also stored as PNG and the stored path never
               // points at the user's original.
               Path appDir = Paths.get(userHome, ".firmagubuy", "images");
               File appDirFile = appDir.toFile();
               if (!appDirFile.exists()) {
                  appDirFile.mkdirs();
               }
               Path outputFile = appDir.resolve("imagen-firma.png");
               BufferedImage image = ImageIO.read(signImageFile);
               ImageIO.write(image, "png", outputFile.toFile());
               prefs.put("IMAGE_SIGN_URI", outputFile.toString());

            } catch (IOException ex) {
               // On a read or write failure the error is only logged and IMAGE_SIGN_URI keeps its
               // previous value, while all the other settings above are already stored.
               Logger.getLogger(ConfigurationController.class.getName()).log(Level.SEVERE, null, ex);
            }
         }
      }
   }

   @FXML
   private void accept(ActionEvent event) {

      // Settings are saved before the window closes, so closing cannot skip them.
      aceptar();
      StageUtil stage = new StageUtil();
      stage.close(event);
   }

   @FXML
   private void onCustomizeSignature(ActionEvent event) {
      // Called when either radio button fires; the five checkboxes are enabled only under the
      // "yes" choice, and their checked state is kept either way, so aceptar still saves it.
      if(radioButSi.isSelected()) {
         checkFirmaAvanzada.setDisable(false);
         checkAutoridad.setDisable(false);
         checkDocumento.setDisable(false);
         checkFecha.setDisable(false);
         checkFirmadoPor.setDisable(false);
      } else {
         checkFirmaAvanzada.setDisable(true);
         checkAutoridad.setDisable(true);
         checkDocumento.setDisable(true);
         checkFecha.setDisable(true);
         checkFirmadoPor.setDisable(true);
      }
   }

   @FXML
   private void pressAccept(KeyEvent ke) {
      // Other keys are ignored; ENTER saves, then closes the window that owns the focused node.
      if (ke.getCode() == KeyCode.ENTER) {
         aceptar();
         Node nodeClose = (Node) ke.getSource();
         Stage stage = (Stage) nodeClose.getScene().getWindow();
         stage.close();
      }
   }

   @FXML
   private void cancel(ActionEvent event) {
      // Closes without calling aceptar, so pending drivers, image choice or deletion are all
      // discarded.
      StageUtil stage = new StageUtil();
      stage.close(event);
   }

   @FXML
   private void pressCancel(KeyEvent ke) {
      // ENTER closes the owning window without saving, like cancel.
      if (ke.getCode() == KeyCode.ENTER) {
         Node nodeClose = (Node) ke.getSource();
         Stage stage = (Stage) nodeClose.getScene().getWindow();
         stage.close();
      }
   }

   @FXML
   private void openLink(ActionEvent event) {
      // A new AppViewer instance is created just to open the terms page in the system browser.
      AppViewer app = new AppViewer();
      app.openBrowser("https://www.gub.uy/agencia-gobierno-electronico-sociedad-informacion-conocimiento/comunicacion/publicaciones/condiciones-uso-firmagubuy");
   }

   @FXML
   private void pressCheck(KeyEvent event) {
      // Flips the consent checkbox when ENTER is pressed while it has focus.
      if (event.getCode() == KeyCode.ENTER) {
         if (cbxAutorizoEnvioEstadisticas.isSelected()) {
            cbxAutorizoEnvioEstadisticas.setSelected(false);
         } else {
            cbxAutorizoEnvioEstadisticas.setSelected(true);
         }
      }
   }

   @FXML
   private void buscarDriverCedula(ActionEvent event) {
      // Offers only native library files, with extensions .so, .dll or .dylib.
      FileChooser chooser = new FileChooser();
      chooser.setTitle(msgUtil.getValue("MSG_SELECT_DRIVER"));
      chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(msgUtil.getValue("DRIVER_EXTENSION"), "*.so", "*.dll", "*.dylib"));
      StageUtil stage = new StageUtil();
      File file = chooser.showOpenDialog(stage.getStage());

      // A cancelled dialog returns null, which clears the field rather than keeping the previous
      // path.
      if (file != null) {
         txfDriverCedula.setText(file.getAbsolutePath());
      } else {
         txfDriverCedula.setText("");
      }

   }

   private void buscarDriverCedulaPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.buscarDriverCedula(null);
      }
   }

   @FXML
   private void borrarDriverCedula(ActionEvent event) {
      // Only the text field changes; the stored path is emptied when the user accepts.
      txfDriverCedula.setText("");
   }

   private void borrarDriverCedulaPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.borrarDriverCedula(null);
      }
   }

   @FXML
   private void buscarDriverTokenAbitab(ActionEvent event) {
      // Same flow as buscarDriverCedula, for the txfDriverTokenAbitab field.
      FileChooser chooser = new FileChooser();
      chooser.setTitle(msgUtil.getValue("MSG_SELECT_DRIVER"));
      chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(msgUtil.getValue("DRIVER_EXTENSION"), "*.so", "*.dll", "*.dylib"));
      StageUtil stage = new StageUtil();
      File file = chooser.showOpenDialog(stage.getStage());

      if (file != null) {
         txfDriverTokenAbitab.setText(file.getAbsolutePath());
      } else {
         txfDriverTokenAbitab.setText("");
      }

   }

   private void buscarDriverTokenAbitabPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.buscarDriverTokenAbitab(null);
      }
   }

   @FXML
   private void borrarDriverTokenAbitab(ActionEvent event) {
      // Like borrarDriverCedula, takes effect in the preferences only on accept.
      txfDriverTokenAbitab.setText("");
   }

   private void borrarDriverTokenAbitabPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.borrarDriverTokenAbitab(null);
      }
   }

   @FXML
   private void buscarDriverTokenCorreo(ActionEvent event) {
      // Same flow as buscarDriverCedula, for the txfDriverTokenCorreo field; cancelling clears the
      // field.
      FileChooser chooser = new FileChooser();
      chooser.setTitle(msgUtil.getValue("MSG_SELECT_DRIVER"));
      chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(msgUtil.getValue("DRIVER_EXTENSION"), "*.so", "*.dll", "*.dylib"));
      StageUtil stage = new StageUtil();
      File file = chooser.showOpenDialog(stage.getStage());

      if (file != null) {
         txfDriverTokenCorreo.setText(file.getAbsolutePath());
      } else {
         txfDriverTokenCorreo.setText("");
      }
   }

   private void buscarDriverTokenCorreoPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.buscarDriverTokenCorreo(null);
      }
   }

   @FXML
   private void borrarDriverTokenCorreo(ActionEvent event) {
      // Like the other driver fields, the preference is emptied only when aceptar runs.
      txfDriverTokenCorreo.setText("");
   }

   private void borrarDriverTokenCorreoPress(KeyEvent event) {
      if (event.getCode() == KeyCode.ENTER) {
         this.borrarDriverTokenCorreo(null);
      }
   }

   @FXML
   private void buscarImagenFirma(ActionEvent event) {
      // Offers JPEG and PNG files; a cancelled dialog changes nothing, unlike the driver pickers.
      FileChooser chooser = new FileChooser();
      chooser.setTitle(msgUtil.getValue("MSG_SELECT_SIGN_FILE"));
      chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(msgUtil.getValue("SIGN_FILE_EXTENSION"), "*.jpeg", "*.jpg", "*.png"));
      StageUtil stage = new StageUtil();
      File file = chooser.showOpenDialog(stage.getStage());

      if (file != null) {
         cargarImagenFirma(file);
      }
   }

   /**
    * Checks the chosen image and, when it passes, shows it as the pending signature image.
    */
   void cargarImagenFirma(File file) {
      // The byte size is checked before decoding, so a 600000-byte file is rejected without being
      // read.
      if (file.length() > IMAGE_SIZE) {
         AlertasUtil alerta = new AlertasUtil();
         alerta.displayAlertInfo(msgUtil.getValue("MSG_ERROR_TAMANIO_IMAGEN"));

         return;
      }

      long imageHeight = 0;
      long imageWidth = 0;
      BufferedImage image = null;

      try {
         image = ImageIO.read(file);
         // ImageIO returns null when no reader can decode the file.
         if (image == null) {
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertInfo(msgUtil.getValue("MSG_ERROR_LECTURA_IMAGEN"));

            return;
         }
         imageHeight = image.getHeight();
         imageWidth = image.getWidth();

         // Either side over its limit rejects the image: 401 x 250 fails, 400 x 250 passes.
         if (imageHeight > IMAGE_HEIGHT || imageWidth > IMAGE_WIDTH) {
            AlertasUtil alerta = new AlertasUtil();
            alerta.displayAlertInfo(msgUtil.getValue("MSG_ERROR_DIMENSION_IMAGEN"));

            return;
         }

         // The preview and pending file are set only after every check passes, and the deletion
         // flag is cleared so a later accept writes this image.
         imageSign.setImage(new Image(file.toURI().toString()));
         this.signImageFile = file;
         this.borrarImagen = false;

      } catch (IOException ex) {
         // A decode error is only logged; the preview and pending state stay as they were.
         Logger.getLogger(ConfigurationController.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   @FXML
   private void buscarImagenFirmaPress(KeyEvent event) {
      // Lets ENTER on the focused control open the same image chooser as a click.
      if (event.getCode() == KeyCode.ENTER) {
         this.buscarImagenFirma(null);
      }
   }

   @FXML
   private void borrarImagenFirma(ActionEvent event) {
      // Replaces the preview with the placeholder and marks the image for removal; the stored path
      // is emptied only when the user accepts.
      this.signImageFile = null;
      imageSign.setImage(new Image(getClass().getResourceAsStream("/images/no_image.png")));
      this.borrarImagen = true;
   }

   @FXML
   private void borrarImagenFirmaPress(KeyEvent event) {
      // Lets ENTER on the focused control clear the image, as a click does.
      if (event.getCode() == KeyCode.ENTER) {
         this.borrarImagenFirma(null);
      }
   }
}
