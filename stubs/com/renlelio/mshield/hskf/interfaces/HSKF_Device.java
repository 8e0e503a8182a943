// Stand-in for the native soft SKF key device API (GM/T 0016 style): see stubs/com/renlelio/mshield/hskf/device/SoftDevice.java.
package com.renlelio.mshield.hskf.interfaces;

import android.content.Context;

import com.renlelio.mshield.hskf.result.SkfResult;

import java.util.List;

public interface HSKF_Device {
    SkfResult HSKF_InitDevice(Context context, String baseUrl, int mode, String licenceKey);

    List<String> HSKF_EnumDev(boolean present);

    SkfResult HSKF_ConnectDev(String name);

    SkfResult HSKF_DevAuth(byte[] authData);

    List<String> HSKF_EnumApplication();

    HSKF_Appliction HSKF_OpenApplication(String name);

    HSKF_Appliction HSKF_CreateApplication(String name, String adminPin, int adminRetry, String userPin, int userRetry, int rights);

    SkfResult HSKF_DeleteApplication(String name);

    HSKF_Digest HSKF_DigestInit(int algId, byte[] pubKey, byte[] id);

    boolean HSKF_RSAVerify(byte[] pubKey, byte[] hash, byte[] signature);

    boolean HSKF_ECCVerify(byte[] pubKey, byte[] hash, byte[] signature);

    /** Sets a plain session key (SKF_SetSymmKey). */
    HSKF_AgreeKey HSKF_SetSymmKey(byte[] key, int algId);

    /** Encrypts with an outside public key (SKF_ExtECCEncrypt / SKF_ExtRSAPubKeyOperation). */
    byte[] HSKF_ExtPubKeyEncrypt(byte[] pubKey, byte[] plain);

    /** Encrypts a PIN typed on the PIN keyboard, for the device only. */
    String HSKF_EncryptPin(String pin);

    /** Decrypts a PIN from the PIN keyboard; null if it is not one. */
    String HSKF_DecryptPin(String encryptedPin);
}
