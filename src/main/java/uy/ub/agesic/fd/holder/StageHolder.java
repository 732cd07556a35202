/*
 * Keeps, in a single eager instance, the Stage that the main window registers before showing, so
 * later screens can reach it; resizable always reports false, as nothing here changes it.
 */
package uy.ub.agesic.fd.holder;

import javafx.stage.Stage;

/**
 * Mantiene la ventana principal para las pantallas que se abren despues.
 */
public class StageHolder {

    private static final StageHolder INSTANCE = new StageHolder();

    private Stage stage;
    private boolean resizable = false;

    private StageHolder() {
    }

    public static StageHolder getInstance() {
        return INSTANCE;
    }

    public Stage getStage() {
        return stage;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isResizable() {
        return resizable;
    }
}
