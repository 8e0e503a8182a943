package com.renlelio.mshield.sof.interfaces;

import com.renlelio.mshield.sof.entity.MKeyResultVo;

/** Receives the result of an operation whose PIN comes from the PIN cache or the PIN keyboard. */
public interface MKeyResultVoCallBack {
    void resultCallBack(MKeyResultVo result);
}
