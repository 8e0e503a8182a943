/*
 * Single-method callback through which a RespCer response is delivered.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import org.zaldatec.seal.sdk.cert.sign.mshield.RespCer;

public interface EventCertBack {
    void onResult(RespCer respCer);
}
