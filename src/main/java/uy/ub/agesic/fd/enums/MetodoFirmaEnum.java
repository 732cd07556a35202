package uy.ub.agesic.fd.enums;

import uy.ub.agesic.fd.config.AppletParams;

/**
 * Metodos de firma. Cada grupo de dispositivos lleva la clave de su lista en la configuracion y la
 * preferencia con la ruta del driver elegida en la pantalla de configuracion; P12 no tiene ninguna.
 */
public enum MetodoFirmaEnum {
    CEDULA("DISPOSITIVOS_CEDULA", AppletParams.PATH_DRIVER_CEDULA),
    TOKEN_ABITAB("DISPOSITIVOS_ABITAB", AppletParams.PATH_DRIVER_TOKEN_ABITAB),
    TOKEN_CORREO("DISPOSITIVOS_CORREO", AppletParams.PATH_DRIVER_TOKEN_CORREO),
    P12(null, null);

    private final String claveDispositivos;
    private final String claveDriver;

    MetodoFirmaEnum(String claveDispositivos, String claveDriver) {
        this.claveDispositivos = claveDispositivos;
        this.claveDriver = claveDriver;
    }

    public String getClaveDispositivos() {
        return claveDispositivos;
    }

    public String getClaveDriver() {
        return claveDriver;
    }
}
