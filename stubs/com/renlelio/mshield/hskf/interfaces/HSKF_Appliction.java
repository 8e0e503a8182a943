// Stand-in for the native soft SKF key device API: one application (see device/SoftApplication.java).
package com.renlelio.mshield.hskf.interfaces;

import com.renlelio.mshield.hskf.result.SkfResult;

import java.util.List;

public interface HSKF_Appliction {
    List<String> HSKF_EnumContainer();

    HSKF_Container HSKF_OpenContainer(String name);

    HSKF_Container HSKF_CreateContainer(String name);

    SkfResult HSKF_DeleteContainer(String name);

    void HSKF_CloseApplication();

    SkfResult HSKF_VerifyPIN(int type, String pin);

    SkfResult HSKF_ChangePIN(int type, String oldPin, String newPin);

    SkfResult HSKF_UnblockPIN(String adminPin, String newUserPin);
}
