/*
 * Maps result codes returned by the network service onto the SDK's own integer result codes. The
 * enum pairs each known four-digit string code with a Chinese description. transferSOFResultVo
 * translates a NetResultVo in two steps: one switch turns the string code into a small flag, and a
 * second switch turns that flag into a ResultCodeConstant. It then packs the chosen code and
 * description into a new MKeyResultVo. An unrecognised code keeps its numeric value and the
 * network's own description, and a missing response becomes SAR_IN_DATA_ERR.
 */
package com.renlelio.mshield.sof.constant;

import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

/**
 * Each constant pairs a zero-padded four-digit network code with its description, and the codes
 * are kept as strings, so "0020" and "20" are different values. transferSOFResultVo matches on
 * string literals rather than on these constants, so adding a constant here does not by itself
 * make that code translatable.
 */
public enum NetResultConstant {
	/**
	 * 成功
	 */
	NET_OK("0000", "成功"),
	/**
	 * 网络参数错误
	 */
	NET_NET_PARAM_ERROR("0001", "网络参数错误"),
	/**
	 * 网络操作错误
	 */
	NET_NET_OPR_ERROR("0002", "网络操作错误"),

	/**
	 * 密码设备不存在
	 */
	NET_MKEY_NOT_EXISTS("0020", "移动软密码设备不存在"),
	/**
	 * 密码设备已停用
	 */
	NET_MKEY_LOCKED("0021", "移动软密码设备已停用"),
	/**
	 * 密码设备已注销
	 */
	NET_MKEY_REVOKED("0022", "移动软密码设备已注销"),

	/**
	 * 应用不存在
	 */
	NET_APPLICATION_NAME_NOT_EXISTS("0030", "应用不存在"),
	/**
	 * 应用已停用
	 */
	NET_APPLICATION_NAME_STOP("0031", "应用已停用"),
	/**
	 * 应用已注销
	 */
	NET_APPLICATION_NAME_CANLL("0032", "应用已注销"),
	/**
	 * 容器不存在
	 */
	NET_NET_CON_NOT_EXIST_ERROR("0040", "网络返回容器不存在"),
	/**
	 * 证书不存在
	 */
	NET_CERT_NOT_FOUNT("0050", "证书不存在"),
	/**
	 * 证书已冻结
	 */
	NET_CERT_LOCKED("0051", "证书已冻结"),
	/**
	 * 证书已吊销
	 */
	NET_CERT_REVOKED("0052", "证书已吊销"),
	/**
	 * 证书已过期
	 */
	NET_CERT_EXPIRED("0055", "证书已过期"),
	/**
	 * 证书未激活
	 */
	NET_CERT_NOT_ACTIVATE("0056", "证书未激活"),

	/**
	 * 网络校验证书HMAC失败
	 */
	NET_NET_CHECK_CERT_HMAC_ERROR("0100", "网络校验证书HMAC失败"),

	/**
	 * 用户不存在
	 */
	NET_BUSI_ACCOUNT_NOT_EXISTS("0160", "用户不存在"),
	/**
	 * 用户状态异常
	 */
	NET_NET_USER_STATUS_ERROR("0161", "用户状态异常"),
	/**
	 * 网络验签错误
	 */
	NET_NET_VERIFY_ERROR("0180", "网络验签失败"),
	/**
	 * 网络验PIN失败
	 */
	NET_NET_VERIFY_PIN_ERROR("0190", "网络验PIN失败"),
	/**
	 * 网络验证授权失败
	 */
	NET_NET_VERIFY_LISENSE_ERROR("0191", "license检验失败"),

	/**
	 * 网络系统错误
	 */
	NET_NET_SYSTEM_ERROR("9999", "网络返回系统异常"),


	/**
	 * 网络未添加白名单
	 */
	NET_NO_WHITE_LIST("0150", "未添加白名单"),

	/**
	 * 网络服务异常
	 */
	NET_NETWORK_ERROR("8005", "网络服务异常"),

	/**
	 * 导入设备加密证书失败
	 */
	IMPORTD_EVCERTIFI_CAT_EERROR("8004", "导入设备加密证书失败"),

	/**
	 * 响应参数错误
	 */
	NET_RESPONSE_PARAMS_ERROR("8003", "接口响应参数处理异常"),
	/**
	 * 参数添加失败
	 */
	NET_PARAM_ADD_FAILURE("8002", "接口请求参数添加失败"),

	/**
	 * 请求参数错误
	 */
	NET_REQUEST_PARAMS_ERROR("8001", "请求参数处理异常");

