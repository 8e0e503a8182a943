// Stand-in for the native soft SKF key device: turns a session key as an envelope carries it (for SM2
// the GM/T 0009 SM2Cipher SEQUENCE {x, y, hash, cipher}) into the device's form (04||x||y||hash||cipher).
// Anything else, such as an RSA-wrapped key, is passed on unchanged.
package com.renlelio.mshield.hskf.util;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public class SessionKeyConverter {
    public static byte[] convert(byte[] keyCipher, int len) {
        byte[] data = java.util.Arrays.copyOf(keyCipher, len);
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            if (seq.size() != 4) {
                return data;
            }
            byte[] x = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(0)).getValue());
            byte[] y = BigIntegers.asUnsignedByteArray(32, ASN1Integer.getInstance(seq.getObjectAt(1)).getValue());
            return Arrays.concatenate(new byte[]{4}, Arrays.concatenate(x, y),
                    Arrays.concatenate(ASN1OctetString.getInstance(seq.getObjectAt(2)).getOctets(),
                            ASN1OctetString.getInstance(seq.getObjectAt(3)).getOctets()));
        } catch (Exception e) {
            return data;
        }
    }
}
