/*
 * Provides the SDK's MKeyWithPin entry point over a secure key device and a remote box service.
 * initialize checks the network and parameters, stores the app and user IDs in static fields, and
 * initializes and connects the first enumerated device. It then digests a device identifier,
 * authenticates the device and registers with the server, and sets the static initialized flag
 * only when the server answers with success. Many methods refuse with a not-initialized code until
 * then; once it is set, they open the device application named by userId and its containers named
 * by scene. Outcomes go to callers as return values plus the static ProcessCode fields or
 * ResultHelper.setResult, and the factory methods pass the shared device and IDs to per-feature
 * implementations.
 */
package com.renlelio.mshield.sof.mkey.impl;

import android.content.Context;
import android.util.Base64;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.device.DeviceFactory;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.hskf.interfaces.HSKF_Digest;
import com.renlelio.mshield.hskf.result.SkfResult;
import com.renlelio.mshield.sof.asymmetric.AsymmetricWithPin;
import com.renlelio.mshield.sof.asymmetric.impl.AsymmetricImpl;
import com.renlelio.mshield.sof.certoper.CertOperWithPin;
import com.renlelio.mshield.sof.certoper.impl.CertOperImpl;
import com.renlelio.mshield.sof.constant.ConstantPartOfConfig;
import com.renlelio.mshield.sof.constant.NetResultConstant;
import com.renlelio.mshield.sof.constant.ParamConstant;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultConstant;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.UserCert;
import com.renlelio.mshield.sof.mkey.MKeyWithPin;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.pkcs7.impl.PKCS7DeviceImpl;
import com.renlelio.mshield.sof.service.remote.api.BoxService;
import com.renlelio.mshield.sof.service.remote.api.impl.BoxServiceClient;
import com.renlelio.mshield.sof.signature.SignatureWithPin;
import com.renlelio.mshield.sof.signature.impl.SignatureImpl;
import com.renlelio.mshield.sof.symmetric.SymmetricWithPin;
import com.renlelio.mshield.sof.symmetric.impl.SymmetricImpl;
import com.renlelio.mshield.sof.utils.MsgCrypto;
import com.renlelio.mshield.sof.utils.AppPrefs;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.NetworkInfo;
import com.renlelio.mshield.sof.utils.CertParser;
import com.renlelio.mshield.sof.utils.ResultHelper;
import com.renlelio.mshield.sof.utils.DeviceIdentifier;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device, the initialized flag, the app and user IDs and the IV2 choice are static, so every
 * MKeyImpl instance shares them, while the context, the box service and currentApplication belong
 * to each instance.
 */
public class MKeyImpl implements MKeyWithPin {
	public String tag = getClass().getName();
	
	/**
	 * 当前应用
	 */
	public HSKF_Appliction currentApplication;
	/**
	 * 设备
	 */
	public static HSKF_Device device;
	/**
	 * 初始化
	 */
	public static boolean initialized = false;
	/**
	 * 上下文
	 */
	public Context context;
	/**
	 * 应用ID
	 */
	public static String appId;
	/**
	 * 用户ID
	 */
	public static String userId;
	/**
	 * 是否使用IV2版本
	 */
	public static boolean mKeyIV2;
	
	/**
	 * 服务端请求
	 */
	public BoxService boxService;

	/**
	 * 递归删除目录（文件）包括下面的文件
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		// Only the children are removed and the directory passed in stays, so a caller that wants
		// it gone deletes it afterwards, as deleteFile does.
		for (String name : fileOrDirectory.list()) {
			File child = new File(fileOrDirectory.getPath() + File.separator + name);
			if (child.isFile()) {
				child.delete();
			} else if (child.isDirectory()) {
				// A subdirectory is emptied first because File.delete does not remove a directory
				// that still has entries.
				deleteRecursive(child);
				child.delete();
			}
		}
	}
	
	/**
	 * Each construction fetches the device into the shared static field again and binds a box
	 * service client to this context; initialize must still succeed before the guarded methods
	 * work.
	 */
	public MKeyImpl(Context context){
		this.context = context;
		device = DeviceFactory.getInstance();
		boxService = BoxServiceClient.getInstance(context);
	}

