package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class DisEnvDataResultVo extends MKeyResultVo {
    private String data;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
