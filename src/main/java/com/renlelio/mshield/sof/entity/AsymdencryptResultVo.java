package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class AsymdencryptResultVo extends MKeyResultVo {
    private byte[] outDate;

    public byte[] getOutDate() {
        return outDate;
    }

    public void setOutDate(byte[] outDate) {
        this.outDate = outDate;
    }
}