	/**
	 * Stores the IV2 choice, then passes it to the device as 1 or 0 together with the configured
	 * base URL and the vendor string, and returns the device code, which both callers treat as
	 * success only when it is 0. initialize passes the app ID as vendor and deleteFile passes its
	 * license key. It never touches the initialized flag.
	 */
	public int initDevice(boolean isMKeyIV2, String vendor) {	
		Logger.d(tag, "1MKeyImpl_initDevice_initDevice start");
		MKeyImpl.mKeyIV2 = isMKeyIV2;
		Logger.d(tag, "2MKeyImpl_initDevice_isMKeyIV2 = " + mKeyIV2);
		Logger.d(tag, "3MKeyImpl_initDevice_HSKF_InitDevice 设备初始化");
		//设备初始化
		int ret = device.HSKF_InitDevice(context,ConstantPartOfConfig.base_url,mKeyIV2?1:0,vendor).getCode();
		return ret;
	}

	/**
	 * Called only from initialize after the server reports success; the only place in this class
	 * that sets the flag back to false is the start of initialize.
	 */
	public void setInitialized() {
		initialized = true;
	}

	/**
	 * Looks for a certificate in the container named userScene inside the application named
	 * userId, and asks the server for its status only if one is found. If the server answers not
	 * found, the local container is deleted so the device matches the server. Every path where the
	 * application, container or certificate is missing locally ends in SAR_CERT_NOT_FOUNT.
	 */
	@Override
    public MKeyResultVo checkCert(String userScene) {
    	MKeyResultVo restvo = new MKeyResultVo();
    	if(!initialized){
    		restvo.setResultCode(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode());
    		restvo.setResultDesc(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
    		return restvo;
    	}
        List<String> applist = device.HSKF_EnumApplication();
        if(applist != null && applist.contains(userId)) {
            // 打开应用
            currentApplication = device.HSKF_OpenApplication(userId);
            if (null != currentApplication) {
                List<String> containers = currentApplication.HSKF_EnumContainer();
                if (containers != null && containers.contains(userScene)) {
                    // 打开应用容器
                    HSKF_Container container = currentApplication.HSKF_OpenContainer(userScene);
                    if (container != null) {
                        // 该方法取出结果为证书的DER编码形式
                        byte[] signCert = container.HSKF_ExportCertificate(true);
                        // The container is closed before the network call, so it is not held open
                        // while waiting for the server.
                        container.HSKF_CloseContainer();
                        if (signCert != null) {
                            NetResultVo netResult = boxService.checkCert(appId, userId, userScene);
                            Logger.d("---------校验证书状态--------->>","1MKeyImpl_checkCert_网络请求成功");
                            restvo = NetResultConstant.transferSOFResultVo(netResult);
                        	// The container is deleted through the application handle, which is
                        	// still open here and closed just after.
                        	if(ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode() == restvo.getResultCode()){
                        		Logger.e("checkCert", "checkCert返回的"+netResult.toString());
                        		currentApplication.HSKF_DeleteContainer(userScene);
                        	}
                            currentApplication.HSKF_CloseApplication();
                            return restvo;
                        }
                    }
                }
                // Reached when the scene container is absent, does not open or holds no
                // certificate; the success path above closes the application itself before
                // returning.
                currentApplication.HSKF_CloseApplication();
            }
        }
        restvo.setResultCode(ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultCode());
        restvo.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_FOUNT.getResultDesc());
        Logger.e("---------校验证书状态--------->>","2MKeyImpl_checkCert_证书不存在");
        return restvo;
    }

    /**
     * 密文解密
     */
	@Override
	public byte[] decMsg(String base64Msg) {
		// Works through MsgCrypto with the context, not through the device, and does not need
		// initialize. The result code goes to ProcessCode, and the byte output is returned
		// whatever that code is, so callers check getLastError.
		NetResultVo netResultVo = MsgCrypto.decrypt(context, base64Msg);
		MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
		ProcessCode.resultCode = mKeyResultVo.getResultCode();
		ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
		return netResultVo.getByteOut();
	}
	
