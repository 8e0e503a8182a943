package com.renlelio.mshield.sof.interfaces;

import com.renlelio.mshield.sof.entity.AsymdencryptResultVo;

/** Receives the result of an operation whose PIN comes from the PIN cache or the PIN keyboard. */
public interface AsymdencryptResultVoCallBack {
    void resultCallBack(AsymdencryptResultVo result);
}
