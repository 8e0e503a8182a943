/*
 * Serializable settings for a seal: key pair strings, digest algorithm name, plate serial number,
 * stamper and subject id, with Lombok @Data generating accessors, equals, hashCode and toString.
 */
package com.zaldatec.seal.config;

import java.io.Serializable;

import lombok.Data;

@Data
public class AgencyConfig implements Serializable {

    public static final long serialVersionUID = 1L;

    /**
     * 私钥
     */
    public String privateKey;

    /**
     * 公钥
     */
    public String publicKey;

    /**
     * 摘要算法
     */
    public String algorithm;

    /**
     * 印版序列号
     */
    public String sn;

    /**
     * 印章制章人
     */
    public String stamper;

    /**
     * 印章主体
     */
    public String subjectId;

}
