/*
 * Builds and opens PKCS#7 digital envelopes and parses PKCS#7 signed data, using an HSKF device
 * and a named application and container on it. Opening an envelope verifies the user PIN on the
 * application, opens the container, parses the envelope, imports its session key and decrypts.
 * Building one exports a session key against a certificate's public key, encrypts the data and
 * assembles the envelope. Each public operation returns its data directly and reports its status
 * through the static ProcessCode.resultCode and resultDesc, which the next operation overwrites.
 * openContainer reads the application handle that openApplication leaves behind, so every path
 * opens the application before the container.
 */
package com.renlelio.mshield.sof.pkcs7.impl;

import android.util.Base64;

import com.renlelio.mshield.hskf.constant.HskfConstants;
import com.renlelio.mshield.hskf.entity.SessionKeyResult;
import com.renlelio.mshield.hskf.result.SkfResult;
import com.renlelio.mshield.hskf.interfaces.HSKF_AgreeKey;
import com.renlelio.mshield.hskf.interfaces.HSKF_Appliction;
import com.renlelio.mshield.hskf.interfaces.HSKF_Container;
import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.hskf.util.SessionKeyConverter;
import com.renlelio.mshield.sof.constant.AlgorithmConstants;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.constant.SoResultConstant;
import com.renlelio.mshield.sof.entity.CertInfo;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.entity.P7EnvDataInfo;
import com.renlelio.mshield.sof.entity.P7SignDataInfo;
import com.renlelio.mshield.sof.keyboard.pin.PinStore;
import com.renlelio.mshield.sof.pkcs7.PKCS7WithPin;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.CertParser;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.ParamChecker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * pkcs7接口实现类
 */
public class PKCS7Impl implements PKCS7WithPin {

    /**
     * These handles are filled in by openApplication and openContainer and reused by later steps
     * of the same operation. openContainer enumerates through application, so it can only succeed
     * after a successful openApplication.
     */
    public HSKF_Appliction application = null;
    public HSKF_Container container = null;
    //掌上key实例
    public HSKF_Device device = null;
    /**
     * The application and container are looked up by these names. asymAlgName picks the RSA or SM2
     * export path and also supplies the asymmetric algorithm id written into a new envelope.
     */
    public String applicationName;
    public String containerName;
    public String asymAlgName;

    /**
     * 构造方法
     * @param device 掌上key对象
     * @param applicationName 应用名称
     * @param containerName 容器名称
     * @param asymAlgName 设备证书非对称算法
     */
    public PKCS7Impl(HSKF_Device device, String applicationName,
                     String containerName, String asymAlgName) {
        // The constructor only stores its arguments; nothing on the device is opened until an
        // operation runs.
        this.device = device;
        this.applicationName = applicationName;
        this.containerName = containerName;
        this.asymAlgName = asymAlgName;
    }

