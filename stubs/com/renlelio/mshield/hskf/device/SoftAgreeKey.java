// Stand-in for the native soft SKF key device: a session key handle (SM4 ECB/CBC, DES CBC, 3DES ECB,
// AES ECB; PKCS#7 padding). The IV is iv[off, off+len), or iv[off, end) when len is 0 (16 zero bytes
// when there is none).
package com.renlelio.mshield.hskf.device;

import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;
import com.renlelio.mshield.hskf.result.SkfResult;

import java.util.Arrays;

class SoftAgreeKey implements HSKF_AgreeKey {
    private final int algId;
    private byte[] key;
    private byte[] iv;

    SoftAgreeKey(int algId, byte[] key) {
        this.algId = algId;
        this.key = key;
    }

    private SkfResult init(byte[] iv, int off, int len) {
        if (key == null) {
            return SoftDevice.result(SoftDevice.SAR_KEYNOTFOUNTERR);
        }
        this.iv = iv == null ? new byte[16] : Arrays.copyOfRange(iv, off, len > 0 ? off + len : iv.length);
        return SoftDevice.result(SoftDevice.SAR_OK);
    }

    private byte[] run(boolean encrypt, byte[] data) {
        try {
            return key == null || data == null ? null : SoftCrypto.symmetric(algId, key, iv, encrypt, data);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public SkfResult HSKF_EncryptInit(byte[] iv, int ivOffset, int ivLen) {
        return init(iv, ivOffset, ivLen);
    }

    @Override
    public byte[] HSKF_Encrypt(byte[] data) {
        return run(true, data);
    }

    @Override
    public SkfResult HSKF_DecryptInit(byte[] iv, int ivOffset, int ivLen) {
        return init(iv, ivOffset, ivLen);
    }

    @Override
    public byte[] HSKF_Decrypt(byte[] data) {
        return run(false, data);
    }

    @Override
    public SkfResult HSKF_CloseKeyOperatin() {
        key = null;
        return SoftDevice.result(SoftDevice.SAR_OK);
    }
}
