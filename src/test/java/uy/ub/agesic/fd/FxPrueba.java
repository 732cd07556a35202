package uy.ub.agesic.fd;

import java.io.File;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.utils.StageUtil;

/**
 * Ayudas de las pruebas: el hilo de JavaFX, las ventanas y alertas abiertas, el servidor de
 * stubs/ y las preferencias (en target/prefs, con target/home como carpeta del usuario).
 */
public final class FxPrueba {

    public static final Preferences PREFS = Preferences.userRoot().node(AppletParams.PREFERENCES);
    public static final String SOFTHSM = "/usr/lib/softhsm/libsofthsm2.so";
    private static Process servidor;

    static {
        // Con esta carpeta el PropertiesManager de ICEpdf no pregunta si crearla.
        new File(System.getProperty("user.home"), ".icesoft/icepdf-viewer").mkdirs();
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    public interface Accion {
        void ejecutar() throws Exception;
    }

    private FxPrueba() {
    }

    /** Preferencias vacias y ninguna ventana abierta. */
    public static void reiniciar() throws Exception {
        cerrarVentanas();
        PREFS.clear();
    }

    public static <T> T enFx(Callable<T> accion) throws Exception {
        FutureTask<T> tarea = new FutureTask<>(accion);
        Platform.runLater(tarea);
        return tarea.get(60, TimeUnit.SECONDS);
    }

    /** Lanza la accion en el hilo de JavaFX sin esperarla: puede abrir dialogos que esperan. */
    public static void lanzar(Accion accion) {
        Platform.runLater(() -> {
            try {
                accion.ejecutar();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Muestra la vista de la aplicacion en una ventana nueva. */
    public static Stage abrirVista(String vista) throws Exception {
        return enFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new StageUtil().loadFXML(vista)));
            stage.show();
            return stage;
        });
    }

    public static Stage esperarVentana(Predicate<Stage> condicion) throws Exception {
        long fin = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < fin) {
            Stage ventana = enFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                    .filter(condicion).findFirst().orElse(null));
            if (ventana != null) {
                return ventana;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No se abrio la ventana esperada");
    }

    /** Espera la ventana que tiene el nodo con ese id. */
    public static Stage esperarVista(String id) throws Exception {
        return esperarVentana(s -> s.getScene().lookup("#" + id) != null);
    }

    public static boolean hayVista(String id) throws Exception {
        return enFx(() -> Window.getWindows().stream().anyMatch(w -> w.isShowing() && w.getScene().lookup("#" + id) != null));
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T nodo(Stage ventana, String id) {
        return (T) ventana.getScene().lookup("#" + id);
    }

    /**
     * Espera una alerta, la cierra con el boton de ese texto (o el primero, con null) y devuelve
     * su encabezado y su mensaje.
     */
    public static String cerrarAlerta(String boton) throws Exception {
        Stage alerta = esperarVentana(s -> s.getScene().getRoot() instanceof DialogPane);
        return enFx(() -> {
            DialogPane panel = (DialogPane) alerta.getScene().getRoot();
            ButtonType tipo = panel.getButtonTypes().stream()
                    .filter(b -> boton == null || b.getText().equals(boton)).findFirst().get();
            ((Button) panel.lookupButton(tipo)).fire();
            return panel.getHeaderText() + "\n" + panel.getContentText();
        });
    }

    public static void cerrarVentanas() throws Exception {
        enFx(() -> {
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    /** Inicia stubs/ServidorPlataforma.java en el puerto de la configuracion (8765). */
    public static void iniciarServidor(String... argumentos) throws Exception {
        detenerServidor();
        List<String> comando = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/ServidorPlataforma.java", "8765"));
        comando.addAll(List.of(argumentos));
        servidor = new ProcessBuilder(comando).inheritIO().start();
        long fin = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("localhost", 8765)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > fin) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    public static void detenerServidor() throws Exception {
        if (servidor != null) {
            servidor.destroy();
            servidor.waitFor();
            servidor = null;
        }
    }

    public static File crearPdf(File archivo) throws Exception {
        archivo.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(archivo);
        }
        return archivo;
    }
}
