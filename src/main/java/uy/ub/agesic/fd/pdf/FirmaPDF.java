/*
 * Signs PDF files with the first private key of a KeyStore. The constructor picks that key and its
 * certificate chain; firmar loads a document, adds a signature with a visible stamp on its last
 * page and saves it incrementally to a new file. During that save PDFBox calls firmarContenido to
 * build the detached CMS over the signed byte ranges. The stamp is drawn in a separate one-page
 * PDF by crearEstampa, from the text layout FormatSign computes and an optional image named in the
 * preferences. One instance can sign several documents with the same key.
 */
package uy.ub.agesic.fd.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.prefs.Preferences;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import uy.ub.agesic.fd.config.AppletParams;
import uy.ub.agesic.fd.config.MessagesUtil;

/**
 * Firma documentos PDF (adbe.pkcs7.detached) con la primera clave del almacen, con una estampa
 * visible de 200 x 60 abajo a la izquierda de la ultima pagina.
 */
public class FirmaPDF {

    /**
     * In PDF user space, measured from the page's lower-left corner: 20 points in from the left
     * and up from the bottom, 200 wide and 60 high.
     */
    private static final PDRectangle RECTANGULO_ESTAMPA = new PDRectangle(20, 20, 200, 60);

    private final PrivateKey clave;
    private final Certificate[] cadena;
    private final Preferences prefs = Preferences.userRoot().node(AppletParams.PREFERENCES);
    private final MessagesUtil msgUtil = new MessagesUtil(null);

    public FirmaPDF(KeyStore almacen, char[] pin) throws GeneralSecurityException {
        // Takes the first alias that is a key entry, in the order aliases() returns; an alias
        // whose check throws is skipped, and a store with no key entry fails here.
        String alias = Collections.list(almacen.aliases()).stream().filter(a -> {
            try {
                return almacen.isKeyEntry(a);
            } catch (GeneralSecurityException e) {
                return false;
            }
        }).findFirst().orElseThrow(() -> new GeneralSecurityException("El almacen no tiene clave privada"));
        this.clave = (PrivateKey) almacen.getKey(alias, pin);
        // The chain's first certificate is the signer's: it names the signature, fills the stamp
        // text and identifies the signer in the CMS.
        this.cadena = almacen.getCertificateChain(alias);
    }

    /**
     * Firma el documento y devuelve el firmado, NOMBRE_firmado.pdf junto al original.
     */
    public File firmar(File documento) throws IOException {
        // A trailing ".pdf" in any case is dropped before adding the suffix, e.g. "Informe.PDF"
        // gives "Informe_firmado.pdf" and "a.txt" gives "a.txt_firmado.pdf".
        File firmado = new File(documento.getParentFile(),
                documento.getName().replaceFirst("(?i)\\.pdf$", "") + "_firmado.pdf");
        // The output file is created before signing, and an existing file with that name is
        // overwritten.
        try (PDDocument doc = PDDocument.load(documento);
                OutputStream salida = new FileOutputStream(firmado)) {
            X509Certificate certificado = (X509Certificate) cadena[0];
            PDSignature firma = new PDSignature();
            firma.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            firma.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            // The subject distinguished name, in the RFC 2253 form that getName() returns.
            firma.setName(certificado.getSubjectX500Principal().getName());
            firma.setSignDate(Calendar.getInstance());
            // Zero-based index of the last page, used both for the stamp's page size and for the
            // page that gets the field.
            int pagina = doc.getNumberOfPages() - 1;
            // SignatureOptions holds the stamp document and closes it, so the incremental save
            // must happen inside this block while it is still open.
            try (SignatureOptions opciones = new SignatureOptions()) {
                opciones.setVisualSignature(crearEstampa(doc.getPage(pagina), certificado));
                opciones.setPage(pagina);
                // firmarContenido is passed as the signing callback; PDFBox calls it during
                // saveIncremental with the document bytes minus the signature placeholder.
                doc.addSignature(firma, this::firmarContenido, opciones);
                // An incremental save appends a new revision, leaving the original bytes and any
                // earlier signature intact.
                doc.saveIncremental(salida);
            }
        }
        return firmado;
    }

