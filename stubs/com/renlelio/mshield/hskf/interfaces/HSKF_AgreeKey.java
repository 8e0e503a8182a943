// Stand-in for the native soft SKF key device API: a session key handle (see device/SoftAgreeKey.java).
package com.renlelio.mshield.hskf.interfaces;

import com.renlelio.mshield.hskf.result.SkfResult;

public interface HSKF_AgreeKey {
    SkfResult HSKF_EncryptInit(byte[] iv, int ivOffset, int ivLen);

    byte[] HSKF_Encrypt(byte[] data);

    SkfResult HSKF_DecryptInit(byte[] iv, int ivOffset, int ivLen);

    byte[] HSKF_Decrypt(byte[] data);

    SkfResult HSKF_CloseKeyOperatin();
}
