/*
 * Tests PdfSigner and SealSigner on small PDFs that iText builds in memory, signing with a
 * certificate issued through the SafeBox layer of the base class. Each test signs, then reopens
 * the output with PdfReader to check field positions, certification level or drawn images. It then
 * feeds the bytes to verifySignatures, whose codes tell a valid signature apart from an unsigned
 * document, altered signed bytes or a corrupted signature value. setUp must run first: it creates
 * the folder PdfSigner writes its temporary file to, and it stores the PIN the signer reads.
 */
package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.security.ExternalSignature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import com.orhanobut.hawk.Hawk;
import com.pdf.enmu.PoistionEnum;
import com.pdf.enmu.QfzModeEnum;
import com.renlelio.mshield.MShieldTestBase;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.pdf.sign.structure.CcitSignature;

import app.file.util.CertificateUtil;
import app.search.model.MatchItem;
import app.seal.ImageStamp;
import app.seal.SealSigner;
import app.seal.SmAlgorithms;

@RunWith(RobolectricTestRunner.class)
public class PdfSignerTest extends MShieldTestBase {
    private File signDir;
    private EZCACertImpl caCert;
    private String cert;

    @Before
    public void setUp() {
        // PdfSigner writes its temporary file here; the signing screens create the folder.
        signDir = new File(Environment.getExternalStorageDirectory(), "EZCAsign/EZCA_upload/sign");
        // mkdirs returns false when the folder already exists, so isDirectory keeps a rerun from
        // failing.
        assertTrue(signDir.mkdirs() || signDir.isDirectory());
        caCert = holder(true);
        cert = caCert.HSOF_ExportUserCert(1).getSignCert();
    }

    /** A certificate layer whose SafeBox holds a key and certificate from the stand-in, with its PIN stored. */
    private EZCACertImpl holder(boolean sm2) {
        EZCACertImpl holder = new EZCACertImpl(context);
        holder.setSM2(sm2);
        holder.userId = sm2 ? "user1" : "user2";
        holder.HSOF_Initialize(holder.userId, "APP1", "scene1", sm2, url);
        assertEquals(0, apply(holder, sm2).getResultCode());
        // The PIN is stored under the user id plus KeyCertPwdSuffix; the signature path reads it
        // from there, as the failed-signature test shows by replacing it.
        Hawk.put(holder.userId + "KeyCertPwdSuffix", PIN);
        return holder;
    }

    static byte[] twoPages() throws Exception {
        return pages(2);
    }

