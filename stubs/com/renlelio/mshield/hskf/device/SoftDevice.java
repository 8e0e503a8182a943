// Stand-in for the native soft SKF key device (GM/T 0016 style). Applications are folders under the
// app's files dir, holding their PIN state; containers are sub-folders holding keys and certificates.
// All cryptography is real (BouncyCastle, see SoftCrypto).
package com.renlelio.mshield.hskf.device;

import android.content.Context;
import android.util.Base64;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.hskf.interfaces.HSKF_Digest;
import com.renlelio.mshield.hskf.result.SkfResult;

import org.bouncycastle.crypto.Digest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SoftDevice implements HSKF_Device {
    public static final String VERSION = "SoftSKF-standin-1.0";
    static final String DEVICE_NAME = "SoftSKF";
    static final int SAR_OK = 0, SAR_FAIL = 0x0A000001, SAR_INVALIDPARAMERR = 0x0A000006, SAR_NOTINITIALIZEERR = 0x0A00000C,
            SAR_INDATAERR = 0x0A000011, SAR_KEYNOTFOUNTERR = 0x0A00001B, SAR_PIN_INCORRECT = 0x0A000024,
            SAR_PIN_LOCKED = 0x0A000025, SAR_USER_TYPE_INVALID = 0x0A00002A, SAR_USER_NOT_LOGGED_IN = 0x0A00002D,
            SAR_APPLICATION_NOT_EXISTS = 0x0A00002E, SAR_FILE_NOT_EXIST = 0x0A000031;

    private File root;
    private byte[] pinKey;

    static SkfResult result(int code) {
        String desc;
        switch (code) {
            case SAR_OK: desc = "成功"; break;
            case SAR_PIN_INCORRECT: desc = "PIN不正确"; break;
            case SAR_PIN_LOCKED: desc = "PIN被锁死"; break;
            case SAR_USER_NOT_LOGGED_IN: desc = "用户没有登录"; break;
            case SAR_APPLICATION_NOT_EXISTS: desc = "应用不存在"; break;
            case SAR_FILE_NOT_EXIST: desc = "文件不存在"; break;
            case SAR_NOTINITIALIZEERR: desc = "未初始化"; break;
            default: desc = "失败"; break;
        }
        return new SkfResult(code, desc);
    }

    @Override
    public SkfResult HSKF_InitDevice(Context context, String baseUrl, int mode, String licenceKey) {
        if (context == null) {
            return result(SAR_INVALIDPARAMERR);
        }
        root = context.getFilesDir();
        if (pinKey == null) {
            pinKey = new byte[16];
            SoftCrypto.RANDOM.nextBytes(pinKey);
        }
        return result(SAR_OK);
    }

    @Override
    public List<String> HSKF_EnumDev(boolean present) {
        // The present flag is ignored here: the single soft device is listed once HSKF_InitDevice
        // has set the root, and none before that, whichever flag is passed; in GM/T 0016,
        // SKF_EnumDev lists every supported device when the flag is false and only present ones
        // when it is true.
        return root == null ? new ArrayList<String>() : new ArrayList<>(Collections.singletonList(DEVICE_NAME));
    }

    @Override
    public SkfResult HSKF_ConnectDev(String name) {
        return result(root != null && DEVICE_NAME.equals(name) ? SAR_OK : SAR_NOTINITIALIZEERR);
    }

    @Override
    public SkfResult HSKF_DevAuth(byte[] authData) {
        return result(Arrays.equals(authData, HskfConstants.DEV_AUTH_DATA) ? SAR_OK : SAR_FAIL);
    }

    @Override
    public List<String> HSKF_EnumApplication() {
        List<String> names = new ArrayList<>();
        File[] dirs = root == null ? null : root.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (new File(dir, SoftApplication.STATE).isFile()) {
                    names.add(dir.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public HSKF_Appliction HSKF_OpenApplication(String name) {
        return HSKF_EnumApplication().contains(name) ? new SoftApplication(new File(root, name)) : null;
    }

    @Override
    public HSKF_Appliction HSKF_CreateApplication(String name, String adminPin, int adminRetry, String userPin, int userRetry, int rights) {
        if (root == null || name == null || name.isEmpty() || adminPin == null || userPin == null
                || HSKF_EnumApplication().contains(name)) {
            return null;
        }
        return SoftApplication.create(new File(root, name), adminPin, adminRetry, userPin, userRetry, rights);
    }

    @Override
    public SkfResult HSKF_DeleteApplication(String name) {
        if (!HSKF_EnumApplication().contains(name)) {
            return result(SAR_APPLICATION_NOT_EXISTS);
        }
        return result(SoftApplication.deleteTree(new File(root, name)) ? SAR_OK : SAR_FAIL);
    }

    @Override
    public HSKF_Digest HSKF_DigestInit(final int algId, byte[] pubKey, byte[] id) {
        if (SoftCrypto.digest(algId) == null) {
            return null;
        }
        byte[] z = null;
        if (algId == SoftCrypto.SGD_SM3 && pubKey != null && id != null && id.length > 0) {
            try {
                z = SoftCrypto.sm2Z(pubKey, id);
            } catch (Exception e) {
                return null;
            }
        }
        final byte[] prefix = z;
        return new HSKF_Digest() {
            @Override
            public byte[] HSKF_Digest(byte[] data) {
                Digest digest = SoftCrypto.digest(algId);
                return data == null ? null : SoftCrypto.hash(digest, prefix, data);
            }

            @Override
            public void SKF_CloseDigest() {
            }
        };
    }

    @Override
    public boolean HSKF_RSAVerify(byte[] pubKey, byte[] hash, byte[] signature) {
        try {
            return SoftCrypto.rsaVerifyHash(pubKey, hash, signature);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean HSKF_ECCVerify(byte[] pubKey, byte[] hash, byte[] signature) {
        try {
            return SoftCrypto.sm2VerifyHash(pubKey, hash, signature);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public HSKF_AgreeKey HSKF_SetSymmKey(byte[] key, int algId) {
        int len = SoftCrypto.keyLength(algId);
        return key == null || len == 0 || key.length < len ? null : new SoftAgreeKey(algId, Arrays.copyOf(key, len));
    }

    @Override
    public byte[] HSKF_ExtPubKeyEncrypt(byte[] pubKey, byte[] plain) {
        try {
            return SoftCrypto.publicEncrypt(pubKey, plain);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String HSKF_EncryptPin(String pin) {
        try {
            byte[] cipher = SoftCrypto.symmetric(SoftCrypto.SM4_ECB, pinKey, null, true, pin.getBytes("UTF-8"));
            return Base64.encodeToString(cipher, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String HSKF_DecryptPin(String encryptedPin) {
        try {
            byte[] plain = SoftCrypto.symmetric(SoftCrypto.SM4_ECB, pinKey, null, false, Base64.decode(encryptedPin, Base64.NO_WRAP));
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
