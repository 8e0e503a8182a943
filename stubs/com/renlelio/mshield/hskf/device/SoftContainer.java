// Stand-in for the native soft SKF key device: one container, a folder holding the signing and
// encryption key pairs (PKCS#8) and certificates (DER). Private key operations need the user PIN
// verified on the application it was opened from.
//
// A wrapped key pair (ImportRSAKeyPair, ImportECCKeyPair, ImportECCKeyPairDetach4) is
// DER SEQUENCE { INTEGER symAlgId, OCTET STRING symKey encrypted to the signing public key,
//                OCTET STRING PKCS#8 private key encrypted with symKey (ECB, PKCS#7 padding) }.
package com.renlelio.mshield.hskf.device;

import android.util.Base64;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.entity.SessionKeyResult;
import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.result.ContainerTypeResult;
import com.renlelio.mshield.hskf.result.SkfResult;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

class SoftContainer implements HSKF_Container {
    private final SoftApplication app;
    private final File dir;

    SoftContainer(SoftApplication app, File dir) {
        this.app = app;
        this.dir = dir;
    }

    private byte[] read(String name) {
        try {
            File f = new File(dir, name);
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean write(String name, byte[] data) {
        try {
            Files.write(new File(dir, name).toPath(), data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The private key for a private operation, or null when none or not logged in. */
    private byte[] privateKey(boolean sign) {
        if (!app.loggedIn) {
            return null;
        }
        byte[] key = sign ? null : read("enc.key");
        return key != null ? key : read("sign.key");
    }

    @Override
    public byte[] HSKF_ExportCertificate(boolean sign) {
        return read(sign ? "sign.cer" : "enc.cer");
    }

    @Override
    public SkfResult HSKF_ImportCertificate(boolean sign, byte[] cert) {
        try {
            Certificate.getInstance(cert);
        } catch (Exception e) {
            return SoftDevice.result(SoftDevice.SAR_INDATAERR);
        }
        return SoftDevice.result(write(sign ? "sign.cer" : "enc.cer", cert) ? SoftDevice.SAR_OK : SoftDevice.SAR_FAIL);
    }

    @Override
    public byte[] HSKF_ExportPublicKey(boolean sign) {
        byte[] key = read(sign ? "sign.key" : "enc.key");
        try {
            return key == null ? null : SoftCrypto.publicKeyOf(key);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void HSKF_CloseContainer() {
    }

    @Override
    public ContainerTypeResult HSKF_GetContianerType() {
        byte[] key = read("sign.key");
        try {
            return new ContainerTypeResult(SoftDevice.SAR_OK, key == null ? 0 : SoftCrypto.isRsaPrivate(key) ? 1 : 2);
        } catch (Exception e) {
            return new ContainerTypeResult(SoftDevice.SAR_FAIL, 0);
        }
    }

    /** Unwraps a key pair with the signing key and stores it as the encryption key pair. */
    private int importKeyPair(byte[] wrapped, byte[] encCert) {
        byte[] signKey = privateKey(true);
        if (signKey == null) {
            return SoftDevice.SAR_USER_NOT_LOGGED_IN;
        }
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(wrapped);
            int symAlgId = ASN1Integer.getInstance(seq.getObjectAt(0)).intValueExact();
            byte[] symKey = SoftCrypto.privateDecrypt(signKey, ASN1OctetString.getInstance(seq.getObjectAt(1)).getOctets());
            byte[] encKey = SoftCrypto.symmetric(symAlgId, symKey, null, false, ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets());
            if (encCert != null && !Arrays.equals(SoftCrypto.publicKeyOf(encKey),
                    Certificate.getInstance(encCert).getSubjectPublicKeyInfo().getEncoded("DER"))) {
                return SoftDevice.SAR_INDATAERR;
            }
            return write("enc.key", encKey) ? SoftDevice.SAR_OK : SoftDevice.SAR_FAIL;
        } catch (Exception e) {
            return SoftDevice.SAR_INDATAERR;
        }
    }

    @Override
    public SkfResult HSKF_ImportRSAKeyPair(int symAlgId, byte[] wrappedKeyPair) {
        return SoftDevice.result(importKeyPair(wrappedKeyPair, null));
    }

    @Override
    public SkfResult HSKF_ImportECCKeyPair(byte[] encCert, byte[] wrappedKeyPair) {
        return SoftDevice.result(importKeyPair(wrappedKeyPair, encCert));
    }

    @Override
    public int HSKF_ImportECCKeyPairDetach4(String wrappedKeyPairBase64) {
        try {
            return importKeyPair(Base64.decode(wrappedKeyPairBase64, Base64.NO_WRAP), null);
        } catch (Exception e) {
            return SoftDevice.SAR_INDATAERR;
        }
    }

    @Override
    public byte[] HSKF_GenerateCSR(int algId, int keyBits, String subject, String extension) {
        if (!app.loggedIn || subject == null) {
            return null;
        }
        try {
            byte[][] pair = SoftCrypto.generateKeyPair(algId == SoftCrypto.SGD_RSA, keyBits);
            byte[] csr = SoftCrypto.certificationRequest(pair[0], pair[1], subject);
            return write("sign.key", pair[0]) ? csr : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] HSKF_CreateP10PublicKeyPkg(String pin, int algId, byte[] pubKey, String subject) {
        if (app.HSKF_VerifyPIN(HskfConstants.USER_PIN_TYPE, pin).getCode() != SoftDevice.SAR_OK || subject == null) {
            return null;
        }
        try {
            return SoftCrypto.certificationRequest(privateKey(true), pubKey, subject);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] HSKF_RSASignData(byte[] hash) {
        try {
            byte[] key = privateKey(true);
            return key == null ? null : SoftCrypto.rsaSignHash(key, hash);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public byte[] HSKF_ECCSignData(byte[] hash) {
        try {
            byte[] key = privateKey(true);
            return key == null ? null : SoftCrypto.sm2SignHash(key, hash);
        } catch (Exception e) {
            return null;
        }
    }

    private SessionKeyResult exportSessionKey(int symAlgId, byte[] pubKey) {
        int len = SoftCrypto.keyLength(symAlgId);
        if (len == 0 || pubKey == null) {
            return null;
        }
        byte[] key = new byte[len];
        SoftCrypto.RANDOM.nextBytes(key);
        try {
            return new SessionKeyResult(new SoftAgreeKey(symAlgId, key), SoftCrypto.publicEncrypt(pubKey, key));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public SessionKeyResult HSKF_RSAExportSessionKey(int symAlgId, byte[] pubKey) {
        return exportSessionKey(symAlgId, pubKey);
    }

    @Override
    public SessionKeyResult HSKF_ECCExportSessionKey(int symAlgId, byte[] pubKey, int flag) {
        return exportSessionKey(symAlgId, pubKey);
    }

    @Override
    public HSKF_AgreeKey HSKF_ImportSessionKey(int symAlgId, byte[] wrappedKey) {
        byte[] key = HSKF_PriKeyDecrypt(wrappedKey);
        return key == null || key.length != SoftCrypto.keyLength(symAlgId) ? null : new SoftAgreeKey(symAlgId, key);
    }

    @Override
    public byte[] HSKF_PriKeyDecrypt(byte[] cipher) {
        try {
            byte[] key = privateKey(false);
            return key == null || cipher == null ? null : SoftCrypto.privateDecrypt(key, cipher);
        } catch (Exception e) {
            return null;
        }
    }
}
