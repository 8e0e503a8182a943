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
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.search.model.MatchItem;

@RunWith(RobolectricTestRunner.class)
public class PdfSignerTest {
    private File signDir;
    private KeyPair keys;
    private String cert;

    @Before
    public void setUp() throws Exception {
        // PdfSigner writes its temporary file here; the signing screens create the folder.
        signDir = new File(Environment.getExternalStorageDirectory(), "EZCAsign/EZCA_upload/sign");
        assertTrue(signDir.mkdirs() || signDir.isDirectory());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "BC");
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        keys = generator.generateKeyPair();
        cert = certificate(keys, "SM3withSM2");
    }

    static String certificate(KeyPair keys, String algorithm) throws Exception {
        X500Name name = new X500Name("CN=seal test");
        Date now = new Date();
        return Base64.toBase64String(new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now.getTime() - 60000),
                new Date(now.getTime() + 3600000), name, keys.getPublic())
                .build(new JcaContentSignerBuilder(algorithm).setProvider("BC").build(keys.getPrivate())).getEncoded());
    }

    private ExternalSignature sm2() {
        return new ExternalSignature() {
            public String getHashAlgorithm() {
                return "SM3";
            }

            public String getEncryptionAlgorithm() {
                return "SM2";
            }

            public byte[] sign(byte[] message) throws GeneralSecurityException {
                Signature signature = Signature.getInstance("SM3withSM2", "BC");
                signature.initSign(keys.getPrivate());
                signature.update(message);
                return signature.sign();
            }
        };
    }

    static byte[] twoPages() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("page one"));
        document.newPage();
        document.add(new Paragraph("page two"));
        document.close();
        return out.toByteArray();
    }

    static Image sealImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return Image.getInstance(png.toByteArray());
    }

    private byte[] signTwo(ExternalSignature signature, String cert) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<SignLocation> places = Arrays.asList(new SignLocation(1, 100f, 200f), new SignLocation(2, 300f, 400f));
        SignResult result = PdfSigner.signAtPositions(signature, null, new PdfReader(twoPages()), out, sealImage(), cert, places, 0.5f, null);
        assertEquals(result.getMessage(), 0, result.getCode());
        return out.toByteArray();
    }

    private static void assertField(AcroFields fields, String name, int page, Rectangle expected) {
        AcroFields.FieldPosition position = fields.getFieldPositions(name).get(0);
        assertEquals(page, position.page);
        assertEquals(expected.getLeft(), position.position.getLeft(), 0.01);
        assertEquals(expected.getBottom(), position.position.getBottom(), 0.01);
        assertEquals(expected.getRight(), position.position.getRight(), 0.01);
        assertEquals(expected.getTop(), position.position.getTop(), 0.01);
    }

    @Test
    public void signAtPositionsPutsTwoSealsUnderOneValidSignature() throws Exception {
        byte[] signed = signTwo(sm2(), cert);
        AcroFields fields = new PdfReader(signed).getAcroFields();
        List<String> names = fields.getSignatureNames();
        assertEquals(2, names.size());
        // 40x20 at scale 0.5 from (x, y), padded by 2.
        assertField(fields, names.get(0), 1, new Rectangle(98, 198, 122, 212));
        assertField(fields, names.get(1), 2, new Rectangle(298, 398, 322, 412));
        assertEquals(fields.getSignatureDictionary(names.get(0)).get(PdfName.CONTENTS),
                fields.getSignatureDictionary(names.get(1)).get(PdfName.CONTENTS));
        assertTrue(fields.verifySignature(names.get(0), "BC").verify());
        assertTrue(fields.signatureCoversWholeDocument(names.get(0)));
        SignResult verified = PdfSigner.verifySignatures(new PdfReader(signed));
        assertEquals(verified.getMessage(), 0, verified.getCode());

        // A changed digit of the creation date lies inside the signed bytes.
        String text = new String(signed, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("(D:") + 4;
        signed[at] = (byte) (signed[at] == '1' ? '2' : '1');
        assertEquals(204, PdfSigner.verifySignatures(new PdfReader(signed)).getCode());
    }

    @Test
    public void signAtPlacementsOffsetsTheSealsAndKeepsTheirTexts() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<MatchItem> hits = Collections.singletonList(new MatchItem(2, 100f, 200f));
        SignResult result = PdfSigner.signAtPlacements(sm2(), null, new PdfReader(twoPages()), out, sealImage(), cert, hits, 4, 6, 1,
                Collections.singletonMap("ezca-finger-2-100-200", "签章人：测试"));
        assertEquals(result.getMessage(), 0, result.getCode());
        AcroFields fields = new PdfReader(out.toByteArray()).getAcroFields();
        // Left is x + fingerWidth - 10, bottom y + fingerHeight, then the 40x20 box padded by 2.
        assertField(fields, fields.getSignatureNames().get(0), 2, new Rectangle(92, 204, 136, 228));
        SignResult verified = PdfSigner.verifySignatures(new PdfReader(out.toByteArray()));
        assertEquals(0, verified.getCode());
        assertEquals("签章人：测试", verified.getExtras().get("ezca-finger-1"));
    }

    @Test
    public void stampImageInsertsAPageWithThePicture() throws Exception {
        File src = File.createTempFile("src", ".pdf");
        File dest = File.createTempFile("dest", ".pdf");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(twoPages());
        }
        SignResult result = PdfSigner.stampImage(src.getPath(), sealImage(), dest.getPath(), 2, 50, 60, 100, 80);
        assertEquals(0, result.getCode());
        PdfReader reader = new PdfReader(dest.getPath());
        assertEquals(3, reader.getNumberOfPages());
        List<float[]> drawn = new ArrayList<>();
        new PdfReaderContentParser(reader).processContent(2, new RenderListener() {
            public void renderImage(ImageRenderInfo info) {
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
        assertEquals(202, PdfSigner.verifySignatures(new PdfReader(twoPages())).getCode());
        byte[] signed = signTwo(sm2(), cert);
        int at = new String(signed, StandardCharsets.ISO_8859_1).indexOf("/Contents <") + 11;
        for (int i = 0; i < 8; i++) {
            signed[at + i] = '0';
        }
        SignResult result = PdfSigner.verifySignatures(new PdfReader(signed));
        assertEquals(205, result.getCode());
        assertEquals("文档自签章后已做了改动，验证失败", result.getMessage());
    }

    @Test
    public void rsaKeysSignWithStockAlgorithms() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "BC");
        generator.initialize(2048);
        KeyPair rsa = generator.generateKeyPair();
        byte[] signed = signTwo(new PrivateKeySignature(rsa.getPrivate(), "SHA1", "BC"), certificate(rsa, "SHA256withRSA"));
        assertEquals(0, PdfSigner.verifySignatures(new PdfReader(signed)).getCode());
    }

    @Test
    public void aFailedSignatureGives102AndLeavesNoTemporaryFile() throws Exception {
        ExternalSignature refusing = new PrivateKeySignature(keys.getPrivate(), "SHA256", "BC") {
            @Override
            public byte[] sign(byte[] message) throws GeneralSecurityException {
                throw new GeneralSecurityException("PIN refused");
            }
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SignResult result = PdfSigner.signAtPositions(refusing, null, new PdfReader(twoPages()), out, sealImage(), cert,
                Collections.singletonList(new SignLocation(1, 10f, 10f)), 1, null);
        assertEquals(102, result.getCode());
        assertEquals(0, signDir.list().length);
        assertEquals(101, PdfSigner.signAtPositions(sm2(), null, new PdfReader(twoPages()), out, sealImage(), cert,
                Collections.emptyList(), 1, null).getCode());
    }
}
