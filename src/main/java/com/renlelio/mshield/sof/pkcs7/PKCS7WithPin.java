package com.renlelio.mshield.sof.pkcs7;

/**
 * PKCS#7 digital envelopes and signed-data reading, PIN passed in.
 */
public interface PKCS7WithPin {
    String disEnvData(String pin, String p7Data);

    String envData(String cert, String symAlgName, byte[] inputData);

    String getP7SignDataInfo(String p7Data, int signDataType, int p7Type);
}
