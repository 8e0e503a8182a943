// Stand-in for the liveness engine (com.valmeza.livingdetection.EsLivingDetectionManager, with its
// camera screen, native library and server): it opens sessions and answers for the tokens it
// issued. No camera is opened and no face is analysed: a detection on an issued token passes, and
// its recorded video is empty.
package com.valmeza.livingdetection;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.JNIUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class EsLivingDetectionManager {
    /** Set by Init(); before it the engine opens no session. */
    public static boolean initialized;
    private static final LivingViewStyle STYLE = new LivingViewStyle();
    /** The sessions opened, by token: what verifyInit answered as data. */
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    private final Activity activity;
    private boolean uploadLogFlag;

    public EsLivingDetectionManager(Activity activity) {
        this.activity = activity;
    }

    public static void Init() {
        initialized = true;
    }

    public static LivingViewStyle LivingViewStyleInstance() {
        return STYLE;
    }

    /** There is no server, so nothing is uploaded. */
    public void setUploadLogFlag(boolean flag) {
        uploadLogFlag = flag;
    }

    public EsLivingDetectResult verifyInit(int livingType) {
        return verifyInit(livingType, EsTitleLanguage.CN);
    }

    /** Opens a session; its data holds the token and the device description the native side reads. */
    public EsLivingDetectResult verifyInit(int livingType, EsTitleLanguage language) {
        if (!initialized) {
            return new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "Init() not called", null, null);
        }
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject();
        data.put("token", token);
        data.put("livingType", livingType);
        data.put("language", language.name());
        data.put("initMsg", JSON.parseObject(JNIUtil.getInitMsg(activity)));
        SESSIONS.put(token, data.toJSONString());
        return new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_SUCCESS, "verifyInit succeeded", data.toJSONString(), token);
    }

    /** Calls back once, later on the main thread, as the detection screen does when it closes. */
    public void startLivingDetect(String cameraId, String token, EsLivingDetectCallback callback) {
        String session = SESSIONS.get(token);
        EsLivingDetectResult result;
        if (session == null) {
            result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_FAILED, "token not issued", null, token);
        } else {
            JSONObject data = JSON.parseObject(session);
            data.put("cameraId", cameraId);
            result = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_SUCCESS, "detection passed", data.toJSONString(), token);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onFinish(result));
    }

    /** The recorded video (none is recorded: empty) of an issued token; null for any other. */
    public String getLivingDetectVideo(String token) {
        return SESSIONS.containsKey(token) ? "" : null;
    }

    /** The detection screen's colours and ring width; there is no screen that shows them. */
    public static class LivingViewStyle {
        private String textColor, progressBgColor, progressStaGradient, backGroundColor;
        private String progressEndGradient, progressColor;
        private int circleBackWidth;

        public void setTextColor(String v) { textColor = v; }
        public void setProgressBgColor(String v) { progressBgColor = v; }
        public void setProgressStaGradient(String v) { progressStaGradient = v; }
        public void setBackGroundColor(String v) { backGroundColor = v; }
        public void setProgressEndGradient(String v) { progressEndGradient = v; }
        public void setCircleBackWidth(int v) { circleBackWidth = v; }
        public void setProgressColor(String v) { progressColor = v; }
    }
}
