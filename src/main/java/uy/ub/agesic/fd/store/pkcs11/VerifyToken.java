/*
 * Checks each named PKCS#11 device and returns how many are installed and how many are connected.
 * For each name, PKCS11ConfigFile writes a config file in the temp directory, using the cfg util
 * and user agent from the shared ProcesoHolder singleton. A non-null PKCS11 result counts the
 * device as installed. A SunPKCS11 provider is then registered from that file, and the device
 * counts as connected only if the provider named "SunPKCS11-" plus the device name is found with
 * services.
 */
package uy.ub.agesic.fd.store.pkcs11;

import java.io.File;
import java.io.IOException;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.security.pkcs11.SunPKCS11;
import sun.security.pkcs11.wrapper.PKCS11;

import uy.ub.agesic.fd.application.AppViewer;
import uy.ub.agesic.fd.holder.ProcesoHolder;

public class VerifyToken {

    private final static Logger logger = Logger.getLogger(AppViewer.class.getName());
    private ProcesoHolder holder = ProcesoHolder.getInstance();

    /**
     * Returns {installed, connected}. For example, if devices "a" and "b" both install but only
     * "a" yields services, the result is {2, 1}. An IOException stops the loop, but the counts
     * reached so far are still returned.
     */
    public int[] verificarTokens(String[] dispositivos) {
        int tokensInstalados = 0;
        int tokensConectados = 0;
        String sunPKCS11Str = "SunPKCS11-";
        try {
            String tempDir = System.getProperty("java.io.tmpdir");
            // Without a trailing separator, the file name would be joined onto the directory name
            // instead of placed inside it.
            if (!tempDir.endsWith(File.separator)) {
                tempDir += File.separator;
            }
            for (String dispositivo : dispositivos) {
                PKCS11ConfigFile f = new PKCS11ConfigFile(holder.getCfgUtil());
                String fileName = tempDir + dispositivo + ".cfg";
                PKCS11 sunPKCS = f.createConfigFile(fileName, dispositivo, holder.getUserAgent());
                if (sunPKCS != null) {
                    logger.log(Level.INFO, "Dispositivo de " + dispositivo + " instalado.");
                    tokensInstalados++;
                    try {
                        // Any provider left from an earlier check is removed first, because
                        // Security.addProvider does nothing when a provider with the same name is
                        // already installed.
                        Security.removeProvider(sunPKCS11Str + dispositivo);
                        if (Security.getProvider(sunPKCS11Str + dispositivo) == null) {
                            Provider sunPKCS11 = new SunPKCS11().configure(fileName);
                            Security.addProvider(sunPKCS11);
                            Provider prov = Security.getProvider(sunPKCS11Str + dispositivo);
                            // A provider that was added but has no services counts as not
                            // connected.
                            if (prov != null && !prov.getServices().isEmpty()) {
                            	tokensConectados++;
                                logger.log(Level.INFO, "Dispositivo de " + dispositivo + " conectado.");
                            } else {
                                logger.log(Level.INFO, "Dispositivo de " + dispositivo + " NO conectado.");
                            }
                        }
                    } catch (ProviderException e) {
                        Throwable cause = e.getCause();
                        String message = e.getMessage();
                      
                        // A failure that mentions slotListIndex, in either the exception or its
                        // cause, means no token is present and is logged only as a warning.
                        if (message != null && message.contains("slotListIndex") ||
                            (cause != null && cause.getMessage() != null && cause.getMessage().contains("slotListIndex"))) {
                            logger.log(Level.WARNING, "No hay token/documento conectado {0}.", dispositivo);
                        } else {
                            logger.log(Level.SEVERE, "Error al inicializar el proveedor PKCS11", e);
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "No se pudo acceder al token PKCS11", ex);
                    }
                } else {
                    logger.log(Level.WARNING, "Dispositivo de {0} NO instalado.", dispositivo);                 
                }
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, "Error al verificar el token para los dispositivos ", ex);
        }
        return new int[]{tokensInstalados, tokensConectados};
    }
}
