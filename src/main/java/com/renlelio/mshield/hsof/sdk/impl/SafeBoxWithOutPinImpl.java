/*
 * Wraps a cached MKeyWithoutPin key store behind the SafeBoxWithOutPin interface and converts each
 * of its helper results into a CCITResultVo. HSOF_Initialize must run first: it sets the static
 * service base URL, initializes the key store for the user and app, checks the certificate for the
 * scene, and sets isInit. Almost every other HSOF_ method returns or reports SAR_NOT_INITIALIZE
 * until then; removeAllPin, removeUserPin, HSOF_DecMsg and HSOF_EncMsg skip that check. Each
 * operation looks up a scene-bound helper (certificate, signature, symmetric, asymmetric or PKCS7)
 * by userScene and copies result codes from the static ProcessCode. Synchronous methods return the
 * result, and methods taking a ResultCallBack report it through onResult.
 */
package com.renlelio.mshield.hsof.sdk.impl;

import android.content.Context;

import com.renlelio.SecureCredential.CoreComponent.SoftMethods;
import com.renlelio.mshield.hsof.util.AlgorithmUtil;
import com.renlelio.mshield.hsof.util.ApplyInfoConverter;
import com.renlelio.mshield.hsof.entity.CCITResultVo;
import com.renlelio.mshield.hsof.interfaces.ApplyInfo;
import com.renlelio.mshield.hsof.interfaces.EncKeyInfo;
import com.renlelio.mshield.hsof.interfaces.ResultCallBack;
import com.renlelio.mshield.hsof.sdk.SafeBoxWithOutPin;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithoutPin;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.certoper.CertOperWithoutPin;
import com.renlelio.mshield.sof.constant.ConfigManager;
import com.renlelio.mshield.sof.constant.ConstantPartOfConfig;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.ApplyCertResultVo;
import com.renlelio.mshield.sof.entity.AsymdencryptResultVo;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.DisEnvDataResultVo;
import com.renlelio.mshield.sof.entity.GenCSRResultVo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.SignResultVo;
import com.renlelio.mshield.sof.factory.MKeyFactory;
import com.renlelio.mshield.sof.interfaces.ApplyCertResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.AsymdencryptResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.DisEnvDataCallBack;
import com.renlelio.mshield.sof.interfaces.GenCSRResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.MKeyResultVoCallBack;
import com.renlelio.mshield.sof.interfaces.SignResultVoCallBack;
import com.renlelio.mshield.sof.mkey.MKeyWithoutPin;
import com.renlelio.mshield.sof.mkey.impl.MKeyWithoutPinImpl;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithoutPin;
import com.renlelio.mshield.sof.signature.SignatureWithoutPin;
import com.renlelio.mshield.sof.symmetric.SymmetricWithoutPin;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;

/**
 * 外层实现类，实现SafeBoxWithOutPin接口。
 */
public class SafeBoxWithOutPinImpl implements SafeBoxWithOutPin {

	/**
	 * The key store that every operation delegates to, fetched once from the factory cache in the
	 * constructor. removeAllPin and removeUserPin cast it to MKeyWithoutPinImpl, so any other
	 * MKeyWithoutPin implementation makes those two calls throw ClassCastException.
	 */
	public MKeyWithoutPin mKeyWithoutPin;

	/**
	 * Gate for almost every HSOF_ method. HSOF_Initialize resets it to false before any check, so
	 * a failed re-initialize disables an instance that was ready before.
	 */
	public boolean isInit = false;

	/**
	 * Each call replaces this with its own result object. A callback fills the object of the call
	 * that made it, held in a local, since a later call may have replaced this field by then.
	 */
	public CCITResultVo mCCITResultVo;
	/**
	 * Scene name stored by HSOF_Initialize before the URL check, so it is set even when initialize
	 * fails. It is the first argument of every helper lookup and of checkCert.
	 */
	public String userScene;

	/**
	 * Only obtains the key store. isInit stays false until HSOF_Initialize succeeds, so a new
	 * instance rejects operations until then.
	 */
	public SafeBoxWithOutPinImpl(Context context) {
		mKeyWithoutPin = MKeyFactory.getMKeyWithoutPinCacheInstance(context);
	}

