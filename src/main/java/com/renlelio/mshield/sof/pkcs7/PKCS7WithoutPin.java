package com.renlelio.mshield.sof.pkcs7;

import android.content.Context;

import com.renlelio.mshield.sof.interfaces.DisEnvDataCallBack;

/**
 * PKCS#7 digital envelopes and signed-data reading; the PIN comes from the PIN cache or keyboard.
 */
public interface PKCS7WithoutPin {
    void disEnvData(Context context, String p7Data, DisEnvDataCallBack callBack);

    String envData(String cert, String symAlgName, byte[] inputData);

    String getP7SignDataInfo(String p7Data, int signDataType, int p7Type);
}
