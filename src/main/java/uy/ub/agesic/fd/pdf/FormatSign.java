/*
 * Builds the text of a visible signature stamp from an X.509 certificate and fits it into a PDF
 * rectangle. calcularTextoFirma gets the text from formatInfoCert. It then tries Helvetica sizes
 * from 14 points downward in 1.5-point steps, wraps the text at each size with wrapText, and keeps
 * the first size whose lines fit the height. formatInfoCert picks which lines to include from
 * per-user Preferences under the node PREFERENCES, so the stamp content depends on stored
 * settings.
 */
package uy.ub.agesic.fd.pdf;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import uy.ub.agesic.fd.application.AppViewer;

public class FormatSign {
    /**
     * Read on every formatInfoCert call; a key whose value is true, in any case, turns the
     * matching stamp option on.
     */
    private Preferences prefs = Preferences.userRoot().node("PREFERENCES");
    private static final Logger LOGGER = Logger.getLogger(AppViewer.class.getName());
    
    /**
     * The certificate must be an X509Certificate, or the cast throws ClassCastException.
     */
    public TextoFirmaResultado calcularTextoFirma( String encabezado, String etiquetaFirmante, String etiquetaSerie, String etiquetaFecha, Certificate cert, PDRectangle rect) { 
        X509Certificate x509 = (X509Certificate) cert;
        String textoFirma = formatInfoCert(encabezado, etiquetaFirmante, etiquetaSerie, etiquetaFecha, x509);
        PDFont font = PDType1Font.HELVETICA;
        float maxFontSize = 14f;
        float minFontSize = 1.5f;
        float leadingFactor = 1.2f;
        float padding = 4f;
        // Removes 4 points of padding from each side; for example, a 200 x 60 rectangle leaves 192
        // x 52 for text.
        float availableWidth = rect.getWidth() - 2 * padding;
        float availableHeight = rect.getHeight() - 2 * padding;

        List<String> bestLineas = new ArrayList<>();
        // If no size fits, the result keeps size 1.5 with an empty line list.
        float bestFontSize = minFontSize;

        // The sizes tried are 14, 12.5, 11, 9.5, 8, 6.5, 5, 3.5 and 2. The next step, 0.5, is
        // below the minimum, so 1.5 itself is never tried.
        for (float fontSize = maxFontSize; fontSize >= minFontSize; fontSize -= 1.5f) {
            List<String> lineas = wrapText(font, textoFirma, fontSize, availableWidth);
            // Height is line count × size × 1.2. If the text wraps to 5 lines, 11 points needs 66
            // and 9.5 needs 57, both too tall for 52, while 8 points needs 48 and fits.
            float totalHeight = lineas.size() * fontSize * leadingFactor;

            if (totalHeight <= availableHeight) {
                bestLineas = lineas;
                bestFontSize = fontSize;
                break;
            }
        }

        return new TextoFirmaResultado(bestFontSize, bestLineas);
    }

    private List<String> wrapText(PDFont font, String texto, float fontSize, float maxWidth) {
        List<String> lineas = new ArrayList<>();
        // Each newline-separated paragraph is wrapped on its own, so the stamp's line breaks are
        // kept; split drops trailing empty strings, so a final newline adds no line.
        String[] parrafos = texto.split("\n");

        for (String parrafo : parrafos) {
            // Splits on runs of whitespace. An empty paragraph, such as the one after the date's
            // double newline, gives one empty word and adds no line; a paragraph of only spaces
            // gives no words and gets the empty line below.
            String[] palabras = parrafo.split("\\s+");
            StringBuilder lineaActual = new StringBuilder();

            for (String palabra : palabras) {
                String candidata = lineaActual.length() == 0
                        ? palabra
                        : lineaActual + " " + palabra;

                float ancho = getStringWidth(font, candidata, fontSize);

                // When adding the word would overflow, the current line is flushed and the word
                // starts a new line; if the word alone is too wide, it is cut into pieces instead.
                if (ancho > maxWidth) {
                    if (lineaActual.length() > 0) {
                        lineas.add(lineaActual.toString());
                        lineaActual = new StringBuilder();
                    }

                    if (getStringWidth(font, palabra, fontSize) > maxWidth) {
                        // Si palabra sola es más ancha, dividir palabra carácter por carácter
                        lineas.addAll(splitWord(palabra, font, fontSize, maxWidth));
                    } else {
                        lineaActual = new StringBuilder(palabra);
                    }
                } else {
                    lineaActual = new StringBuilder(candidata);
                }
            }

            if (lineaActual.length() > 0) {
                lineas.add(lineaActual.toString());
            }

            if (palabras.length == 0) {
                lineas.add(""); // línea vacía si el párrafo solo contenía espacios
            }
        }

        return lineas;
    }

    private float getStringWidth(PDFont font, String text, float fontSize) {
        try {
            // Font widths are in thousandths of the font size, so a width of 5000 units at 12
            // points is 60 points.
            return font.getStringWidth(text) / 1000 * fontSize;
        } catch (IOException e) {
            // A metrics error counts as infinite width, so the text never fits, and in splitWord
            // each character becomes its own piece.
            return Float.MAX_VALUE;
        }
    }

