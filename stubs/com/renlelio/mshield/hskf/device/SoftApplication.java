// Stand-in for the native soft SKF key device: one application, a folder with its PIN state
// (SM3 of each PIN, retry limits and tries left) and one sub-folder per container.
package com.renlelio.mshield.hskf.device;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.result.SkfResult;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Every PIN call reloads app.properties and checks the PIN against its SM3 hex digest in check,
 * which restores the tries to their limit on a match and otherwise counts one down and writes the
 * file back; with one try left, a wrong PIN leaves 0 and returns SAR_PIN_LOCKED, as does any later
 * call. ChangePIN and UnblockPIN store a new digest only after that check passes. Each verify sets
 * loggedIn, true only for a matching user PIN, and closing clears it; containers are the
 * application folder's sub-folders, listed sorted by name.
 */
class SoftApplication implements HSKF_Appliction {
    static final String STATE = "app.properties";
    private final File dir;
    boolean loggedIn;

    SoftApplication(File dir) {
        this.dir = dir;
    }

    static SoftApplication create(File dir, String adminPin, int adminRetry, String userPin, int userRetry, int rights) {
        Properties p = new Properties();
        p.setProperty("admin", hash(adminPin));
        p.setProperty("user", hash(userPin));
        p.setProperty("adminMax", String.valueOf(adminRetry));
        p.setProperty("adminLeft", String.valueOf(adminRetry));
        p.setProperty("userMax", String.valueOf(userRetry));
        p.setProperty("userLeft", String.valueOf(userRetry));
        p.setProperty("rights", String.valueOf(rights));
        SoftApplication app = new SoftApplication(dir);
        return dir.mkdirs() && app.save(p) ? app : null;
    }

    static boolean deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        return f.delete();
    }

    private static String hash(String pin) {
        byte[] b = pin.getBytes();
        return Hex.toHexString(SoftCrypto.hash(new SM3Digest(), null, b));
    }

    private Properties load() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(dir, STATE))) {
            p.load(in);
        } catch (Exception e) {
            return null;
        }
        return p;
    }

    private boolean save(Properties p) {
        try (FileOutputStream out = new FileOutputStream(new File(dir, STATE))) {
            p.store(out, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks a PIN of the given kind ("user" or "admin"), counting tries down and resetting them. */
    private int check(Properties p, String kind, String pin) {
        int left = Integer.parseInt(p.getProperty(kind + "Left"));
        if (left <= 0) {
            return SoftDevice.SAR_PIN_LOCKED;
        }
        if (pin != null && hash(pin).equals(p.getProperty(kind))) {
            p.setProperty(kind + "Left", p.getProperty(kind + "Max"));
            save(p);
            return SoftDevice.SAR_OK;
        }
        p.setProperty(kind + "Left", String.valueOf(left - 1));
        save(p);
        return left - 1 == 0 ? SoftDevice.SAR_PIN_LOCKED : SoftDevice.SAR_PIN_INCORRECT;
    }

    private static String kind(int type) {
        return type == HskfConstants.USER_PIN_TYPE ? "user" : type == HskfConstants.ADMIN_TYPE ? "admin" : null;
    }

    @Override
    public List<String> HSKF_EnumContainer() {
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) {
                    names.add(c.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public HSKF_Container HSKF_OpenContainer(String name) {
        return HSKF_EnumContainer().contains(name) ? new SoftContainer(this, new File(dir, name)) : null;
    }

    @Override
    public HSKF_Container HSKF_CreateContainer(String name) {
        if (name == null || name.isEmpty() || HSKF_EnumContainer().contains(name)) {
            return null;
        }
        File c = new File(dir, name);
        return c.mkdirs() ? new SoftContainer(this, c) : null;
    }

    @Override
    public SkfResult HSKF_DeleteContainer(String name) {
        if (!HSKF_EnumContainer().contains(name)) {
            return SoftDevice.result(SoftDevice.SAR_FILE_NOT_EXIST);
        }
        return SoftDevice.result(deleteTree(new File(dir, name)) ? SoftDevice.SAR_OK : SoftDevice.SAR_FAIL);
    }

    @Override
    public void HSKF_CloseApplication() {
        loggedIn = false;
    }

    @Override
    public SkfResult HSKF_VerifyPIN(int type, String pin) {
        Properties p = load();
        String kind = kind(type);
        if (p == null || kind == null) {
            return SoftDevice.result(p == null ? SoftDevice.SAR_APPLICATION_NOT_EXISTS : SoftDevice.SAR_USER_TYPE_INVALID);
        }
        int code = check(p, kind, pin);
        loggedIn = code == SoftDevice.SAR_OK && "user".equals(kind);
        return SoftDevice.result(code);
    }

    @Override
    public SkfResult HSKF_ChangePIN(int type, String oldPin, String newPin) {
        Properties p = load();
        String kind = kind(type);
        if (p == null || kind == null || newPin == null || newPin.isEmpty()) {
            return SoftDevice.result(p == null ? SoftDevice.SAR_APPLICATION_NOT_EXISTS : SoftDevice.SAR_INVALIDPARAMERR);
        }
        int code = check(p, kind, oldPin);
        if (code == SoftDevice.SAR_OK) {
            p.setProperty(kind, hash(newPin));
            save(p);
        }
        return SoftDevice.result(code);
    }

    @Override
    public SkfResult HSKF_UnblockPIN(String adminPin, String newUserPin) {
        Properties p = load();
        if (p == null) {
            return SoftDevice.result(SoftDevice.SAR_APPLICATION_NOT_EXISTS);
        }
        int code = check(p, "admin", adminPin);
        if (code == SoftDevice.SAR_OK) {
            // A null new PIN keeps the user PIN and only resets its tries.
            if (newUserPin != null) {
                p.setProperty("user", hash(newUserPin));
            }
            p.setProperty("userLeft", p.getProperty("userMax"));
            save(p);
        }
        return SoftDevice.result(code);
    }
}
