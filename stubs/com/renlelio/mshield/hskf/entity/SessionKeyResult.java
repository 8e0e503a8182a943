// Stand-in for the native soft SKF key device API: an exported session key (handle + wrapped key blob).
package com.renlelio.mshield.hskf.entity;

import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;

public class SessionKeyResult {
    private final HSKF_AgreeKey agreeKey;
    private final byte[] keyBlob;

    public SessionKeyResult(HSKF_AgreeKey agreeKey, byte[] keyBlob) {
        this.agreeKey = agreeKey;
        this.keyBlob = keyBlob;
    }

    public HSKF_AgreeKey getAgreeKey() {
        return agreeKey;
    }

    public byte[] getKeyBlob() {
        return keyBlob;
    }
}
