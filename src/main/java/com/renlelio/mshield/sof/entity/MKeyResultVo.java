/*
 * Base of every result type in this package: an int result code with its text, which subclasses
 * extend with the output of the call. A new instance has code 0 and null text until set.
 */
package com.renlelio.mshield.sof.entity;

/**
 * Result of a key-layer call: a ResultCodeConstant code and its text.
 */
public class MKeyResultVo {
    private int resultCode;
    private String resultDesc;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    /**
     * Prints only the class name, code and text, not the subclass outputs, so certificates or data
     * never appear in logs made from it.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "{resultCode=" + resultCode + ", resultDesc='" + resultDesc + "'}";
    }
}
