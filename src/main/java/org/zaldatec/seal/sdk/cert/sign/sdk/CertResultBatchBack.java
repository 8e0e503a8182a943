/*
 * Single-method callback that receives an EZCAResultBatch from the multi-source CertSignature
 * overload.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

public interface CertResultBatchBack {
    void onResult(EZCAResultBatch result);
}
