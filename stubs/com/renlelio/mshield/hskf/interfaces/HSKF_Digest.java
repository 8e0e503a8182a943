// Stand-in for the native soft SKF key device API: a digest handle (see device/SoftCrypto.java).
package com.renlelio.mshield.hskf.interfaces;

public interface HSKF_Digest {
    byte[] HSKF_Digest(byte[] data);

    void SKF_CloseDigest();
}
