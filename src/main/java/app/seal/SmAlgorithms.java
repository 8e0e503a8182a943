package app.seal;

import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.EncryptionAlgorithms;
import com.itextpdf.text.pdf.security.PdfPKCS7;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * SM3 digests and SM2 signatures (GM/T 0010) in iText 5's CMS signatures, which stock iText does
 * not know. register() adds them to iText's algorithm tables, so that PdfPKCS7 signs with "SM3"
 * and verifies as "SM3withSM2" through the BouncyCastle provider; setExternalDigest writes the SM2
 * algorithm, which stock PdfPKCS7.setExternalDigest refuses.
 */
public final class SmAlgorithms {
    public static final String SM3 = "1.2.156.10197.1.401";
    public static final String SM2 = "1.2.156.10197.1.301.1";
    private static boolean registered;

    private SmAlgorithms() {
    }

    @SuppressWarnings("unchecked")
    public static synchronized void register() {
        if (registered) {
            return;
        }
        try {
            ((Map<String, String>) table("digestNames")).put(SM3, "SM3");
            ((Map<String, String>) table("allowedDigests")).put("SM3", SM3);
            EncryptionAlgorithms.addAlgorithm(SM2, "SM2");
        } catch (ReflectiveOperationException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        registered = true;
    }

    public static void setExternalDigest(PdfPKCS7 sgn, byte[] digest, String encryptionAlgorithm) throws ReflectiveOperationException {
        if (!"SM2".equals(encryptionAlgorithm)) {
            sgn.setExternalDigest(digest, null, encryptionAlgorithm);
            return;
        }
        sgn.setExternalDigest(digest, null, null);
        Field oid = PdfPKCS7.class.getDeclaredField("digestEncryptionAlgorithmOid");
        oid.setAccessible(true);
        oid.set(sgn, SM2);
    }

    private static Object table(String name) throws ReflectiveOperationException {
        Field field = DigestAlgorithms.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
