package com.valmeza.livingdetection.biz;

import com.valmeza.livingdetection.bean.EsLivingDetectResult;

/** Called once when a liveness detection ends. */
public interface EsLivingDetectCallback {
    void onFinish(EsLivingDetectResult returnValue);
}
