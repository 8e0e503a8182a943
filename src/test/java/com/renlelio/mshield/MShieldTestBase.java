package com.renlelio.mshield;

import android.content.Context;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.entity.UserInfo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;

import java.lang.reflect.Field;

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
        freshSnackbarQueue();
    }

    /**
     * Material's snackbar queue is a static singleton: a snackbar still current from an earlier test in the same JVM
     * (whose looper Robolectric has reset) would hold back the next one. Each test starts with a fresh queue, as a new
     * process does.
     */
    public static void freshSnackbarQueue() throws Exception {
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager")
                .getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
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
