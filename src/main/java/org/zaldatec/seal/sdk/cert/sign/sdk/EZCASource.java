/*
 * Serializable pair of a serial string and the source string to sign; the batch CertSignature
 * overload takes a list of these. Both fields are public and null until set.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import java.io.Serializable;

public class EZCASource implements Serializable {
    public String serial;
    public String source;

    public EZCASource() {
    }

    public EZCASource(String serial, String source) {
        this.serial = serial;
        this.source = source;
    }

    public String getSerial() {
        return serial;
    }

    public String getSource() {
        return source;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
