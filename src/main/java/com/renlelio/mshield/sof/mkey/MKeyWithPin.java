/*
 * The key device facade for callers that pass the PIN themselves. Algorithm-specific operations
 * are reached through instances returned for a user scene. The int overloads only translate an
 * algorithm id to its name and call the string overload.
 */
package com.renlelio.mshield.sof.mkey;

import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.UserCert;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.symmetric.SymmetricWithPin;

import java.util.List;

/**
 * The key device facade for callers that pass the PIN themselves.
 */
public interface MKeyWithPin {
    /**
     * Returns a result object with a code, unlike the boolean and string methods further down.
     */
    MKeyResultVo initialize(String appId, String userId, boolean mKeyIV2);

    MKeyResultVo checkCert(String userScene);

    CertOperWithPin getCertOperInstance(String userScene, String algorithm, String caSerialNumber, int rsaKeyLen, boolean gmCert);

    SignatureWithPin getSignatureInstance(String userScene, String algorithm, String signalg);

    /** Takes the asymmetric algorithm as its id (AlgorithmConstants). */
    default SignatureWithPin getSignatureInstance(String userScene, int algorithm, String signalg) {
        // Converts the id with getAsyAlgNameByAsyAlg and delegates, so an id and its name give the
        // same instance behaviour.
        return getSignatureInstance(userScene, AlgorithmConstants.getAsyAlgNameByAsyAlg(algorithm), signalg);
    }

    SymmetricWithPin getSymmetricInstance(String userScene, String algorithm, String symAlgorithm);

    /** Takes the symmetric algorithm as its id (AlgorithmConstants). */
    default SymmetricWithPin getSymmetricInstance(String userScene, int algorithm, String symAlgorithm) {
        // Converts the id with getSymmAlgNameBySymmAlg before delegating, as the signature
        // overload above does.
        return getSymmetricInstance(userScene, AlgorithmConstants.getSymmAlgNameBySymmAlg(algorithm), symAlgorithm);
    }

    AsymmetricWithPin getAsymmetricInstance(String userScene, String algorithm);

    PKCS7WithPin getPKCS7Instance(String userScene, String algorithm);

    List<UserCert> getAllUserList();

    UserCert getUserList();

    /**
     * The boolean-returning methods carry no code or text; getLastError is the interface's way to
     * ask for that detail.
     */
    boolean deleteKey();

    boolean deleteFile(boolean isMKeyIV2, String sdkLicenseKey);

    boolean modifyPIN(String oldPIN, String newPIN);

    boolean unlockPIN();

    /**
     * Takes raw bytes and returns a string, while decMsg below takes a Base64 string and returns
     * bytes.
     */
    String encMsg(byte[] data);

    byte[] decMsg(String base64Msg);

    String getVersion();

    /**
     * Returns a result object with a code and text, the detail that the boolean, String and byte[]
     * methods above cannot carry.
     */
    MKeyResultVo getLastError();
}
