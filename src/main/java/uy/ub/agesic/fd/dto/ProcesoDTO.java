package uy.ub.agesic.fd.dto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uy.ub.agesic.fd.enums.MetodoFirmaEnum;

/**
 * Proceso de firma en curso: el metodo elegido, los documentos a firmar (los de la plataforma,
 * cuando los hay) y los documentos firmados.
 */
public class ProcesoDTO {

    private MetodoFirmaEnum metodoFirma;
    private List<File> documentos = new ArrayList<>();
    private List<File> firmados = new ArrayList<>();

    public MetodoFirmaEnum getMetodoFirma() {
        return metodoFirma;
    }

    public void setMetodoFirma(MetodoFirmaEnum metodoFirma) {
        this.metodoFirma = metodoFirma;
    }

    public List<File> getDocumentos() {
        return documentos;
    }

    public List<File> getFirmados() {
        return firmados;
    }
}
