/*
 * Checks VerifyToken.verificarTokens with two configured drivers: the SoftHSM module for cedula,
 * and for the Abitab token a PKCS#11 module that loads but has no token. Each device-name list is
 * compared against an expected pair of counts.
 */
package uy.ub.agesic.fd.store.pkcs11;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static uy.ub.agesic.fd.FxPrueba.PREFS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;

class VerifyTokenTest {

    /** p11-kit-client carga como modulo PKCS#11 pero, sin servidor, no tiene ranuras ni token. */
    static String libreriaSinToken() throws IOException {
        // Takes the first entry under /usr/lib that holds pkcs11/p11-kit-client.so. If none does,
        // it throws and the test fails instead of running with a wrong path.
        try (var rutas = Files.newDirectoryStream(Paths.get("/usr/lib"), "*")) {
            for (Path ruta : rutas) {
                if (Files.isRegularFile(ruta.resolve("pkcs11/p11-kit-client.so"))) {
                    return ruta.resolve("pkcs11/p11-kit-client.so").toString();
                }
            }
        }
        throw new IOException("Falta p11-kit-client.so (paquete p11-kit-modules)");
    }

    @Test
    void detectaInstaladoYConectadoPorDispositivo() throws Exception {
        FxPrueba.reiniciar();
        PREFS.put(AppletParams.PATH_DRIVER_CEDULA, FxPrueba.SOFTHSM);
        PREFS.put(AppletParams.PATH_DRIVER_TOKEN_ABITAB, libreriaSinToken());
        VerifyToken verify = new VerifyToken();

        // The expected pairs differ by name list: GEMALTO gives {1, 1}, EPASS2003 with SAFENET
        // gives {2, 0}, and EPASS3003 with ALADDIN gives {0, 0}.
        assertArrayEquals(new int[] {1, 1}, verify.verificarTokens(new String[] {"GEMALTO"}));
        assertArrayEquals(new int[] {2, 0}, verify.verificarTokens(new String[] {"EPASS2003", "SAFENET"}));
        assertArrayEquals(new int[] {0, 0}, verify.verificarTokens(new String[] {"EPASS3003", "ALADDIN"}));
    }
}
