/*
 * Holds the parts of a PKCS#7 EnvelopedData as separate fields: the int ids of the asymmetric and
 * symmetric algorithms, the wrapped session key and the encrypted content, each byte array paired
 * with a length.
 */
package com.renlelio.mshield.sof.entity;

/**
 * Parts of a PKCS#7 EnvelopedData: algorithm ids, the wrapped session key and the encrypted content.
 */
public class P7EnvDataInfo {
    /**
     * Algorithm ids are ints; their meanings are defined outside this class.
     */
    private int asyAlgorithm;
    private int symAlgorithm;
    /**
     * The array and the length below are set independently, so whoever fills this object must keep
     * keyCipherDataLen matching the bytes actually used.
     */
    private byte[] keyCipherData;
    private int keyCipherDataLen;
    /**
     * As with the key, cipherDataLen is stored apart from the array and is not derived from it.
     */
    private byte[] cipherData;
    private int cipherDataLen;

    public int getAsyAlgorithm() {
        return asyAlgorithm;
    }

    public void setAsyAlgorithm(int asyAlgorithm) {
        this.asyAlgorithm = asyAlgorithm;
    }

    public int getSymAlgorithm() {
        return symAlgorithm;
    }

    public void setSymAlgorithm(int symAlgorithm) {
        this.symAlgorithm = symAlgorithm;
    }

    public byte[] getKeyCipherData() {
        return keyCipherData;
    }

    public void setKeyCipherData(byte[] keyCipherData) {
        this.keyCipherData = keyCipherData;
    }

    public int getKeyCipherDataLen() {
        return keyCipherDataLen;
    }

    public void setKeyCipherDataLen(int keyCipherDataLen) {
        this.keyCipherDataLen = keyCipherDataLen;
    }

    public byte[] getCipherData() {
        return cipherData;
    }

    public void setCipherData(byte[] cipherData) {
        this.cipherData = cipherData;
    }

    public int getCipherDataLen() {
        return cipherDataLen;
    }

    public void setCipherDataLen(int cipherDataLen) {
        this.cipherDataLen = cipherDataLen;
    }
}