    /**
     * Greedy cut: characters are added until the piece overflows, then the overflowing character
     * starts the next piece. A single character wider than maxWidth still becomes a piece of its
     * own.
     */
    private List<String> splitWord(String palabra, PDFont font, float fontSize, float maxWidth) {
        List<String> partes = new ArrayList<>();
        StringBuilder actual = new StringBuilder();

        for (char c : palabra.toCharArray()) {
            actual.append(c);
            if (getStringWidth(font, actual.toString(), fontSize) > maxWidth) {
                actual.setLength(actual.length() - 1);
                if (actual.length() > 0) {
                    partes.add(actual.toString());
                }
                actual = new StringBuilder().append(c);
            }
        }

        if (actual.length() > 0) {
            partes.add(actual.toString());
        }

        return partes;
    }

    public String formatInfoCert(String encabezado, String etiquetaFirmante, String etiquetaSerie, String etiquetaFecha, 
            X509Certificate cert) {

        StringBuilder sb = new StringBuilder();
        // Signer and issuer are the CN of each DN; either can be null, and the isNotBlank checks
        // below turn a null into empty text.
        String nombreFirmante = extraerCampoDN(cert.getSubjectX500Principal().getName(), "CN");
        String autoridadCertificadora = extraerCampoDN(cert.getIssuerX500Principal().getName(), "CN");

        // The stamp shows the local time when this method runs, not a time taken from the
        // certificate.
        LocalDateTime fecha = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
        String fechaHoraFormateada = fecha.format(formatter);
        // The serial number is written in uppercase hexadecimal; for example, 255 becomes FF.
        String serial = cert.getSerialNumber().toString(16).toUpperCase();
        
        
        // Custom mode applies only when the stored value equals true, ignoring case; a missing
        // value or any other value gives the default layout.
        boolean customSignature = (StringUtils.isNotBlank(prefs.get("CUSTOMIZE_SIGNATURE", "")) && prefs.get("CUSTOMIZE_SIGNATURE", "").equalsIgnoreCase("true"));
        
        LOGGER.log(Level.INFO, "Estampa de firma personalizada {0}", customSignature);
        if (!customSignature) {
            // Default layout: header, signer, serial, then the date and a blank line, then the
            // issuer CN, each line ending in a newline.
            sb.append(encabezado).append("\n");
            sb.append(etiquetaFirmante).append( StringUtils.isNotBlank(nombreFirmante) ? nombreFirmante : "").append("\n");
            sb.append(etiquetaSerie).append( StringUtils.isNotBlank(serial) ? serial : "").append("\n");
            sb.append(etiquetaFecha).append(fechaHoraFormateada).append("\n").append("\n");
            sb.append(StringUtils.isNotBlank(autoridadCertificadora) ? autoridadCertificadora : "").append("\n");
        } else {
            
            // Each line is opt-in. With custom mode on and no flags set, the text is empty, and
            // calcularTextoFirma returns size 14 with no lines.
            boolean incluirFirmaAvanzada = (StringUtils.isNotBlank(prefs.get("SIGN_INC_FIRMA_AVAZADA", "")) && prefs.get("SIGN_INC_FIRMA_AVAZADA", "").equalsIgnoreCase("true"));
            boolean incluirFirmadoPor = (StringUtils.isNotBlank(prefs.get("SIGN_INC_FIRMADO_POR", "")) && prefs.get("SIGN_INC_FIRMADO_POR", "").equalsIgnoreCase("true"));
            boolean incluirDocumento = (StringUtils.isNotBlank(prefs.get("SIGN_INC_DOCUMENTO", "")) && prefs.get("SIGN_INC_DOCUMENTO", "").equalsIgnoreCase("true"));
            boolean incluirFecha = (StringUtils.isNotBlank(prefs.get("SIGN_INC_FECHA", "")) && prefs.get("SIGN_INC_FECHA", "").equalsIgnoreCase("true"));
            boolean incluirAutoridad = (StringUtils.isNotBlank(prefs.get("SIGN_INC_AUTORIDAD", "")) && prefs.get("SIGN_INC_AUTORIDAD", "").equalsIgnoreCase("true"));
            
            if (incluirFirmaAvanzada) {
               sb.append(encabezado).append("\n");
            }
            if (incluirFirmadoPor) {
               sb.append(etiquetaFirmante).append( StringUtils.isNotBlank(nombreFirmante) ? nombreFirmante : "").append("\n");
            }
            if (incluirDocumento) {
               sb.append(etiquetaSerie).append( StringUtils.isNotBlank(serial) ? serial : "").append("\n");
            }
            if (incluirFecha) {
               sb.append(etiquetaFecha).append(fechaHoraFormateada).append("\n").append("\n");
            }
            if (incluirAutoridad) {
               sb.append(StringUtils.isNotBlank(autoridadCertificadora) ? autoridadCertificadora : "").append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Returns the value of the first RDN whose type matches campo, ignoring case. LdapName lists
     * RDNs from right to left of the string, so the rightmost match wins. Returns null when there
     * is no match or the DN can't be parsed; a parse error's message goes to standard error.
     */
    private static String extraerCampoDN(String dn, String campo) {
        try {
            LdapName ldapName = new LdapName(dn);
            for (Rdn rdn : ldapName.getRdns()) {
                if (campo.equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
        return null;
    }
    
    private Map<String, String> parseDN(String dn) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
