/*
 * Signs a PDF with one detached signature and stamps seal images onto its pages, either as visible
 * signature fields or as plain annotations. createSigner wraps a reader in a signing PdfStamper.
 * Callers then queue SealConfig entries with addSeal, set the ExternalSignature, the certificate
 * chain and an optional TSA client, and call signDocument. signDocument attaches a SealDrawer to
 * the stamper's signature appearance and runs sign, which reserves room for the signature, digests
 * the byte ranges, has the external signer sign the authenticated attributes and writes the padded
 * blob into /Contents. The inner SealDrawer reads the outer reader, stamper and seal list and
 * places each seal at a point, as two halves across adjacent pages, or as strips across many
 * pages; close then releases the output stream, the temp file and the reader.
 */
package app.seal;

import com.itextpdf.awt.geom.AffineTransform;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.OutputStreamCounter;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfBoolean;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDeveloperExtension;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfGState;
import com.itextpdf.text.pdf.PdfIndirectObject;
import com.itextpdf.text.pdf.PdfIndirectReference;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfNumber;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignature;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.ProviderDigest;
import com.itextpdf.text.pdf.security.CrlClient;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalDigest;
import com.itextpdf.text.pdf.security.ExternalSignature;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.OcspClient;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClient;
import com.pdf.enmu.PoistionEnum;
import com.pdf.enmu.QfzModeEnum;

import app.crop.ImageCropper;
import app.stamp.base.ReferenceHandler;
import app.stamp.base.SealConfig;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Holds the state that signing and seal drawing share: the reader and stamper made by
 * createSigner, the signer and chain that signDocument uses, and the queued seals that SealDrawer
 * reads through the outer instance.
 */
public class SealSigner {

    /**
     * Source document; SealDrawer reads page counts, page sizes and page rotations from it, and
     * close closes it last.
     */
    public PdfReader reader;
    /**
     * Made by PdfStamper.createSignature in createSigner; its single signature appearance receives
     * every signature field SealDrawer adds, and sign finishes the document through it.
     */
    public PdfStamper stamper;
    /**
     * External signer used by signDocument; its hash algorithm picks the digest, and its sign
     * method receives the authenticated attribute bytes rather than the document hash.
     */
    public ExternalSignature signature;
    /**
     * Optional timestamp client; when set, sign adds 4192 bytes to the reserved space and passes
     * it to getEncodedPKCS7.
     */
    public TSAClient tsaClient = null;
    /**
     * Chain handed to sign as-is; index 0 is the signing certificate, so it must be set and
     * non-empty before signDocument, and OCSP would also need index 1.
     */
    public Certificate[] certificates = null;

    /**
     * Seals are drawn in list order by SealDrawer.handle, each laid out on its own with its own
     * image, position mode and optional base info.
     */
    public List<SealConfig> seals = new ArrayList<>();

    /**
     * tempDir may be null; when given, it must be an existing directory. '\0' keeps the PDF
     * version of the source, and append is the append flag of PdfStamper.createSignature.
     */
    public static SealSigner createSigner(PdfReader reader, OutputStream os, File tempDir, boolean append) throws IOException, DocumentException {
        // Rejects a tempDir that is not a directory before any stamper exists, so nothing is
        // written for a bad path; a null tempDir skips the check entirely.
        if (tempDir != null && !tempDir.isDirectory()) {
            throw new IllegalArgumentException("tmpDic不是文件夹.");
        }
        // The stamper writes its result to os; when a tempDir is given, the signature appearance
        // may keep a temp file there, which close deletes.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0', tempDir, append);
        SealSigner signer = new SealSigner();
        // Only the reader and stamper are set here; the signature, the certificates and the seals
        // must still be supplied before signDocument runs.
        signer.setReader(reader);
        signer.setStamper(stamper);
        return signer;
    }