    static byte[] pages(int count) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= count; i++) {
            // iText ignores newPage on a still empty page, so the first call adds no blank page
            // and the result has exactly count pages.
            document.newPage();
            document.add(new Paragraph("page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    static Image sealImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40 by 20 RGB image, encoded as PNG, gives a seal of known size.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return Image.getInstance(png.toByteArray());
    }

    private byte[] signTwo(ExternalSignature signature, String cert) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Pages are 1-based here: the first seal goes on page 1 at (100, 200), the second on page
        // 2 at (300, 400).
        List<SignLocation> places = Arrays.asList(new SignLocation(1, 100f, 200f), new SignLocation(2, 300f, 400f));
        // 0.5 is the seal scale, as the expected field rectangles show.
        SignResult result = PdfSigner.signAtPositions(signature, null, new PdfReader(twoPages()), out, sealImage(), cert, places, 0.5f, null);
        assertEquals(result.getMessage(), 0, result.getCode());
        return out.toByteArray();
    }

    private static void assertField(AcroFields fields, String name, int page, Rectangle expected) {
        // Only the first widget of the field is checked, and rectangle edges are compared within
        // 0.01 points.
        AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
        assertEquals(page, position.page);
        assertEquals(expected.getLeft(), position.position.getLeft(), 0.01);
        assertEquals(expected.getBottom(), position.position.getBottom(), 0.01);
        assertEquals(expected.getRight(), position.position.getRight(), 0.01);
        assertEquals(expected.getTop(), position.position.getTop(), 0.01);
    }

    @Test
    public void signAtPositionsPutsTwoSealsUnderOneValidSignature() throws Exception {
        byte[] signed = signTwo(new CcitSignature(caCert), cert);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(2, names.size());
        // 40x20 at scale 0.5 from (x, y), padded by 2.
        assertField(fields, names.get(0), 1, new Rectangle(98, 198, 122, 212));
        // Page 2 follows the same rule: 300 - 2 = 298, 300 + 20 + 2 = 322, 400 - 2 = 398 and 400 +
        // 10 + 2 = 412.
        assertField(fields, names.get(1), 2, new Rectangle(298, 398, 322, 412));
        // Both fields share the same Contents value, so one signature stands behind both seals.
        assertEquals(fields.getSignatureDictionary(names.get(0)).get(PdfName.CONTENTS),
                fields.getSignatureDictionary(names.get(1)).get(PdfName.CONTENTS));
        // "BC" selects the Bouncy Castle provider for checking the signature.
        assertTrue(fields.verifySignature(names.get(0), "BC").verify());
        assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
        SignResult verified = PdfSigner.verifySignatures(new PdfReader(signed));
        assertEquals(verified.getMessage(), 0, verified.getCode());

        // A changed digit of the creation date lies inside the signed bytes.
        String text = new String(signed, StandardCharsets.ISO_8859_1);
        // "(D:" is three characters, so + 4 lands on the second digit of the first date string in
        // the file; it is flipped between '1' and '2', or set to '1' otherwise.
        int at = text.indexOf("(D:") + 4;
        signed[at] = (byte) (signed[at] == '1' ? '2' : '1');
        // 204 is the code for altered signed bytes, unlike the 205 of a damaged signature value.
        assertEquals(204, PdfSigner.verifySignatures(new PdfReader(signed)).getCode());
    }

    /** Certification level of a document of the given pages signed with one locking split seal. */
    private int lockedSplitSeal(int pages, PoistionEnum position, QfzModeEnum mode, int startPage) throws Exception {
        SmAlgorithms.register();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SealSigner signer = SealSigner.createSigner(new PdfReader(pages(pages)), out, signDir, true);
        // The signature and the certificate chain are set before the seal is added and the
        // document signed.
        signer.setSignature(new CcitSignature(caCert));
        signer.setCertificates(new Certificate[]{CertificateUtil.decodeCertificate(cert)});
        // The seal image is passed as Base64 of the PNG bytes.
        ImageStamp seal = new ImageStamp(Base64.toBase64String(sealImage().getOriginalData()), 40, 20, 300, 400, 0);
        seal.setPosition(position);
        seal.qfzMode = mode;
        seal.startPage = startPage;
        seal.lock = true;
        signer.addSeal(seal);
        signer.signDocument();
        // close follows signDocument, and the output bytes are read only afterwards.
        signer.close();
        // Certification level 1 is iText's no-changes-allowed certification; 0 means not
        // certified.
        return new PdfReader(out.toByteArray()).getCertificationLevel();
    }

    @Test
    public void splitSealsCertifyTheDocumentOnTheirLastPage() throws Exception {
        // Three split layouts are checked: every page from page 3 of 4, odd pages of 4, and even
        // pages of 5. Each must leave the document certified at level 1.
        assertEquals(1, lockedSplitSeal(4, PoistionEnum.QFZ, QfzModeEnum.ALLPAGE, 3));
        assertEquals(1, lockedSplitSeal(4, PoistionEnum.QFZ2, QfzModeEnum.ODDPAGE, 1));
        assertEquals(1, lockedSplitSeal(5, PoistionEnum.QFZ2, QfzModeEnum.EVENPAGE, 1));
    }

    @Test
    public void signAtPlacementsOffsetsTheSealsAndKeepsTheirTexts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // One hit on page 2 at (100, 200); the map key built from those numbers carries its text.
        List<MatchItem> hits = Collections.singletonList(new MatchItem(2, 100f, 200f));
        // 4 and 6 are the finger width and height, and 1 is the scale. Left is 100 + 4 - 10 = 94
        // and bottom is 200 + 6 = 206, so, padded by 2, the box runs from (92, 204) to (94 + 40 +
        // 2, 206 + 20 + 2) = (136, 228).
        SignResult result = PdfSigner.signAtPlacements(new CcitSignature(caCert), null, new PdfReader(twoPages()), out, sealImage(), cert, hits, 4, 6, 1,
                Collections.singletonMap("ezca-finger-2-100-200", "签章人：测试"));
        assertEquals(result.getMessage(), 0, result.getCode());
        AcroFields fields = new PdfReader(out.toByteArray()).getAcroFields();
        // Left is x + fingerWidth - 10, bottom y + fingerHeight, then the 40x20 box padded by 2.
        assertField(fields, fields.getSignatureNames().get(0), 2, new Rectangle(92, 204, 136, 228));
        SignResult verified = PdfSigner.verifySignatures(new PdfReader(out.toByteArray()));
        assertEquals(0, verified.getCode());
        // Verification returns the text under ezca-finger-1 rather than under the key it was given
        // with.
        assertEquals("签章人：测试", verified.getExtras().get("ezca-finger-1"));
    }

    @Test
    public void stampImageInsertsAPageWithThePicture() throws Exception {
        File src = File.createTempFile("src", ".pdf");
        File dest = File.createTempFile("dest", ".pdf");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(twoPages());
        }
        // Page 2 receives the picture in a 100 by 80 box at (50, 60).
        SignResult result = PdfSigner.stampImage(src.getPath(), sealImage(), dest.getPath(), 2, 50, 60, 100, 80);
        assertEquals(0, result.getCode());
        PdfReader reader = new PdfReader(dest.getPath());
        // The source had two pages, so one page was inserted.
        assertEquals(3, reader.getNumberOfPages());
        List<float[]> drawn = new ArrayList<>();
        new PdfReaderContentParser(reader).processContent(2, new RenderListener() {
            public void renderImage(ImageRenderInfo info) {
                // Matrix entries 6 and 7 are the translation and entries 0 and 4 the x and y
                // scale, which for an image are its drawn position and size.
                float[] m = {info.getImageCTM().get(6), info.getImageCTM().get(7), info.getImageCTM().get(0), info.getImageCTM().get(4)};
                drawn.add(m);
            }

            public void beginTextBlock() {
            }

            public void renderText(TextRenderInfo info) {
            }

            public void endTextBlock() {
            }
        });
        // 40x20 fitted into 100x80 is 100x50, at (50, 60).
        assertEquals(1, drawn.size());
        assertTrue(Arrays.equals(new float[]{50, 60, 100, 50}, drawn.get(0)));
    }

    @Test
    public void verifyReportsUnsignedAndBrokenSignatures() throws Exception {
        // A document without signatures gives 202.
        assertEquals(202, PdfSigner.verifySignatures(new PdfReader(twoPages())).getCode());
        byte[] signed = signTwo(new CcitSignature(caCert), cert);
        // "/Contents <" is 11 characters, so at is the first hex digit of the signature value; its
        // first eight digits are overwritten with zeros.
        int at = new String(signed, StandardCharsets.ISO_8859_1).indexOf("/Contents <") + 11;
        for (int i = 0; i < 8; i++) {
            signed[at + i] = '0';
        }
        SignResult result = PdfSigner.verifySignatures(new PdfReader(signed));
        // A damaged signature value gives 205 with this fixed message.
        assertEquals(205, result.getCode());
        assertEquals("文档自签章后已做了改动，验证失败", result.getMessage());
    }

    @Test
    public void rsaKeysSignWithStockAlgorithms() throws Exception {
        EZCACertImpl rsa = holder(false);
        // The RSA holder's own certificate is used, since the SM2 certificate from setUp belongs
        // to a different key.
        byte[] signed = signTwo(new CcitSignature(rsa), rsa.HSOF_ExportUserCert(1).getSignCert());
        assertEquals(0, PdfSigner.verifySignatures(new PdfReader(signed)).getCode());
    }

    @Test
    public void aFailedSignatureGives102AndLeavesNoTemporaryFile() throws Exception {
        // Replacing the stored PIN makes the signature step fail.
        Hawk.put(caCert.userId + "KeyCertPwdSuffix", "000000");
        ExternalSignature refusing = new CcitSignature(caCert);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignResult result = PdfSigner.signAtPositions(refusing, null, new PdfReader(twoPages()), out, sealImage(), cert,
                Collections.singletonList(new SignLocation(1, 10f, 10f)), 1, null);
        // 102 marks a failed signature, and the empty folder shows the temporary file was removed.
        assertEquals(102, result.getCode());
        assertEquals(0, signDir.list().length);
        // An empty list of locations gives 101.
        assertEquals(101, PdfSigner.signAtPositions(refusing, null, new PdfReader(twoPages()), out, sealImage(), cert,
                Collections.emptyList(), 1, null).getCode());
    }
}
