/*
 * Turns a Base64 string or raw DER bytes into an X509Certificate with Bouncy Castle. The string
 * form decodes the text and then hands the bytes to the byte form.
 */
package app.file.util;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.X509CertificateObject;
import org.bouncycastle.util.encoders.Base64;

public class CertificateUtil {

    /**
     * 解析base64格式证书
     *
     * @param encodedCert Base64证书
     * @throws CertificateException 证书异常
     */
    public static X509Certificate decodeCertificate(String encodedCert) throws CertificateException, IOException {
        return parseCertificate(Base64.decode(encodedCert));
    }

    public static X509Certificate parseCertificate(byte[] enCert) throws CertificateException, IOException {
        // The holder parses the bytes as an ASN.1 certificate structure and throws IOException
        // when they are not one, so bad input surfaces as an exception rather than null.
        X509CertificateHolder x509CertificateHolder = new X509CertificateHolder(enCert);

        Certificate certificate = x509CertificateHolder.toASN1Structure();

        return new X509CertificateObject(certificate);
    }
}