	/**
	 * Initializes synchronously in three steps: set the base URL, call initialize with appId and
	 * userId, then call checkCert for the scene. The returned code is checkCert's when initialize
	 * returned SAR_OK, otherwise initialize's own code. For example, if initialize gives SAR_OK
	 * and checkCert gives any code other than SAR_UNKNOWN_ERR, isInit becomes true and checkCert's
	 * code and description are returned.
	 */
	@Override
	public CCITResultVo HSOF_Initialize(String userId, String appId,
			String userScene, boolean mKeyIV2, String url) {
		mCCITResultVo = new CCITResultVo();
		isInit = false;
		this.userScene = userScene;
		// Logs the native library version first, on every call, including calls later rejected for
		// a bad url.
		Logger.debug("soversion", SoftMethods.getInstance().GetSoVersion());
		// A null or empty url returns SAR_IN_DATA_ERR before the key store is touched, and
		// isInit stays false.
		if (null != url && url.length() > 0) {
			// Both URL fields are static, so the base path from the latest initialize applies
			// process-wide. For example, url "B" sets both to "B/mshield-box-inf".
			ConstantPartOfConfig.base_url = ConfigManager.INTERFACE_URL = url
					+ "/mshield-box-inf";
		} else {
			mCCITResultVo
					.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultCode());
			mCCITResultVo
					.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultDesc());
			return mCCITResultVo;
		}
		// appId goes first and userId second, which is the reverse of this method's parameter
		// order. mKeyIV2 is passed through unchanged.
		MKeyResultVo mKeyResultVo = mKeyWithoutPin.initialize(appId,
				userId, mKeyIV2);
		if (ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo
				.getResultCode()) {// 初始化SDK完成
			// 校验证书是否可用
			mKeyResultVo = mKeyWithoutPin.checkCert(userScene);
			// Only SAR_UNKNOWN_ERR from checkCert keeps the instance uninitialized. Any other
			// code, even a non-OK one, sets isInit and is returned to the caller as the result.
			if (mKeyResultVo.getResultCode() != ResultCodeConstant.SAR_UNKNOWN_ERR
					.getResultCode()) {// 证书正常
				isInit = true;
			}
		}
		// mKeyResultVo holds the checkCert result when that step ran, so a successful initialize
		// followed by an unknown-error certificate check returns the certificate check's code.
		mCCITResultVo.setResultCode(mKeyResultVo.getResultCode());
		mCCITResultVo.setResultMsg(mKeyResultVo.getResultDesc());
		return mCCITResultVo;
	}

	/**
	 * Reissues a certificate asynchronously. The not-initialized and missing-helper paths call
	 * onResult synchronously and then log. On success the method returns early, and the result
	 * arrives only when the certificate helper invokes the ApplyCertResultVoCallBack. applyInfo is
	 * dereferenced without a null check, so it must be non-null once initialized.
	 */
	@Override
	public void HSOF_ReissueCert(Context context, final ApplyInfo applyInfo,
			String algorithm, String authKey, int keyLen,
			boolean forcePinInput, String signCSR, String encCSR,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		// Collects log text for the synchronous failure paths only. The success path returns
		// before the final Logger.log.
		String msg = "";
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			msg = userScene + "    未初始化     " + isInit;
		} else {
			// pinEnabled is a static field, so this call's forcePinInput stays in effect for every
			// later operation until another call assigns it.
			PinStore.pinEnabled = forcePinInput;
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, algorithm, authKey,
							keyLen, true);
			// The code is copied from the static ProcessCode before the null check. When
			// getCertOperInstance returns null, the callback gets whatever code that lookup left
			// in ProcessCode.
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				// The callback writes into this call's own result object, captured here, and not
				// into the field.
				final CCITResultVo resultVo = mCCITResultVo;
				ApplyCertResultVoCallBack reissueCertResultVoCallBack = new ApplyCertResultVoCallBack() {
					@Override
					public void resultCallBack(ApplyCertResultVo reissueCertResultVo) {
						// The callback overwrites the provisional ProcessCode values with the
						// reissue result and adds both returned certificates before calling
						// onResult.
						resultVo.setResultCode(reissueCertResultVo.getResultCode());
						resultVo.setResultMsg(reissueCertResultVo.getResultDesc());
						resultVo.setSignCert(reissueCertResultVo.getSignCert());
						resultVo.setEncCert(reissueCertResultVo.getEncCert());
						callBack.onResult(resultVo);
					}
				};
				// isUser decides which converter and which helper method run. Both pass the fixed
				// arguments 0 and "" ahead of the two CSRs.
				if (applyInfo.isUser()) {
					certOperWithoutPin.reissueUserCert(context,
							ApplyInfoConverter.toUserInfo(applyInfo), 0,
							"", signCSR, encCSR, reissueCertResultVoCallBack);
				} else {
					certOperWithoutPin.reissueEnterpriseCert(context,
							ApplyInfoConverter.toEnterpriseInfo(applyInfo),
							0, "", signCSR, encCSR,
							reissueCertResultVoCallBack);
				}
				return;
			} else {
				callBack.onResult(mCCITResultVo);
				msg = userScene + "    certOperWithoutPin为null"
						+ mCCITResultVo.toString();
			}
		}
		Logger.log("HSOF_ReissueCert", msg);
	}

	/**
	 * Generates a CSR asynchronously, with the same gating and callback pattern as reissue. The
	 * lookup passes an empty authKey and true as the last argument, and only the CSR string is
	 * copied into the result.
	 */
	@Override
	public void HSOF_GenCSR(Context context, ApplyInfo applyInfo,
			String algorithm, int keyLen, boolean forcePinInput,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		String msg = "";
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			msg = userScene + "    未初始化     " + isInit;
		} else {
			PinStore.pinEnabled = forcePinInput;
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, algorithm, "", keyLen,
							true);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				GenCSRResultVoCallBack genCSRResultVoCallBack = new GenCSRResultVoCallBack() {
					@Override
					public void resultCallBack(
							GenCSRResultVo genCSRResultVo) {
						// The result code and message come from the CSR result. The certificate
						// fields of resultVo stay unset.
						resultVo.setResultCode(genCSRResultVo.getResultCode());
						resultVo.setResultMsg(genCSRResultVo.getResultDesc());
						resultVo.setCsr(genCSRResultVo.getCsr());
						callBack.onResult(resultVo);
					}
				};
				if (applyInfo.isUser()) {
					certOperWithoutPin.genUserCSR(context,
							ApplyInfoConverter.toUserInfo(applyInfo),
							genCSRResultVoCallBack);
				} else {
					certOperWithoutPin.genEnterpriseCSR(context,
							ApplyInfoConverter.toEnterpriseInfo(applyInfo),
							genCSRResultVoCallBack);
				}
				return;
			} else {
				callBack.onResult(mCCITResultVo);
				msg = "certOperWithoutPin为null" + mCCITResultVo.toString();
			}
		}
		Logger.log("HSOF_GenCSR", msg);
	}

	/**
	 * Applies for a certificate asynchronously, with the same structure as reissue but without
	 * CSRs. The result carries the sign and encryption certificates returned to the callback.
	 */
	@Override
	public void HSOF_ApplyCert(Context context, ApplyInfo applyInfo,
			String algorithm, String authKey, int keyLen,
			boolean dualCert, boolean forcePinInput,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		String msg = "";
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);

			msg = userScene + "    未初始化     " + isInit;
		} else {
			// Unlike reissue, which always passes true, apply passes the caller's dualCert as the
			// last getCertOperInstance argument.
			PinStore.pinEnabled = forcePinInput;
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, algorithm, authKey,
							keyLen, dualCert);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				ApplyCertResultVoCallBack applyCertResultVoCallBack = new ApplyCertResultVoCallBack() {
					@Override
					public void resultCallBack(
							ApplyCertResultVo applyCertResultVo) {
						resultVo.setResultCode(applyCertResultVo.getResultCode());
						resultVo.setResultMsg(applyCertResultVo.getResultDesc());
						resultVo.setSignCert(applyCertResultVo.getSignCert());
						resultVo.setEncCert(applyCertResultVo.getEncCert());
						callBack.onResult(resultVo);
					}
				};
				if (applyInfo.isUser()) {
					// The fixed 0 and "" arguments match the ones used for reissue.
					certOperWithoutPin.applyUserCert(context,
							ApplyInfoConverter.toUserInfo(applyInfo),
							0, "", applyCertResultVoCallBack);
				} else {
					certOperWithoutPin.applyEnterpriseCert(context,
							ApplyInfoConverter.toEnterpriseInfo(applyInfo),
							0, "", applyCertResultVoCallBack);
				}
				return;
			} else {
				callBack.onResult(mCCITResultVo);
				msg = userScene + "    certOperWithoutPin为null"
						+ mCCITResultVo.toString();
			}
		}
		Logger.log("HSOF_ApplyCert", msg);
	}

	/**
	 * Saves issued certificates asynchronously. The key length comes from keyLenOf(algorithm)
	 * rather than from the caller, and both holder branches pass the fixed padding name
	 * "NOPadding". holderType is checked only after a helper is found, so a bad holderType with no
	 * helper reports the lookup's ProcessCode instead of SAR_IN_DATA_ERR.
	 */
	@Override
	public void HSOF_SaveCert(Context context, String signCert,
			String encCert, EncKeyInfo encKeyInfo, String symAlgName,
			String algorithm, int holderType, boolean forcePinInput,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		String msg = "";
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			msg = userScene + "    未初始化     " + isInit;
		} else {
			PinStore.pinEnabled = forcePinInput;
			boolean hasEncKeyPair = false;
			// hasEncKeyPair is true only when encCert is non-empty and encKeyInfo is non-null.
			// It is passed as the last getCertOperInstance argument.
			if (!ParamChecker.isEmpty(encCert) && null != encKeyInfo) {// 有加密密钥对
				hasEncKeyPair = true;
			}
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, algorithm, "",
							ApplyInfoConverter.keyLenOf(algorithm),
							hasEncKeyPair);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				// holderType selects the holder: 2 saves an enterprise certificate, 1
				// a user certificate. Any other value reports SAR_IN_DATA_ERR through the
				// callback, and then the method returns.
				if (2 == holderType) {// 企业
					certOperWithoutPin.saveEntCert(context, signCert, encCert,
							ApplyInfoConverter.convertEncKeyInfo(encKeyInfo),
							symAlgName, "NOPadding",
							new MKeyResultVoCallBack() {
								@Override
								public void resultCallBack(
										MKeyResultVo mKeyResultVo) {
									// Only the code and description are copied. No certificate
									// data is returned for a save.
									resultVo
											.setResultCode(mKeyResultVo.getResultCode());
									resultVo
											.setResultMsg(mKeyResultVo.getResultDesc());
									
									callBack.onResult(resultVo);
								}
							});
				} else if (1 == holderType) {// 个人
					certOperWithoutPin.saveUserCert(context, signCert, encCert,
							ApplyInfoConverter.convertEncKeyInfo(encKeyInfo),
							symAlgName, "NOPadding",
							new MKeyResultVoCallBack() {
								@Override
								public void resultCallBack(
										MKeyResultVo mKeyResultVo) {
									resultVo
											.setResultCode(mKeyResultVo.getResultCode());
									resultVo
											.setResultMsg(mKeyResultVo.getResultDesc());
									callBack.onResult(resultVo);
								}
							});
				} else {
					// The invalid-holder case reports synchronously through the same object the
					// asynchronous branches would have filled.
					Logger.log("HSOF_SaveCert", "数据错误-" + holderType);
					mCCITResultVo
							.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
									.getResultCode());
					mCCITResultVo
							.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
									.getResultDesc());
					callBack.onResult(mCCITResultVo);
				}
				// Returns for all three holderType cases, so the trailing log line only records a
				// missing helper or a missing initialize.
				return;
			} else {
				callBack.onResult(mCCITResultVo);
				msg = "certOperWithoutPin为null" + mCCITResultVo.toString();
			}
		}
		Logger.log("HSOF_SaveCert", msg);
	}

	/**
	 * Extends the certificate by months, asynchronously. The helper lookup always uses "SM2_1"
	 * with key length 256 whatever certificate is installed, and passes "" to deferCert.
	 */
	@Override
	public void HSOF_DeferCert(Context context, String authKey,
			boolean forcePinInput, int months,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_DeferCert", userScene + "    未初始化     " + isInit);
		} else {
			PinStore.pinEnabled = forcePinInput;
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, "SM2_1", authKey,
							256, true);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				ApplyCertResultVoCallBack applyCertResultVoCallBack = new ApplyCertResultVoCallBack() {
					@Override
					public void resultCallBack(
							ApplyCertResultVo applyCertResultVo) {
						resultVo.setResultCode(applyCertResultVo.getResultCode());
						resultVo.setResultMsg(applyCertResultVo.getResultDesc());
						resultVo.setSignCert(applyCertResultVo.getSignCert());
						resultVo.setEncCert(applyCertResultVo.getEncCert());
						callBack.onResult(resultVo);
					}
				};
				certOperWithoutPin.deferCert(context, months, "",
						applyCertResultVoCallBack);
				return;
			} else {
				callBack.onResult(mCCITResultVo);
				Logger.log("HSOF_DeferCert", userScene
						+ "    certOperWithoutPin为null" + mCCITResultVo.toString());
			}
		}

	}

	/**
	 * Reads the sign certificate details synchronously. The code is copied from ProcessCode twice:
	 * once after the lookup and again after getCertInfo, so on success the returned code reflects
	 * getCertInfo's effect on ProcessCode. certInfo is set even if getCertInfo returned null.
	 */
	@Override
	public CCITResultVo HSOF_GetCertItemInfo() {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_GetCertItemInfo", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
				.getCertOperInstance(userScene, "SM2_1", "", 256, true);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != certOperWithoutPin) {
			CertInfo certInfo = certOperWithoutPin.getCertInfo();
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			mCCITResultVo.setCertInfo(certInfo);
		} else {
			Logger.log("HSOF_GetCertItemInfo", userScene
					+ "    certOperWithoutPin为null" + mCCITResultVo.toString());
		}
		return mCCITResultVo;
	}

	/**
	 * Same as HSOF_GetCertItemInfo but reads the encryption certificate through getEncCertInfo.
	 * Its log lines use the tag HSOF_GetCertItemInfo, so the two calls cannot be told apart by
	 * tag.
	 */
	@Override
	public CCITResultVo HSOF_GetEncCertItemInfo() {

		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_GetCertItemInfo", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
				.getCertOperInstance(userScene, "SM2_1", "", 256, true);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != certOperWithoutPin) {
			CertInfo certInfo = certOperWithoutPin.getEncCertInfo();
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			mCCITResultVo.setCertInfo(certInfo);
		} else {
			Logger.log("HSOF_GetCertItemInfo", userScene
					+ "    certOperWithoutPin为null" + mCCITResultVo.toString());
		}
		return mCCITResultVo;

	}

	/**
	 * Signs plain bytes asynchronously. AlgorithmUtil maps signAlg to the asymmetric algorithm for
	 * the lookup. The callback copies the signature into outData and the signer certificate into
	 * signCert.
	 */
	@Override
	public void HSOF_Signature(Context context, final byte[] plain,
			String signAlg, boolean forcePinInput, final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_Signature", userScene + "    未初始化     " + isInit);
		} else {
			PinStore.pinEnabled = forcePinInput;
			// The asymmetric algorithm is derived from signAlg by AlgorithmUtil and passed
			// together with signAlg itself.
			SignatureWithoutPin signatureWithoutPin = mKeyWithoutPin
					.getSignatureInstance(userScene,
							AlgorithmUtil.getAsymAlgorithm(signAlg),
							signAlg);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != signatureWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				SignResultVoCallBack signResultVoCallBack = new SignResultVoCallBack() {
					@Override
					public void resultCallBack(SignResultVo signResultVo) {
						// The result code here comes from the SignResultVo, unlike the PKCS7
						// variant, which reads ProcessCode in its callbacks.
						resultVo.setResultCode(signResultVo.getResultCode());
						resultVo.setResultMsg(signResultVo.getResultDesc());
						resultVo.setSignCert(signResultVo.getCert());
						resultVo.setOutData(signResultVo.getSignData());
						callBack.onResult(resultVo);
					}
				};
				signatureWithoutPin.signData(context, plain,
						signResultVoCallBack);
			} else {
				callBack.onResult(mCCITResultVo);
				Logger.log("HSOF_Signature", userScene
						+ "    signatureWithoutPin为null"
						+ mCCITResultVo.toString());
			}
		}
	}

	/**
	 * Produces a PKCS7 signature asynchronously. mode 0 calls signDataByP7 and mode 1 calls
	 * signDataByP7De. Any other mode is rejected only after the helper lookup and reports
	 * SAR_IN_DATA_ERR synchronously. Each failure path returns right after its onResult.
	 */
	@Override
	public void HSOF_SignatureP7(Context context, final byte[] plain,
			String signAlg, boolean forcePinInput, int mode,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_SignatureP7", userScene + "未初始化---" + isInit);
			return;
		}
		PinStore.pinEnabled = forcePinInput;
		// The static PIN flag is set before the null checks, so it changes even when the input is
		// rejected. Null plain, signAlg or context reports SAR_IN_DATA_ERR through the callback.
		if (null == plain || null == signAlg || null == context) {
			Logger.log("HSOF_SignatureP7", "输入数据错误---" + signAlg);
			mCCITResultVo
					.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultCode());
			mCCITResultVo
					.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultDesc());
			callBack.onResult(mCCITResultVo);
			return;
		}
		SignatureWithoutPin signatureWithoutPin = mKeyWithoutPin
				.getSignatureInstance(userScene,
						AlgorithmUtil.getAsymAlgorithm(signAlg), signAlg);
		if (null == signatureWithoutPin) {
			// ProcessCode is copied only on this failure path. The success path sets the codes
			// inside the callback.
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			Logger.log("HSOF_SignatureP7", "signatureWithoutPin为null---"
					+ mCCITResultVo.toString());
			callBack.onResult(mCCITResultVo);
			return;
		}
		final CCITResultVo resultVo = mCCITResultVo;
		if (0 == mode) {
			signatureWithoutPin.signDataByP7(context, plain,
					new SignResultVoCallBack() {
						@Override
						public void resultCallBack(SignResultVo signResultVo) {
							// The code is read from ProcessCode when the callback runs, not from
							// signResultVo, so it reflects whatever the signing step left there.
							resultVo.setResultCode(ProcessCode.resultCode);
							resultVo.setResultMsg(ProcessCode.resultDesc);
							resultVo.setOutData(signResultVo.getSignData());
							resultVo.setSignCert(signResultVo.getCert());
							callBack.onResult(resultVo);
						}
					});
		} else if (1 == mode) {
			signatureWithoutPin.signDataByP7De(context, plain,
					new SignResultVoCallBack() {
						@Override
						public void resultCallBack(SignResultVo signResultVo) {
							resultVo.setResultCode(ProcessCode.resultCode);
							resultVo.setResultMsg(ProcessCode.resultDesc);
							resultVo.setOutData(signResultVo.getSignData());
							resultVo.setSignCert(signResultVo.getCert());
							callBack.onResult(resultVo);
						}
					});
		} else {
			Logger.log("HSOF_SignatureP7", "输入数据错误---" + mode);
			mCCITResultVo
					.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultCode());
			mCCITResultVo
					.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultDesc());
			callBack.onResult(mCCITResultVo);
		}
	}

	/**
	 * Verifies a raw signature synchronously against base64Signature and base64Cert. verifyData's
	 * return value is not read, so the outcome reaches the caller only through ProcessCode, copied
	 * again after the call.
	 */
	@Override
	public CCITResultVo HSOF_VerSignature(byte[] plain, String algorithm,
			String base64Signature, String base64Cert) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_VerSignature", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		SignatureWithoutPin signatureWithoutPin = mKeyWithoutPin
				.getSignatureInstance(userScene,
						AlgorithmUtil.getAsymAlgorithm(algorithm), algorithm);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != signatureWithoutPin) {
			signatureWithoutPin.verifyData(base64Signature, plain, base64Cert);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		} else {
			Logger.log("HSOF_VerSignature", userScene
					+ "    signatureWithoutPin为null" + mCCITResultVo.toString());
		}

		return mCCITResultVo;
	}

	/**
	 * Encrypts plain with a session key built from sessionSymmKeySrc. The lookup passes both the
	 * mapped symmetric algorithm and the original name. encryptData runs only when
	 * importSessionKeyWithSrc returns true. On false, outData stays unset and the code still comes
	 * from ProcessCode, so callers must check the code rather than expect an error value.
	 */
	@Override
	public CCITResultVo HSOF_Encrypt(String algorithm, byte[] plain,
			byte[] sessionSymmKeySrc) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_Encrypt", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		SymmetricWithoutPin symmetricWithoutPin = mKeyWithoutPin
				.getSymmetricInstance(userScene,
						AlgorithmUtil.getSymmetricAlgorithm(algorithm), algorithm);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != symmetricWithoutPin) {
			if (symmetricWithoutPin.importSessionKeyWithSrc(sessionSymmKeySrc)) {
				mCCITResultVo.setOutData(symmetricWithoutPin.encryptData(plain));
			}
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		} else {
			Logger.log("HSOF_Encrypt", userScene
					+ "    symmetricWithoutPin为null" + mCCITResultVo.toString());
		}

		return mCCITResultVo;

	}

	/**
	 * Mirror of HSOF_Encrypt for a String cipher. The plain bytes go into outByteData, not
	 * outData, and only when the session key import succeeds.
	 */
	@Override
	public CCITResultVo HSOF_Decrypt(String algorithm, String cipher,
			byte[] sessionSymmKeySrc) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_Decrypt", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		SymmetricWithoutPin symmetricWithoutPin = mKeyWithoutPin
				.getSymmetricInstance(userScene,
						AlgorithmUtil.getSymmetricAlgorithm(algorithm), algorithm);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != symmetricWithoutPin) {
			if (symmetricWithoutPin.importSessionKeyWithSrc(sessionSymmKeySrc)) {
				mCCITResultVo
						.setOutByteData(symmetricWithoutPin.decryptData(cipher));
			}
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		} else {
			Logger.log("HSOF_Decrypt", userScene
					+ "    symmetricWithoutPin为null" + mCCITResultVo.toString());
		}
		return mCCITResultVo;

	}

	/**
	 * Deletes the stored key. The result code is whatever ProcessCode holds afterwards. isInit is
	 * left true, so later calls still pass the gate.
	 */
	@Override
	public CCITResultVo HSOF_DeleteKey() {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_DeleteKey", userScene + "    未初始化     " + isInit);

		} else {
			mKeyWithoutPin.deleteKey();
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		}
		return mCCITResultVo;
	}

	/**
	 * Exports one certificate synchronously: certKind 1 the sign certificate into signCert, 2 the
	 * exchange certificate into encCert. Any other value yields SAR_NOT_SUPPORT_YET_ERR, not
	 * SAR_IN_DATA_ERR. The kind is checked only after the fixed SM2_1 helper lookup succeeds.
	 */
	@Override
	public CCITResultVo HSOF_ExportUserCert(int certKind) {
		CertOperWithoutPin certOperWithoutPin = null;
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_ExportUserCert", userScene + "    未初始化     "
					+ isInit);

		} else {
			// Export always looks up the fixed algorithm "SM2_1" with key length 256.
			certOperWithoutPin = mKeyWithoutPin.getCertOperInstance(userScene,
					"SM2_1", "", 256, true);
			if (null != certOperWithoutPin) {
				if (1 == certKind) {// 签名证书
					mCCITResultVo.setSignCert(certOperWithoutPin.exportUserCert());
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				} else if (2 == certKind) {// 加密证书
					mCCITResultVo.setEncCert(certOperWithoutPin.exportExChangeUserCert());
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				} else {
					Logger.log("HSOF_ExportUserCert", "数据错误-" + certKind);
					mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR
							.getResultCode());
					mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR
							.getResultDesc());
				}
			} else {
				Logger.log("HSOF_ExportUserCert", "certOperWithoutPin为null "
						+ ProcessCode.resultCode + "  "
						+ ProcessCode.resultDesc);
				mCCITResultVo.setResultCode(ProcessCode.resultCode);
				mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			}
		}
		return mCCITResultVo;
	}

	/**
	 * Encrypts plain with the public key of this store's own exchange certificate. The helper
	 * lookup uses the caller's algorithm with key length from keyLenOf.
	 */
	@Override
	public CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());

			Logger.log("HSOF_AsymEncrypt", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}

		CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
				.getCertOperInstance(userScene, algorithm, "",
						ApplyInfoConverter.keyLenOf(algorithm), true);
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		if (null != certOperWithoutPin) {
			// This overload always encrypts to this key store's own exchange certificate, fetched
			// with the given algorithm.
			String encCert = certOperWithoutPin.exportExChangeUserCert();
			// A null asymmetric helper leaves outData unset. The code below is still copied from
			// ProcessCode, as with the encrypt path.
			AsymmetricWithoutPin asymmetricWithoutPin = mKeyWithoutPin
					.getAsymmetricInstance(userScene, algorithm);
			if (null != asymmetricWithoutPin) {
				mCCITResultVo.setOutData(asymmetricWithoutPin.pubKeyEncrypt(
						encCert, plain));
			} else {
				Logger.log(
						"HSOF_AsymEncrypt",
						userScene + "    asymmetricWithoutPin为null"
								+ ProcessCode.resultCode + "  "
								+ ProcessCode.resultDesc);
			}
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		} else {
			Logger.log("HSOF_AsymEncrypt", userScene + "    certOperWithoutPin为null"
					+ ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
		}
		return mCCITResultVo;
	}

	/**
	 * Decrypts base64Cipher with the private key, asynchronously. The plain bytes go into
	 * outByteData in the callback. A missing helper reports ProcessCode synchronously and returns.
	 */
	@Override
	public void HSOF_AsymDecrypt(Context context, String algorithm,
			String base64Cipher, boolean forcePinInput, final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_AsymDecrypt", userScene + "    未初始化     " + isInit);
		} else {
			PinStore.pinEnabled = forcePinInput;
			AsymmetricWithoutPin asymmetricWithoutPin = mKeyWithoutPin
					.getAsymmetricInstance(userScene, algorithm);
			if (null == asymmetricWithoutPin) {
				mCCITResultVo.setResultCode(ProcessCode.resultCode);
				mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				callBack.onResult(mCCITResultVo);
				Logger.log("HSOF_AsymDecrypt", userScene
						+ "    asymmetricWithoutPin为null"
						+ ProcessCode.resultCode + "  " + ProcessCode.resultDesc);
				return;
			}
			final CCITResultVo resultVo = mCCITResultVo;
			asymmetricWithoutPin.priKeyDecrypt(context, base64Cipher,
					new AsymdencryptResultVoCallBack() {
						@Override
						public void resultCallBack(
								AsymdencryptResultVo asymdencryptResultVo) {
							resultVo.setResultCode(asymdencryptResultVo
									.getResultCode());
							resultVo.setResultMsg(asymdencryptResultVo
									.getResultDesc());
							resultVo.setOutByteData(asymdencryptResultVo
									.getOutData());
							callBack.onResult(resultVo);
						}

					});
		}
	}

	/**
	 * Encrypts to a certificate supplied by the caller and skips the certificate helper used by
	 * the two-argument overload. The code and message come from ProcessCode on both branches. The
	 * not-initialized log line appends cert.
	 */
	@Override
	public CCITResultVo HSOF_AsymEncrypt(byte[] plain, String algorithm, String cert){
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_AsymEncrypt", userScene + "    未初始化     " + isInit + cert);
			return mCCITResultVo;
		}

		AsymmetricWithoutPin asymmetricWithoutPin = mKeyWithoutPin
				.getAsymmetricInstance(userScene, algorithm);
		if (null != asymmetricWithoutPin) {
			mCCITResultVo.setOutData(asymmetricWithoutPin.pubKeyEncrypt(cert,
					plain));
		} else {
			Logger.log("HSOF_AsymEncrypt",
					userScene + "    asymmetricWithoutPin为null"
							+ ProcessCode.resultCode + "  "
							+ ProcessCode.resultDesc);
		}
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		return mCCITResultVo;
	}

	/**
	 * Opens a PKCS7 envelope asynchronously. On success the callback puts the recovered data into
	 * outData. Null input, a null userScene and a missing PKCS7 helper all report synchronously.
	 */
	@Override
	public void HSOF_DisEnvData(String algorithm, final Context context,
			String p7Data, final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_DisEnvData", userScene + "未初始化---" + isInit);

		} else {
			// algorithm, context, p7Data and the userScene stored by initialize must all be
			// non-null. Otherwise SAR_IN_DATA_ERR is reported through the callback.
			if (null == algorithm || null == context || null == p7Data
					|| null == userScene) {
				Logger.log("HSOF_DisEnvData", "数据错误-" + algorithm + ","
						+ p7Data);
				mCCITResultVo
						.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
								.getResultCode());
				mCCITResultVo
						.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
								.getResultDesc());
				callBack.onResult(mCCITResultVo);
			} else {
				PKCS7WithoutPin pkcs7WithoutPin = mKeyWithoutPin
						.getPKCS7Instance(userScene, algorithm);
				if (null != pkcs7WithoutPin) {
					final CCITResultVo resultVo = mCCITResultVo;
					pkcs7WithoutPin.disEnvData(context, p7Data,
							new DisEnvDataCallBack() {
								@Override
								public void resultCallBack(
										DisEnvDataResultVo disEnvDataResultVo) {
									resultVo
											.setResultCode(disEnvDataResultVo.getResultCode());
									resultVo
											.setResultMsg(disEnvDataResultVo.getResultDesc());
									resultVo.setOutData(disEnvDataResultVo
											.getData());
									callBack.onResult(resultVo);

								}
							});
				} else {
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
					Logger.log("HSOF_DisEnvData", "pkcs7Instance为null---"
							+ mCCITResultVo.toString());
					callBack.onResult(mCCITResultVo);

				}
			}
		}

	}

	/**
	 * Updates the certificate asynchronously with the caller's algorithm, key length and authKey,
	 * passing the fixed 0 and "" to updateCert. The callback returns the new sign and encryption
	 * certificates.
	 */
	@Override
	public void HSOF_UpdateCert(Context context, String algorithm,
			int keyLen, String authKey, boolean forcePinInput,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_UpdateCert", userScene + "    未初始化     " + isInit);
		} else {
			PinStore.pinEnabled = forcePinInput;
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, algorithm, authKey,
							keyLen, true);
			mCCITResultVo.setResultCode(ProcessCode.resultCode);
			mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
			if (null != certOperWithoutPin) {
				final CCITResultVo resultVo = mCCITResultVo;
				ApplyCertResultVoCallBack applyCertResultVoCallBack = new ApplyCertResultVoCallBack() {
					@Override
					public void resultCallBack(
							ApplyCertResultVo applyCertResultVo) {
						resultVo.setResultCode(applyCertResultVo.getResultCode());
						resultVo.setResultMsg(applyCertResultVo
								.getResultDesc());
						resultVo.setSignCert(applyCertResultVo.getSignCert());
						resultVo.setEncCert(applyCertResultVo.getEncCert());
						callBack.onResult(resultVo);
					}
				};
				certOperWithoutPin.updateCert(context, 0, "",
						applyCertResultVoCallBack);
			} else {
				callBack.onResult(mCCITResultVo);
				Logger.log("HSOF_UpdateCert", userScene
						+ "    certOperWithoutPin为null" + mCCITResultVo.toString());
			}
		}
	}

	/**
	 * Clears all stored PINs without checking isInit and returns the helper's boolean as is.
	 */
	@Override
	public boolean removeAllPin() {
		return ((MKeyWithoutPinImpl) mKeyWithoutPin).clearAllPin();
	}



	/**
	 * Clears only the user PIN, also without the isInit gate.
	 */
	@Override
	public boolean removeUserPin() {
		return ((MKeyWithoutPinImpl) mKeyWithoutPin).clearUserPin();
	}

	/**
	 * Sets the certificate status synchronously. certStatus must be 1, 2 or 3, and userScene and
	 * authKey non-null. For example, certStatus 4 returns SAR_IN_DATA_ERR without any helper
	 * lookup. On success the code comes from the returned MKeyResultVo rather than from
	 * ProcessCode.
	 */
	@Override
	public CCITResultVo HSOF_UpdateCertStatus(String authKey, int certStatus) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_UpdateCertStatus", userScene + "未初始化---" + isInit);
			return mCCITResultVo;
		}
		if (null == userScene || null == authKey
				|| (1 != certStatus && 2 != certStatus && 3 != certStatus)) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
					.getResultDesc());
			Logger.log("HSOF_UpdateCertStatus", "数据错误---" + authKey + "," + certStatus);
		} else {
			CertOperWithoutPin certOperWithoutPin = mKeyWithoutPin
					.getCertOperInstance(userScene, "SM2_1", authKey,
							256, true);
			if (null != certOperWithoutPin) {
				MKeyResultVo mKeyResultVo = certOperWithoutPin.updateCertStatus(
						certStatus, "");
				mCCITResultVo.setResultCode(mKeyResultVo.getResultCode());
				mCCITResultVo.setResultMsg(mKeyResultVo.getResultDesc());
			} else {
				mCCITResultVo.setResultCode(ProcessCode.resultCode);
				mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				Logger.log("HSOF_UpdateCertStatus", "certoper为null---" + mCCITResultVo.toString());

			}
		}
		return mCCITResultVo;

	}

	/**
	 * Unlocks the PIN and reports whatever ProcessCode holds afterwards. unlockPIN's own result is
	 * not read.
	 */
	@Override
	public CCITResultVo HSOF_UnLockPin() {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_UnLockPin", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;

		}
		mKeyWithoutPin.unlockPIN();
		mCCITResultVo.setResultCode(ProcessCode.resultCode);
		mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
		return mCCITResultVo;
	}

	/**
	 * Verifies PKCS7 signed data synchronously. When the signature helper is null, the code copied
	 * from ProcessCode right after the lookup is returned.
	 */
	@Override
	public CCITResultVo HSOF_VerifyP7(byte[] plain, final String algorithm,
			String p7SignData, final int mode) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_VerifyP7", userScene + "未初始化---" + isInit);

		} else {
			if (null == algorithm || null == p7SignData) {
				Logger.log("HSOF_VerifyP7", "数据错误---" + algorithm + ","
						+ p7SignData);
				mCCITResultVo
						.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
								.getResultCode());
				mCCITResultVo
						.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
								.getResultDesc());
			} else {
				SignatureWithoutPin signatureWithoutPin = mKeyWithoutPin
						.getSignatureInstance(userScene,
								AlgorithmUtil.getAsymAlgorithm(algorithm),
								algorithm);
				mCCITResultVo.setResultCode(ProcessCode.resultCode);
				mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				if (null != signatureWithoutPin) {
					// mode 1 needs plain and calls verifyDataByP7De. mode 0 verifies p7SignData
					// alone. Other modes report SAR_IN_DATA_ERR.
					if (1 == mode) {
						if (null == plain) {
							mCCITResultVo
									.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
											.getResultCode());
							mCCITResultVo
									.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
											.getResultDesc());

							return mCCITResultVo;
						} else {
							signatureWithoutPin.verifyDataByP7De(
									p7SignData, plain);
						}
					} else if (mode == 0) {
						signatureWithoutPin.verifyDataByP7(p7SignData);
					} else {
						mCCITResultVo
								.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
										.getResultCode());
						mCCITResultVo
								.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
										.getResultDesc());
						return mCCITResultVo;
					}
					// The verify calls' return values are not read, so the outcome is the
					// ProcessCode left by verifyDataByP7De or verifyDataByP7.
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				}
			}

		}
		return mCCITResultVo;
	}

	/**
	 * Builds a PKCS7 envelope for recipientCert synchronously. All four inputs must be non-null.
	 * The null and non-null envData branches set the same code, and they differ only in whether
	 * outData is set, so a caller checks outData for the envelope.
	 */
	@Override
	public CCITResultVo HSOF_EnvData(String recipientCert, byte[] plain,
			String symAlgName, String algorithm) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			Logger.log("HSOF_EnvData", userScene + "    未初始化     " + isInit);
			return mCCITResultVo;
		}
		if (null == recipientCert || null == plain || null == symAlgName
				|| null == algorithm) {
			Logger.log("HSOF_EnvData", "数据错误-" + recipientCert + ","
					+ symAlgName + "," + algorithm);
			mCCITResultVo
					.setResultCode(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultCode());
			mCCITResultVo
					.setResultMsg(ResultCodeConstant.SAR_IN_DATA_ERR
							.getResultDesc());

		} else {
			PKCS7WithoutPin pkcs7WithoutPin = mKeyWithoutPin
					.getPKCS7Instance(userScene, algorithm);
			if (null != pkcs7WithoutPin) {
				// envData takes the recipient certificate, the symmetric algorithm name and the plain
				// bytes, and returns the envelope as a string.
				String envData = pkcs7WithoutPin.envData(recipientCert,
						symAlgName, plain);
				if (null != envData) {
					// On this path ProcessCode as left by envData is the only success signal.
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
					mCCITResultVo.setOutData(envData);
				} else {
					mCCITResultVo.setResultCode(ProcessCode.resultCode);
					mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
					Logger.log("HSOF_EnvData", "envData为null---" + mCCITResultVo.toString());
				}
			} else {
				mCCITResultVo.setResultCode(ProcessCode.resultCode);
				mCCITResultVo.setResultMsg(ProcessCode.resultDesc);
				Logger.log("HSOF_EnvData", "pkcs7Instance为null---" + mCCITResultVo.toString());

			}
		}
		return mCCITResultVo;
	}

	/**
	 * Changes the PIN asynchronously. The callback copies only the code and description from the
	 * key store's MKeyResultVo.
	 */
	@Override
	public void HSOF_ModifyPin(Context context, boolean forcePinInput,
			final ResultCallBack callBack) {
		mCCITResultVo = new CCITResultVo();
		if (!isInit) {
			mCCITResultVo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultCode());
			mCCITResultVo.setResultMsg(ResultCodeConstant.SAR_NOT_INITIALIZE
					.getResultDesc());
			callBack.onResult(mCCITResultVo);
			Logger.log("HSOF_ModifyPin", userScene + "    未初始化     " + isInit);

		} else {
			PinStore.pinEnabled = forcePinInput;
			final CCITResultVo resultVo = mCCITResultVo;
			mKeyWithoutPin.modifyPIN(context,
					new MKeyResultVoCallBack() {
						@Override
						public void resultCallBack(
								MKeyResultVo mKeyResultVo) {
							resultVo   .setResultCode(mKeyResultVo.getResultCode());
							resultVo   .setResultMsg(mKeyResultVo.getResultDesc());
							callBack.onResult(resultVo);
						}
					});
		}
	}

	/**
	 * Decodes a message without the isInit gate. It returns the key store's bytes directly and
	 * leaves mCCITResultVo unchanged.
	 */
	@Override
	public byte[] HSOF_DecMsg(String base64Msg) {
		return mKeyWithoutPin.decMsg(base64Msg);
	}
	
	/**
	 * Counterpart of HSOF_DecMsg: encodes data without the isInit gate and returns the key store's
	 * string directly.
	 */
	@Override
	public String HSOF_EncMsg(byte[] data) {
		return mKeyWithoutPin.encMsg(data);
	}
	

}
