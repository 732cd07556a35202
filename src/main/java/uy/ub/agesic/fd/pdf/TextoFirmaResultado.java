package uy.ub.agesic.fd.pdf;

import java.util.List;

/**
 * Texto de la estampa de firma ya ajustado a su rectangulo: el tamaño de letra y las lineas.
 */
public class TextoFirmaResultado {

    private final float fontSize;
    private final List<String> lineas;

    public TextoFirmaResultado(float fontSize, List<String> lineas) {
        this.fontSize = fontSize;
        this.lineas = lineas;
    }

    public float getFontSize() {
        return fontSize;
    }

    public List<String> getLineas() {
        return lineas;
    }
}
