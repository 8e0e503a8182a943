// Stand-in for the native soft SKF key device API: container type (1 = RSA, 2 = ECC, 0 = empty).
package com.renlelio.mshield.hskf.result;

public class ContainerTypeResult {
    private final int code;
    private final int type;

    public ContainerTypeResult(int code, int type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public int getType() {
        return type;
    }
}
