/*
 * Drives the uni-app living-detection module inside a Robolectric activity. Init readies the
 * engine; verifyInit then issues a token, and startLivingDetect and getLivingDetectVideo answer
 * only for that token. hostPage clears the static EsLivingDetectionManager.initialized flag before
 * each test, so an Init from an earlier test does not carry over. Answers from startLivingDetect
 * go to a callback, and the main looper is idled before the answers are checked.
 */
package com.valmeza.livingdetection.uniappmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.valmeza.livingdetection.EsLivingDetectionManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EsLivingDetectionModuleTest {
    private EsLivingDetectionModule module;
    private Activity activity;

    @Before
    public void hostPage() {
        EsLivingDetectionManager.initialized = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new EsLivingDetectionModule();
        // The module reaches its Android context through this WXSDKInstance bound to the test
        // activity.
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    /**
     * Runs Init and then verifyInit with livingType 1 plus display options. The language given as
     * "jp" is reported back upper-cased as "JP".
     */
    private JSONObject verifyInit() {
        module.Init();
        return module.verifyInit(JSON.parseObject(
                "{\"livingType\":1,\"textColor\":\"#333333\",\"circleBackWidth\":8,\"uploadLogOnError\":true,\"language\":\"jp\"}"));
    }

    /**
     * Each answer is added to the list. Idling the main looper runs everything posted there, so
     * the list holds all answers given so far and tests can count them.
     */
    private List<Object> start(String options) {
        List<Object> answers = new ArrayList<>();
        module.startLivingDetect(JSON.parseObject(options), answers::add);
        shadowOf(Looper.getMainLooper()).idle();
        return answers;
    }

    @Test
    public void initReadiesTheEngine() {
        JSONObject options = JSON.parseObject("{\"livingType\":1}");
        // Without Init the same options fail; after Init they succeed.
        assertEquals("ELD_FAILED", module.verifyInit(options).getString("code"));

        module.Init();

        assertEquals("ELD_SUCCESS", module.verifyInit(options).getString("code"));
    }

    @Test
    public void verifyInitOpensASessionForThisDevice() {
        JSONObject result = verifyInit();

        assertEquals("ELD_SUCCESS", result.getString("code"));
        assertNotNull(result.getString("msg"));
        // data arrives as a JSON string nested inside the result, so it is parsed a second time.
        JSONObject data = JSON.parseObject(result.getString("data"));
        assertNotNull(data.getString("token"));
        assertEquals("JP", data.getString("language"));
        JSONObject initMsg = data.getJSONObject("initMsg");
        // initMsg reports the host package as bundleId, along with the SDK version string and a
        // device id.
        assertEquals(activity.getPackageName(), initMsg.getString("bundleId"));
        assertEquals("1.5.3", initMsg.getString("sdkVersion"));
        assertNotNull(initMsg.getString("deviceId"));
    }

    @Test
    public void verifyInitWithoutLivingTypeIsAParameterError() {
        module.Init();
        JSONObject result = module.verifyInit(JSON.parseObject("{\"language\":\"CN\"}"));

        // A request without livingType is a parameter error, with a message naming the missing
        // field.
        assertEquals("ELD_PARAME_ERROR", result.getString("code"));
        assertEquals("缺少livingType字段数据", result.getString("msg"));
    }

    @Test
    public void startLivingDetectAnswersOnceForTheToken() {
        String token = JSON.parseObject(verifyInit().getString("data")).getString("token");

        List<Object> answers = start("{\"token\":\"" + token + "\",\"cameraID\":\"REAR\"}");

        assertEquals(1, answers.size());
        JSONObject result = (JSONObject) answers.get(0);
        assertEquals("ELD_SUCCESS", result.getString("code"));
        assertEquals(token, result.getString("token"));
        // The camera option REAR is reported back as cameraId "0".
        assertEquals("0", JSON.parseObject(result.getString("data")).getString("cameraId"));
        assertNotNull(result.getString("msg"));
    }

    @Test
    public void startLivingDetectNeedsATokenAndAnInitialisedPage() {
        // Before verifyInit the module answers with the please-initialise message. After it, a
        // missing token gives exactly one parameter-error answer.
        List<Object> noInit = start("{\"token\":\"t\"}");
        assertEquals("请先执行初始化", ((JSONObject) noInit.get(0)).getString("msg"));

        verifyInit();
        List<Object> noToken = start("{\"cameraID\":\"FRONT\"}");

        assertEquals(1, noToken.size());
        assertEquals("ELD_PARAME_ERROR", ((JSONObject) noToken.get(0)).getString("code"));
        assertEquals("传入token为空", ((JSONObject) noToken.get(0)).getString("msg"));
    }

    @Test
    public void getLivingDetectVideoAnswersForAnIssuedTokenOnly() {
        String token = JSON.parseObject(verifyInit().getString("data")).getString("token");

        JSONObject video = module.getLivingDetectVideo(JSON.parseObject("{\"token\":\"" + token + "\"}"));
        JSONObject other = module.getLivingDetectVideo(JSON.parseObject("{\"token\":\"not-issued\"}"));

        assertEquals("ELD_SUCCESS", video.getString("code"));
        // An issued token succeeds with empty data, while a token never issued fails with the
        // retrieval-failed message.
        assertEquals("", video.getString("data"));
        assertEquals("ELD_FAILED", other.getString("code"));
        assertEquals("获取失败", other.getString("msg"));
    }
}
