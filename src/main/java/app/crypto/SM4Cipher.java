package app.crypto;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * SM4 with the key built into the class, PKCS#7 padded: CBC with an iv for the custom server's payloads, ECB for the
 * values the plug-in's page sends.
 */
public class SM4Cipher {

    private static final byte[] KEY = {
            0x5a, 0x31, 0x6c, 0x44, 0x61, 0x74, 0x65, 0x63, 0x2d, 0x53, 0x4d, 0x34, 0x2d, 0x4b, 0x65, 0x79};

    private static final SM4Cipher INSTANCE = new SM4Cipher();

    /** The iv of the custom server's payloads; the plug-in sets it from its caServerSecret. */
    public static byte[] iv = new byte[16];

    public static SM4Cipher getInstance() {
        return INSTANCE;
    }

    public byte[] encrypt(byte[] data, byte[] iv) throws Exception {
        return run(true, data, iv);
    }

    public byte[] decrypt(byte[] data, byte[] iv) throws Exception {
        return run(false, data, iv);
    }

    /** The plug-in page's side of decrypt(byte[]): how a script caller encrypts the values it sends. */
    public byte[] encrypt(byte[] data) throws Exception {
        return run(true, data, null);
    }

    public byte[] decrypt(byte[] data) throws Exception {
        return run(false, data, null);
    }

    private byte[] run(boolean encrypt, byte[] data, byte[] iv) throws Exception {
        BufferedBlockCipher cipher = iv == null
                ? new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding())
                : new PaddedBufferedBlockCipher(CBCBlockCipher.newInstance(new SM4Engine()), new PKCS7Padding());
        KeyParameter key = new KeyParameter(KEY);
        cipher.init(encrypt, iv == null ? key : new ParametersWithIV(key, iv));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        length += cipher.doFinal(out, length);
        byte[] result = new byte[length];
        System.arraycopy(out, 0, result, 0, length);
        return result;
    }
}
