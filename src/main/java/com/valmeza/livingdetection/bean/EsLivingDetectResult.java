package com.valmeza.livingdetection.bean;

import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** What the liveness engine answers: a code, its message, the data and the session token. */
@Getter
@AllArgsConstructor
public class EsLivingDetectResult {
    private EsLivingDetectErrorCode code;
    private String msg;
    private String data;
    private String token;
}
