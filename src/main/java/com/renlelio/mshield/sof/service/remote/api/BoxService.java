package com.renlelio.mshield.sof.service.remote.api;

import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.User;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

/**
 * Client of the box service (ConfigManager.INTERFACE_URL). Each call is one operation; the answer's
 * resultCode is "0000" on success or a code NetResultConstant maps.
 */
public interface BoxService {
    /** Registers the device and the user. */
    NetResultVo initialize(String appId, String userId, String cipherEquipmentId, String networkType, String deviceDigest);

    /** State of the user's certificate in the container (certId). */
    NetResultVo checkCert(String appId, String userId, String certId);

    /** Applies for a personal certificate for the CSR. */
    NetResultVo request(User user, String serverId, String appName, String csr, String certId, int keyUsage, String authKey);

    /** Reissues a personal certificate for the CSR. */
    NetResultVo request(User user, String serverId, String appName, String csr, String certId, int keyUsage, String authKey, String bizSeqNo, String encCertPackage);

    /** Applies for an enterprise certificate for the CSR. */
    NetResultVo request(Enterprise enterprise, String serverId, String appName, String csr, String certId, int keyUsage, String authKey);

    /** Reissues an enterprise certificate for the CSR. */
    NetResultVo request(Enterprise enterprise, String serverId, String appName, String csr, String certId, int keyUsage, String authKey, String bizSeqNo, String encCertPackage);

    /** Extends the certificate by month months, for a request over the same key. */
    NetResultVo request(String serverId, String appName, String certId, String p10, String authKey, int month);

    /** Updates the certificate for a CSR over a new key. */
    NetResultVo request(String serverId, String appName, String certId, String csr, String authKey, String certNo);

    /** Tells the service about certificates saved from outside, with their state. */
    NetResultVo request(String serverId, String appName, String certId, String signCert, String encCert, String reserve1, String reserve2,
                        int keyUsage, String reserve3, String reserve4, String reserve5, String reserve6, String encKey, int certState);

    /** Changes the certificate's status: 1 valid, 2 frozen, 3 revoked. */
    NetResultVo request(String serverId, String appName, String certId, int certStatus);

    /** Encrypts a message (Base64) with the user's message key; stringOut holds the cipher. */
    NetResultVo encMsg(String appId, String userId, String data);

    /** Decrypts a message; byteOut holds the plain bytes. */
    NetResultVo decMsg(String appId, String userId, String cipher);
}
