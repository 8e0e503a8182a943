package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class AsymdencryptResultVo extends MKeyResultVo {
    private byte[] outData;

    public byte[] getOutData() {
        return outData;
    }

    public void setOutData(byte[] outData) {
        this.outData = outData;
    }
}
