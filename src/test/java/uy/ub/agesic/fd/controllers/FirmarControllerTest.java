/*
 * Tests the signing dialog on its own. Before each test, a one-page PDF goes into a temporary
 * folder, a ProcesoDTO with the cédula method and that document goes into the shared
 * ProcesoHolder, and the Firmar view opens. firmar types the PIN and fires the button without
 * waiting, so the following alert can be closed from the test thread. The first test then verifies
 * the CMS signature and reads the visible stamp.
 */
package uy.ub.agesic.fd.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uy.ub.agesic.fd.FxPrueba.PREFS;
import static uy.ub.agesic.fd.FxPrueba.cerrarAlerta;
import static uy.ub.agesic.fd.FxPrueba.enFx;
import static uy.ub.agesic.fd.FxPrueba.lanzar;
import static uy.ub.agesic.fd.FxPrueba.nodo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uy.ub.agesic.fd.FxPrueba;
import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.dto.ProcesoDTO;
import uy.ub.agesic.fd.enums.MetodoFirmaEnum;
import uy.ub.agesic.fd.holder.ProcesoHolder;

class FirmarControllerTest {

    @TempDir
    Path carpeta;
    private Stage ventana;
    private File documento;

    @BeforeEach
    void abrir() throws Exception {
        FxPrueba.reiniciar();
        // Points the cédula driver at the SoftHSM library, whose token accepts PIN 1234 in these
        // tests.
        PREFS.put(AppletParams.PATH_DRIVER_CEDULA, FxPrueba.SOFTHSM);
        documento = FxPrueba.crearPdf(carpeta.resolve("contrato.pdf").toFile());
        ProcesoDTO proceso = new ProcesoDTO();
        proceso.setMetodoFirma(MetodoFirmaEnum.CEDULA);
        proceso.getDocumentos().add(documento);
        ProcesoHolder.getInstance().setProceso(proceso);
        ventana = FxPrueba.abrirVista("Firmar");
    }

    @AfterEach
    void cerrar() throws Exception {
        FxPrueba.cerrarVentanas();
    }

    private void firmar(String pin) {
        lanzar(() -> {
            ((PasswordField) nodo(ventana, "pfPin")).setText(pin);
            ((Button) nodo(ventana, "btnFirmar")).fire();
        });
    }

    @Test
    void firmaConLaClaveDelTokenYLaFirmaVerifica() throws Exception {
        firmar("1234");
        assertEquals("Información\nLos documentos se firmaron correctamente.", cerrarAlerta(null));
        File firmado = new File(carpeta.toFile(), "contrato_firmado.pdf");
        // The signed copy sits next to the original with _firmado appended, and is recorded in the
        // process's list of signed files.
        assertEquals(firmado, ProcesoHolder.getInstance().getProceso().getFirmados().get(0));
        assertFalse(enFx(ventana::isShowing));

        try (PDDocument doc = PDDocument.load(firmado)) {
            PDSignature firma = doc.getSignatureDictionaries().get(0);
            assertEquals(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED.getName(), firma.getSubFilter());
            // getSignedContent returns the bytes covered by the ByteRange and getContents returns
            // the CMS blob, so the detached signature is checked over exactly the signed bytes.
            CMSSignedData cms = new CMSSignedData(
                    new CMSProcessableByteArray(firma.getSignedContent(Files.readAllBytes(firmado.toPath()))),
                    firma.getContents(Files.readAllBytes(firmado.toPath())));
            SignerInformation firmante = cms.getSignerInfos().getSigners().iterator().next();
            X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
                    (X509CertificateHolder) cms.getCertificates().getMatches(firmante.getSID()).iterator().next());
            assertTrue(firmante.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado)));

            PDSignatureField campo = (PDSignatureField) doc.getDocumentCatalog().getAcroForm().getFields().get(0);
            // ISO-8859-1 maps each byte to one char, so text in the appearance stream can be
            // searched without decoding errors.
            String estampa = new String(campo.getWidgets().get(0).getNormalAppearanceStream().getContentStream()
                    .toByteArray(), StandardCharsets.ISO_8859_1);
            assertTrue(estampa.contains("Firmante de Prueba"), estampa);
            // The stamp shows the certificate serial number in uppercase hexadecimal.
            assertTrue(estampa.contains(certificado.getSerialNumber().toString(16).toUpperCase()), estampa);
        }
    }

    @Test
    void pinVacioAdvierteYPinIncorrectoDaErrorSinFirmar() throws Exception {
        firmar("");
        assertEquals("Atención\nIngrese el PIN.", cerrarAlerta(null));
        // An empty PIN only warns, while a wrong one fails at the token; in neither case is a
        // signed file written, and the dialog stays open.
        firmar("9999");
        String mensaje = cerrarAlerta(null);
        assertTrue(mensaje.endsWith("PIN o contraseña incorrectos, o no se pudo acceder a la clave."), mensaje);
        assertFalse(new File(carpeta.toFile(), "contrato_firmado.pdf").exists());
        assertTrue(enFx(ventana::isShowing));
    }
}
