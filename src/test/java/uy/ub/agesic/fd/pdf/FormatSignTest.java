/*
 * Tests how FormatSign turns a certificate into signature text. formatInfoCert builds the label
 * lines and calcularTextoFirma wraps and shrinks them to fit a PDF rectangle. Each call makes a
 * new certificate signed with its own key, with a fixed issuer name and serial, so only the
 * subject name and the current date vary. Preferences are cleared before each test, so the default
 * layout applies unless a test stores the customization keys.
 */
package uy.ub.agesic.fd.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.FxPrueba.PREFS;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uy.ub.agesic.fd.config.AppletParams;

class FormatSignTest {

    @BeforeEach
    void limpiar() throws Exception {
        PREFS.clear();
    }

    private static X509Certificate certificado(String nombre) throws Exception {
        // A fresh RSA pair each time keeps the tests independent; only its public key and
        // signature end up in the certificate.
        KeyPair par = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // The issuer CN becomes the authority line and hex serial ABCDEF prints as "Serie:
        // ABCDEF". Validity runs from now for 86400000 ms, which is 24 hours.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name("CN=Autoridad de Prueba, O=Emisor, C=UY"), new BigInteger("ABCDEF", 16), new Date(),
                new Date(System.currentTimeMillis() + 86400000L), new X500Name("CN=" + nombre + ", C=UY"), par.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(par.getPrivate())));
    }

    private static String formatear(String nombre) throws Exception {
        return new FormatSign().formatInfoCert("Firmado digitalmente", "Firmante: ", "Serie: ", "Fecha: ", certificado(nombre));
    }

    @Test
    void formatoPorDefectoConTodosLosDatosDelCertificado() throws Exception {
        // The default layout is header, signer, serial, date, a blank line, then the issuer CN, so
        // each index is checked in turn.
        String[] lineas = formatear("Juan Pérez").split("\n");
        assertEquals("Firmado digitalmente", lineas[0]);
        assertEquals("Firmante: Juan Pérez", lineas[1]);
        assertEquals("Serie: ABCDEF", lineas[2]);
        // The time is the current one, so only its dd/MM/yyyy HH:mm shape can be asserted.
        assertTrue(lineas[3].matches("Fecha: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"), lineas[3]);
        assertEquals("", lineas[4]);
        assertEquals("Autoridad de Prueba", lineas[5]);
    }

    @Test
    void formatoPersonalizadoSoloConLasOpcionesElegidas() throws Exception {
        PREFS.put(AppletParams.CUSTOMIZE_SIGNATURE, "TRUE");
        PREFS.put(AppletParams.SIGN_INC_FIRMADO_POR, "true");
        PREFS.put(AppletParams.SIGN_INC_AUTORIDAD, "true");
        PREFS.put(AppletParams.SIGN_INC_FECHA, "false");
        // With customization on, only the chosen items appear. The header, serial and date are
        // absent, and each remaining line ends with a newline.
        assertEquals("Firmante: Juan Pérez\nAutoridad de Prueba\n", formatear("Juan Pérez"));
    }

    @Test
    void elTextoSeParteYSeAchicaHastaCaberEnElRectangulo() throws Exception {
        // A word with no spaces cannot be wrapped at a space, so the fitting has to break or
        // shrink the text itself.
        String palabraLarga = "Nombreextremadamentelargosinespaciosquenocabeenunalinea";
        TextoFirmaResultado resultado = new FormatSign().calcularTextoFirma("Firmado digitalmente", "Firmante: ",
                "Serie: ", "Fecha: ", certificado(palabraLarga), new PDRectangle(200, 60));

        List<String> lineas = resultado.getLineas();
        // Line count times a 1.2 leading factor must fit in 52 points, which is the 60-point
        // height less 8. The width check below likewise uses 192, the 200-point width less 8.
        assertTrue(lineas.size() * resultado.getFontSize() * 1.2f <= 52f);
        for (String linea : lineas) {
            // Helvetica widths come in thousandths of the font size, so dividing by 1000 and
            // multiplying by the size gives points.
            assertTrue(PDType1Font.HELVETICA.getStringWidth(linea) / 1000 * resultado.getFontSize() <= 192f, linea);
        }
        // The joined lines must contain the label with no space before the long word. This shows
        // the break fell at that space and no letter of the word was dropped.
        assertTrue(String.join("", lineas).contains("Firmante:" + palabraLarga), lineas.toString());
        assertTrue(resultado.getFontSize() < 14f);

        // An 8 by 8 box fits nothing: the result settles at size 1.5 with an empty line list.
        TextoFirmaResultado nada = new FormatSign().calcularTextoFirma("Firmado digitalmente", "Firmante: ", "Serie: ",
                "Fecha: ", certificado("Juan"), new PDRectangle(8, 8));
        assertEquals(1.5f, nada.getFontSize());
        assertEquals(List.of(), nada.getLineas());
    }
}
