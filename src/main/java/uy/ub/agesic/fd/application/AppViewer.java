/*
 * Starts the JavaFX signing client, after first loading its parameters from a file whose path is
 * given as the first command-line argument. main sets up a log file and records the operating
 * system in a static field, then fills the ProcesoHolder from the parameter file before launch
 * runs. start then checks the client version with the server. If all three parameters checked by
 * isParameters are set, it opens the file-display controller; otherwise it shows the device
 * selection screen. It finally shows the terms screen once per user, or writes default signing
 * preferences into the user Preferences node.
 */
package uy.ub.agesic.fd.application;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.icepdf.ri.util.PropertiesManager;

import uy.ub.agesic.fd.business.services.ClientService;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.config.MessagesUtil;
import uy.ub.agesic.fd.controllers.DisplayFilesController;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;
import uy.ub.agesic.fd.holder.StageHolder;
import uy.ub.agesic.fd.utils.AlertasUtil;
import uy.ub.agesic.fd.utils.OSValidator;
import uy.ub.agesic.fd.utils.OtherUtils;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * AppViewer usada para el visualizador
 */
public class AppViewer extends Application {

    /** logger */
    private static final Logger logger = Logger.getLogger(AppViewer.class.getName());

    /** propiedades */
    PropertiesManager properties = new PropertiesManager(System.getProperties(),
            ResourceBundle.getBundle("org.icepdf.ri.resources.MessageBundle"));
    /** Holder para poder mantener la información de la aplicacion entre llamados  */
    private ProcesoHolder holder = ProcesoHolder.getInstance();
    /** Utilidad para la configuracion */
    ConfigurationUtil cfgUtil = new ConfigurationUtil(null);
    /** Utilidad para los mensajes */
    MessagesUtil msgUtil = new MessagesUtil(null);
    /** Preferencias del usuario */
    private Preferences prefs = Preferences.userRoot().node("PREFERENCES");
    /** Sistema operativo */
    private static String os;
    /**
     * Shared holder for the window; start stores the primary stage here and takes the resizable
     * flag from it.
     */
    private StageHolder stageHolder = StageHolder.getInstance();

