// Stand-in for the native soft SKF key device API: the result of a device call (0 = OK, else a GM/T 0016 code).
package com.renlelio.mshield.hskf.result;

public class SkfResult {
    private final int code;
    private final String desc;

    public SkfResult(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public int getResultCode() {
        return code;
    }

    public String getResultDesc() {
        return desc;
    }
}
