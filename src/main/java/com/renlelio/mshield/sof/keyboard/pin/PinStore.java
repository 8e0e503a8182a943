package com.renlelio.mshield.sof.keyboard.pin;

import android.content.Context;

import com.renlelio.mshield.hskf.interfaces.HSKF_Device;
import com.renlelio.mshield.sof.constant.ProcessCode;
import com.renlelio.mshield.sof.constant.ResultCodeConstant;
import com.renlelio.mshield.sof.entity.MKeyResultVo;
import com.renlelio.mshield.sof.utils.ParamChecker;
import com.renlelio.mshield.sof.utils.ResultHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The PIN cache of this process, keyed by application (user), and the way to the PIN keyboard.
 */
public class PinStore {
    /** When set, operations without a PIN ask the PIN keyboard even if a PIN is cached. */
    public static boolean pinEnabled;
    private static final Map<String, String> PINS = new ConcurrentHashMap<>();

    public interface PinOperation<T> {
        T run(String pin);
    }

    public interface ResultSink<T> {
        void accept(T result);
    }

    public static String getCachedPin(String app) {
        return app == null ? null : PINS.get(app);
    }

    public static void cachePin(String app, String pin) {
        if (app != null && !ParamChecker.isEmpty(pin)) {
            PINS.put(app, pin);
        }
    }

    public static void savePin(String app, String pin) {
        cachePin(app, pin);
    }

    public static void clearPin(String app) {
        if (app != null) {
            PINS.remove(app);
        }
    }

    public static void clearAll() {
        PINS.clear();
    }

    public static void requestPin(Context context, PinKeyboard.InputCallback callback) {
        new PinKeyboard(context, callback).show();
    }

    /**
     * Runs an operation with the application's PIN: the cached one, or else (and always when
     * pinEnabled) the one typed on the PIN keyboard. A typed PIN that works is cached. Cancelling gives
     * the result SAR_USER_CANCEL_OPERATION, which is also left in ProcessCode.
     */
    public static <T extends MKeyResultVo> void runWithPin(Context context, final String app, final HSKF_Device device,
                                                          final T cancelled, final PinOperation<T> operation, final ResultSink<T> sink) {
        String cached = pinEnabled ? null : getCachedPin(app);
        if (!ParamChecker.isEmpty(cached)) {
            sink.accept(operation.run(cached));
            return;
        }
        requestPin(context, new PinKeyboard.InputCallback() {
            @Override
            public void onInput(String encryptedPin) {
                String pin = ResultHelper.decryptPin(encryptedPin, device);
                if (pin == null) {
                    ResultHelper.setResult(ResultCodeConstant.SAR_USER_CANCEL_OPERATION.getResultCode(),
                            ResultCodeConstant.SAR_USER_CANCEL_OPERATION.getResultDesc());
                    cancelled.setResultCode(ProcessCode.resultCode);
                    cancelled.setResultDesc(ProcessCode.resultDesc);
                    sink.accept(cancelled);
                    return;
                }
                T result = operation.run(pin);
                if (result.getResultCode() == ResultCodeConstant.SAR_OK.getResultCode()) {
                    cachePin(app, pin);
                }
                sink.accept(result);
            }
        });
    }
}
