/*
 * Encrypts and decrypts messages through the BoxServiceClient instance for the context, under the
 * static MKeyImpl.appId and MKeyImpl.userId as they stand at call time; encrypt hands data over as
 * ByteCodec encodes it, or null when data is null.
 */
package com.renlelio.mshield.sof.utils;

import android.content.Context;

import com.renlelio.mshield.sof.mkey.impl.MKeyImpl;
import com.renlelio.mshield.sof.service.remote.api.impl.BoxServiceClient;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

/**
 * Message encryption for the current user (MKeyImpl.appId / userId) by the box service.
 */
public class MsgCrypto {
    public static NetResultVo encrypt(Context context, byte[] data) {
        return BoxServiceClient.getInstance(context).encMsg(MKeyImpl.appId, MKeyImpl.userId, data == null ? null : ByteCodec.encode(data));
    }

    public static NetResultVo decrypt(Context context, String base64Cipher) {
        return BoxServiceClient.getInstance(context).decMsg(MKeyImpl.appId, MKeyImpl.userId, base64Cipher);
    }
}