    /**
     * Closes the writer's counted output stream, deletes the appearance's temp file if there is
     * one, then closes the reader; an IOException from the stream is only printed, so the cleanup
     * still continues.
     */
    public void close() {
        if (stamper != null) {
            try {
                // getOs returns the counting stream the writer writes through; closing it closes
                // the stream passed to createSigner.
                OutputStreamCounter counter = stamper.getWriter().getOs();
                if (counter != null) {
                    counter.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            PdfSignatureAppearance psa = stamper.getSignatureAppearance();
            // The null check covers the case where no temp file was created, for example when
            // createSigner received a null tempDir.
            if (psa != null && psa.getTempFile() != null) {
                psa.getTempFile().delete();
            }
        }
        // Closed last, after the output stream and temp file have been dealt with.
        reader.close();
    }

    /**
     * Queues a seal; SealDrawer iterates this list each time its handle method runs, so seals must
     * be added before signDocument.
     */
    public void addSeal(SealConfig seal) {
        this.seals.add(seal);
    }

    public void setReader(PdfReader reader) {
        this.reader = reader;
    }

    /**
     * Builds and embeds one detached signature: reserve space, digest the byte ranges, sign the
     * authenticated attributes externally, encode and pad. estimatedSize 0 means the size is
     * estimated from the CRL, OCSP and TSA inputs; chain must be non-empty.
     */
    public void sign(PdfSignatureAppearance sap, ExternalDigest externalDigest, ExternalSignature externalSignature, Certificate[] chain, Collection<CrlClient> crlList, OcspClient ocspClient, TSAClient tsaClient, int estimatedSize, MakeSignature.CryptoStandard sigtype) throws Exception {
        // Registers BouncyCastle, which the ProviderDigest built in signDocument looks up by name;
        // adding a provider that is already installed leaves the existing one in place.
        Security.addProvider(new BouncyCastleProvider());
        // CRLs come from the first certificate in the chain that yields any; if chain[0] gives
        // none and chain[1] gives two, those two are used. A null crlList leaves crlBytes null
        // after every pass.
        int i = 0;
        Collection<byte[]> crlBytes = null;
        while (crlBytes == null && i < chain.length) {
            crlBytes = fetchCrlResponses(chain[i], crlList);
            i++;
        }
        // Zero means estimate: 8192 bytes base, plus each CRL's length and 10, plus 4192 each for
        // OCSP and TSA. With no CRLs, no OCSP and a TSA client this gives 8192 + 4192 = 12384.
        if (estimatedSize == 0) {
            estimatedSize = 8192;
            if (crlBytes != null) {
                for (byte[] element : crlBytes) {
                    estimatedSize += element.length + 10;
                }
            }
            if (ocspClient != null) {
                estimatedSize += 4192;
            }
            if (tsaClient != null) {
                estimatedSize += 4192;
            }
        }
        // chain[0] must exist; an empty chain throws here, before anything is written.
        sap.setCertificate(chain[0]);
        sap.setAcro6Layers(false);
        sap.setLayer4Text("");
        // CAdES needs the ESIC developer extension and the ETSI.CAdES.detached subfilter; the CMS
        // choice made by signDocument uses adbe.pkcs7.detached and skips the extension.
        if (sigtype == MakeSignature.CryptoStandard.CADES) {
            sap.addDeveloperExtension(PdfDeveloperExtension.ESIC_1_7_EXTENSIONLEVEL2);
        }
        PdfSignature signatureDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, sigtype == MakeSignature.CryptoStandard.CADES ? PdfName.ETSI_CADES_DETACHED : PdfName.ADBE_PKCS7_DETACHED);
        // Reason, location, creator and contact are copied from the appearance, so they must be
        // set on it before sign is called to appear in the dictionary.
        signatureDictionary.setReason(sap.getReason());
        signatureDictionary.setLocation(sap.getLocation());
        signatureDictionary.setSignatureCreator(sap.getSignatureCreator());
        signatureDictionary.setContact(sap.getContact());
        // The date is taken from the appearance's sign date, so any date set on sap beforehand is
        // the one recorded.
        signatureDictionary.setDate(new PdfDate(sap.getSignDate()));
        sap.setCryptoDictionary(signatureDictionary);
        HashMap<PdfName, Integer> exc = new HashMap<>();
        // /Contents is written as hex between angle brackets, so each reserved byte needs two
        // characters plus two for the brackets; 12384 bytes reserve 24770 characters.
        exc.put(PdfName.CONTENTS, new Integer(estimatedSize * 2 + 2));
        // preClose writes everything except the /Contents gap and fixes the byte ranges that
        // getRangeStream then streams; appearance settings cannot change after this point.
        sap.preClose(exc);
        String hashAlgorithm = externalSignature.getHashAlgorithm();
        // PdfPKCS7 is built with no private key: the signature value comes from externalSignature
        // and is set on it later.
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, hashAlgorithm, null, externalDigest, false);
        InputStream data = sap.getRangeStream();
        // Uses the signer's own hash algorithm so the digest, the attributes and the external
        // signature all agree.
        byte[] hash = DigestAlgorithms.digest(data, externalDigest.getMessageDigest(hashAlgorithm));
        // The signing time is the /M date of the signature dictionary.
        byte[] ocsp = null;
        // OCSP needs the issuer, so it is only requested when the chain has at least two
        // certificates; both are cast to X509Certificate and a null OCSP client skips it.
        if (chain.length >= 2 && ocspClient != null) {
            ocsp = ocspClient.getEncoded((X509Certificate) chain[0], (X509Certificate) chain[1], null);
        }
        // The signer signs these attribute bytes, not the raw hash; the same hash, OCSP and CRL
        // values must be passed again to getEncodedPKCS7 below so the encoded attributes match
        // what was signed.
        byte[] sh = sgn.getAuthenticatedAttributeBytes(hash, ocsp, crlBytes, sigtype);
        byte[] extSignature = externalSignature.sign(sh);
        // SmAlgorithms.setExternalDigest receives the signed bytes and the signer's encryption
        // algorithm name and applies them to sgn before encoding.
        SmAlgorithms.setExternalDigest(sgn, extSignature, externalSignature.getEncryptionAlgorithm());
        // With a TSA client the timestamp token is obtained during encoding, which is why its 4192
        // bytes were reserved above.
        byte[] encodedSig = sgn.getEncodedPKCS7(hash, tsaClient, ocsp, crlBytes, sigtype);
        // The gap size was fixed by preClose, so a larger blob cannot be written; the only way out
        // is a bigger estimatedSize on the next attempt.
        if (estimatedSize < encodedSig.length) {
            throw new IOException("Not enough space");
        }
        // Zero padding fills the unused reserve so the hex string has exactly the reserved length.
        byte[] paddedSig = new byte[estimatedSize];
        System.arraycopy(encodedSig, 0, paddedSig, 0, encodedSig.length);
        PdfDictionary dic2 = new PdfDictionary();
        dic2.put(PdfName.CONTENTS, new PdfString(paddedSig).setHexWriting(true));
        // Writes /Contents into the gap and finishes the document; sap cannot be used again
        // afterwards.
        sap.close(dic2);
    }

