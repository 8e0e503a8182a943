package org.zaldatec.seal.sdk.uniplugin;

import static org.robolectric.Shadows.shadowOf;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.certify;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.idle;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.pdf;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.stroke;
import static org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2Test.waitFor;

import android.app.Activity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.renlelio.mshield.MShieldTestBase;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.zaldatec.seal.sdk.pdfviewer.ui.AppPDFSignProcessActivity2;

import standin.server.FileService;

/**
 * The plug-in's start: plays the uni-app host under Robolectric, with the outside servers on the stand-in server (which
 * MShieldTestBase starts), and prints what the script's callbacks receive. Run it with
 * {@code mvn -q -o test -Dtest=HostExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample extends MShieldTestBase {
    private static final String CARD_NO = "11010519491231002X";

    @Test
    public void run() throws Exception {
        FileService files = FileService.register(server);
        files.put("contract.pdf", pdf(1));

        // The host page, and the module instance the host gives the plug-in on it.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        EZCASealModule module = new EZCASealModule();
        module.mUniSDKInstance = new AbsSDKInstance(page);
        UniJSCallback print = data -> System.out.println("callback <- " + data);

        System.out.println("testSyncFunc -> " + module.testSyncFunc());
        module.testAsyncFunc(new JSONObject(), print);

        JSONObject options = new JSONObject();
        options.put("certAppID", "APP1");
        options.put("cardNo", CARD_NO);
        options.put("mobile", "13800000000");
        options.put("userName", "张三");
        options.put("province", "北京");
        options.put("city", "北京");
        options.put("org", "示例单位");
        options.put("pdfUrl", url + "/files/contract.pdf");
        options.put("caServerUrl", url);
        options.put("caServerAppId", EZCASealModuleTest.sealed("app-id"));
        options.put("caServerAppCode", EZCASealModuleTest.sealed("app-code"));
        options.put("caServerSecret", EZCASealModuleTest.sealed("0123456789abcdef"));
        options.put("dataId", "contract-1");
        options.put("pdfUploadUrl", url + "/upload");
        options.put("clientId", "client");
        options.put("clientSecret", "client-secret");
        module.gotoNativePage(options, print);

        // The host starts the screen the plug-in asked for.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        AppPDFSignProcessActivity2 screen = Robolectric.buildActivity(AppPDFSignProcessActivity2.class,
                started.intent).setup().get();
        idle();
        System.out.println("screen: " + ShadowToast.getTextOfLatestToast());

        // The certificate step refuses at the authorisation check (70011). The example goes on behind it with the
        // signing screen's tests' own step: the screen's certificate layer gets a key and certificate from the box
        // stand-in, and the screen's chain resumes with the download.
        screen.signCert = certify(AppPDFSignProcessActivity2.caCert, url);
        LiveEventBus.get("downloadFile", String.class).post("downloadFile");
        waitFor(() -> screen.openPath != null && screen.load.getVisibility() == View.GONE);
        System.out.println("screen shows " + screen.openPath);

        // The user signs by hand and submits; the screen uploads the signed file and finishes.
        screen.clickHandsSign(null);
        idle();
        stroke(screen.signView, 60, 100, 200, 160);
        screen.confirmAndSign(null);
        waitFor(() -> screen.openPath.endsWith("_S1.pdf") && screen.load.getVisibility() == View.GONE);
        screen.submitData(null);
        waitFor(screen::isFinishing);
        System.out.println("uploaded " + files.uploaded("contract-1").fileName);

        // The host hands the screen's result back to the plug-in.
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // The liveness module, as a weex host page calls it.
        EsLivingDetectionModule living = new EsLivingDetectionModule();
        living.mWXSDKInstance = new WXSDKInstance(page);
        living.Init();
        JSONObject verified = living.verifyInit(JSONObject.parseObject("{\"livingType\":1}"));
        System.out.println("verifyInit -> " + verified);
        String token = JSONObject.parseObject(verified.getString("data")).getString("token");
        living.startLivingDetect(JSONObject.parseObject("{\"token\":\"" + token + "\",\"cameraID\":\"FRONT\"}"),
                data -> System.out.println("startLivingDetect callback <- " + data));
        idle();
        System.out.println("getLivingDetectVideo -> "
                + living.getLivingDetectVideo(JSONObject.parseObject("{\"token\":\"" + token + "\"}")));
    }
}
