/*
 * Turns a DER or Base64-encoded X.509 certificate into a flat string map holding the serial
 * number, subject, issuer, validity bounds and a signature-algorithm label. parseBase64Cert only
 * decodes the text and passes the bytes to parseCert, which does all of the parsing. The static
 * block registers the Bouncy Castle provider when the class loads.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public class CSPKUtil {
    static {
        // If Bouncy Castle is already installed, addProvider returns -1 and leaves the provider
        // list unchanged.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * 解析使用Base64编码的证书
     */
    public static Map<String, String> parseBase64Cert(String base64Cert) throws IOException {
        byte[] derCert = Base64.decode(base64Cert);
        return parseCert(derCert);
    }
    /**
     * 解析证书
     */
    public static Map<String, String> parseCert(byte[] derCert) throws IOException {
        Map<String, String> result = new HashMap<>();

        // Input whose outer element is not an ASN.1 SEQUENCE fails here with a ClassCastException
        // rather than an IOException.
        ASN1Sequence obj = (ASN1Sequence) new ASN1InputStream(derCert).readObject();
        // 建立证书结构
        X509CertificateStructure x509CertificateStructure = new X509CertificateStructure(obj);

        // 证书序列号
        ASN1Integer asn1Integer = x509CertificateStructure.getSerialNumber();
        // ASN1Integer.toString gives the decimal value, which BigInteger reads back and prints as
        // lowercase hex without leading zeros, e.g. serial 4095 becomes "fff".
        result.put("aserialNumber", new BigInteger(asn1Integer.toString()).toString(16));

        // 持证者
        result.put("name", x509CertificateStructure.getSubject().toString());

        // 签发者
        result.put("issuer", x509CertificateStructure.getIssuer().toString());

        // 有效期开始时间和结束时间
        Time startDate = x509CertificateStructure.getStartDate();
        Time endDate = x509CertificateStructure.getEndDate();
        // Both validity bounds are stored as epoch milliseconds in decimal text, not as formatted
        // dates.
        result.put("stime", String.valueOf(startDate.getDate().getTime()));
        result.put("etime", String.valueOf(endDate.getDate().getTime()));

        // 签名算法
        ASN1ObjectIdentifier algorithm = x509CertificateStructure.getSignatureAlgorithm().getAlgorithm();
        String signatureAlgorithm = algorithm.toString();
        String sigAlgName;
        // 1.2.840.113549.1.1.5对应RSA签名算法,1.2.156.10197.1.501对应SM2签名算法
        if ("1.2.840.113549.1.1.5".equals(signatureAlgorithm)) {
            sigAlgName = "RSA";
        } else if ("1.2.156.10197.1.501".equals(signatureAlgorithm)) {
            sigAlgName = "SM2";
        } else {
            sigAlgName = "不支持的签名算法";
        }
        result.put("sigAlgName", sigAlgName);

        // When parsing succeeds, the map always holds the same six keys.
        return result;
    }
}