    /**
     * Collects CRL bytes from every non-null client for one certificate, skipping clients that
     * return null. Returns null rather than an empty collection when the list is null or nothing
     * was found, which is the value sign's loop tests to keep searching the chain.
     */
    public static Collection<byte[]> fetchCrlResponses(Certificate signingCert, Collection<CrlClient> crlList) {
        if (crlList != null) {
            Collection<byte[]> result = new ArrayList<>();
            for (CrlClient crlClient : crlList) {
                if (crlClient == null) {
                    continue;
                }
                // A certificate that is not an X509Certificate throws ClassCastException here.
                Collection<byte[]> tempCollection = crlClient.getEncoded((X509Certificate) signingCert, null);
                if (tempCollection == null) {
                    continue;
                }
                result.addAll(tempCollection);
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        return null;
    }

    public void setStamper(PdfStamper stamper) {
        this.stamper = stamper;
    }

    public void setSignature(ExternalSignature signature) {
        this.signature = signature;
    }

    public void setTsaClient(TSAClient tsaClient) {
        this.tsaClient = tsaClient;
    }

    public void setCertificates(Certificate[] certificates) {
        this.certificates = certificates;
    }

    /**
     * Attaches a SealDrawer to the stamper's signature appearance, then signs with CMS, a
     * BouncyCastle digest, no CRLs, no OCSP and an estimated size; signature and certificates must
     * be set, while tsaClient may stay null.
     */
    public void signDocument() throws Exception {
        new SealDrawer().attach(stamper.getSignatureAppearance());

        // The provider is looked up by name when the digest is needed, after sign has registered
        // BouncyCastle.
        ProviderDigest digest = new ProviderDigest(BouncyCastleProvider.PROVIDER_NAME);

        // Passing 0 as estimatedSize makes sign compute the reserve itself; with tsaClient set
        // that is 12384 bytes.
        sign(stamper.getSignatureAppearance(), digest, signature, certificates, null, null, tsaClient, 0, MakeSignature.CryptoStandard.CMS);

    }

    /**
     * Used by SealDrawer to reach the outer reader for page counts, sizes and rotations.
     */
    public PdfReader getReader() {
        return reader;
    }

    public PdfStamper getStamper() {
        return stamper;
    }

    /**
     * Inner class, so it reaches the outer reader, stamper and seals directly. handle lays out
     * every seal; given a reference it adds signature fields whose /V points at it, without one it
     * adds annotations only.
     */
    public class SealDrawer extends ReferenceHandler {

        /**
         * Scales img to the seal size and returns a box centred on the seal's x and y. Millimetres
         * become points by dividing by 10 and 2.54 and multiplying by 72, so 40 mm gives about
         * 113.4 pt.
         */
        public Rectangle getSealRectangle(Image img, SealConfig seal, int page) {
            if (seal.isMmUnit()) {
                img.scaleAbsolute(seal.getMmWidth() / 10.0f / 2.54f * 72, seal.getMmHeight() / 10.0f / 2.54f * 72);
            } else {
                img.scaleAbsolute(seal.getWidth(), seal.getHeight());
            }
            // The page rotation is stored on the returned rectangle in every case; addAnnotation
            // and addSignatureField read it back through getRotation.
            int pageRotation = getReader().getPageRotation(page);
            Rectangle rectangle = null;
            // isPageRotation picks the page rotation to decide the swap, otherwise the seal's own
            // rotation does. Example: a 100 by 60 image at (300, 400) gives (250, 370, 350, 430)
            // upright and (270, 350, 330, 450) at 90 or 270.
            if (seal.isPageRotation()) {
                if (pageRotation == 90 || pageRotation == 270) {
                    rectangle = new Rectangle(seal.getX() - (img.getScaledHeight() / 2), seal.getY() - (img.getScaledWidth() / 2), seal.getX() + (img.getScaledHeight() / 2), seal.getY() + (img.getScaledWidth() / 2), pageRotation);
                } else {
                    rectangle = new Rectangle(seal.getX() - (img.getScaledWidth() / 2), seal.getY() - (img.getScaledHeight() / 2), seal.getX() + (img.getScaledWidth() / 2), seal.getY() + (img.getScaledHeight() / 2), pageRotation);
                }
            } else {
                if (seal.getRotation() == 90 || seal.getRotation() == 270) {
                    rectangle = new Rectangle(seal.getX() - (img.getScaledHeight() / 2), seal.getY() - (img.getScaledWidth() / 2), seal.getX() + (img.getScaledHeight() / 2), seal.getY() + (img.getScaledWidth() / 2), pageRotation);
                } else {
                    rectangle = new Rectangle(seal.getX() - (img.getScaledWidth() / 2), seal.getY() - (img.getScaledHeight() / 2), seal.getX() + (img.getScaledWidth() / 2), seal.getY() + (img.getScaledHeight() / 2), pageRotation);
                }
            }
            return rectangle;
        }

        /**
         * Draws every queued seal. A non-null reference means signature fields that each get /V
         * set to it; a null one means annotations only. Each seal is placed by its position: XY at
         * a point, QFZ split into two halves across adjacent pages, and QFZ2 cut into strips in
         * ALLPAGE, ODDPAGE or EVENPAGE mode.
         */
        @Override
        public void handle(PdfIndirectReference reference) throws Exception {
            int allpage = getReader().getNumberOfPages();
            if (reference != null) {
                for (int i = 0; i < seals.size(); i++) {
                    // Re-read for each seal because the QFZ and QFZ2 branches overwrite pageCount
                    // with the number of pages from the start page on.
                    int pageCount = getReader().getNumberOfPages();
                    SealConfig seal = seals.get(i);
                    PdfIndirectReference info = null;
                    // Null or empty base info adds nothing. Otherwise three indirect objects are
                    // written: the text as a stream, its byte length, and a dictionary linking the
                    // stream as /BaseInfo, whose reference goes on every field and annotation of
                    // this seal as /Info.
                    if (seal.getBaseInfo() == null || seal.getBaseInfo().equals("")) {
                        info = null;
                    } else {
                        PdfWriter writer = getStamper().getWriter();
                        PdfDictionary baseInfo = new PdfDictionary();
                        baseInfo.put(new PdfName("proVersion"), new PdfNumber("1.0"));
                        baseInfo.put(new PdfName("utf-8"), new PdfBoolean(true));
                        // The length counts UTF-8 bytes, not characters; a two-character Chinese
                        // string is stored with strLen 6.
                        PdfDictionary propInfoStream = new PdfStream(seal.getBaseInfo().getBytes("utf-8"));
                        PdfIndirectObject lenObject = writer.addToBody(new PdfNumber(seal.getBaseInfo().getBytes("utf-8").length));
                        PdfIndirectReference refLen = lenObject.getIndirectReference();
                        propInfoStream.put(new PdfName("strLen"), refLen);
                        PdfIndirectObject refObject = writer.addToBody(propInfoStream);
                        PdfIndirectReference ref = refObject.getIndirectReference();
                        baseInfo.put(new PdfName("BaseInfo"), ref);
                        // Written once per seal and shared by all of its pages, whatever the
                        // position mode.
                        PdfIndirectObject objectBaseInfo = writer.addToBody(baseInfo);
                        info = objectBaseInfo.getIndirectReference();
                    }

                    /*添加签名域*/
                    Image image = Image.getInstance(Base64.decode(seal.getImageBase64()));
                    // XY: page 0 means every page of the document, any other value means only that
                    // page.
                    if (seal.getPosition() == PoistionEnum.XY) {
                        if (seal.getPage() == 0) {
                            boolean end = false; //if the current page is the last
                            for (int j = 1; j <= pageCount; j++) {
                                if (j == pageCount) {
                                    end = true;
                                }
                                Rectangle rectangle = getSealRectangle(image, seal, j);
                                // With singleSignature only page 1 gets a field and later pages
                                // get annotations; otherwise every page gets its own field. end is
                                // true only for the last page, so only that field can ask for
                                // certification.
                                if (!seal.isSingleSignature() || j == 1) {
                                    addSignatureField(reference, info, image, rectangle, j, seal, end);
                                } else {
                                    addAnnotation(info, image, rectangle, j, seal);
                                }
                            }

                        } else {
                            // A single-page seal is both its first and last page, so end is passed
                            // as true and a locked seal certifies.
                            Rectangle rectangle = getSealRectangle(image, seal, seal.getPage());
                            addSignatureField(reference, info, image, rectangle, seal.getPage(), seal, true);
                        }
                    } else if (seal.getPosition() == PoistionEnum.QFZ) {
                        // Counts pages from startPage to the last page inclusive: startPage 3 of
                        // 10 gives 8. Fewer than two pages cannot carry both halves, so it throws.
                        pageCount = pageCount - seal.getStartPage() + 1;
                        if (pageCount < 2) {
                            throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageCount);
                        }
                        //缩放原图片
                        image.scaleAbsolute(seal.getWidth(), seal.getHeight());

                        // The source is decoded again into AWT and drawn onto an opaque white RGB
                        // canvas of the scaled size, so any transparent pixels become white before
                        // cropping.
                        BufferedImage buff = ImageIO.read(new ByteArrayInputStream(Base64.decode(seal.getImageBase64())));
                        //图片转用java.awt.image.BufferedImage，进行确定轮廓操作，防止某些印章图片透明
                        BufferedImage nb = new BufferedImage((int) (image.getScaledWidth()), (int) (image.getScaledHeight()), BufferedImage.TYPE_INT_RGB);
                        nb.getGraphics().drawImage(buff, 0, 0, (int) (image.getScaledWidth()), (int) (image.getScaledHeight()), Color.white, null);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Re-encoded as PNG, so the type checks below normally settle on PNG; they
                        // only change the type if iText reports a different original type for
                        // these bytes.
                        ImageIO.write(nb, "PNG", os);
                        Image img = Image.getInstance(os.toByteArray());
                        os.close();

                        //用轮廓后的图片按照页面进行裁剪，PDF一页切开两张图加入第一页和最后页
                        String imageType = "PNG";
                        if (img.getOriginalType() == Image.ORIGINAL_JPEG) {
                            imageType = "JPEG";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_GIF) {
                            imageType = "GIF";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_PNG) {
                            imageType = "PNG";
                        }
                        // The cropper works on the re-encoded canvas bytes, not on the original
                        // Base64 image.
                        ImageCropper cropper = new ImageCropper(img.getOriginalData(), imageType);
                        int width = (int) (img.getScaledWidth());
                        int height = (int) (img.getScaledHeight());
                        int xx = 0;
                        // True only for odd widths, making xx 1. Example width 101: the first crop
                        // starts at x 0 with width/2 = 50, the second starts at 51.
                        if ((width / 2.0f) != (width / 2)) {
                            xx = width % 2;
                        }
                        // frontImage is the left half of the seal, backImage the right half.
                        Image frontImage = Image.getInstance(cropper.crop(0, 0, width / 2, height));
                        Image backImage = Image.getInstance(cropper.crop(width / 2 + xx, 0, width, height));
                        Rectangle firstRect = new Rectangle(0, 0, seal.getWidth() * 0.65f, seal.getHeight() * 0.65f);

                        boolean end = false; //判断是否为最后一页
                        // Walks from startPage to the last page; end turns true only on the last
                        // one.
                        for (int j = seal.getStartPage(); j <= seal.getStartPage() + pageCount - 1; j++) {
                            if (j == seal.getStartPage() + pageCount - 1) {
                                end = true;
                            }
                            // The start page takes the left half at its right edge, always as a
                            // field, whatever singleSignature says.
                            if (j == seal.getStartPage()) {//起始盖章页只加入右图
                                Rectangle rightRectangle = getRightRectangle(frontImage, seal, j);
                                addSignatureField(reference, info, frontImage, rightRectangle, j, seal, end);
                            } else if (j == pageCount + seal.getStartPage() - 1) {//终止盖章页只加入左图
                                Rectangle leftRectangle = getLeftRectangle(backImage, seal, j);
                                if (seal.isSingleSignature()) {
                                    addAnnotation(info, backImage, leftRectangle, j, seal);
                                } else {
                                    addSignatureField(reference, info, backImage, leftRectangle, j, seal, end);
                                }
                            } else {//骑缝盖章页
                                Rectangle pageSize = getReader().getPageSize(j);
                                // A middle page gets both halves: the right half at its left edge,
                                // continuing the previous page, and the left half at its right
                                // edge, leading into the next.
                                Rectangle leftRectangle = getLeftRectangle(backImage, seal, j);
                                if (seal.isSingleSignature()) {
                                    addAnnotation(info, backImage, leftRectangle, j, seal);
                                } else {
                                    addSignatureField(reference, info, backImage, leftRectangle, j, seal, end);
                                }
                                Rectangle rightRectangle = getRightRectangle(frontImage, seal, j);
                                if (seal.isSingleSignature()) {
                                    addAnnotation(info, frontImage, rightRectangle, j, seal);
                                } else {
                                    addSignatureField(reference, info, frontImage, rightRectangle, j, seal, end);
                                }
                            }

                        }
                    } else if (seal.getPosition() == PoistionEnum.QFZ2) {
                        //图片转用java.awt.image.BufferedImage，进行确定轮廓操作，防止某些印章图片透明
                        image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                        // Same white-background rendering as QFZ, but encoded as GIF, so the type
                        // checks below normally settle on GIF.
                        BufferedImage buff = ImageIO.read(new ByteArrayInputStream(Base64.decode(seal.getImageBase64())));
                        BufferedImage nb = new BufferedImage((int) (image.getScaledWidth()), (int) (image.getScaledHeight()), BufferedImage.TYPE_INT_RGB);
                        nb.getGraphics().drawImage(buff, 0, 0, (int) (image.getScaledWidth()), (int) (image.getScaledHeight()), Color.white, null);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ImageIO.write(nb, "GIF", os);
                        Image img = Image.getInstance(os.toByteArray());
                        os.close();

                        String imageType = "GIF";
                        if (img.getOriginalType() == Image.ORIGINAL_JPEG) {
                            imageType = "JPEG";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_GIF) {
                            imageType = "GIF";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_PNG) {
                            imageType = "PNG";
                        }
                        ImageCropper cropper = new ImageCropper(img.getOriginalData(), imageType);
                        // ALLPAGE puts one strip on every page from startPage on, cycling through
                        // the strips.
                        if (seal.getQfzMode() == QfzModeEnum.ALLPAGE) {
                            // Pages from startPage to the end inclusive; fewer than two throws.
                            pageCount = pageCount - seal.getStartPage() + 1;
                            if (pageCount < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageCount);
                            }
                            // The canvas pixel size, equal to the scaled seal width and height
                            // truncated to int.
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            // The ternary and the test after it both leave padCount as the smaller
                            // of pageCount and splitCount; the cap at 32 then applies.
                            int padCount = pageCount > seal.getSplitCount() ? seal.getSplitCount()
                                    : pageCount;
                            if (pageCount < seal.getSplitCount()) {
                                padCount = pageCount;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            // Every strip but the last is pw wide, and the last also takes the
                            // remainder. Example width 100, padCount 3: pw 33, strips at x 0, 33
                            // and 66, the last one 34 wide.
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽，如果除不尽，最后一张图要加上多余xx大小的宽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            // When the pages are not a multiple of padCount, the leftover pages
                            // get their own set of endCount strips cut across the full width, so
                            // the last cycle also spans the whole seal. Example: 7 pages, padCount
                            // 3, endCount 1; pages 1 to 6 show two full cycles, page 7 shows one
                            // strip of the whole width.
                            int endCount = pageCount % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                // Same split as above but over endCount pieces; with endCount 2
                                // and width 100 both pieces are 50 wide.
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            boolean end = false;
                            // Visits every page from startPage to the last; end turns true on the
                            // final page.
                            for (int j = seal.getStartPage(); j <= seal.getStartPage() + pageCount - 1; j++) {
                                if (j == seal.getStartPage() + pageCount - 1) {
                                    end = true;
                                }
                                // Wraps so pages cycle through strips 0 to padCount minus 1.
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                // The code switches to the end strips once exactly endCount pages
                                // remain. remain is then a multiple of padCount, so imgIndex has
                                // just wrapped to 0 and indexes the first end strip.
                                if (pageCount - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }

                                // The box runs leftwards from the right edge by 0.65 of the strip
                                // width and vertically 0.65 of the canvas height centred on seal
                                // y; y here holds the right edge. Example: a strip 33 wide, height
                                // 100, seal y 400 on a 595-wide page gives (573.55, 367.5, 595,
                                // 432.5).
                                Rectangle pageSize = getReader().getPageSize(j);
                                int rotation = 0;

                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, rotation);
                                if (seal.isSingleSignature()) {
                                    // On a page rotated 90 or 270 the right edge is taken from the
                                    // page height instead of its width.
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }
                                    if (j != seal.getStartPage()) {//起始盖章页只添加签名域
                                        addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                    } else {
                                        addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                    }
                                } else {
                                    // Without singleSignature every page's strip becomes its own
                                    // field, each with end set only on the last page.
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }
                                    addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                }
                                // remain counts the pages visited and is what triggers the switch
                                // to the end strips.
                                imgIndex++;
                                remain++;
                            }
                        } else if (seal.getQfzMode() == QfzModeEnum.ODDPAGE) {
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            pageCount = pageCount - seal.getStartPage() + 1;
                            // Pages at even distance from startPage: half the count rounded up.
                            // Example: startPage 1 with 10 pages gives pages 1, 3, 5, 7 and 9, so
                            // 5. The error message reports the full pageCount, not this count.
                            int oddPageCount = pageCount / 2
                                    + pageCount % 2;
                            if (oddPageCount < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageCount);
                            }
                            int padCount = oddPageCount > seal.getSplitCount() ? seal.getSplitCount()
                                    : oddPageCount;
                            if (oddPageCount < seal.getSplitCount()) {
                                padCount = oddPageCount;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            int endCount = oddPageCount % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            boolean end = false;
                            // Steps two pages at a time from startPage; the update is at the end
                            // of the body.
                            for (int j = seal.getStartPage(); j <= seal.getStartPage() + pageCount - 1; ) {
                                // end is set when no later page in the stride exists; with 10
                                // pages from page 1 that is page 9, since 11 is past 10.
                                if (j + 2 > seal.getStartPage() + pageCount - 1) {
                                    end = true;
                                }
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                // The strip sets are sized on oddPageCount, so the switch to end
                                // strips compares against it rather than pageCount.
                                if (oddPageCount - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }

                                Rectangle pageSize = getReader().getPageSize(j);
                                int rotation = 0;
                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, rotation);
                                if (seal.isSingleSignature()) {
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }
                                    if (j != seal.getStartPage()) {//起始盖章页只添加签名域
                                        addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                    } else {
                                        addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                    }
                                } else {
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }
                                    addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                }
                                imgIndex++;
                                remain++;
                                j = j + 2;
                            }
                        } else if (seal.getQfzMode() == QfzModeEnum.EVENPAGE) {
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            pageCount = pageCount - seal.getStartPage() + 1;
                            // Half the pages rounded down. Example: 9 pages from page 1 give pages
                            // 2, 4, 6 and 8, so 4; fewer than two throws.
                            int evenPageCount = pageCount / 2;
                            if (evenPageCount < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + pageCount);
                            }
                            int padCount = evenPageCount > seal.getSplitCount() ? seal.getSplitCount()
                                    : evenPageCount;
                            if (evenPageCount < seal.getSplitCount()) {
                                padCount = evenPageCount;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            int endCount = evenPageCount % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            boolean end = false;
                            // Starts one page after startPage and steps by two; end turns true on
                            // page 8 in the 9-page example.
                            for (int j = seal.getStartPage() + 1; j <= seal.getStartPage() + pageCount - 1; ) {
                                if (j + 2 > seal.getStartPage() + pageCount - 1) {
                                    end = true;
                                }
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                // Sized on evenPageCount, so the switch to end strips compares
                                // against it.
                                if (evenPageCount - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }
                                Rectangle pageSize = getReader().getPageSize(j);
                                int rotation = 0;
                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, rotation);
                                if (seal.isSingleSignature()) {
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }

                                    // The first visited page, startPage plus 1, takes the field;
                                    // every later strip is an annotation.
                                    if (j != seal.getStartPage() + 1) {//起始盖章页只添加签名域
                                        addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                    } else {
                                        addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                    }
                                } else {
                                    rotation = getReader().getPageRotation(j);
                                    if (rotation == 90 || rotation == 270) {
                                        rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                    }
                                    addSignatureField(reference, info, imgs[imgIndex], rectangle, j, seal, end);
                                }
                                imgIndex++;
                                remain++;
                                j = j + 2;
                            }
                        }
                    }
                }
            } else {
                // Without a reference the same layouts are drawn as annotations only, with no
                // fields and no certification; allpage plays the role of pageCount.
                for (int i = 0; i < seals.size(); i++) {
                    // Re-read for each seal because the QFZ and QFZ2 branches below overwrite
                    // allpage with the page count from startPage on.
                    allpage = getReader().getNumberOfPages();
                    SealConfig seal = seals.get(i);
                    PdfIndirectReference info = null;
                    if (seal.getBaseInfo() == null || seal.getBaseInfo().equals("")) {
                        info = null;
                    } else {
                        PdfWriter writer = getStamper().getWriter();
                        PdfDictionary baseInfo = new PdfDictionary();
                        baseInfo.put(new PdfName("proVersion"), new PdfNumber("1.0"));
                        baseInfo.put(new PdfName("utf-8"), new PdfBoolean(true));
                        PdfDictionary propInfoStream = new PdfStream(seal.getBaseInfo().getBytes("utf-8"));
                        PdfIndirectObject lenObject = writer.addToBody(new PdfNumber(seal.getBaseInfo().getBytes("utf-8").length));
                        PdfIndirectReference refLen = lenObject.getIndirectReference();
                        propInfoStream.put(new PdfName("strLen"), refLen);
                        PdfIndirectObject refObject = writer.addToBody(propInfoStream);
                        PdfIndirectReference ref = refObject.getIndirectReference();
                        baseInfo.put(new PdfName("BaseInfo"), ref);
                        PdfIndirectObject objectBaseInfo = writer.addToBody(baseInfo);
                        info = objectBaseInfo.getIndirectReference();
                    }

                    /*添加注释域*/
                    Image image = Image.getInstance(Base64.decode(seal.getImageBase64()));
                    // XY annotations: getSealRectangle rescales the image and builds the centred
                    // box for each page.
                    if (seal.getPosition() == PoistionEnum.XY) {
                        image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                        Rectangle rectangle = new Rectangle(seal.getX(), seal.getY(), seal.getX() + (image.getScaledWidth()) * 0.65f, seal.getY() + (image.getScaledHeight() * 0.65f));
                        rectangle.normalize();

                        if (seal.getPage() == 0) {
                            //add to all page of document
                            for (int j = 1; j <= allpage; j++) {
                                Rectangle rectangle2 = getSealRectangle(image, seal, j);
                                addAnnotation(info, image, rectangle2, j, seal);
                            }
                        } else {
                            // A single page given by seal.getPage; its rotation is read by
                            // getSealRectangle from that page.
                            Rectangle rectangle2 = getSealRectangle(image, seal, seal.getPage());
                            addAnnotation(info, image, rectangle2, seal.getPage(), seal);
                        }
                    } else if (seal.getPosition() == PoistionEnum.QFZ) {
                        // Pages from startPage to the end inclusive; fewer than two cannot carry
                        // both halves and throws.
                        allpage = allpage - seal.getStartPage() + 1;
                        if (allpage < 2) {
                            throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + allpage);
                        }
                        //缩放原图片
                        image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                        //图片转用java.awt.image.BufferedImage，进行确定轮廓操作，防止某些印章图片透明
                        BufferedImage buff = ImageIO.read(new ByteArrayInputStream(Base64.decode(seal.getImageBase64())));
                        BufferedImage nb = new BufferedImage((int) (image.getScaledWidth()), (int) (image.getScaledHeight()), BufferedImage.TYPE_INT_RGB);
                        nb.getGraphics().drawImage(buff, 0, 0, (int) (image.getScaledWidth()), (int) (image.getScaledHeight()), Color.white, null);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        // Encoded as GIF here, unlike the PNG used by the field branch for QFZ.
                        ImageIO.write(nb, "GIF", os);
                        Image img = Image.getInstance(os.toByteArray());
                        os.close();

                        //用轮廓后的图片按照页面进行裁剪，PDF一页切开两张图加入第一页和最后页
                        String imageType = "GIF";
                        if (img.getOriginalType() == Image.ORIGINAL_JPEG) {
                            imageType = "JPEG";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_GIF) {
                            imageType = "GIF";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_PNG) {
                            imageType = "PNG";
                        }
                        ImageCropper cropper = new ImageCropper(img.getOriginalData(), imageType);
                        // Pixel size of the canvas, used both for cropping and for the box widths
                        // below.
                        int width = (int) (img.getScaledWidth());
                        int height = (int) (img.getScaledHeight());
                        int xx = 0;
                        if ((width / 2.0f) != (width / 2)) {
                            xx = width % 2;
                        }

                        // img1 is the left half of the seal, img2 the right half; odd widths shift
                        // img2's start by xx.
                        Image img1 = Image.getInstance(cropper.crop(0, 0, width / 2, height));
                        Image img2 = Image.getInstance(cropper.crop(width / 2 + xx, 0, width, height));

                        Rectangle rectangle = new Rectangle(0, 0, seal.getWidth() * 0.65f, seal.getHeight() * 0.65f);

                        for (int j = seal.getStartPage(); j <= (seal.getStartPage() + allpage - 1); j++) {
                            Rectangle pageSize = getReader().getPageSize(j);
                            if (j == seal.getStartPage()) {//起始盖章页只加入右图
                                // Start page: a box (width/2 + xx)*0.65 wide ending at the right
                                // edge. Example width 101: (50 + 1)*0.65 = 33.15 pt.
                                float x = pageSize.getWidth() - (width / 2 + xx) * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle1 = new Rectangle(x, m, y, n, 0);
                                int rotation = getReader().getPageRotation(j);
                                if (rotation == 90 || rotation == 270) {
                                    // On a page rotated 90 or 270 the right edge comes from the
                                    // page height.
                                    rectangle1 = new Rectangle(pageSize.getHeight() - (width / 2 + xx) * 0.65f, m, pageSize.getHeight(), n, 0);
                                }
                                addAnnotation(info, img1, rectangle1, j, seal);
                            } else if (j == (seal.getStartPage() + allpage - 1)) {//终止盖章页只加入左图
                                // Last page: right half at the left edge from x 0, the same width
                                // as the start page's box; no rotation check is made for this box.
                                float x = 0;
                                float y = (width / 2 + xx) * 0.65f;
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle1 = new Rectangle(x, m, y, n, 0);
                                addAnnotation(info, img2, rectangle1, j, seal);
                            } else {//骑缝盖章页
                                // Middle page: the right half at the left edge, then the left half
                                // at the right edge, both the same width.
                                float x = 0;
                                float y = (width / 2 + xx) * 0.65f;
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;

                                rectangle = new Rectangle(x, m, y, n, 0);
                                addAnnotation(info, img2, rectangle, j, seal);
                                // The right-edge box is rebuilt from the page width, and below
                                // from the page height when the page is rotated 90 or 270.
                                x = pageSize.getWidth() - (width / 2 + xx) * 0.65f;
                                y = pageSize.getWidth();
                                Rectangle rectangle1 = new Rectangle(x, m, y, n, 0);
                                int rotation = getReader().getPageRotation(j);
                                if (rotation == 90 || rotation == 270) {
                                    rectangle1 = new Rectangle(pageSize.getHeight() - (width / 2 + xx) * 0.65f, m, pageSize.getHeight(), n, 0);
                                }
                                addAnnotation(info, img1, rectangle1, j, seal);
                            }

                        }
                    } else if (seal.getPosition() == PoistionEnum.QFZ2) {
                        //图片转用java.awt.image.BufferedImage，进行确定轮廓操作，防止某些印章图片透明
                        image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                        BufferedImage buff = ImageIO.read(new ByteArrayInputStream(Base64.decode(seal.getImageBase64())));
                        BufferedImage nb = new BufferedImage((int) (image.getScaledWidth()), (int) (image.getScaledHeight()), BufferedImage.TYPE_INT_RGB);
                        nb.getGraphics().drawImage(buff, 0, 0, (int) (image.getScaledWidth()), (int) (image.getScaledHeight()), Color.white, null);
                        ByteArrayOutputStream os = new ByteArrayOutputStream();
                        ImageIO.write(nb, "GIF", os);
                        Image img = Image.getInstance(os.toByteArray());
                        os.close();

                        String imageType = "GIF";
                        if (img.getOriginalType() == Image.ORIGINAL_JPEG) {
                            imageType = "JPEG";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_GIF) {
                            imageType = "GIF";
                        }
                        if (img.getOriginalType() == Image.ORIGINAL_PNG) {
                            imageType = "PNG";
                        }
                        ImageCropper cropper = new ImageCropper(img.getOriginalData(), imageType);

                        // ALLPAGE annotations: the same strip cutting and cycling as the field
                        // branch, with every page an annotation.
                        if (seal.getQfzMode() == QfzModeEnum.ALLPAGE) {
                            allpage = allpage - seal.getStartPage() + 1;
                            if (allpage < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + allpage);
                            }
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            int padCount = allpage > seal.getSplitCount() ? seal.getSplitCount()
                                    : allpage;
                            if (allpage < seal.getSplitCount()) {
                                padCount = allpage;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            // Leftover pages get endCount full-width strips, as in the field
                            // branch; 7 pages with padCount 3 end on one strip covering the whole
                            // width.
                            int endCount = allpage % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            // Every page from startPage on gets one strip; imgIndex wraps at
                            // padCount.
                            for (int j = seal.getStartPage(); j <= seal.getStartPage() + allpage - 1; j++) {
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                if (allpage - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }

                                // Box from the right edge leftwards by 0.65 of the strip width,
                                // vertically 0.65 of the canvas height centred on seal y.
                                Rectangle pageSize = getReader().getPageSize(j);
                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, 0);
                                int rotation = getReader().getPageRotation(j);
                                if (rotation == 90 || rotation == 270) {
                                    rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                }
                                addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                imgIndex++;
                                remain++;
                            }
                        } else if (seal.getQfzMode() == QfzModeEnum.ODDPAGE) {
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            allpage = allpage - seal.getStartPage() + 1;
                            // Half the pages rounded up; startPage 1 with 10 pages gives 5.
                            int oddPageCount = allpage / 2 + allpage % 2;
                            if (oddPageCount < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + allpage);
                            }
                            int padCount = oddPageCount > seal.getSplitCount() ? seal.getSplitCount()
                                    : oddPageCount;
                            if (oddPageCount < seal.getSplitCount()) {
                                padCount = oddPageCount;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            int endCount = oddPageCount % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            // Steps two pages at a time; the update is at the end of the body.
                            for (int j = seal.getStartPage(); j <= seal.getStartPage() + allpage - 1; ) {
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                if (oddPageCount - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }
                                Rectangle pageSize = getReader().getPageSize(j);
                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, 0);
                                int rotation = getReader().getPageRotation(j);
                                if (rotation == 90 || rotation == 270) {
                                    rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                }
                                addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                imgIndex++;
                                remain++;
                                j = j + 2;
                            }
                        } else if (seal.getQfzMode() == QfzModeEnum.EVENPAGE) {
                            int width = (int) (img.getWidth());
                            int height = (int) (img.getHeight());
                            allpage = allpage - seal.getStartPage() + 1;
                            // Half the pages rounded down; 9 pages give 4, fewer than two throws.
                            int evenPageCount = allpage / 2;
                            if (evenPageCount < 2) {
                                throw new Exception("骑缝章，PDF文档至少需要两页盖章页。当前盖章页数：" + allpage);
                            }
                            int padCount = evenPageCount > seal.getSplitCount() ? seal.getSplitCount()
                                    : evenPageCount;
                            if (evenPageCount < seal.getSplitCount()) {
                                padCount = evenPageCount;
                            }
                            if (padCount > 32) {//最多切成32张
                                padCount = 32;
                            }
                            int pw = width / padCount;
                            int xx = 0;
                            if ((width / (float) padCount) != (width / padCount)) {//通过比较浮点和取整，判断是否能除尽
                                xx = pw;
                                xx += width % padCount;
                            } else {
                                xx = pw;
                            }
                            Image img2 = null;
                            Image[] imgs = new Image[padCount];
                            for (int j = 0; j < padCount; j++) {
                                if (j == padCount - 1) {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, xx, height));
                                } else {
                                    img2 = Image.getInstance(cropper.crop(pw * j, 0, pw, height));
                                }
                                imgs[j] = img2;
                            }
                            int endCount = evenPageCount % padCount;
                            Image[] endImgs = null;
                            if (endCount != 0) {
                                endImgs = new Image[endCount];
                                int endXx = 0;
                                int endpw = width / endCount;
                                if ((width / (float) endCount) != (width / endCount)) {
                                    endXx = endpw;
                                    endXx += (width % endCount);
                                } else {
                                    endXx = endpw;
                                }
                                for (int s = 0; s < endCount; s++) {
                                    if (s == endCount - 1) {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endXx, height));
                                    } else {
                                        endImgs[s] = Image.getInstance(cropper.crop(endpw * s, 0, endpw, height));
                                    }
                                }
                            } else {
                                endCount = 0;
                            }
                            int imgIndex = 0;
                            int remain = 0;
                            // Starts one page after startPage and steps by two, cycling strips as
                            // in the other modes.
                            for (int j = seal.getStartPage() + 1; j <= seal.getStartPage() + allpage - 1; ) {
                                if (imgIndex == padCount) {
                                    imgIndex = 0;
                                }
                                if (evenPageCount - remain == endCount && endImgs != null) {
                                    imgs = endImgs;
                                }
                                Rectangle pageSize = getReader().getPageSize(j);
                                float x = pageSize.getWidth() - imgs[imgIndex].getWidth() * 0.65f;
                                float y = pageSize.getWidth();
                                float m = seal.getY() - height * 0.65f / 2;
                                float n = seal.getY() + height * 0.65f / 2;
                                Rectangle rectangle = new Rectangle(x, m, y, n, 0);
                                int rotation = getReader().getPageRotation(j);
                                if (rotation == 90 || rotation == 270) {
                                    rectangle = new Rectangle(pageSize.getHeight() - imgs[imgIndex].getWidth() * 0.65f, m, pageSize.getHeight(), n, 0);
                                }
                                addAnnotation(info, imgs[imgIndex], rectangle, j, seal);
                                imgIndex++;
                                remain++;
                                j = j + 2;
                            }
                        }
                    }
                }
            }
        }

        /**
         * 添加注释
         */
        public void addAnnotation(PdfIndirectReference info, Image image, Rectangle rectangle, int page, SealConfig seal) throws Exception {
            // Adds one print-flagged annotation with the custom subtype EzSeal:AddSeal whose
            // normal appearance draws the image stretched to the box, then lets the stamper place
            // it on the given page.
            PdfWriter writer = getStamper().getWriter();
            PdfAnnotation annotation = new PdfAnnotation(writer, rectangle);
            annotation.put(PdfName.TYPE, PdfName.ANNOT);
            PdfName name = new PdfName("EzSeal:AddSeal");
            annotation.put(PdfName.SUBTYPE, name);
            annotation.setFlags(PdfAnnotation.FLAGS_PRINT);

            // Multiply blending lets page content under the seal show through its white areas,
            // including the white filled in for transparent pixels.
            PdfGState gs1 = new PdfGState();
            gs1.setBlendMode(PdfGState.BM_MULTIPLY);
            PdfAppearance cb = PdfAppearance.createAppearance(writer, rectangle.getWidth(), rectangle.getHeight());
            cb.setGState(gs1);
            // The matrix (w, 0, 0, h, 0, 0) draws the image exactly filling the template.
            cb.addImage(image, rectangle.getWidth(), 0, 0, rectangle.getHeight(), 0, 0);

            int rotation;
            // Seam and strip seals rotate only on pages rotated 90 or 270, by the page rotation.
            // XY seals rotate only when isPageRotation is false, by the box rotation plus 360
            // minus the seal rotation: box 0 with seal 90 gives 270, and box 90 with seal 90 gives
            // 360, which rotate treats as no turn.
            if (seal.getPosition() != PoistionEnum.XY) {
                rotation = getReader().getPageRotation(page);
                if (rotation == 90 || rotation == 270) {
                    //如果是旋转了90,270 度的，那么注释也需要旋转, 追加到appear 上
                    rotate(cb, rotation);
                }
            } else {
                if (!seal.isPageRotation()) {
                    rotation = rectangle.getRotation() + (360 - seal.getRotation());
                    rotate(cb, rotation);
                }
            }
            // /Info is attached only when the seal had base info; the same reference is shared by
            // all of that seal's pages.
            if (info != null) {
                annotation.put(PdfName.INFO, info);
            }
            annotation.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, cb);
            // The page number must be a valid page of the reader; it is added to that page's
            // annotations.
            getStamper().addAnnotation(annotation, page);
        }

        /**
         * 添加签名域
         */
        public void addSignatureField(PdfIndirectReference reference, PdfIndirectReference info, Image image, Rectangle rectangle, int pageNum, SealConfig seal, boolean end) throws Exception {
            // A random UUID keeps field names distinct when one seal produces many fields or many
            // seals are drawn.
            String fullname = "EzSeal" + UUID.randomUUID().toString();
            // Every field reuses the stamper's one signature appearance, set up again on each
            // call.
            PdfSignatureAppearance appearance = getStamper().getSignatureAppearance();
            // Creating the appearance of the field based on appearance's value
            appearance.setRenderingMode(PdfSignatureAppearance.RenderingMode.GRAPHIC);

            // Create the appearance
            appearance.setVisibleSignature(rectangle, pageNum, fullname);
            // With GRAPHIC rendering the appearance shows only this image, with no text.
            appearance.setSignatureGraphic(image);//加签章 图片
            // Certification with no changes allowed applies only when this is the seal's last page
            // and the seal is locked; every other field asks for no certification.
            appearance.setCertificationLevel((end && seal.isLock()) ? PdfSignatureAppearance.CERTIFIED_NO_CHANGES_ALLOWED : PdfSignatureAppearance.NOT_CERTIFIED); // 最后一页盖章且需要锁定

            // Creating the signature field
            rectangle.normalize();
            // The field is built by hand, so its /V, /Info and PageNumber can be set directly.
            PdfFormField field = PdfFormField.createSignature(appearance.getStamper().getWriter());
            field.setFieldName(fullname);
            // /V is the reference handed to handle, so every field points at the same signature
            // value.
            field.put(PdfName.V, reference);
            field.setFlags(132);

            // The widget uses the normalized box; setVisibleSignature above received it before
            // normalizing.
            field.setWidget(rectangle, null);
            // Getting the appearance
            PdfTemplate template = appearance.getAppearance();

            /* 处理证书旋转后的情况 */
            rotate(template, 360 - (seal.isPageRotation() ? rectangle.getRotation() : seal.getRotation()));

            // The template from getAppearance was rotated by 360 minus the page or seal rotation;
            // a rotation of 0 gives 360, which leaves it upright.
            field.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, template);

            field.setPage(pageNum);
            // PageNumber is a custom key holding the same page number that setPage records.
            field.put(new PdfName("PageNumber"), new PdfNumber(pageNum));
            if (info != null) {
                field.put(PdfName.INFO, info);
            }
            // Added through the appearance's stamper, the same stamper this class holds.
            appearance.getStamper().addAnnotation(field, pageNum);
            // resetApp runs after each field, before the next call reuses the appearance.
            resetApp(appearance);
        }

        /**
         * Sets the template's /Matrix to a pure rotation about the origin with no translation.
         * Zero or a multiple of 360 leaves it untouched; 90, 180 and 270, after reducing modulo
         * 360, map to fixed matrices, and anything else throws. A negative value keeps its sign
         * under %, so -90 throws.
         */
        public void rotate(PdfTemplate cb, int rotation) {
            if (rotation != 0) {
                AffineTransform af = null;

                // Reduces values such as 450 to 90, and 360 to 0, which skips the switch.
                int r = rotation % 360;

                if (r != 0) {
                    switch (r) {
                        case 90:
                            // The arguments are m00, m10, m01, m11, m02, m12, the order getMatrix
                            // returns them in; (0, 1, -1, 0) turns content 90 degrees
                            // counterclockwise.
                            af = new AffineTransform(0, 1, -1, 0, 0, 0);
                            break;
                        case 180:
                            af = new AffineTransform(-1, 0, 0, -1, 0, 0);
                            break;
                        case 270:
                            af = new AffineTransform(0, -1, 1, 0, 0, 0);
                            break;

                        // Only right angles are handled; 45 or any other angle throws.
                        default:
                            throw new IllegalArgumentException("not suport the rotation : " + rotation);
                    }
                }
                if (af != null) {
                    double[] mx = new double[6];

                    af.getMatrix(mx);

                    // Copies the six matrix entries as floats onto the template in the order PDF
                    // expects, a b c d e f.
                    cb.setMatrix((float) mx[0], (float) mx[1], (float) mx[2], (float) mx[3], (float) mx[4], (float) mx[5]);
                }
            }
        }

        /**
         * 获取骑缝章左段图片位置
         */
        public Rectangle getLeftRectangle(Image image, SealConfig seal, int pageNum) {
            // Box at the page's left edge for the seal's right half, vertically centred on seal y.
            // In millimetres it is half the converted width, so 40 mm gives about 56.7 pt; in
            // points it spans 0 to the image's getWidth after scaling.
            Rectangle rectangle = null;
            Rectangle pageSize = getReader().getPageSize(pageNum);
            int rotation = getReader().getPageRotation(pageNum);
            // Millimetres convert to points by dividing by 10 and 2.54 and multiplying by 72.
            if (seal.isMmUnit()) {
                float width = seal.getMmWidth() / 10.0f / 2.54f * 72;
                float height = seal.getMmHeight() / 10.0f / 2.54f * 72;
                image.scaleAbsolute(width, height);
                float x = 0;
                float y = width / 2;
                float m = seal.getY() - height / 2;
                float n = seal.getY() + height / 2;
                rectangle = new Rectangle(x, m, y, n, 0);
            } else {
                // The image passed in is rescaled in place, so the caller's Image keeps this size
                // when it is drawn.
                image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                float x = 0;
                float y = image.getWidth();
                float m = seal.getY() - image.getHeight() / 2;
                float n = seal.getY() + image.getHeight() / 2;
                rectangle = new Rectangle(x, m, y, n, 0);
            }
            return rectangle;
        }

        /**
         * 获取骑缝章右段图片位置
         */
        public Rectangle getRightRectangle(Image image, SealConfig seal, int pageNum) {
            // Box at the page's right edge for the seal's left half, mirroring getLeftRectangle;
            // on pages rotated 90 or 270 the right edge comes from the page height instead of the
            // width.
            Rectangle rectangle = null;
            Rectangle pageSize = getReader().getPageSize(pageNum);
            if (seal.isMmUnit()) {
                float width = seal.getMmWidth() / 10.0f / 2.54f * 72;
                float height = seal.getMmHeight() / 10.0f / 2.54f * 72;
                image.scaleAbsolute(width, height);
                int rotation = getReader().getPageRotation(pageNum);
                // Example: 40 mm on a 595-wide page is about 113.4 pt wide, so the box runs from
                // about 538.3 to 595.
                float x = pageSize.getWidth() - width / 2;
                float y = pageSize.getWidth();
                if (rotation == 90 || rotation == 270) {
                    x = pageSize.getHeight() - width / 2;
                    y = pageSize.getHeight();
                }
                float m = seal.getY() - height / 2;
                float n = seal.getY() + height / 2;
                rectangle = new Rectangle(x, m, y, n, 0);
            } else {
                // Scales to the seal size in points, then ends the box at the page's right edge,
                // moving it to the page height when the page is rotated 90 or 270.
                image.scaleAbsolute(seal.getWidth(), seal.getHeight());
                //这里其实是右图的rectangle,根据位置为左下角（x,m） 右上角（y,n）
                int rotation = getReader().getPageRotation(pageNum);
                float x = pageSize.getWidth() - image.getWidth();
                float y = pageSize.getWidth();
                float m = seal.getY() - image.getHeight() / 2;
                float n = seal.getY() + image.getHeight() / 2;
                if (rotation == 90 || rotation == 270) {
                    x = pageSize.getHeight() - image.getWidth();
                    y = pageSize.getHeight();
                }
                rectangle = new Rectangle(x, m, y, n, 0);
            }
            return rectangle;
        }
    }
}
