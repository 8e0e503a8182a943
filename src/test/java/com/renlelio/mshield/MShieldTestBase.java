package com.renlelio.mshield;

import android.content.Context;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.entity.UserInfo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.server.BoxService;
import standin.server.StandInServer;

/** Starts the box service stand-in on loopback for each test. */
public abstract class MShieldTestBase {
    protected static final String PIN = "123456";
    protected StandInServer server;
    protected BoxService box;
    protected Context context;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        box = BoxService.register(server);
        url = server.url();
        context = RuntimeEnvironment.getApplication();
        PinStore.clearAll();
        PinStore.pinEnabled = false;
        new org.zaldatec.seal.sdk.cert.sign.utils.ToastUtilsTest().freshSnackbarQueue();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SafeBoxWithPinImpl initialized(boolean sm2) {
        SafeBoxWithPinImpl safeBox = new SafeBoxWithPinImpl(context);
        safeBox.HSOF_Initialize("user1", "APP1", "scene1", sm2, url);
        return safeBox;
    }

    protected static UserInfo user() {
        UserInfo user = new UserInfo();
        user.setUserName("张三");
        user.setProvince("重庆");
        return user;
    }

    protected static CCITResultVo apply(SafeBoxWithPinImpl safeBox, boolean sm2) {
        return safeBox.HSOF_ApplyCert(user(), PIN, sm2 ? "SM2_1" : "RSA", "CA", sm2 ? 256 : 1024, false);
    }
}
