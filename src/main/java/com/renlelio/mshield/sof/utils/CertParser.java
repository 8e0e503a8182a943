/*
 * Builds and reads the ASN.1 structures the SDK exchanges, using Bouncy Castle. Certificates are
 * read into CertInfo. signedData builds a SignedData with one signer and one certificate, attached
 * or detached, and parseSignedData reads the first signer back. makeEnvelopedData and
 * parseEnvelopedData write and read an EnvelopedData with one recipient, mapping symmetric
 * algorithm ids to OIDs through the paired tables. The object holds no state, so the single
 * INSTANCE serves every caller. Bad input gives null, except in parseSignedData and
 * parseInteropSignedData, which throw.
 */
package com.renlelio.mshield.sof.utils;

import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.P7EnvDataInfo;
import com.renlelio.mshield.sof.entity.P7SignDataInfo;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.IssuerAndSerialNumber;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SignedData;
import org.bouncycastle.asn1.pkcs.SignerInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * X.509 certificates, PKCS#7 SignedData (no signed attributes, so the signature is over the content)
 * and PKCS#7 EnvelopedData. SM2 uses the GM/T 0006 algorithm OIDs and the GM/T 0009 SM2Cipher form
 * for a wrapped key, RSA the PKCS#1 ones.
 */
public class CertParser {
    private static final CertParser INSTANCE = new CertParser();
    private static final ASN1ObjectIdentifier SM2_ENCRYPT = new ASN1ObjectIdentifier("1.2.156.10197.1.301.3");
    private static final ASN1ObjectIdentifier SHA1 = new ASN1ObjectIdentifier("1.3.14.3.2.26");
    /**
     * SYM_OIDS and SYM_IDS are parallel: entry i of one matches entry i of the other, and lookups
     * in both directions go through that index, so a new algorithm must be added at the same
     * position in both.
     */
    private static final ASN1ObjectIdentifier[] SYM_OIDS = {GMObjectIdentifiers.sms4_ecb, GMObjectIdentifiers.sms4_cbc,
            new ASN1ObjectIdentifier("1.3.14.3.2.7"), new ASN1ObjectIdentifier("1.3.14.3.2.17"), NISTObjectIdentifiers.id_aes128_ECB};
    private static final int[] SYM_IDS = {AlgorithmConstants.SGD_SM4_ECB, AlgorithmConstants.SGD_SM4_CBC,
            AlgorithmConstants.DES_CBC, AlgorithmConstants.DES3_ECB, AlgorithmConstants.AES_ECB};

    public static CertParser getInstance() {
        return INSTANCE;
    }

    /** Details of a DER certificate, or null when it is not one. */
    public CertInfo parse(byte[] der) {
        try {
            Certificate cert = Certificate.getInstance(der);
            // Dates are formatted in the device's default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            CertInfo info = new CertInfo();
            // The serial is written as upper-case hex without leading zeros, so 255 gives FF.
            info.setSerial(cert.getSerialNumber().getValue().toString(16).toUpperCase(Locale.US));
            info.setSubject(cert.getSubject().toString());
            RDN[] cn = cert.getSubject().getRDNs(BCStyle.CN);
            // Only the first CN is used, and the result is an empty string when the subject has
            // none.
            info.setSubjectCN(cn.length > 0 ? IETFUtils.valueToString(cn[0].getFirst().getValue()) : "");
            info.setIssuer(cert.getIssuer().toString());
            info.setStartDate(format.format(cert.getStartDate().getDate()));
            info.setEndDate(format.format(cert.getEndDate().getDate()));
            // The public key is the whole DER SubjectPublicKeyInfo, algorithm included, in Base64.
            info.setPublicKey(ByteCodec.encode(cert.getSubjectPublicKeyInfo().getEncoded("DER")));
            return info;
        } catch (Exception e) {
            Logger.e("CertParser", "parse: " + e.getMessage());
            return null;
        }
    }

    private static boolean isSm2(int asyAlgId) {
        // Any id other than SGD_SM2_1 is treated as RSA throughout.
        return asyAlgId == AlgorithmConstants.SGD_SM2_1;
    }

