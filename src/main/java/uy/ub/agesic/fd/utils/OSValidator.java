package uy.ub.agesic.fd.utils;

import uy.ub.agesic.fd.config.AppletParams;

/**
 * Identifica el sistema operativo en que corre la aplicacion.
 */
public class OSValidator {

    private OSValidator() {
    }

    /**
     * Devuelve WINDOWS, MAC o LINUX (este ultimo para cualquier otro sistema).
     */
    public static String getOperatingSystem() {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            return AppletParams.WINDOWS;
        } else if (os.contains("mac")) {
            return AppletParams.MAC;
        }
        return AppletParams.LINUX;
    }
}