	@Override
	public boolean deleteFile(boolean isMKeyIV2, String sdk_license_key){
		// Initializes the device with the given key, then, for each enumerated application name,
		// removes the directory of that name under the app's files directory. It returns true once
		// this is done, including when no application or matching directory exists.
		int initResult = initDevice(isMKeyIV2,sdk_license_key);
		if(initResult != 0){
			Logger.e("--------设备初始化失败------>>", "4MKeyImpl_initialize_"+initResult);
			// The raw device code is stored as is, with its description taken from
			// SoResultConstant.
			ProcessCode.resultCode = initResult;
			ProcessCode.resultDesc = SoResultConstant.transferSOFResultVo(initResult).getResultDesc();
			return false;
		}
		List<String> appList = device.HSKF_EnumApplication();
		if(appList != null){
			for(int i=0;i<appList.size();i++){
				// The parent of getFilesDir plus "/files/" rebuilds the files directory, so an
				// application named user01 maps to files/user01 inside the app data directory.
				String path = context.getFilesDir().getParent()+"/files/"+appList.get(i);
				File file = new File(path);
				if(file.exists()){
					deleteRecursive(file);
					// deleteRecursive leaves the emptied directory behind, so it is deleted here.
					file.delete();
				}
			}
		}
		
		
		return true;
	}