    private String signedData(byte[] signature, byte[] content, byte[] certDer, int asyAlgId) {
        try {
            Certificate cert = Certificate.getInstance(certDer);
            // SM2 pairs SM3 with the SM2 signature OID; every other id gets SHA1 with
            // rsaEncryption.
            AlgorithmIdentifier digest = new AlgorithmIdentifier(isSm2(asyAlgId) ? GMObjectIdentifiers.sm3 : SHA1);
            AlgorithmIdentifier sigAlg = new AlgorithmIdentifier(isSm2(asyAlgId) ? GMObjectIdentifiers.sm2sign : PKCSObjectIdentifiers.rsaEncryption);
            // A version 1 SignerInfo names the certificate by issuer and serial and carries no
            // authenticated or unauthenticated attributes, so the signature must be over the
            // content itself.
            SignerInfo signer = new SignerInfo(new ASN1Integer(1), new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()),
                    digest, null, sigAlg, new DEROctetString(signature), null);
            // A null content leaves the data ContentInfo empty, which gives a detached signature.
            ContentInfo data = new ContentInfo(PKCSObjectIdentifiers.data, content == null ? null : new DEROctetString(content));
            // One digest algorithm, the signer certificate as the only certificate, and no CRLs.
            SignedData sd = new SignedData(new ASN1Integer(1), new DERSet(digest), data, new DERSet(cert), null, new DERSet(signer));
            return ByteCodec.encode(new ContentInfo(PKCSObjectIdentifiers.signedData, sd).getEncoded("DER"));
        } catch (Exception e) {
            Logger.e("CertParser", "signedData: " + e.getMessage());
            return null;
        }
    }

    /** Base64 SignedData carrying the content. */
    public String createP7AttachedSignPkg(byte[] signature, byte[] plain, byte[] certDer, int asyAlgId) {
        return signedData(signature, plain, certDer, asyAlgId);
    }

    /** Base64 SignedData without the content. */
    public String createP7DetachedSignPkg(byte[] signature, String plain, byte[] certDer, int asyAlgId) {
        // The content is left out, so a verifier must obtain the plain data separately.
        return signedData(signature, null, certDer, asyAlgId);
    }

    /** Content (may be absent), signature and signer certificate of a SignedData; throws when it is not one. */
    public P7SignDataInfo parseSignedData(byte[] p7) throws Exception {
        // Throws when the outer ContentInfo or its content is not a SignedData.
        SignedData sd = SignedData.getInstance(ContentInfo.getInstance(p7).getContent());
        P7SignDataInfo info = new P7SignDataInfo();
        ASN1Encodable content = sd.getContentInfo().getContent();
        if (content != null) {
            info.setPlainData(ByteCodec.encode(ASN1OctetString.getInstance(content).getOctets()));
        }
        // Only the first signer and the first certificate are read, and an empty set throws.
        SignerInfo signer = SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(0));
        info.setSignBlob(ByteCodec.encode(signer.getEncryptedDigest().getOctets()));
        info.setCert(ByteCodec.encode(sd.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded("DER")));
        return info;
    }

    /** The GM/T 0010 (interoperability) form has the same structure. */
    public P7SignDataInfo parseInteropSignedData(byte[] p7) throws Exception {
        return parseSignedData(p7);
    }

    /** As parseSignedData, null when it is not a SignedData. */
    public P7SignDataInfo parseP7SignData(byte[] p7) {
        try {
            return parseSignedData(p7);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Base64 EnvelopedData for the recipient certificate. An SM2 key blob (04||x||y||hash||cipher) is
     * put in as the GM/T 0009 SM2Cipher SEQUENCE.
     */
    public String makeEnvelopedData(byte[] cipher, int cipherLen, int symAlgId, byte[] keyBlob, int keyBlobLen, int asyAlgId, byte[] recipientCertDer) {
        try {
            Certificate cert = Certificate.getInstance(recipientCertDer);
            // Only the first keyBlobLen bytes of the blob are used.
            byte[] key = Arrays.copyOf(keyBlob, keyBlobLen);
            if (isSm2(asyAlgId)) {
                // For a 113-byte blob, byte 0 is skipped, bytes 1–32 become x, 33–64 y, 65–96 the
                // 32-byte hash and 97–112 the 16-byte cipher. Signum 1 keeps x and y positive even
                // when their top bit is set. A blob shorter than 97 bytes throws, and the method
                // returns null.
                key = new DERSequence(new ASN1Encodable[]{new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(key, 1, 33))),
                        new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(key, 33, 65))),
                        new DEROctetString(Arrays.copyOfRange(key, 65, 97)),
                        new DEROctetString(Arrays.copyOfRange(key, 97, key.length))}).getEncoded("DER");
            }
            ASN1ObjectIdentifier symOid = null;
            // There is no break, so with duplicate ids the last match wins. An unknown id returns
            // null before anything is encoded.
            for (int i = 0; i < SYM_IDS.length; i++) {
                if (SYM_IDS[i] == symAlgId) {
                    symOid = SYM_OIDS[i];
                }
            }
            if (symOid == null) {
                return null;
            }
            // The recipient is a KeyTransRecipientInfo: version 0, the recipient named by issuer
            // and serial, the key-encryption algorithm, and the wrapped key.
            ASN1Encodable recipient = new DERSequence(new ASN1Encodable[]{new ASN1Integer(0),
                    new IssuerAndSerialNumber(cert.getIssuer(), cert.getSerialNumber().getValue()),
                    new AlgorithmIdentifier(isSm2(asyAlgId) ? SM2_ENCRYPT : PKCSObjectIdentifiers.rsaEncryption),
                    new DEROctetString(key)});
            // The symmetric AlgorithmIdentifier carries no parameters, so no IV is written. The
            // cipher text, trimmed to cipherLen, sits under an implicit [0] tag.
            ASN1Encodable encrypted = new DERSequence(new ASN1Encodable[]{PKCSObjectIdentifiers.data, new AlgorithmIdentifier(symOid),
                    new DERTaggedObject(false, 0, new DEROctetString(Arrays.copyOf(cipher, cipherLen)))});
            // A version 0 EnvelopedData without originator info, which parseEnvelopedData relies
            // on when it reads elements by position.
            ASN1Encodable env = new DERSequence(new ASN1Encodable[]{new ASN1Integer(0), new DERSet(recipient), encrypted});
            return ByteCodec.encode(new ContentInfo(PKCSObjectIdentifiers.envelopedData, env).getEncoded("DER"));
        } catch (Exception e) {
            Logger.e("CertParser", "makeEnvelopedData: " + e.getMessage());
            return null;
        }
    }

    /** Algorithms, wrapped key and encrypted content of an EnvelopedData, or null when it is not one. */
    public P7EnvDataInfo parseEnvelopedData(byte[] p7) {
        try {
            // Elements are read by position, with 1 as the recipient set and 2 as the encrypted
            // content, the layout makeEnvelopedData writes.
            ASN1Sequence env = ASN1Sequence.getInstance(ContentInfo.getInstance(p7).getContent());
            // Only the first recipient is read.
            ASN1Sequence recipient = ASN1Sequence.getInstance(((org.bouncycastle.asn1.ASN1Set) env.getObjectAt(1)).getObjectAt(0));
            ASN1Sequence encrypted = ASN1Sequence.getInstance(env.getObjectAt(2));
            ASN1ObjectIdentifier keyAlg = AlgorithmIdentifier.getInstance(recipient.getObjectAt(2)).getAlgorithm();
            ASN1ObjectIdentifier symOid = AlgorithmIdentifier.getInstance(encrypted.getObjectAt(1)).getAlgorithm();
            P7EnvDataInfo info = new P7EnvDataInfo();
            // Any key algorithm other than the SM2 encryption OID is reported as SGD_RSA.
            info.setAsyAlgorithm(SM2_ENCRYPT.equals(keyAlg) ? AlgorithmConstants.SGD_SM2_1 : AlgorithmConstants.SGD_RSA);
            // An OID not in the table leaves the symmetric algorithm at P7EnvDataInfo's default.
            for (int i = 0; i < SYM_OIDS.length; i++) {
                if (SYM_OIDS[i].equals(symOid)) {
                    info.setSymAlgorithm(SYM_IDS[i]);
                }
            }
            // For SM2 the wrapped key comes back as the DER SM2Cipher SEQUENCE, not as the raw
            // blob that makeEnvelopedData took.
            byte[] key = ASN1OctetString.getInstance(recipient.getObjectAt(3)).getOctets();
            // false reads the implicit [0] tag as an OCTET STRING.
            byte[] cipher = ASN1OctetString.getInstance((ASN1TaggedObject) encrypted.getObjectAt(2), false).getOctets();
            info.setKeyCipherData(key);
            info.setKeyCipherDataLen(key.length);
            info.setCipherData(cipher);
            info.setCipherDataLen(cipher.length);
            return info;
        } catch (Exception e) {
            Logger.e("CertParser", "parseEnvelopedData: " + e.getMessage());
            return null;
        }
    }
}
