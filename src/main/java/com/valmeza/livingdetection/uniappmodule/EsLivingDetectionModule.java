/*
 * Weex module that lets JavaScript run living detection through EsLivingDetectionManager.
 * verifyInit applies optional view-style options, builds a manager from the instance's Activity,
 * runs its init and returns code, msg and data as JSON. startLivingDetect and getLivingDetectVideo
 * both need that manager plus a caller-supplied token. verifyInit must therefore get as far as
 * creating the manager first, or those calls answer ELD_FAILED. Most failures come back as result
 * objects rather than exceptions.
 */
package com.valmeza.livingdetection.uniappmodule;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsTitleLanguage;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.util.StringUtil;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class EsLivingDetectionModule extends WXModule {
    /**
     * Shared by the calls on this module instance. It stays null until verifyInit reaches
     * construction, and each later verifyInit replaces it.
     */
    EsLivingDetectionManager manager;

    String TAG = "EsLivingDetectionModule";

    /**
     * Errors from the static init are only logged at debug level and swallowed, so JavaScript gets
     * no sign of failure.
     */
    @JSMethod(uiThread = false)
    public void Init() {
        MyLog.info("EsLivingDetectionManager.Init()");
        try {
            EsLivingDetectionManager.Init();
        }catch (Exception e){
            MyLog.debug(e.getMessage());
        }

    }

    /**
     *
     * @param options
     * livingType:活体检测类型(必传，否则返回ELD_PARAME_ERROR)
     * @return
     * code:返回的结果码
     * msg:返回的消息
     * data:返回的数据
     */
    @JSMethod(uiThread = false)
    public JSONObject verifyInit(JSONObject options) {
        // This runs before the try block, so a null options argument throws to the caller instead
        // of returning an ELD_EXCEPTION result.
        MyLog.info("verifyInit options:" + options.toJSONString());

        JSONObject result = new JSONObject();

        try {
            if(!options.containsKey("livingType")){
                result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.name());
                result.put("msg", "缺少livingType字段数据");
            }else{
                // A conversion failure here throws and is reported through the catch as
                // ELD_EXCEPTION.
                int livingType = options.getIntValue("livingType");

                //设置样式
                if(options.containsKey("textColor")){
                    // Each style key is applied only when present; keys left out are not reset by
                    // this call.
                    EsLivingDetectionManager.LivingViewStyleInstance().setTextColor(options.getString("textColor"));
                }

                if(options.containsKey("progressBgColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressBgColor(options.getString("progressBgColor"));
                }

                if(options.containsKey("progressStaGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressStaGradient(options.getString("progressStaGradient"));
                }

                if(options.containsKey("backGroundColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setBackGroundColor(options.getString("backGroundColor"));
                }

                if(options.containsKey("progressEndGradient")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressEndGradient(options.getString("progressEndGradient"));
                }

                if(options.containsKey("circleBackWidth")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setCircleBackWidth(options.getInteger("circleBackWidth"));
                }

                if(options.containsKey("progressColor")){
                    EsLivingDetectionManager.LivingViewStyleInstance().setProgressColor(options.getString("progressColor"));
                }

                // If the context is not an Activity, the cast throws before the assignment. Any
                // previous manager is then kept and the result is ELD_EXCEPTION.
                manager = new EsLivingDetectionManager((Activity)mWXSDKInstance.getContext());

                // This is null when the key is missing, and in that case the manager's own flag is
                // left untouched.
                Boolean uploadLogOnError =options.getBoolean("uploadLogOnError");
                if(uploadLogOnError != null)
                {
                    manager.setUploadLogFlag(uploadLogOnError);
                }

                EsLivingDetectResult ret = null;
                // Language matching ignores case: "jp" gives JP, while blank, "CN" or anything
                // else such as "EN" gives CN. With no language key at all, the single-argument
                // overload is used.
                if(options.containsKey("language")) {
                    String language = options.getString("language");
                    if(StringUtil.isBlank(language)){
                        ret = manager.verifyInit(livingType, EsTitleLanguage.CN);
                    }else{
                        if("CN".equalsIgnoreCase(language)){
                            ret = manager.verifyInit(livingType, EsTitleLanguage.CN);
                        }else if("JP".equalsIgnoreCase(language)){
                            ret = manager.verifyInit(livingType, EsTitleLanguage.JP);
                        }else{
                            ret = manager.verifyInit(livingType, EsTitleLanguage.CN);
                        }
                    }
                }else{
                    ret = manager.verifyInit(livingType);
                }

                // The manager's result is copied field by field into the reply.
                result.put("code", ret.getCode().toString());
                result.put("msg", ret.getMsg());
                result.put("data", ret.getData());
            }

        } catch(Exception e) {
            result.put("code", EsLivingDetectErrorCode.ELD_EXCEPTION.name());
            result.put("msg", e.getMessage());
        }

        MyLog.info("verifyInit result: " + result.toJSONString());
        return result;
    }

    /**
     *
     * @param options
     * token:由调用方传入VerifyInit成功后生成的token
     *
     * cameraID:“FRONT”，前置；“REAR”，后置
     *
     * @param jsCallback
     * @return
     * code:结果码
     * msg:返回结果
     * data:返回的数据
     * token:返回请求的token
     */
    @JSMethod(uiThread = true)
    public void startLivingDetect(JSONObject options, JSCallback jsCallback) {
        MyLog.info("startLivingDetect options: " + options.toJSONString());

        JSONObject result = new JSONObject();

        // Each early exit invokes the callback once and returns, so the manager is never started.
        // A missing token is checked before a missing manager.
        String token  = options.getString("token");
        if(token == null) {
            result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
            result.put("msg", "传入token为空");
            jsCallback.invoke(result);
            return;
        }

        if(manager == null){
            result.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
            result.put("msg", "请先执行初始化");
            jsCallback.invoke(result);
            return;
        }

        String cameraID  = options.getString("cameraID");

        // Camera code: only "REAR" gives "0", while "FRONT", any other text or no cameraID gives
        // "1".
        String uiCameraID = "1";
        if(cameraID != null) {
            if(!cameraID.equals("FRONT") && cameraID.equals("REAR"))
                uiCameraID = "0";
            else
                uiCameraID = "1";
        }

        // The result object is captured here and filled only when onFinish runs, including the
        // token the manager returns.
        manager.startLivingDetect(uiCameraID, token, new EsLivingDetectCallback() {
           @Override
           public void onFinish(EsLivingDetectResult returnValue) {
               result.put("code", returnValue.getCode().toString());
               result.put("msg", returnValue.getMsg());
               result.put("data", returnValue.getData());
               result.put("token", returnValue.getToken());
               MyLog.info("startLivingDetect result: " + result.toJSONString());
               jsCallback.invoke(result);
           }
       });
    }

    /**
     *
     * @param options
     * token:VerifyInit获取的token
     * @return
     * code:返回的结果码
     * msg:返回的消息
     * data:返回的数据
     */
    @JSMethod(uiThread = false)
    public JSONObject getLivingDetectVideo(JSONObject options) {
        JSONObject result = new JSONObject();

        try {
            String token  = options.getString("token");

            if (token == null) {
                result.put("code", EsLivingDetectErrorCode.ELD_PARAME_ERROR.toString());
                result.put("msg", "传入token为空");
            } else if (manager == null) {
                result.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                result.put("msg", "请先执行初始化");
            } else {
                String data = manager.getLivingDetectVideo(token);
                // A null video string counts as failure; otherwise the string is passed back
                // unchanged as data.
                if (data == null) {
                    result.put("code", EsLivingDetectErrorCode.ELD_FAILED.toString());
                    result.put("msg", "获取失败");
                } else {
                    result.put("code", EsLivingDetectErrorCode.ELD_SUCCESS.toString());
                    result.put("msg", "获取成功");

                    result.put("data", data);
                }
            }
        }catch (Exception e){
            // Unlike verifyInit, failures here also print the stack trace before being reported as
            // ELD_EXCEPTION.
            e.printStackTrace();
            result.put("code", EsLivingDetectErrorCode.ELD_EXCEPTION.toString());
            result.put("msg", e.getMessage());
        }
        MyLog.info("verifyInit result: " + result.toJSONString());
        return result;

    }
}