	@Override
	public boolean deleteKey() {
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return false;
		}
		Logger.d("---------删除密钥--------->>","1MKeyImpl_deleteKey_初始化通过");
		int result = device.HSKF_DeleteApplication(userId).getCode();
		Logger.d("---------删除密钥--------->>","2MKeyImpl_deleteKey_skf删除应用"+result);
		if(result == ResultCodeConstant.SAR_OK.getResultCode()){
			ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
			return true; 
		}else{
			ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
			return false;
		}
	}
	
	/**
	 * 加密消息
	 */
	@Override
	public String encMsg(byte[] mData) {
		// Like decMsg, it uses MsgCrypto instead of the device, needs no initialize and returns
		// the string output whatever result code ends up in ProcessCode.
		NetResultVo netResultVo = MsgCrypto.encrypt(context, mData);
		MKeyResultVo mKeyResultVo = NetResultConstant.transferSOFResultVo(netResultVo);
		ProcessCode.resultCode = mKeyResultVo.getResultCode();
		ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
		return netResultVo.getStringOut();
	}
	
	/**
	 * 获取当前安全设备中用户列表(含证书列表) 
	 */ 
	@Override
	public List<UserCert> getAllUserList() {
		// Builds one UserCert for each device application apart from the reserved one, listing the
		// certificates found in its containers. Applications without any certificate are left out.
		// It returns null with a code in ProcessCode when not initialized, when enumeration fails
		// or when no application holds a certificate, so callers never get an empty list.
		List<UserCert> allUserList = new ArrayList<UserCert>();
		
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return null;
		}
		List<String> applist = device.HSKF_EnumApplication();
		if(applist != null){
			for(int i=0;i<applist.size();i++){
				String appName = applist.get(i);
				// Empty names and the reserved application name are skipped, so neither ever
				// appears in the result.
				if(ParamChecker.isEmpty(appName) || appName.equals(HskfConstants.RESERVED_APP_NAME)){
					continue;
				}else{
					
					HSKF_Appliction tApplication = device.HSKF_OpenApplication(appName);
					if(tApplication != null){
						// The count of exported certificates, not the number of containers,
						// decides whether this user is added below.
						int currentCertCount = 0;
						List<String> containers = tApplication.HSKF_EnumContainer();
						UserCert mUserCert = new UserCert();
						if(null != containers){
							List<CertInfo> list = new ArrayList<CertInfo>();
							for(int j=0;j<containers.size();j++){
								//每次判空
								String containerName = containers.get(j);
								// An empty container name ends the scan for this application, so
								// names after it in the list are not examined.
								if(ParamChecker.isEmpty(containerName)){
									break;
								}
								HSKF_Container container = tApplication.HSKF_OpenContainer(containerName);
								if (container != null) {  
					                byte[] cert = container.HSKF_ExportCertificate(true);  
					                if (cert != null) {  
					                	currentCertCount ++;
					                	CertInfo certInfo = CertParser.getInstance().parse(cert);  
					                	// certId is set to the container name, the same name the
					                	// scene-based methods use as userScene.
					                	certInfo.setCertId(containerName);
					                	list.add(certInfo);
					                	container.HSKF_CloseContainer();
					                }
						        } 
								
							}
							mUserCert.setCertInfoList(list);
							// AppID is the static appId for every entry; only UserID, the
							// application name, differs between users.
							mUserCert.setAppID(appId);
							mUserCert.setUserID(appName);
							tApplication.HSKF_CloseApplication();
							
						}
						if(currentCertCount > 0){
							allUserList.add(mUserCert);
						}
					}
				}
			}
			// SAR_OK with the list when at least one user has a certificate, otherwise
			// SAR_CERT_NOT_EXIST and null.
			if(allUserList.size() > 0){
				ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
				ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
				return allUserList;
			}else{
				ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
				ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
			}
		}else{
			ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
		}
		return null;
	}
	
    /**
     * 获取非对称加解密实例
     */
	@Override
	public AsymmetricWithPin getAsymmetricInstance(String userScene,
			String algorithm) {
		//参数校验
		if(!initialized){
			ResultHelper.setResult(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode(), ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
			return null;
		}
		// Parameters go to ParamChecker as a map keyed by parameter name; a non-OK result is
		// passed to ResultHelper and null is returned.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("userScene", userScene);
		map.put("algorithm", algorithm);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", "1MKeyImpl_getAsymmetricInstance_"+mKeyResultVo.getResultDesc());
			ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
			return null;
		}
		
		// Built from the shared device, the current static app and user IDs, and the caller's
		// scene and algorithm.
		return new AsymmetricImpl(context,device,appId,userId,userScene,algorithm);	
	}

	/**
	 * 获取证书操作实例
	 */
	@Override
	public CertOperWithPin getCertOperInstance(String userScene,
			String algorithm, String caSerialNumber, int rsaKeyLen,
			boolean gmCert) {
		//参数校验
		if(!ResultHelper.checkCertOperParams(algorithm,rsaKeyLen)){
			// This algorithm and key length check runs before the initialized check, so bad input
			// here returns null before initialization is even looked at.
			Logger.e("MKey","1getCertOperInstance数据错误"+algorithm+"|"+rsaKeyLen);
			return null;
		}
		if(!initialized){
			ResultHelper.setResult(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode(), 
					ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
			return null;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("userScene", userScene);
		map.put("algorithm", algorithm);
		// The key length is autoboxed to an Integer in the map, so ParamChecker receives it as a
		// number.
		map.put("algKeyLen", rsaKeyLen);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", 
					"1MKeyImpl_getCertOperInstance_"+mKeyResultVo.toString()+"|"+userScene+"|"+algorithm+"|"+rsaKeyLen);
			ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
			return null;
		}
		//实例化
		return new CertOperImpl(context, device, appId, userId, 
				userScene, algorithm, caSerialNumber, rsaKeyLen, gmCert);
	}

	/**
	 * 获取最后一次操作结果码
	 */
	@Override
	public MKeyResultVo getLastError() {
		// Reads the static ProcessCode fields, so it reflects the last operation that wrote them
		// from any MKeyImpl instance; a null description is shown as the success text.
		MKeyResultVo resultVo = new MKeyResultVo();
		resultVo.setResultCode(ProcessCode.resultCode);
		resultVo.setResultDesc(ProcessCode.resultDesc != null ? ProcessCode.resultDesc:"成功");
		return resultVo;
	}

	/**
	 * 获取PKCS7实例
	 */
	@Override
	public PKCS7WithPin getPKCS7Instance(String userScene, String algorithm) {
		//参数校验
		if(!initialized){
			ResultHelper.setResult(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode(), ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
			return null;
		}	
		// Unlike the asymmetric and signature instances, the PKCS7 instance is given neither
		// context nor appId.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("userScene", userScene);
		map.put("algorithm", algorithm);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", "1MKeyImpl_getPKCS7Instance_"+mKeyResultVo.toString()+"|"+userScene+"|"+algorithm);
			ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
			return null;
		}
		
		return new PKCS7DeviceImpl(device, userId, userScene, algorithm);
	}

	/**
	 * 获取签名验签实例
	 */
	@Override
	public SignatureWithPin getSignatureInstance(String userScene,
			String algorithm, String signalg) {
		// This guard writes ProcessCode directly, where the other factory methods go through
		// ResultHelper.setResult.
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return null;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("userScene", userScene);
		map.put("algorithm", algorithm);
		map.put("signalg", signalg);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", "1MKeyImpl_getSignatureInstance_"+mKeyResultVo.toString()+"|"+userScene+"|"+algorithm+"|"+signalg);
			ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
			return null;
		}
		// The algorithm and signalg pair is checked only after the generic check, so a missing
		// value is reported by ParamChecker first.
		if(!ResultHelper.checkSignatureParams(algorithm,signalg)){
			Logger.e("MKey","1checkSignatureParams数据错误"+algorithm+"|"+signalg);
			return null;
		}
		return new SignatureImpl(context, device, appId, userId, userScene, algorithm, signalg);
	}


	/**
     * 获取对称加解密实例
     */
	@Override
	public SymmetricWithPin getSymmetricInstance(String userScene, String algorithm,
			String symAlgorithm) {
		//参数校验
		if(!initialized){
			ResultHelper.setResult(ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode(), ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc());
			return null;
		}
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("userScene", userScene);
		map.put("algorithm", algorithm);
		map.put("symAlg", symAlgorithm);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(map);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", 
					"1MKeyImpl_getSymmetricInstance_"+mKeyResultVo.toString()+"|"+userScene+"|"+algorithm+"|"+symAlgorithm);
			ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
			return null;
		}	
		// The symmetric instance, like the PKCS7 one, needs neither context nor appId.
		return new SymmetricImpl(device, userId, userScene, algorithm, symAlgorithm);
	}

	/**
	 * 获取当前安全设备中当前用户的证书列表
	 */
	@Override
	public UserCert getUserList() {
		
		// Performs the getAllUserList scan for the application named userId only. It returns null
		// with SAR_NOT_INITIALIZE before initialize, and null with SAR_CERT_NOT_EXIST when the
		// application is missing or does not open, or when its containers hold no certificate.
		List<CertInfo> list = new ArrayList<CertInfo>();
		
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
		}else{
			
			List<String> applist = device.HSKF_EnumApplication();
			if(applist != null && applist.contains(userId)){
				int currentCertCount = 0;
				HSKF_Appliction tApplication = device.HSKF_OpenApplication(userId);
				if(tApplication != null){
					List<String> containers = tApplication.HSKF_EnumContainer();
					// A null container list returns null at once and leaves ProcessCode as the
					// previous operation set it.
					if(null == containers){
						tApplication.HSKF_CloseApplication();
						return null;
					}
					if(containers.size() > 0){
						for(int j=0;j<containers.size();j++){
							String containerName = containers.get(j);
							if(ParamChecker.isEmpty(containerName)){
								// As in getAllUserList, an empty container name stops the scan of
								// the remaining names.
								break;
							}
							HSKF_Container container = tApplication.HSKF_OpenContainer(containerName);
							if (container != null) {  
				                byte[] cert = container.HSKF_ExportCertificate(true);  
				                if (cert != null) {  
				                	currentCertCount ++;
				                	CertInfo certInfo = CertParser.getInstance().parse(cert);
				                	Logger.e("---获取用户证书-->>", "1MKeyImpl_getUserList_--应用名-->>"+userId+"--容器名-->>"+containerName);
				                	certInfo.setCertId(containerName);
				                	list.add(certInfo);
				                	container.HSKF_CloseContainer();
				                }
					        } 
						}
						// Closed after the scan, before the count decides between returning the
						// user and falling through to SAR_CERT_NOT_EXIST.
						tApplication.HSKF_CloseApplication();
						if(currentCertCount > 0 ){
							UserCert mUserCert = new UserCert();
							mUserCert.setCertInfoList(list);
							mUserCert.setAppID(appId);
							mUserCert.setUserID(userId);
							ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
							ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
							return mUserCert;
						}
					}
				}
			}
			ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
		}
		return null;
	}

	/**
	 * 获取SDK版本信息
	 */
	@Override
	public String getVersion() {
		// A configuration constant, available without initialize.
		return ConstantPartOfConfig.sdk_version;
	}

	/**
	 * 初始化
	 */
	@Override
	public MKeyResultVo initialize(String appId_input, String userId_input,
			boolean mKeyIV2_input) {
		
		// Cleared first, so any failure below leaves the SDK uninitialized even if an earlier call
		// had succeeded.
		initialized = false;
		
		int rtnCode;
		
		//网络检查
		if(! NetworkInfo.isNetworkAvailable(context)){
			// The network is checked first because the last step depends on the box service.
			return ResultHelper.setResult(ResultCodeConstant.SAR_NET_OPR_ERROR.getResultCode(),
					ResultCodeConstant.SAR_NET_OPR_ERROR.getResultDesc());
		}
		//参数校验
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("appID", appId_input);
		data.put("userID", userId_input);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(data);
		
		Logger.d("--------参数校验结果------>>", "1MKeyImpl_initialize_"+mKeyResultVo.getResultDesc());
		
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", "1MKeyImpl_initialize_"+appId_input+"|"+userId_input+"|"+mKeyResultVo.toString());
			return ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
		}
		
		Logger.d(tag, "2MKeyImpl_initialize_initialize 参数校验结束");
		//初始化变量
		appId = appId_input;
		// The static IDs are replaced before the device steps, so they keep the new values even if
		// a later step fails.
		userId = userId_input;
		
		Logger.d(tag, "3MKeyImpl_initialize_initialize 初始化设备");
		//初始化设备
		int initDeviceResult = initDevice(mKeyIV2_input,appId_input);
		// Any non-zero device code becomes SAR_UNKNOWN_ERR; the device code itself only reaches
		// the log.
		if(initDeviceResult != 0){
			Logger.e("--------设备初始化失败------>>", "4MKeyImpl_initialize_"+initDeviceResult);
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		Logger.d(tag, "5MKeyImpl_initialize_initialize 初始化设备结束");
		
		//枚举连接设备
		List<String> deviceList = device.HSKF_EnumDev(true);
		if(deviceList == null || deviceList.isEmpty()){
			Logger.e("--------设备枚举失败------>>", "6MKeyImpl_initialize_"+initDeviceResult);
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		// Only the first enumerated device is connected; with two devices listed, index 0 is used
		// and the other is ignored.
		rtnCode = device.HSKF_ConnectDev(deviceList.get(0)).getCode();
		if(rtnCode != 0){
			Logger.e("--------设备连接失败------>>", "7MKeyImpl_initialize_"+rtnCode);
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		
		//获取设备摘要
		String uniqueId = DeviceIdentifier.getDeviceId(context);
		// The digest algorithm comes from HskfConstants, with null for the other two arguments. A
		// null digest handle or a null device identifier fails initialization.
		HSKF_Digest mDigest = device.HSKF_DigestInit(HskfConstants.DIGEST_ALG_ID, null, null);
		if(mDigest == null || uniqueId==null){
			Logger.e("--------摘要初始化失败------>>", "8MKeyImpl_initialize_"+rtnCode);
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		// String.getBytes uses the platform default charset, which is UTF-8 on Android, so the
		// digest input depends on that encoding.
		byte[] deviceDigest = mDigest.HSKF_Digest(uniqueId.getBytes());
		if( deviceDigest == null ){
			Logger.e("--------应用证书摘要失败------>>", "9MKeyImpl_initialize_"+rtnCode);
			// The digest handle is closed on this failure path and on the success path just below.
			mDigest.SKF_CloseDigest();
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		mDigest.SKF_CloseDigest();
		//设备认证	
		rtnCode = device.HSKF_DevAuth(HskfConstants.DEV_AUTH_DATA).getCode();
		if(rtnCode != 0){
			Logger.e("--------设备认证失败------>>", "10MKeyImpl_initialize_"+rtnCode);
			return ResultHelper.setResult(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode(),
					ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
		}
		//调用服务端服务
		
		NetResultVo netResult = boxService.initialize(appId, userId, 
				AppPrefs.getCipherEquipmentId(context),new NetworkInfo(context).getNetworkType(),new String(Base64.encode(deviceDigest, Base64.NO_WRAP)));
			
		
		// The server received the app and user IDs, the cipher equipment ID saved by an earlier
		// success, the network type and the digest Base64-encoded with NO_WRAP so it carries no
		// line breaks; its reply is mapped to an SDK result code.
		mKeyResultVo = NetResultConstant.transferSOFResultVo(netResult);
		if(ResultCodeConstant.SAR_OK.getResultCode() == mKeyResultVo.getResultCode()){
			//设置PIN重试次数
			if(netResult.getPinNum() == null || "".equals(netResult.getPinNum())){
				// A successful reply must carry a PIN count; without one the call fails with
				// SAR_IN_DATA_ERR and the flag stays false.
				return ResultHelper.setResult(ResultCodeConstant.SAR_IN_DATA_ERR.getResultCode(),
						ResultCodeConstant.SAR_IN_DATA_ERR.getResultDesc());
			}
			// Integer.valueOf throws NumberFormatException on non-numeric text, and nothing in
			// this method catches it.
			int pinNum = Integer.valueOf(netResult.getPinNum());
			// A count of 0 keeps the existing retry counts; any other value, for example 5, sets
			// both the admin and the user retry counts to 5.
			if(pinNum != 0){
				ParamConstant.szAdminPinRetryCount = pinNum;
				ParamConstant.szUserPinRetryCount = pinNum;
			}
			//初始化成功
			setInitialized();
			// The equipment ID from this reply is saved so the next initialize sends it back.
			AppPrefs.saveCipherEquipmentId(context, netResult.getCipherEquipmentId());
		}
		// On a server error the mapped code is returned as is, and the flag stays false.
		return ResultHelper.setResult(mKeyResultVo.getResultCode(), mKeyResultVo.getResultDesc());
	}

	/**
	 * 修改密码
	 */
	@Override
	public boolean modifyPIN(String oldPIN, String newPIN) {
		// The PINs are checked before the initialized flag, so empty input is reported even before
		// initialize.
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("oldPin", oldPIN);
		data.put("newPin", newPIN);
		MKeyResultVo mKeyResultVo = ParamChecker.checkParams(data);
		if(ResultCodeConstant.SAR_OK.getResultCode() != mKeyResultVo.getResultCode()){
			Logger.e("--------参数校验结果------>>", "1MKeyImpl_modifyPIN_"+mKeyResultVo.toString());
			ProcessCode.resultCode = mKeyResultVo.getResultCode();
			ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
			return false;
		}
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return false;
		}
		List<String> applist = device.HSKF_EnumApplication();
		if(applist == null || !applist.contains(userId)){
			ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
			return false;
		}
		// Opens the user's application into the shared currentApplication field, replacing any
		// handle stored there earlier.
		currentApplication = device.HSKF_OpenApplication(userId);  
		if (null != currentApplication) {
		   SkfResult ret = currentApplication.HSKF_ChangePIN(HskfConstants.USER_PIN_TYPE, oldPIN, newPIN);  
		   // The boolean is true only for SAR_OK, while ProcessCode gets the device code as
		   // translated by SoResultConstant.
		   boolean flag = ret.getCode()==ResultCodeConstant.SAR_OK.getResultCode();
		   mKeyResultVo = SoResultConstant.transferSOFResultVo(ret.getCode());
		   ProcessCode.resultCode = mKeyResultVo.getResultCode();
		   ProcessCode.resultDesc = mKeyResultVo.getResultDesc();
		   return flag;
		}else{
			// A failed open is reported here as not initialized, whereas unlockPIN reports the
			// same case as SAR_CERT_NOT_EXIST.
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return false;
		}
	}

	/**
	 * 解锁口令(通过Admin口令重置用户口令)
	 */
	@Override
	public boolean unlockPIN() {
		if(!initialized){
			ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_INITIALIZE.getResultDesc();
			return false;
		}
		
		// The user's application must exist on the device before its PIN can be unblocked.
		List<String> applist = device.HSKF_EnumApplication();
		if(applist == null || !applist.contains(userId)){
			ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
			return false;
		}
		
		currentApplication = device.HSKF_OpenApplication(userId);
		if(currentApplication == null){
			ProcessCode.resultCode = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc();
			return false;
		}
		// Unblocks the user PIN by passing the fixed admin PIN constant from HskfConstants, with
		// null as the second argument.
		SkfResult skfResult = currentApplication.HSKF_UnblockPIN(HskfConstants.ADMIN_PIN, null);
		// Any code other than SAR_OK becomes SAR_UNKNOWN_ERR; the device code is only logged.
		if(skfResult.getCode() != ResultCodeConstant.SAR_OK.getResultCode()){
			ProcessCode.resultCode = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode();
			ProcessCode.resultDesc = ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc();
			Logger.e("unlockPIN", "1HSKF_UnblockPIN返回码:"+skfResult.getCode());
			return false;
		}
		ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
		ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
		return true;
	}
}