    /**
     * CMS desprendido (SHA-256) del contenido, con la cadena de certificados.
     */
    private byte[] firmarContenido(InputStream contenido) throws IOException {
        try {
            CMSSignedDataGenerator generador = new CMSSignedDataGenerator();
            // The signer info names the first certificate of the chain, and the SHA256withRSA
            // signer takes the private key read in the constructor.
            generador.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(clave), (X509Certificate) cadena[0]));
            generador.addCertificates(new JcaCertStore(Arrays.asList(cadena)));
            // false leaves the content out of the CMS, matching the adbe.pkcs7.detached
            // sub-filter; the whole content is read into memory first.
            return generador.generate(new CMSProcessableByteArray(contenido.readAllBytes()), false).getEncoded();
        } catch (GeneralSecurityException | OperatorCreationException | CMSException e) {
            // Wrapped because PDFBox's signing callback may only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * Documento con el campo de firma y su apariencia: la imagen de firma, si la estampa es
     * personalizada y hay una, y el texto de FormatSign.
     */
    private InputStream crearEstampa(PDPage pagina, X509Certificate certificado) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            // The template page copies the target page's media box, so the stamp rectangle lands
            // at the same place on the signed page.
            doc.addPage(new PDPage(pagina.getMediaBox()));
            PDAcroForm formulario = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(formulario);
            PDSignatureField campo = new PDSignatureField(formulario);
            PDAnnotationWidget widget = campo.getWidgets().get(0);
            // Flags the form as holding signatures and as append-only, telling readers that later
            // changes must be incremental.
            formulario.setSignaturesExist(true);
            formulario.setAppendOnly(true);
            formulario.getCOSObject().setDirect(true);
            formulario.getFields().add(campo);
            widget.setRectangle(RECTANGULO_ESTAMPA);

            // The bounding box starts at the origin with the stamp's size, so drawing coordinates
            // below are relative to the stamp's lower-left corner.
            PDRectangle caja = new PDRectangle(RECTANGULO_ESTAMPA.getWidth(), RECTANGULO_ESTAMPA.getHeight());
            PDFormXObject forma = new PDFormXObject(new PDStream(doc));
            forma.setResources(new PDResources());
            forma.setFormType(1);
            forma.setBBox(caja);
            PDAppearanceStream apariencia = new PDAppearanceStream(forma.getCOSObject());
            PDAppearanceDictionary diccionario = new PDAppearanceDictionary();
            diccionario.getCOSObject().setDirect(true);
            diccionario.setNormalAppearance(apariencia);
            widget.setAppearance(diccionario);

            // FormatSign returns the font size and the lines already fitted to the box, built from
            // the message labels and the certificate.
            TextoFirmaResultado texto = new FormatSign().calcularTextoFirma(msgUtil.getValue("FIRMA_ENCABEZADO"),
                    msgUtil.getValue("FIRMA_FIRMANTE"), msgUtil.getValue("FIRMA_SERIE"),
                    msgUtil.getValue("FIRMA_FECHA"), certificado, caja);
            try (PDPageContentStream cs = new PDPageContentStream(doc, apariencia)) {
                String imagen = prefs.get(AppletParams.IMAGE_SIGN_URI, "");
                // The image is drawn only when the customize preference is "true" in any case and
                // the saved path names an existing file; otherwise the stamp shows text alone.
                if ("true".equalsIgnoreCase(prefs.get(AppletParams.CUSTOMIZE_SIGNATURE, ""))
                        && StringUtils.isNotBlank(imagen) && new File(imagen).isFile()) {
                    PDImageXObject img = PDImageXObject.createFromFile(imagen, doc);
                    // Scales to fit the box while keeping the aspect ratio, e.g. a 400 x 100 image
                    // gets min(0.5, 0.6) = 0.5 and is drawn 200 x 50 from the lower-left corner.
                    float escala = Math.min(caja.getWidth() / img.getWidth(), caja.getHeight() / img.getHeight());
                    cs.drawImage(img, 0, 0, img.getWidth() * escala, img.getHeight() * escala);
                }
                // The text is written after the image, so it is drawn on top of it.
                float tamanio = texto.getFontSize();
                cs.beginText();
                cs.setFont(PDType1Font.HELVETICA, tamanio);
                // Leading of 1.2 times the size, e.g. size 8 puts baselines 9.6 points apart.
                cs.setLeading(tamanio * 1.2f);
                // First baseline sits 4 points in from the left and 4 + size below the top, e.g.
                // height 60 and size 8 give y = 48.
                cs.newLineAtOffset(4, caja.getHeight() - 4 - tamanio);
                for (String linea : texto.getLineas()) {
                    // Helvetica here is a standard Type 1 font with WinAnsiEncoding, so showText
                    // throws for characters outside that encoding.
                    cs.showText(linea);
                    cs.newLine();
                }
                cs.endText();
            }
            // The template is saved to memory and returned as a stream, so the bytes remain usable
            // after this document is closed.
            ByteArrayOutputStream salida = new ByteArrayOutputStream();
            doc.save(salida);
            return new ByteArrayInputStream(salida.toByteArray());
        }
    }
}
