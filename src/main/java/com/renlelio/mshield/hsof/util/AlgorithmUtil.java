package com.renlelio.mshield.hsof.util;

import com.renlelio.mshield.sof.constant.AlgorithmConstants;

/**
 * Algorithm ids (AlgorithmConstants) from the SDK's algorithm names.
 */
public class AlgorithmUtil {
    /** The asymmetric algorithm of a signature algorithm: "SM3_SM2" SM2, "SHA1_RSA"/"SHA256_RSA" RSA, else 0. */
    public static int getAsymAlgorithm(String signAlgName) {
        if ("SM3_SM2".equals(signAlgName)) {
            return AlgorithmConstants.SGD_SM2_1;
        }
        return signAlgName != null && signAlgName.endsWith("_RSA") ? AlgorithmConstants.SGD_RSA : 0;
    }

    /** The id of a symmetric algorithm name such as "SM4_ECB", else 0. */
    public static int getSymmetricAlgorithm(String symAlgName) {
        return AlgorithmConstants.getSymmAlgBySymmAlgName(symAlgName);
    }
}