    /**
     * main
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // The log goes to the system temporary directory, for example "/tmp" becomes
        // "/tmp/Firmagubuy.log", and the true flag makes the FileHandler append across runs
        // instead of overwriting.
        String rutaArchivoLog =  System.getProperty("java.io.tmpdir");
        if(!rutaArchivoLog.endsWith(File.separator)){
            rutaArchivoLog = rutaArchivoLog + File.separator;
        }
        rutaArchivoLog = rutaArchivoLog + "Firmagubuy.log";
        FileHandler logHandler = new FileHandler(rutaArchivoLog, true);
        logHandler.setFormatter(new SimpleFormatter());
        logger.addHandler(logHandler);
        logger.log(Level.INFO, "Archivo de log:: {0}", rutaArchivoLog);

        // Seteo os
        os = OSValidator.getOperatingSystem();
        // os is static so that validarVersion, running later on the instance JavaFX creates, can
        // build the download path from it.
        logger.log(Level.INFO, "OS: {0}", os);

        // launch builds its own AppViewer instance, so parameters loaded on this temporary
        // instance reach start only through the ProcesoHolder it writes to.
        AppViewer app = new AppViewer();
        app.setearParametros(args);
        launch(args);
    }

    /** start */
    @Override
    public void start(Stage primaryStage) throws  Exception {
        // Both dev-mode and statistics-URL files are read before the version check, so their
        // effects already apply to the server call.
        devMode();
        urlCustomEstadistica();
        //Valida Version
        if(validarVersion(primaryStage)){
            // Without a complete parameter file the user starts from the device selection screen;
            // with one, DisplayFilesController takes the stage directly.
            if (!isParameters()) {
                StageUtil stageUtil = new StageUtil();
                Scene scene = new Scene(stageUtil.loadFXML("SeleccionDispositivoFirma"));
                scene.getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());

                Image icono = new Image(getClass().getResourceAsStream("/images/favicon.png"));
                primaryStage.getIcons().add(icono);
                primaryStage.setScene(scene);
                primaryStage.sizeToScene();		// Fits to scene width / length
                primaryStage.centerOnScreen();	// Centers on screen
                primaryStage.setTitle(StageUtil.TITLE);
                primaryStage.setResizable(stageHolder.isResizable());
                stageHolder.setStage(primaryStage);
                primaryStage.show();
            } else {
                DisplayFilesController dispay = new DisplayFilesController();
                dispay.initialize(primaryStage);
            }
        }
        //Si no ha ingresado a la primera pantalla de firma, muestra la encuesta
        // Anything other than the exact text "true" opens the terms screen. The early return means
        // the default preferences below are not written on that run.
        if (!prefs.get("YA_INGRESO_RESPUESTA_ESTADISTICAS", "").equals(Boolean.TRUE.toString())) {
            // If this screen opens, the method returns, so the defaults below are only written on
            // a later run. If opening fails, the exception is printed and the defaults are written
            // now.
            try {
                StageUtil stage = new StageUtil();
                // A fresh ProcesoDTO is placed in the holder before the terms screen opens.
                this.holder.setProceso(new ProcesoDTO());
                stage.open("ConfirmarTerminosYCondiciones", "");
                return;
            } catch (Exception e) {
                System.out.println(e);
            }

        }
        //Si no ha definido estado de opciones de configuracion
        if(StringUtils.isBlank(prefs.get("CUSTOMIZE_SIGNATURE", ""))){
            // Each option is only set to "false" when it is blank, so a value the user already
            // saved is never overwritten.
            prefs.put("CUSTOMIZE_SIGNATURE", "false");
        }
        if(StringUtils.isBlank(prefs.get("SIGN_INC_FIRMA_AVAZADA", ""))){
            prefs.put("SIGN_INC_FIRMA_AVAZADA", "false");
        }
        if(StringUtils.isBlank(prefs.get("SIGN_INC_AUTORIDAD", ""))){
            prefs.put("SIGN_INC_AUTORIDAD", "false");
        }
        if(StringUtils.isBlank(prefs.get("SIGN_INC_DOCUMENTO", ""))){
            prefs.put("SIGN_INC_DOCUMENTO", "false");
        }
        if(StringUtils.isBlank(prefs.get("SIGN_INC_FECHA", ""))){
            prefs.put("SIGN_INC_FECHA", "false");
        }
        if(StringUtils.isBlank(prefs.get("SIGN_INC_FIRMADO_POR", ""))){
            prefs.put("SIGN_INC_FIRMADO_POR", "false");
        }

    }

    /**
     * Levantar el documento que contiene informacion de configuración.
     * @param primaryStage
     * @return
     */
    private String[] loadFileConfig(Stage primaryStage){
        // The chooser only offers files ending in .firmagubuy.
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccione el archivo .firmagubuy descargado de la plataforma");
        FileChooser.ExtensionFilter extFilter =
                new FileChooser.ExtensionFilter("Archivos PFEA (*.firmagubuy)", "*.firmagubuy");
        chooser.getExtensionFilters().add(extFilter);
        File file = chooser.showOpenDialog(primaryStage);
        // Cancelling the dialog gives a null file, which ends the process with exit code 1. The
        // path is wrapped as a one-element array so it can be passed straight to setearParametros.
        if(file != null && file.exists()){
            logger.log(Level.INFO, "Path de documento de configuraci\u00f3n {0}...", file.getAbsolutePath());
            return new String[]{file.getAbsolutePath()};
        }
        else{
            logger.log(Level.WARNING, "No se encontro documento de configuraci\u00f3n{0}...", "");
            System.exit(1);
        }
        return new String[]{};
    }

    /**
     * Valida que si se cumplen con los parametros.
     * @return
     */
    private boolean isParameters(){
        return !StringUtils.isBlank(holder.getParemeterIdentifier())
                && !StringUtils.isBlank(holder.getParemeterPassword())
                && !StringUtils.isBlank(holder.getParemeterUrl());
    }

    /**
     * Carga los parametros desde el archivo de configuracion recibido
     * @param args
     */
    private void setearParametros(String[] args){

        // Any failure while reading, including an unknown signing method name, is only logged.
        // Values set before the failure stay in the holder, and start falls back to the device
        // selection screen if a required one is missing.
        try {
            // validar si hay archivo de configuracion X parametros.
            if (args.length < 1) {
                logger.log(Level.WARNING, "Parametros no encontrados");
            } else {
                loadFile(args[0]);
            }

        } catch (Exception e) {
            logger.log(Level.WARNING, "Excepction ",e);
        }
    }

    /**
     * Opción de levantar archivo de configuración manualmente.
     * @throws Exception
     */
    private void opcionUploadFileConfing(Stage stage) throws Exception{
        // loadFileConfig either returns one path or exits the process, so setearParametros always
        // receives a path here.
        String[] args = loadFileConfig(stage);
        setearParametros(args);
        // After loading, the same three-field check as in start decides whether to continue;
        // otherwise the process exits with code 1.
        if(isParameters()){
            //Valida Version
            if(validarVersion(stage)){
                DisplayFilesController dispay = new DisplayFilesController();
                dispay.initialize(stage);
            }
        }
        else{
            logger.log(Level.WARNING, "No se encontro documento {0}...", "");
            System.exit(1);
        }
    }


    /**
     * Valida la version de la aplicacion y ofrece descargar la nueva.
     * @param primaryStage
     * @return
     * @throws Exception
     */
    private boolean validarVersion(Stage primaryStage) throws  Exception{
        // Returns true when the application may continue. That covers an "ok" reply, a null reply,
        // the user choosing to download later, and any exception. It returns false on an unknown
        // reply, on exit or download, or when the dialog is closed without a button.
        try {
            String version = cfgUtil.getValue("VERSION");
            ClientService service = new ClientService();
            String response = service.validarVersion(version);
            // A null reply is treated as a failed connection: the proxy warning is shown, but
            // startup is still allowed.
            if(response == null) {
                AlertasUtil alerta = new AlertasUtil();
                alerta.displayAlertWarningConProxy(msgUtil.getValue("MSG_FAIL_VALIDATE_VERSION_CON_PROXY"));
                return true;
            }
            else if(response.startsWith("http://") || response.startsWith("https://") || response.startsWith("ftp://")){
                Alert alert = new Alert(Alert.AlertType.WARNING);
                alert.setTitle(msgUtil.getValue("MSG_ALERT_HEADER_WARNING"));
                alert.initModality(Modality.APPLICATION_MODAL);
                alert.getDialogPane().getStylesheets().add(getClass().getResource("/css/style.css").toExternalForm());
                alert.getDialogPane().getStyleClass().add("alerta2");

                ButtonType btnDescargar = new ButtonType(msgUtil.getValue("DOWNLOAD_HERE"), ButtonBar.ButtonData.OK_DONE);
                ButtonType btnSalir = new ButtonType(msgUtil.getValue("OUT"), ButtonBar.ButtonData.CANCEL_CLOSE);
                // ButtonData.LEFT places "download later" apart from the OK and cancel buttons in
                // the button bar.
                ButtonType btnContinuar = new ButtonType(msgUtil.getValue("DOWNLOAD_LATER"), ButtonBar.ButtonData.LEFT);

                List<ButtonType> btns = new ArrayList<ButtonType>();

                alert.setHeaderText(msgUtil.getValue("MSG_DESCRIPTION_DOWNLOAD"));
                alert.getDialogPane().setMinSize(StageUtil.WIDTH_ALERT.intValue(),StageUtil.HEIGHT_ALERT.intValue());
                alert.setResizable(false);
                btns.add(btnDescargar);
                btns.add(btnContinuar);
                btns.add(btnSalir);
                alert.getButtonTypes().setAll(btns);
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == btnDescargar) {
                    // Abre el navegador web
                    openBrowser(response + os + "/firmagubuy.zip");
                    // Platform.exit is called before System.exit to stop the JavaFX toolkit and
                    // then the JVM. The return is only for the compiler.
                    Platform.exit();
                    System.exit(0);
                    return false;
                } else if (result.isPresent() && result.get() == btnSalir) {
                    Platform.exit();
                    System.exit(0);
                    return false;
                } else if (result.isPresent() && result.get() == btnContinuar) {
                    AlertasUtil alerta = new AlertasUtil();
                    alerta.displayAlertWarning(msgUtil.getValue("MSG_VERSION_WARNING"));
                    return true;
                }
                // Reached when showAndWait returns an empty Optional, for example when the dialog
                // is closed from the window itself.
                return false;
            }
            else if(response.equals("ok")){
                return true;
            }
            else {
                AlertasUtil alerta = new AlertasUtil();
                alerta.displayAlertError(msgUtil.getValue("ERROR_INICIO"), msgUtil.getValue("MSG_FAIL_VERSION"));
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "",e);
            return true;
        }
    }

    /**
     * método que permite abrir url en el navegador web.
     * @param url
     */
    public void openBrowser(String url) {
        // Uses the HostServices of the running Application, so it only works on an instance
        // started by launch.
        getHostServices().showDocument(url);
    }

    /**
     * Lee el documento de cfg y carga sus parametros en el holder.
     * @param path
     * @return
     * @throws IOException
     */
    public List<String> loadFile(String path) throws IOException {
        // Returns every line read, including lines after the fifth, which are not mapped to any
        // parameter. After an IOException, only the lines read up to that point are returned.
        BufferedReader bufferedReader = null;
        List<String> lines = new ArrayList<>();
        try
        {
            File file = new File(path);
            String readLine;
            int lineNumber = 0;

            // FileReader decodes with the platform default charset.
            bufferedReader = new BufferedReader(new FileReader(file));
            while ((readLine = bufferedReader.readLine()) != null)
            {
                lines.add(readLine);
                switch (++lineNumber)
                {
                    case 1:
                        holder.setParemeterIdentifier(readLine.trim());
                        break;
                    case 2:
                        holder.setParemeterPassword(readLine.trim());
                        break;
                    case 3:
                        // valueOf needs the exact constant name after trimming. Any other text
                        // throws IllegalArgumentException, which is not caught here and ends the
                        // read.
                        holder.setParemeterMetodo(MetodoFirmaEnum.valueOf(readLine.trim()));
                        break;
                    case 4:
                        holder.setParemeterUrl(readLine.trim());
                        break;
                    case 5:
                        holder.setParemeterSistema(readLine.trim());
                        break;
                }
            }
        }
        catch (IOException ioe)
        {
            logger.log(Level.SEVERE, "IOException ",ioe);
        }
        finally
        {
            // The reader is closed in finally, so it is closed whether reading finishes normally
            // or fails.
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ioe)
                {
                    logger.log(Level.SEVERE, "IOException ",ioe);
                }
            }
        }
        return lines;
    }

    /**
     * Capturamos la url de estadisticas para dev de la aplicación
     */
    private void urlCustomEstadistica(){
        // The ~/.firmagubuy directory is created if missing. The result of mkdirs is not checked,
        // so a failure only shows up as the file not existing.
        String userHome = System.getProperty("user.home");
        Path appDir = Paths.get(userHome, ".firmagubuy");

        File appDirFile = appDir.toFile();

        if (!appDirFile.exists()) {
            appDirFile.mkdirs();
        }

        String rutaArchivo = appDirFile + "/.firmagubuy_url";
        File archivo = new File(rutaArchivo);
        if(archivo.exists()){
            try (BufferedReader br = new BufferedReader(new FileReader(archivo))) {
                String linea;
                // Only the first line is used, and it is stored without trimming. A blank first
                // line or an empty file leaves the holder's statistics URL unchanged.
                if ((linea = br.readLine()) != null) {
                    if(StringUtils.isNotBlank(linea)) {
                        holder.setCustomUrlEstadistica(linea);
                    }
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        else{
            System.out.println("El archivo para url estadistica no existe, no se hace nada.");
        }
    }

    /**
     * Activa el modo desarrollo si el archivo de desarrollo contiene la clave esperada
     * @throws Exception
     */
    private void devMode() throws Exception{
        // Fixed Base64 text that is compared with the hashed first line of the dev file.
        String md = "c+p6DCnzZ3Cal4y/E8GNoF/QY9a8a+c3eoy8oCZCFfc=";
        String userHome = System.getProperty("user.home");
        Path appDir = Paths.get(userHome, ".firmagubuy");

        File appDirFile = appDir.toFile();

        if (!appDirFile.exists()) {
            appDirFile.mkdirs();
        }

        String rutaArchivo = appDirFile + "/.firmagubuy_dev";
        File archivo = new File(rutaArchivo);
        // When the dev file is missing, nothing is printed and AppletParams.ACTIVAR_P12 keeps
        // whatever value it already has.
        if(archivo.exists()){
            try (BufferedReader br = new BufferedReader(new FileReader(archivo))) {
                String linea;
                if ((linea = br.readLine()) != null) {
                    if(StringUtils.isNotBlank(linea)) {
                        // ACTIVAR_P12 becomes true only when OtherUtils.hashSHA256 of the first
                        // line equals md; a non-matching line sets it to false. The message below
                        // is printed for any non-blank line, whether it matches or not.
                        AppletParams.ACTIVAR_P12 = md.equals(OtherUtils.hashSHA256(linea));
                        System.out.println("dev. mode on.");
                    }
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
