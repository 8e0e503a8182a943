package com.renlelio.mshield;

import android.content.Context;

import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.entity.UserInfo;
import com.renlelio.mshield.hsof.sdk.impl.SafeBoxWithPinImpl;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import standin.server.BoxService;

/** Starts the box service stand-in on loopback for each test. */
public abstract class MShieldTestBase {
    protected static final String PIN = "123456";
    protected HttpServer server;
    protected BoxService box;
    protected Context context;
    protected String url;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        box = BoxService.register(server);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        context = RuntimeEnvironment.getApplication();
        PinStore.clearAll();
        PinStore.pinEnabled = false;
    }

    @After
    public void stopServer() {
        server.stop(0);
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
