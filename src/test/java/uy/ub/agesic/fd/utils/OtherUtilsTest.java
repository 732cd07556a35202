/*
 * Checks that OtherUtils' random values stay within fixed inclusive bounds and that hashSHA256
 * returns Base64 text, or null for blank input.
 */
package uy.ub.agesic.fd.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OtherUtilsTest {

    @Test
    void numeroAleatorioYTiemposDentroDeSusRangos() {
        OtherUtils utils = new OtherUtils();
        // With 2000 draws, a value outside the bounds of randomNumber (0.1 to 0.5), waitTime (2000
        // to 4999) or pauseTime (20 to 49) is very likely to show up.
        for (int i = 0; i < 2000; i++) {
            double numero = OtherUtils.randomNumber();
            assertTrue(numero >= 0.1 && numero <= 0.5, "fuera de rango: " + numero);
            int espera = utils.waitTime();
            assertTrue(espera >= 2000 && espera <= 4999, "espera: " + espera);
            int pausa = utils.pauseTime();
            assertTrue(pausa >= 20 && pausa <= 49, "pausa: " + pausa);
        }
    }

    @Test
    void hashSHA256EnBase64YNuloSiEstaEnBlanco() throws Exception {
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", OtherUtils.hashSHA256("abc"));
        // Input made only of spaces counts as blank and gives null instead of a hash.
        assertNull(OtherUtils.hashSHA256("  "));
    }
}
