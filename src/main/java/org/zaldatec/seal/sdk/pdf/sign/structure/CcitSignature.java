package org.zaldatec.seal.sdk.pdf.sign.structure;

import com.itextpdf.text.pdf.security.ExternalSignature;

import org.bouncycastle.util.encoders.Base64;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCAResult;

import java.security.GeneralSecurityException;

/**
 * Signs a PDF signature's signed attributes with the key the certificate layer holds: SM2 over
 * SM3 for an SM2 certificate, RSA over SHA-1 otherwise, as its signing algorithm says.
 */
public class CcitSignature implements ExternalSignature {
    private final EZCACertImpl caCert;

    public CcitSignature(EZCACertImpl caCert) {
        this.caCert = caCert;
    }

    @Override
    public String getHashAlgorithm() {
        return caCert.isSM2() ? "SM3" : "SHA1";
    }

    @Override
    public String getEncryptionAlgorithm() {
        return caCert.isSM2() ? "SM2" : "RSA";
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        EZCAResult result = caCert.CertSignature(message);
        if (result.getResultCode() != 0) {
            throw new GeneralSecurityException(result.getResultMsg());
        }
        return Base64.decode(result.getSignResult());
    }
}
