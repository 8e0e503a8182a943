package org.zaldatec.seal.sdk.uniplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.crypto.SM4Cipher;

import com.alibaba.fastjson.JSONObject;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;
import com.jeremyliao.liveeventbus.LiveEventBus;
import com.orhanobut.hawk.Hawk;
import com.renlelio.mshield.MShieldTestBase;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.uniappmodule.EsLivingDetectionModule;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.zaldatec.seal.sdk.cert.sign.sdk.EZCACertImpl;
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

    /** Base64 of the SM4 ciphertext, as the script sends a credential. */
    private static String sealed(String value) throws Exception {
        return Base64.toBase64String(SM4Cipher.getInstance().encrypt(value.getBytes(StandardCharsets.UTF_8)));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!done.getAsBoolean()) {
            throw new IllegalStateException("the screen did not get there: " + ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void run() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, pdf);
        document.open();
        document.add(new Paragraph("contract"));
        document.close();
        FileService files = FileService.register(server);
        files.put("contract.pdf", pdf.toByteArray());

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
        options.put("caServerAppId", sealed("app-id"));
        options.put("caServerAppCode", sealed("app-code"));
        options.put("caServerSecret", sealed("0123456789abcdef"));
        options.put("dataId", "contract-1");
        options.put("pdfUploadUrl", url + "/upload");
        options.put("clientId", "client");
        options.put("clientSecret", "client-secret");
        module.gotoNativePage(options, print);

        // The host starts the screen the plug-in asked for.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        AppPDFSignProcessActivity2 screen = Robolectric.buildActivity(AppPDFSignProcessActivity2.class,
                started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("screen: " + ShadowToast.getTextOfLatestToast());

        // The certificate step refuses at the authorisation check (70011). The example goes on behind it, as the
        // signing screen's tests do: the screen's certificate layer gets a
        // key and certificate from the box stand-in, and the screen's chain resumes with the download.
        EZCACertImpl cert = AppPDFSignProcessActivity2.caCert;
        cert.setSM2(true);
        cert.userId = CARD_NO;
        cert.HSOF_Initialize(CARD_NO, "APP1", "scene1", true, url);
        apply(cert, true);
        Hawk.put(CARD_NO + "KeyCertPwdSuffix", PIN);
        screen.signCert = cert.HSOF_ExportUserCert(1).getSignCert();
        LiveEventBus.get("downloadFile", String.class).post("downloadFile");
        waitFor(() -> screen.openPath != null && screen.load.getVisibility() == View.GONE);
        System.out.println("screen shows " + screen.openPath);

        // The user signs by hand and submits; the screen uploads the signed file and finishes.
        screen.clickHandsSign(null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric lays the window out but draws no frame; draw one, as the display would, so the pad has its page.
        View window = screen.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        long down = SystemClock.uptimeMillis();
        screen.signView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 100, 0));
        for (int i = 1; i <= 10; i++) {
            screen.signView.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    60 + 14 * i, 100 + 6 * i, 0));
        }
        screen.signView.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, 200, 160, 0));
        shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getLivingDetectVideo -> "
                + living.getLivingDetectVideo(JSONObject.parseObject("{\"token\":\"" + token + "\"}")));
    }
}
