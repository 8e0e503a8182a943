/*
 * Static helpers for callers that need device data. One returns the device identifier. The other
 * gathers the SDK version, OS version, model, app name, package name, device identifier and a root
 * flag into an InitMsg and returns it as JSON.
 */
package com.valmeza.livingdetection.jni;

import android.content.Context;

import com.valmeza.livingdetection.bean.InitMsg;
import com.valmeza.livingdetection.device.DeviceUtil;

/**
 * Jni静态方法所在的类
 */
public class JNIUtil {

	/**
	 * 获取设备号方法
	 *
	 * @param context 上下文
	 * @return 设备号
	 */
	public static String getDeviceID(Context context) {
		return DeviceUtil.getDeviceId(context);
	}
	
	public static String getInitMsg(Context context) {
		InitMsg msg = new InitMsg();
		msg.setSdkVersion("1.5.3");
		msg.setOsVersion(DeviceUtil.getSystemVersion());
		msg.setDeviceModel(DeviceUtil.getModel());
		msg.setAppName(DeviceUtil.getAppName(context));
		msg.setBundleId(DeviceUtil.getPackageName(context));
		msg.setDeviceId(DeviceUtil.getDeviceId(context));
		// The root check is stored as the string "1" when rooted and "0" otherwise.
		msg.setIsRoot(String.valueOf(DeviceUtil.isDeviceRooted() ? 1 : 0));
		return msg.toJson();
	}

}
