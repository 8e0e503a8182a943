/*
 * Single-method callback that receives one EZCAResult when an operation reports.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

public interface CertResultBack {
    void onResult(EZCAResult result);
}