    //导出会话密钥
    private SessionKeyResult exportSessionKey(String symAlgName,
                                       byte[] enCertBlob){

        // Returns the exported session key, or null in two cases: the container cannot be opened,
        // or asymAlgName maps to neither "RSA" nor "SM2". RSA goes to HSKF_RSAExportSessionKey,
        // and SM2 goes to HSKF_ECCExportSessionKey with the ECC export flag.
        String asyAlgName = AlgorithmConstants.getAsyNameByAsyAlgName(asymAlgName);

        //1.打开密钥容器
        MKeyResultVo resultVo = this.openContainer();
        //2.根据密钥容器的判断，获取导出会话密钥结果
        if(resultVo.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {

            // The id comes from the same name lookup that encryptEnvelope later uses for the
            // envelope's symmetric id, so the exported key and the id written into the envelope
            // agree.
            int symAlgId = AlgorithmConstants.getSymmAlgBySymmAlgName(symAlgName);
            //3.根据非对称算法，进行不同种类的导出会话密钥操作
            if ("RSA".equals(asyAlgName)) {
                //返回非对称算法rsa导出的会话密钥结果
                return this.container.HSKF_RSAExportSessionKey(symAlgId, enCertBlob);
            } else if ("SM2".equals(asyAlgName)) {
                //返回非对称算法sm2导出的会话密钥结果
                return this.container.HSKF_ECCExportSessionKey(symAlgId, enCertBlob, HskfConstants.ECC_EXPORT_FLAG);
            }
        }
        // A container failure and an unsupported asymmetric family both end here as null, so
        // encryptEnvelope cannot tell them apart and reports SAR_ENV_FAILED for either.
        return null;
    }


    //打开应用
    private MKeyResultVo openApplication(){
        //返回值
        MKeyResultVo resultVo = new MKeyResultVo();
        //默认结果
        resultVo.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
        // The result starts as SAR_CERT_NOT_EXIST and keeps that code when enumeration returns
        // null or does not list applicationName. A missing application is therefore reported
        // without any open attempt.
        resultVo.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
        //1.判断应用是否存在
        List<String> appList = this.device.HSKF_EnumApplication();

        //判断打开的应用名称是否存在
        if(appList != null && appList.contains(this.applicationName)){
            //2.打开应用
            this.application = this.device.HSKF_OpenApplication(this.applicationName);

            //3.根据打开应用返回结果，判断结果
            if(this.application != null){
                //3.1打开应用成功
                resultVo.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                resultVo.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
            }else{
                //3.2打开应用失败
                resultVo.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                // This branch covers an application that is listed but whose open returns null.
                // application is then null, so any later openContainer call would report
                // SAR_CERT_NOT_EXIST.
                resultVo.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
            }
            return resultVo;
        }
        //返回结果
        return resultVo;
    }

    //数字信封解析
    private String decryptEnvelope(String p7DataEnvelope) {

        // Decodes the envelope text, opens the container, parses the envelope, imports the session
        // key and decrypts with it. It returns the plaintext as a String and records the status in
        // ProcessCode. It must run after openApplication has set application.
        Logger.error("------------p7DataDecode--------->","1PKCS7Impl_analyzeEnvlope_P7数字信封-->>"+ p7DataEnvelope);
        byte[] p7DataEnvelopeDecodeBuff = null;

        try {
            //将p7密文请求参数，转换成数组
            p7DataEnvelopeDecodeBuff  = ByteCodec.decode(p7DataEnvelope);
        } catch (Exception e) {
            // A decode failure is reported as SAR_DIS_ENV_FAILED before the container is touched.
            ProcessCode.resultCode = ResultCodeConstant.SAR_DIS_ENV_FAILED.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_DIS_ENV_FAILED.getResultDesc();
            return null;
        }

        //1.打开密钥容器
        MKeyResultVo resultVo = this.openContainer();
        // There are three outcomes. If the container opens and the buffer is non-empty, parsing
        // proceeds. If the container fails, its own code is propagated. If the container opens but
        // the buffer is null or empty, control falls through to SAR_DIS_ENV_FAILED.
        if(resultVo.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode() && !(p7DataEnvelopeDecodeBuff == null || p7DataEnvelopeDecodeBuff.length <= 0)){
              //2.解析p7数字信封返回结果
                P7EnvDataInfo p7DataInfo = CertParser.getInstance().parseEnvelopedData(p7DataEnvelopeDecodeBuff);
                if(p7DataInfo != null){
                    //非对称算法id
                    int asyAlgorithmId = p7DataInfo.getAsyAlgorithm();
                    //对称算法id
                    int symAlgorithmId = p7DataInfo.getSymAlgorithm();
                    //密钥密文
                    byte[] encryptedSessionKey = p7DataInfo.getKeyCipherData();
                    //密钥密文长度
                    int encryptedSessionKeyLen = p7DataInfo.getKeyCipherDataLen();
                    //加密密文
                    byte[] cipherData = p7DataInfo.getCipherData();
                    //加密密文长度
                    int cipherDataLen = p7DataInfo.getCipherDataLen();
                    Logger.error("---------parseP7EnvelopedData-------->","2PKCS7Impl_analyzeEnvlope_--非对称算法->>>"+asyAlgorithmId+"--对称算法->>>"+symAlgorithmId+"--密钥密文长度--"+encryptedSessionKeyLen);
                    Logger.error("---------ImportSessionKey-------->","3PKCS7Impl_analyzeEnvlope_--会话密钥密文->>>"+ByteCodec.encode(encryptedSessionKey,encryptedSessionKeyLen));
                    Logger.error("---------ImportSessionKey-------->","4PKCS7Impl_analyzeEnvlope_--加密密文->>>"+ByteCodec.encode(cipherData,cipherDataLen));

                // The IV is chosen from the algorithm id parsed out of the envelope: SM4 or AES
                // gets the 16-character string, anything else the 8-character one. encryptEnvelope
                // uses the same pair, so an envelope it built with the same algorithm gets the
                // same IV here.
                String symName = AlgorithmConstants.getSymmNameBySymmAlg(symAlgorithmId);
                        //SM4和AES使用16字节iv，其余使用8字节iv
                        String iv = "asdqwerf";
                        byte[] ivBytes = iv.getBytes();
                        if ("SM4".equals(symName) || "AES".equals(symName)) {
                            iv = "asdqwerfdxcvasdf";
                            ivBytes = iv.getBytes();
                        }
                    // The encrypted session key from the envelope is converted by
                    // SessionKeyConverter, using its stated length, before it is handed to
                    // HSKF_ImportSessionKey.
                    byte[] importSessionKeyBuff = SessionKeyConverter.convert(encryptedSessionKey,
                            encryptedSessionKeyLen);
                    // ByteCodec.encode is given the stated cipher length, and the resulting text
                    // is Base64-decoded back into the byte array that is passed to the decrypt
                    // step.
                    String cipherBase64 =    ByteCodec.encode(cipherData,
                            cipherDataLen);
                    //创建加密密文数组
                    byte[] cipherBytes  = Base64.decode(cipherBase64.getBytes(),Base64.NO_WRAP);
                    //获得解密后的结果数组
                    byte[] buf = decryptWithSessionKey(symAlgorithmId, importSessionKeyBuff, ivBytes, 0, 0, cipherBytes);
                    // A null buf means the key import or the decrypt init failed, and it ends in
                    // SAR_DIS_ENV_FAILED. new String(buf) uses the platform default charset.
                    if(buf != null) {
                        try {
                            String result = new String(buf);

                            //组装最终成功结果
                            ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
                            ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
                            Logger.error("---------Decrypt-------->","5PKCS7Impl_analyzeEnvlope_--解密后的明文-->>"+ result.length());
                            return result;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
        }else if(resultVo.getResultCode() != ResultCodeConstant.SAR_OK.getResultCode()){
            ProcessCode.resultCode = resultVo.getResultCode();
            ProcessCode.resultDesc = resultVo.getResultDesc();
            return null;
        }
        //组装最终失败结果
        ProcessCode.resultCode = ResultCodeConstant.SAR_DIS_ENV_FAILED.getResultCode();
        ProcessCode.resultDesc = ResultCodeConstant.SAR_DIS_ENV_FAILED.getResultDesc();
        return null;
    }

    //使用导入会话密钥进行解密
    private byte[] decryptWithSessionKey(int symAlgId,	byte[] encryptedSessionKey,
                                                			byte[] iv, int ivOffset, int ivLen, byte[] ciphertext) {
        //1.创建导入会话密钥
        HSKF_AgreeKey sessionKey = container.HSKF_ImportSessionKey(symAlgId,encryptedSessionKey);
        // The key is imported into the container that decryptEnvelope opened. Decrypt runs only
        // when HSKF_DecryptInit returns SAR_OK. Whenever the import succeeded the key handle is
        // closed, even after a failed init, and the close result is only logged. The method
        // returns null when the import or the init fails.
        byte[] buf = null;
        //判定导入会话密钥不为空
        if(sessionKey != null){
            //2.导入会话密钥要进行处理
            int retDecryptInit = sessionKey.HSKF_DecryptInit(iv,ivOffset,ivLen).getResultCode();
            Logger.error("---------DecryptInit-------->","5PKCS7Impl_analyzeEnvlope_---结果码>>>"+retDecryptInit);
            //3.判断导入会话密钥处理结果
            if(retDecryptInit == ResultCodeConstant.SAR_OK.getResultCode()){
                //4.如果导入会话密钥处理结果为成功，那么进行解密操作
                buf = sessionKey.HSKF_Decrypt(ciphertext);
            }
            //5.关闭会话密钥
            int result = sessionKey.HSKF_CloseKeyOperatin().getResultCode();
            Logger.error("----p7数字信封----关闭会话秘钥句柄结果码-->>","6PKCS7Impl_analyzeEnvlope_"+result+"...");

        }
        return buf;
    }




    //用户加密p7
    private byte[] encryptWithSessionKey(HSKF_AgreeKey sessionKey,byte[] iv,int ivOffset,int ivLen,
                                               byte[] plaintext){
        //判定导入会话密钥不为空
        if(sessionKey != null){
            //2.导入会话密钥要进行处理
            int retEncInit = sessionKey.HSKF_EncryptInit(iv,ivOffset,ivLen).getResultCode();
            // This is the encrypt counterpart, working on the handle from exportSessionKey. An
            // init result of 0 lets encryption proceed, and the handle is closed on both branches.
            // The method returns null when the handle is null or the init result is non-zero.
            Logger.debug("----------encInitResult----------->","1PKCS7Impl_encryptP7_返回的结果" + retEncInit);
            //3.判断导入会话密钥处理结果
            if(retEncInit == 0){

                //4.如果导入会话密钥处理结果为成功，那么进行加密操作
                byte[] buf = sessionKey.HSKF_Encrypt(plaintext);
                //5.关闭会话密钥
                sessionKey.HSKF_CloseKeyOperatin();

                return buf;
            }else{
                sessionKey.HSKF_CloseKeyOperatin();
            }
        }

        return null;
    }


    //打开容器
    private MKeyResultVo openContainer(){
        //返回值
        MKeyResultVo resultVo = new MKeyResultVo();
        //默认结果
        resultVo.setResultCode(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultCode());
        resultVo.setResultDesc(ResultCodeConstant.SAR_CERT_NOT_EXIST.getResultDesc());
        //1.判断容器是否存在
        List<String> containerList = null;
        if(this.application != null){
            containerList = this.application.HSKF_EnumContainer();

            //判断打开的容器名称是否存在

            if(containerList != null && containerList.contains(this.containerName)){
                //2.判断容器是否存在，如果存在才打开容器
                //这里返回的是容器句柄
                this.container = this.application.HSKF_OpenContainer(this.containerName);

                //3.根据打开容器返回结果，判断结果
                if(this.container != null){
                    //3.1打开容器成功
                    resultVo.setResultCode(ResultCodeConstant.SAR_OK.getResultCode());
                    resultVo.setResultDesc(ResultCodeConstant.SAR_OK.getResultDesc());
                }else{
                    //3.2打开容器失败
                    resultVo.setResultCode(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultCode());
                    resultVo.setResultDesc(ResultCodeConstant.SAR_UNKNOWN_ERR.getResultDesc());
                }
                return resultVo;
            }
        }
        return resultVo;
    }

    /**
     * 解析p7（key使用pin码）
     * @param pin pin码
     * @param p7Data p7
     * @return 明文
     */
    public String decryptWithPin(String pin, String p7Data) {
       // The steps run in a fixed order: parameter check, openApplication, HSKF_VerifyPIN,
       // decryptEnvelope. ProcessCode first receives the translated PIN verification result, and
       // on success decryptEnvelope overwrites it with its own status.
       String resultData = null;
        //对当前p7解密方法的参数进行校验
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("p7Data", p7Data);
        paramMap.put("pin", pin);

        MKeyResultVo checkParamResultVo = ParamChecker.checkParams(paramMap);

        //根据入参检查结果，组装返回结果
        if (checkParamResultVo.getResultCode() == ResultCodeConstant.SAR_OK
                .getResultCode()) {
            //1.打开应用
            MKeyResultVo resultVo = this.openApplication();

            if (resultVo.getResultCode() == ResultCodeConstant.SAR_OK
                    .getResultCode()) {

                //2.验证PIN
                SkfResult appResult = this.application
                        .HSKF_VerifyPIN(HskfConstants.USER_TYPE, pin);

                //转换验证pin返回结果
                MKeyResultVo pinResultVo = SoResultConstant
                        .transferSOFResultVo(appResult.getResultCode());
                // The PIN result is stored before it is tested. When verification fails it remains
                // the final status and the method returns null.
                ProcessCode.resultCode = pinResultVo.getResultCode();
                ProcessCode.resultDesc = pinResultVo.getResultDesc();


                //根据VerifyPIN返回结果，判断结果
                if (appResult.getResultCode() == ResultCodeConstant.SAR_OK
                        .getResultCode()) {

                    //3.验证通过后，解析p7Data
                    resultData = decryptEnvelope(p7Data);

                    //解析结果不为空时，缓存pin码
                    if(!ParamChecker.isEmpty(resultData)){
                        // The PIN is cached under applicationName only after a non-empty
                        // plaintext, so a PIN that verifies but whose decryption fails is not
                        // cached. PKCS7NoPinImpl reads this cache with the same key.
                        PinStore.cachePin(this.applicationName, pin);
                    }
                }
            } else {
                //打开应用失败
                ProcessCode.resultCode = resultVo.getResultCode();
                ProcessCode.resultDesc = resultVo.getResultDesc();
            }
        } else {
            //传入参数错误
            ProcessCode.resultCode = checkParamResultVo.getResultCode();
            ProcessCode.resultDesc = checkParamResultVo.getResultDesc();
            resultData = null;
        }

        return resultData;
    }

    /**
     * 封装p7（key使用pin码）
     * @param cert 证书
     * @param symAlgName 对称算法白名单1:"SM4_ECB"
        2:"SM4_CBC"
        3:"3DES_ECB"
        4:"DES_CBC"
        5:"AES_ECB"
     * @param inputData 待加密数据
     * @return p7字符串 失败，返回空
     */
    public String encryptEnvelope(String cert, String symAlgName, byte[] inputData) {

        // symName is used only to choose the 16-byte or 8-byte IV later.
        String symName = AlgorithmConstants.getSymmNameBySymmAlgName(symAlgName);

        //1.校验参数
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("cert", cert);
        paramMap.put("symAlg", symAlgName);
        paramMap.put("asymAlg", asymAlgName);
        paramMap.put("inputData", inputData);

        // checkResult becomes true only for the five listed names. Any other name, for example
        // "SM4_OFB", skips the parameter check and the device entirely and reports
        // SAR_NOT_SUPPORT_YET_ERR.
        boolean checkResult = false;
        String envelopeResult = null;
        //算法白名单判定
        if("SM4_ECB".equals(symAlgName) || "SM4_CBC".equals(symAlgName) || "3DES_ECB".equals(symAlgName) || "DES_CBC".equals(symAlgName) || "AES_ECB".equals(symAlgName)) {
            checkResult = true;
            Logger.info("PKCS7Impl", "PKCS7Impl_envDataLogicp7算法通过");
        }

        // openApplication runs only if the parameter check passes, because of short-circuit
        // evaluation. resultVo is reassigned to its result, so the else branch reports whichever
        // step failed; for example, valid parameters with a missing application give
        // SAR_CERT_NOT_EXIST.
        if(checkResult){
            //2.根据返回结果判断是否继续调用后续方法
            MKeyResultVo resultVo = ParamChecker.checkParams(paramMap);
            //校验参数通过后，打开应用
            if(resultVo.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()
                    && (resultVo = this.openApplication()).getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()){
                    // The certificate text is decoded and parsed, and its public key bytes go to
                    // exportSessionKey. The full certificate bytes are kept for makeEnvelopedData.
                    try {
                        Logger.debug("----------校验参数通过----------->", "1PKCS7Impl_envDataLogic_校验参数通过");
                        Logger.debug("----------封装数字信封----------->","2PKCS7Impl_envDataLogic_----证书入参---->>>"+cert);
                        //3.将传入的证书转换成数组
                        byte[] enCertBlobBuf  = ByteCodec.decode(cert);

                        Logger.debug("----------校验参数通过----------->","3PKCS7Impl_envDataLogic_校验参数通过"+enCertBlobBuf);
                        if(enCertBlobBuf != null || enCertBlobBuf.length >= 0){
                            //解析证书，组装证书对象
                            CertInfo certInfo = CertParser.getInstance().parse(enCertBlobBuf);
                            Logger.error("----------certInfo----------->","4PKCS7Impl_envDataLogic_校验参数通过"+certInfo);
                            //判断当前证书信息是否为空
                            if(certInfo != null){
                                //创建会话密钥信息
                                SessionKeyResult sessionKey = exportSessionKey(symAlgName, ByteCodec.decode(certInfo.getPublicKey()));
                                //判断当前会话密钥信息是否为空
                                if(sessionKey != null){

                                    //SM4和AES使用16字节iv，其余使用8字节iv
                                    String iv = "asdqwerf";
                                    // This IV choice matches the one in decryptEnvelope, so an
                                    // envelope opened there with the same symmetric algorithm uses
                                    // the same IV.
                                    byte[] ivBytes = iv.getBytes();
                                    if ("SM4".equals(symName) || "AES".equals(symName)) {
                                        iv = "asdqwerfdxcvasdf";
                                        ivBytes = iv.getBytes();
                                    }
                                    // The handle from the export encrypts inputData, and the
                                    // export's key blob is what makeEnvelopedData embeds alongside
                                    // the ciphertext.
                                    byte[] encryptedData = encryptWithSessionKey(sessionKey.getAgreeKey(), ivBytes, 0, 0, inputData);
                                    //判断当前p7加密数据是否为空
                                    if(encryptedData != null){
                                        //定义非对称算法id
                                        int asyAlgId = AlgorithmConstants.getAsyAlgByAsyAlgName(asymAlgName);
                                        //定义对称算法id
                                        int symAlgId = AlgorithmConstants.getSymmAlgBySymmAlgName(symAlgName);
                                        // The asymmetric id comes from the configured asymAlgName
                                        // rather than from the certificate; the symmetric id comes
                                        // from symAlgName.
                                        Logger.debug("----------makeP7EnvelopedData----------->","5PKCS7Impl_envDataLogic_--对称算法-->>"+symAlgId + "--非对称算法-->>" + asyAlgId);
                                        //组装数字信封对象
                                        String envelope = CertParser.getInstance().makeEnvelopedData(encryptedData,encryptedData.length,symAlgId,sessionKey.getKeyBlob(),sessionKey.getKeyBlob().length,
                                                asyAlgId,enCertBlobBuf);
                                        // Only a non-null envelope sets SAR_OK and returns early.
                                        // Every other outcome inside the try falls through to
                                        // SAR_ENV_FAILED.
                                        if(envelope != null){
                                            envelopeResult = envelope;
                                            Logger.debug("----------makeP7EnvelopedData----------->","6PKCS7Impl_envDataLogic_--数字信封--->>>" + envelopeResult);
                                            //组装成功结果集
                                            ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
                                            ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();

                                            return envelopeResult;
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions from decoding, certificate parsing or device calls are logged
                        // and end in the same SAR_ENV_FAILED result as a null step.
                        Logger.error("PKCS7","Exception："+e.getMessage());
                        e.printStackTrace();
                    }
                    //组装失败结果
                    ProcessCode.resultCode = ResultCodeConstant.SAR_ENV_FAILED.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_ENV_FAILED.getResultDesc();
            }else {
                    Logger.error("PKCS7","1envDataLogic参数错误： " + cert + "|" + symAlgName + "|" + asymAlgName + "|" + inputData);
                    // The reported code is either the parameter-check failure or the
                    // openApplication failure, depending on which one resultVo last held.
                    ProcessCode.resultCode = resultVo.getResultCode();
                    ProcessCode.resultDesc = resultVo.getResultDesc();
            }

        }else{
            // Symmetric names outside the whitelist end here with envelopeResult still null.
            ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultCode();
            ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultDesc();
        }
        return envelopeResult;
    }

    /**
     * 实现pkcs7解析方法
     * @param p7Data 待解析p7
     * @param signDataType 解析类型
     * @param p7Type p7类型
     * @return 解析结果：当前解析返回的明文;当前解析返回的签名值；当前解析返回的证书信息；失败，返回为空
     */
    @Override
    public String getP7SignDataInfo(String p7Data, int signDataType, int p7Type) {

        // The method validates its inputs, rejects one unsupported combination, decodes the text,
        // parses it with the parser chosen by p7Type and returns the field chosen by signDataType.
        // Status goes to ProcessCode. No device or PIN is involved.
        String signData = null;

        //1.校验参数合法性
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("p7Data", p7Data);
        paramMap.put("signDataType", signDataType);
        paramMap.put("p7Type", p7Type);
        MKeyResultVo checkParamResultVo = ParamChecker.checkParams(paramMap);
        //2.根据返回结果判断是否继续调用后续方法
        if(checkParamResultVo.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()){
            //3.进行解析p7，判断当前解析方法中是否存在不支持的算法
            if(p7Type == 1 && signDataType == 1){
                // p7Type 1 combined with signDataType 1, the original content of an interop
                // signature, is rejected before any decoding.
                ProcessCode.resultCode = ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultCode();
                ProcessCode.resultDesc = ResultCodeConstant.SAR_NOT_SUPPORT_YET_ERR.getResultDesc();
                return signData;
            }else {
                //4.解析p7Data（字符串转换成数组）
                byte[] p7DataDecode = null;
                try {
                    p7DataDecode = ByteCodec.decode(p7Data);
                }catch(Exception e) {
                    Logger.error("PKCS7","p7解析失败:"+e.getMessage());
                    assembleWrongResult();
                    return signData;
                }
                // An empty decoded buffer is reported with the same parse-failure code as a decode
                // exception.
                if(p7DataDecode == null || p7DataDecode.length <= 0){
                    assembleWrongResult();
                    Logger.error("PKCS7","p7解析失败p7Decode为:"+p7DataDecode);
                    return signData;
                }
                //5.调取解析p7
                P7SignDataInfo p7DataInfo = null;
                try{
                    //判断当前p7类型
                    if(p7Type == 0){
                        // p7Type 0 selects the PKCS#7 parser and 1 the interop parser. Any other
                        // value leaves p7DataInfo null, so p7Type 2, for example, ends in
                        // SAR_ANAL_P7_SIGNATURE_FAILED.
                        p7DataInfo = CertParser.getInstance().parseSignedData(p7DataDecode);
                    }else if(p7Type == 1){
                        p7DataInfo = CertParser.getInstance().parseInteropSignedData(p7DataDecode);
                    }

                }catch(Exception e){
                    assembleWrongResult();
                    Logger.error("PKCS7","p7解析p7签名值信息出错:"+e.getMessage());
                    return signData;
                }

                //判断当前解析后的对象是否为空
                if(p7DataInfo == null){
                    assembleWrongResult();
                    Logger.error("PKCS7","p7解析p7签名值信息出错p7DataInfo==null");
                    return signData;
                }else{
                    try {
                        //当前签名数据类型。1：签名原文 2：签名值 3：签名证书
                        if(signDataType == 1){
                            //判断当前签名模式
                            if(p7Type == 1){
                                //当前签名为《数字证书认证系统互联互通标准规范第3部：服务接口》：
                                //当前解析方法未实现
                            }else{
                                //当前签名为PKCS#7：请调用当前解析方法
                                byte[] signDataBuf = ByteCodec.decode(p7DataInfo.getPlainData());
                                // The parsed content is held in encoded form, so it is decoded to
                                // bytes and then read as UTF-8 text.
                                signData = ParamChecker.bytesToString(signDataBuf, "utf-8");
                            }
                        }else if(signDataType == 2){
                            //返回签名值信息
                            signData = p7DataInfo.getSignBlob();
                        }else if(signDataType == 3){
                            //返回签名证书信息
                            signData = p7DataInfo.getCert();
                        }
                    }catch(Exception e) {
                        assembleWrongResult();
                        Logger.error("PKCS7","1p7解析p7签名值信息出错"+e.getMessage());
                        return signData;
                    }

                    // A signDataType outside 1 to 3 also reaches this point with signData still
                    // null, so for example 4 returns null together with SAR_OK.
                    ProcessCode.resultCode = ResultCodeConstant.SAR_OK.getResultCode();
                    ProcessCode.resultDesc = ResultCodeConstant.SAR_OK.getResultDesc();
                    return signData;
                }

            }
        }else{
            Logger.error("PKCS7","入参错误:"+p7Data+"|"+signDataType+"|"+p7Data);
            ProcessCode.resultCode = checkParamResultVo.getResultCode();
            ProcessCode.resultDesc = checkParamResultVo.getResultDesc();
            return signData;
        }

    }

    //解析异常，组装错误结果
    private void assembleWrongResult() {
        // This single failure code is shared by the decode, parse and field-extraction steps of
        // getP7SignDataInfo.
        ProcessCode.resultCode = ResultCodeConstant.SAR_ANAL_P7_SIGNATURE_FAILED.getResultCode();
        ProcessCode.resultDesc = ResultCodeConstant.SAR_ANAL_P7_SIGNATURE_FAILED.getResultDesc();
    }

    @Override
    public String disEnvData(String pin, String p7Data) {
        // The PKCS7WithPin entry point delegates to decryptWithPin, which subclasses can reach
        // through super after preparing the PIN.
        return this.decryptWithPin(pin, p7Data);
    }

    @Override
    public String envData(String cert, String symAlgName, byte[] inputData) {
        // The envelope-building entry point delegates to encryptEnvelope with the same arguments.
        return this.encryptEnvelope(cert, symAlgName, inputData);
    }


}
