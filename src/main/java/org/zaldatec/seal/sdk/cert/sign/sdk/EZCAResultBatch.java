/*
 * Batch result for multi-item signing: an overall code and message plus a list of ResultBatch
 * entries, each pairing a serial string with its own EZCAResult. The code and message default to 0
 * and the success text, so constructors that do not set them report success.
 */
package org.zaldatec.seal.sdk.cert.sign.sdk;

import com.renlelio.mshield.hsof.entity.CCITResultVo;

import java.io.Serializable;
import java.util.List;

import org.zaldatec.seal.sdk.cert.sign.mshield.CertParameter;

public class EZCAResultBatch {
    public int resultCode = 0;
    public String resultMsg = "成功";
    /**
     * May be null when the object is built from a code or from a CCITResultVo alone.
     */
    public List<ResultBatch> data;

    public EZCAResultBatch() {
    }

    /**
     * Keeps the default success code and message; only the list is set.
     */
    public EZCAResultBatch(List<ResultBatch> data) {
        this.data = data;
    }

    /**
     * Copies only code and message, leaving data null. A null argument gives UnknownCode with the
     * unknown-error message.
     */
    public EZCAResultBatch(CCITResultVo ccitResultVo) {
        if (ccitResultVo != null) {
            this.resultCode = ccitResultVo.getResultCode();
            this.resultMsg = ccitResultVo.getResultMsg();
            return;
        }

        this.resultCode = CertParameter.UnknownCode;
        this.resultMsg = "未知错误";
    }

    public EZCAResultBatch(int resultCode, String resultMsg) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
    }

    public EZCAResultBatch(int resultCode, String resultMsg, List<ResultBatch> data) {
        this.resultCode = resultCode;
        this.resultMsg = resultMsg;
        this.data = data;
    }

    @Override
    public String toString() {
        // data is rendered with the list's own toString, which calls ResultBatch.toString on each
        // entry.
        return "EZCAResultBatch{" +
                "resultCode=" + resultCode +
                ", resultMsg='" + resultMsg + '\'' +
                ", data='" + data + '\'' +
                '}';
    }

    public List<ResultBatch> getData() {
        return data;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setData(List<ResultBatch> data) {
        this.data = data;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    /**
     * Holds one entry of the batch: a serial and the result for it.
     */
    public static class ResultBatch implements Serializable {
        public String serial;
        public EZCAResult result;

        public ResultBatch() {

        }

        public ResultBatch(String serial, EZCAResult result) {
            this.serial = serial;
            this.result = result;
        }

        @Override
        public String toString() {
            return "ResultBatch{" +
                    "serial=" + serial +
                    ", result='" + result + '\'' +
                    '}';
        }

        public EZCAResult getResult() {
            return result;
        }

        public String getSerial() {
            return serial;
        }

        public void setResult(EZCAResult result) {
            this.result = result;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }
    }
}
