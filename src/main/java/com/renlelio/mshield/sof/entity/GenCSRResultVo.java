package com.renlelio.mshield.sof.entity;

/** Result of a key-layer call with its output. */
public class GenCSRResultVo extends MKeyResultVo {
    private String csr;

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }
}
