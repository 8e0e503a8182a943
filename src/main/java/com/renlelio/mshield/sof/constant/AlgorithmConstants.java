package com.renlelio.mshield.sof.constant;

/**
 * Algorithm names of the SDK and the ids the key device takes (GM/T 0006 values where they exist).
 */
public class AlgorithmConstants {
    public static final int SGD_SM3 = 0x00000001;
    public static final int SGD_SHA1 = 0x00000002;
    public static final int SGD_SHA256 = 0x00000004;
    public static final int SGD_RSA = 0x00010000;
    public static final int SGD_SM2_1 = 0x00020200;
    public static final int SGD_SM4_ECB = 0x00000401;
    public static final int SGD_SM4_CBC = 0x00000402;
    public static final int DES_CBC = 0x00002002;
    public static final int DES3_ECB = 0x00003001;
    public static final int AES_ECB = 0x00004001;

    private static final String[] SYM_NAMES = {"SM4_ECB", "SM4_CBC", "DES_CBC", "3DES_ECB", "AES_ECB"};
    private static final int[] SYM_IDS = {SGD_SM4_ECB, SGD_SM4_CBC, DES_CBC, DES3_ECB, AES_ECB};

    /** "SM2_1" gives "SM2", "RSA" gives "RSA", anything else "". */
    public static String getAsyNameByAsyAlgName(String asyAlgName) {
        return "SM2_1".equals(asyAlgName) ? "SM2" : "RSA".equals(asyAlgName) ? "RSA" : "";
    }

    public static int getAsyAlgByAsyAlgName(String asyAlgName) {
        return "SM2_1".equals(asyAlgName) ? SGD_SM2_1 : "RSA".equals(asyAlgName) ? SGD_RSA : 0;
    }

    public static String getAsyAlgNameByAsyAlg(int asyAlg) {
        return asyAlg == SGD_SM2_1 ? "SM2_1" : asyAlg == SGD_RSA ? "RSA" : "";
    }

    /** Digest of a signature algorithm: "SM3_SM2" SM3, "SHA1_RSA" SHA-1, "SHA256_RSA" SHA-256. */
    public static int getHashAlgBySignAlgName(String signAlgName) {
        return "SM3_SM2".equals(signAlgName) ? SGD_SM3 : "SHA1_RSA".equals(signAlgName) ? SGD_SHA1
                : "SHA256_RSA".equals(signAlgName) ? SGD_SHA256 : 0;
    }

    public static int getSymmAlgBySymmAlgName(String symAlgName) {
        for (int i = 0; i < SYM_NAMES.length; i++) {
            if (SYM_NAMES[i].equals(symAlgName)) {
                return SYM_IDS[i];
            }
        }
        return 0;
    }

    public static String getSymmAlgNameBySymmAlg(int symAlg) {
        for (int i = 0; i < SYM_IDS.length; i++) {
            if (SYM_IDS[i] == symAlg) {
                return SYM_NAMES[i];
            }
        }
        return "";
    }

    /** Cipher family of an algorithm id: "SM4", "DES", "3DES", "AES" or "". */
    public static String getSymmNameBySymmAlg(int symAlg) {
        return getSymmNameBySymmAlgName(getSymmAlgNameBySymmAlg(symAlg));
    }

    /** Cipher family of an algorithm name, e.g. "SM4_CBC" gives "SM4". */
    public static String getSymmNameBySymmAlgName(String symAlgName) {
        return symAlgName == null || symAlgName.indexOf('_') < 0 ? "" : symAlgName.substring(0, symAlgName.indexOf('_'));
    }
}
