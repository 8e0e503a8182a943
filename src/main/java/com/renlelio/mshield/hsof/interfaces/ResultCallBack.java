package com.renlelio.mshield.hsof.interfaces;

import com.renlelio.mshield.hsof.entity.CCITResultVo;

/**
 * Receives the result of an SDK operation that may wait for the PIN keyboard.
 */
public interface ResultCallBack {
    void onResult(CCITResultVo result);
}
