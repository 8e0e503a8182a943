// Stand-in for the native soft SKF key device API: one key container (see device/SoftContainer.java).
package com.renlelio.mshield.hskf.interfaces;

import com.renlelio.mshield.hskf.entity.SessionKeyResult;
import com.renlelio.mshield.hskf.result.ContainerTypeResult;
import com.renlelio.mshield.hskf.result.SkfResult;

public interface HSKF_Container {
    byte[] HSKF_ExportCertificate(boolean sign);

    SkfResult HSKF_ImportCertificate(boolean sign, byte[] cert);

    byte[] HSKF_ExportPublicKey(boolean sign);

    void HSKF_CloseContainer();

    ContainerTypeResult HSKF_GetContianerType();

    SkfResult HSKF_ImportRSAKeyPair(int symAlgId, byte[] wrappedKeyPair);

    SkfResult HSKF_ImportECCKeyPair(byte[] encCert, byte[] wrappedKeyPair);

    int HSKF_ImportECCKeyPairDetach4(String wrappedKeyPairBase64);

    byte[] HSKF_GenerateCSR(int algId, int keyBits, String subject, String extension);

    byte[] HSKF_CreateP10PublicKeyPkg(String pin, int algId, byte[] pubKey, String subject);

    byte[] HSKF_RSASignData(byte[] hash);

    byte[] HSKF_ECCSignData(byte[] hash);

    SessionKeyResult HSKF_RSAExportSessionKey(int symAlgId, byte[] pubKey);

    SessionKeyResult HSKF_ECCExportSessionKey(int symAlgId, byte[] pubKey, int flag);

    HSKF_AgreeKey HSKF_ImportSessionKey(int symAlgId, byte[] wrappedKey);

    /** Decrypts with the container's encryption private key (its signing key when it has none). */
    byte[] HSKF_PriKeyDecrypt(byte[] cipher);
}
