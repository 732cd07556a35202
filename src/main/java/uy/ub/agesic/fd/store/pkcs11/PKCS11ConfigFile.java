package uy.ub.agesic.fd.store.pkcs11;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;

import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.ConfigurationUtil;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;

/**
 * Escribe la configuracion de SunPKCS11 de un dispositivo y carga su libreria PKCS#11.
 */
public class PKCS11ConfigFile {

    private final ConfigurationUtil cfgUtil;
    private final Preferences prefs = Preferences.userRoot().node(AppletParams.PREFERENCES);

    public PKCS11ConfigFile(ConfigurationUtil cfgUtil) {
        this.cfgUtil = cfgUtil;
    }

    /**
     * Devuelve el modulo PKCS#11 cargado, o null si la libreria del dispositivo no esta o no carga.
     * La configuracion queda en fileName con el nombre del dispositivo, asi el proveedor se llama
     * SunPKCS11-dispositivo.
     */
    public PKCS11 createConfigFile(String fileName, String dispositivo, String userAgent) throws IOException {
        String libreria = buscarLibreria(dispositivo, userAgent);
        if (StringUtils.isBlank(libreria) || !new File(libreria).isFile()) {
            return null;
        }
        String config = "name = " + dispositivo + "\nlibrary = " + libreria + "\n";
        Files.write(Paths.get(fileName), config.getBytes(StandardCharsets.UTF_8));
        try {
            return PKCS11.getInstance(libreria, "C_GetFunctionList", null, false);
        } catch (IOException | PKCS11Exception e) {
            return null;
        }
    }

    /**
     * El driver elegido en la configuracion para el grupo del dispositivo, si lo hay; si no, la
     * libreria que la configuracion indica para el dispositivo y el sistema operativo.
     */
    private String buscarLibreria(String dispositivo, String userAgent) {
        for (MetodoFirmaEnum metodo : MetodoFirmaEnum.values()) {
            if (metodo.getClaveDispositivos() != null
                    && Arrays.asList(cfgUtil.getValue(metodo.getClaveDispositivos()).split(";")).contains(dispositivo)
                    && StringUtils.isNotBlank(prefs.get(metodo.getClaveDriver(), ""))) {
                return prefs.get(metodo.getClaveDriver(), "");
            }
        }
        return cfgUtil.getValue("LIB_" + dispositivo + "_" + userAgent);
    }
}
