package com.valmeza.livingdetection.bean;

import com.alibaba.fastjson.JSON;

import lombok.Getter;
import lombok.Setter;

/** The SDK and device description handed to the liveness engine. */
@Getter
@Setter
public class InitMsg {
    private String sdkVersion;
    private String osVersion;
    private String deviceModel;
    private String appName;
    private String bundleId;
    private String deviceId;
    private String isRoot;

    public String toJson() {
        return JSON.toJSONString(this);
    }
}