	/**
	 * Both fields are public and non-final, and each enum constant is a single shared instance. A
	 * write here, or through the setters, therefore changes that constant for every caller in the
	 * JVM.
	 */
	public String resultCode;
	public String resultDesc;

	NetResultConstant(String resultCode, String resultDesc) {
		this.resultCode = resultCode;
		this.resultDesc = resultDesc;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultDesc() {
		return resultDesc;
	}

	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}

	/**
	 * Unless parsing the code throws, this returns a new MKeyResultVo. Example: a response with
	 * code "0180" gets flag 18 and comes back with SAR_NET_VERIFY_ERROR's code 0x0A000052
	 * (167772242) and its description "网络验签失败".
	 */
	public static MKeyResultVo transferSOFResultVo(NetResultVo vo) {
		MKeyResultVo result = null;
		String resultDesc = "";
		String resultCode = "";
		int sofResultCode = 0;
		String sofResultDesc = "";
		// The value -1 marks a code that the first switch does not list, and it sends that code to
		// the default branch of the second switch.
		int flag = -1;
		// A null response and an empty result code both take the else branch, while any other
		// code, even an unknown one, is translated below.
		if (vo != null && !ParamChecker.isEmpty(vo.getResultCode())) {
			Logger.info(NetResultConstant.class.getName(), "1NetResultConstant_transferSOFResultVo_NetResult  Code : " + vo.getResultCode() + "  Msg : " + vo.getResultMsg());
			// 网络返回数据正常的情况
			resultCode = vo.getResultCode();
			result = new MKeyResultVo();
			// This parse runs before either switch, so a non-numeric code such as "abc" throws
			// NumberFormatException here and no result is returned. Leading zeros are lost, so
			// "0123" becomes 123.
			int netCode = Integer.parseInt(resultCode);
			// Only the default branch uses this text. For code "0123" it is the network
			// description followed by "，参考码：0123", which keeps the zero-padded code for reference.
			resultDesc = vo.getResultDesc() + "，参考码：" + resultCode;
			// Only the 23 codes listed here are recognised. Any other code, including 8001 to 8005
			// declared in this enum, leaves flag at -1.
			switch (resultCode) {
				//成功
				case "0000":
					flag = 0;
					break;
				//网络参数错误
				case "0001":
					flag = 1;
					break;
				//网络操作错误
				case "0002":
					flag = 2;
					break;
				//移动密钥设备不存在
				case "0020":
					flag = 3;
					break;
				//移动密钥设备已停用
				case "0021":
					flag = 4;
					break;
				//移动密钥设备已注销
				case "0022":
					flag = 5;
					break;
				//应用不存在
				case "0030":
					flag = 6;
					break;
				//应用已停用
				case "0031":
					flag = 7;
					break;
				//应用已注销
				case "0032":
					flag = 8;
					break;
				//容器不存在
				case "0040":
					flag = 9;
					break;
				//证书不存在
				case "0050":
					flag = 10;
					break;
				//证书已冻结
				case "0051":
					flag = 11;
					break;
				//证书已吊销
				case "0052":
					flag = 12;
					break;
				//证书已过期
				case "0055":
					flag = 13;
					break;
				//证书未激活
				case "0056":
					flag = 14;
					break;
				//网络校验证书HMAC失败
				case "0100":
					flag = 15;
					break;
				//用户不存在
				case "0160":
					flag = 16;
					break;
				//用户状态异常
				case "0161":
					flag = 17;
					break;
				//网络验签失败
				case "0180":
					flag = 18;
					break;
				//网络验PIN失败
				case "0190":
					flag = 19;
					break;
				//验证授权失败
				case "0191":
					flag = 20;
					break;
				//网络未添加白名单
				case "0150":
					flag = 21;
					break;
				//系统错误
				case "9999":
					flag = 22;
					break;
				default:
					break;
			}

			// 处理返回
			switch (flag) {
				//成功
				case 0:
					// For known codes the description comes from ResultCodeConstant, not from the
					// network response, so the network's message text and reference code are not
					// passed on.
					sofResultCode = ResultCodeConstant.SAR_OK.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
					break;
				//网络参数
				case 1:
					sofResultCode = ResultCodeConstant.SAR_NET_PARAM_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_PARAM_ERROR.getResultDesc();
					break;
				//网络操作错误
				case 2:
					sofResultCode = ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc();
					break;
				//密码设备不存在
				case 3:
					sofResultCode = ResultCodeConstant.SAR_MKEY_NOT_EXISTS.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_MKEY_NOT_EXISTS.getResultDesc();
					break;
				//密码设备已停用
				case 4:
					sofResultCode = ResultCodeConstant.SAR_MKEY_LOCKED.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_MKEY_LOCKED.getResultDesc();
					break;
				//密码设备已注销
				case 5:
					sofResultCode = ResultCodeConstant.SAR_MKEY_REVOKED.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_MKEY_REVOKED.getResultDesc();
					break;
				//应用不存在
				case 6:
					sofResultCode = ResultCodeConstant.SAR_APPLICATION_NAME_NOT_EXISTS.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_APPLICATION_NAME_NOT_EXISTS.getResultDesc();
					break;
				//应用已停用
				case 7:
					sofResultCode = ResultCodeConstant.SAR_APPLICATION_NAME_STOP.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_APPLICATION_NAME_STOP.getResultDesc();
					break;
				//应用已注销
				case 8:
					sofResultCode = ResultCodeConstant.SAR_APPLICATION_NAME_CANLL.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_APPLICATION_NAME_CANLL.getResultDesc();
					break;
				//容器不存在
				case 9:
					sofResultCode = ResultCodeConstant.SAR_NET_CON_NOT_EXIST_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_CON_NOT_EXIST_ERROR.getResultDesc();
					break;
				//证书不存在
				case 10:
					sofResultCode = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultDesc();
					break;
				//证书已冻结
				case 11:
					sofResultCode = ResultCodeConstant.SAR_CERT_LOCKED.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_CERT_LOCKED.getResultDesc();
					break;
				//证书已吊销
				case 12:
					sofResultCode = ResultCodeConstant.SAR_CERT_REVOKED.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_CERT_REVOKED.getResultDesc();
					break;
				//证书已过期
				case 13:
					sofResultCode = ResultCodeConstant.SAR_CERT_EXPIRED.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_CERT_EXPIRED.getResultDesc();
					break;
				//证书未激活
				case 14:
					sofResultCode = ResultCodeConstant.SAR_CERT_NOT_ACTIVATE.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_CERT_NOT_ACTIVATE.getResultDesc();
					break;
				//网络校验证书HMAC失败
				case 15:
					sofResultCode = ResultCodeConstant.SAR_NET_CHECK_CERT_HMAC_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_CHECK_CERT_HMAC_ERROR.getResultDesc();
					break;
				//用户不存在
				case 16:
					sofResultCode = ResultCodeConstant.SAR_BUSI_ACCOUNT_NOT_EXISTS.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_BUSI_ACCOUNT_NOT_EXISTS.getResultDesc();
					break;
				//用户状态异常
				case 17:
					sofResultCode = ResultCodeConstant.SAR_NET_USER_STATUS_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_USER_STATUS_ERROR.getResultDesc();
					break;
				//网络验签失败
				case 18:
					sofResultCode = ResultCodeConstant.SAR_NET_VERIFY_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_VERIFY_ERROR.getResultDesc();
					break;
				//网络验PIN失败
				case 19:
					sofResultCode = ResultCodeConstant.SAR_NET_VERIFY_PIN_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_VERIFY_PIN_ERROR.getResultDesc();
					break;
				//网络授权失败
				case 20:
					sofResultCode = ResultCodeConstant.SAR_NET_VERIFY_LISENSE_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_VERIFY_LISENSE_ERROR.getResultDesc();
					break;
				//网络未添加白名单
				case 21:
					// The whitelist case maps to a constant without the SAR_ prefix:
					// ResultCodeConstant.NET_NO_WHITE_LIST, code 0x0A000060.
					sofResultCode = ResultCodeConstant.NET_NO_WHITE_LIST.getResultCode();
					sofResultDesc = ResultCodeConstant.NET_NO_WHITE_LIST.getResultDesc();
					break;
				//系统错误
				case 22:
					sofResultCode = ResultCodeConstant.SAR_NET_SYSTEM_ERROR.getResultCode();
					sofResultDesc = ResultCodeConstant.SAR_NET_SYSTEM_ERROR.getResultDesc();
					break;
				//未知返回码，沿用网络返回的码值和描述
				default:
					// An unknown code passes through as its decimal value, together with the
					// description built above. For "0123" the caller sees 123 and the network text
					// with the reference code appended.
					sofResultCode = netCode;
					sofResultDesc = resultDesc;
					break;
			}
			// The code is set inside this branch because the else branch sets its own. The
			// description is set once, after the if, for both branches.
			result.setResultCode(sofResultCode);
		} else {
			// 网络未返回数据的情况
			result = new MKeyResultVo();
			result.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode());
			sofResultDesc = ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc();
		}
		result.setResultDesc(sofResultDesc);
		return result;
	}
}
