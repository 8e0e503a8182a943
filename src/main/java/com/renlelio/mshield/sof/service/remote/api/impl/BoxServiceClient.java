/*
 * Talks to the box service over HTTP and keeps a local log of key uses. Each public BoxService
 * method names an operation and lists key/value pairs. post turns these into a JSON body, POSTs it
 * to INTERFACE_URL/operation and maps the JSON answer onto a NetResultVo, and apply adds a nested
 * applicant object built from an entity's getters. Failures never throw: request-building errors,
 * network errors and unreadable answers each become a NetResultVo carrying the matching
 * NetResultConstant code. The same singleton also acts as the SQLiteOpenHelper for the usage
 * table.
 */
package com.renlelio.mshield.sof.service.remote.api.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renlelio.mshield.sof.constant.ConfigManager;
import com.renlelio.mshield.sof.constant.NetResultConstant;
import com.renlelio.mshield.sof.entity.Enterprise;
import com.renlelio.mshield.sof.entity.User;
import com.renlelio.mshield.sof.service.remote.api.BoxService;
import com.renlelio.mshield.sof.utils.ByteCodec;
import com.renlelio.mshield.sof.utils.Logger;
import com.renlelio.mshield.sof.utils.network.entity.NetResultVo;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The box service client: each operation is a JSON object POSTed to INTERFACE_URL/operation, fields
 * named as the parameters, answered by a JSON object with the NetResultVo fields. It also records
 * the key's uses (sign, verify) in a local database.
 */
public class BoxServiceClient extends SQLiteOpenHelper implements BoxService {
    /**
     * One shared instance, replaced when a call brings a different application context.
     */
    private static BoxServiceClient instance;

    private BoxServiceClient(Context context) {
        // Database file mshield_usage.db at schema version 1.
        super(context, "mshield_usage.db", null, 1);
    }

    public static synchronized BoxServiceClient getInstance(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity with the context stored at creation; a different context builds a
        // new helper on that context.
        if (instance == null || instance.context != app) {
            instance = new BoxServiceClient(app);
            instance.context = app;
        }
        return instance;
    }

    /**
     * Set by getInstance right after construction and used only for the identity check there.
     */
    private Context context;

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs once, when the database file is first created.
        db.execSQL("CREATE TABLE usage_record (id INTEGER PRIMARY KEY AUTOINCREMENT, app_id TEXT, user_id TEXT, container TEXT, type TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records one use of a container's key: type "1" sign, "2" verify. */
    public void record(String appId, String userId, String container, String type) {
        ContentValues values = new ContentValues();
        values.put("app_id", appId);
        values.put("user_id", userId);
        values.put("container", container);
        values.put("type", type);
        // Time is the wall clock in milliseconds.
        values.put("time", System.currentTimeMillis());
        try {
            getWritableDatabase().insert("usage_record", null, values);
        } catch (Exception e) {
            // A failed insert is logged and dropped, and the caller gets no signal of it.
            Logger.e("BoxServiceClient", "record: " + e.getMessage());
        } finally {
            // The helper's database is closed after every insert, so each record call reopens it.
            close();
        }
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", null) gives {"a":1,"b":null}, keeping a
     * null value as JSON null rather than dropping the key. An odd count or a non-String key
     * throws, which post turns into the request-parameters error.
     */
    private static JSONObject json(Object... pairs) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            o.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        }
        return o;
    }

    /** The applicant's fields, by its getters. */
    private static JSONObject applicant(Object bean) throws Exception {
        JSONObject o = new JSONObject();
        // Every public no-argument method whose name starts with get becomes a field, inherited
        // ones included but not Object's getClass: getName gives name and getIdCard gives idCard.
        // Exceptions from the getters propagate to apply.
        for (Method m : bean.getClass().getMethods()) {
            String name = m.getName();
            if (name.startsWith("get") && m.getParameterTypes().length == 0 && m.getDeclaringClass() != Object.class) {
                Object v = m.invoke(bean);
                // The fourth character is lower-cased and the rest kept as is, so a method named
                // just get would throw here.
                o.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), v == null ? JSONObject.NULL : v);
            }
        }
        return o;
    }

    /**
     * Works in three stages, each with its own failure code: building the body, the HTTP exchange,
     * and reading the answer.
     */
    private NetResultVo post(String operation, Object... pairs) {
        JSONObject body;
        try {
            body = json(pairs);
        } catch (Exception e) {
            return new NetResultVo(NetResultConstant.NET_REQUEST_PARAMS_ERROR.getResultCode(), NetResultConstant.NET_REQUEST_PARAMS_ERROR.getResultDesc());
        }
        String answer;
        try {
            // INTERFACE_URL is joined to the operation name with one slash.
            HttpURLConnection conn = (HttpURLConnection) new URL(ConfigManager.INTERFACE_URL + "/" + operation).openConnection();
            // Allows 15 s to connect and 30 s to read.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // For status 400 and above the error stream is read, so a JSON error answer from the
            // server is still parsed. When that stream is null the loop reads nothing and answer
            // is empty.
            try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; in != null && (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
                answer = buf.toString("UTF-8");
            }
        } catch (Exception e) {
            Logger.e("BoxServiceClient", operation + ": " + e.getMessage());
            // Any exception while connecting, writing or reading, timeouts included, ends here.
            return new NetResultVo(NetResultConstant.NET_NETWORK_ERROR.getResultCode(), NetResultConstant.NET_NETWORK_ERROR.getResultDesc());
        }
        try {
            // An empty or non-JSON answer throws here and gives the response-parameters error.
            JSONObject o = new JSONObject(answer);
            NetResultVo vo = new NetResultVo();
            // Fields missing from the answer stay null.
            vo.setResultCode(o.optString("resultCode", null));
            vo.setResultMsg(o.optString("resultMsg", null));
            vo.setResultDesc(o.optString("resultDesc", null));
            vo.setPinNum(o.optString("pinNum", null));
            vo.setCipherEquipmentId(o.optString("cipherEquipmentId", null));
            vo.setSignerCert(o.optString("signerCert", null));
            vo.setEncyptCert(o.optString("encyptCert", null));
            vo.setEncprivatekey(o.optString("encprivatekey", null));
            vo.setExtension1(o.optString("extension1", null));
            vo.setStringOut(o.optString("stringOut", null));
            String byteOut = o.optString("byteOut", null);
            // byteOut arrives as Base64; text that is not Base64 throws and gives the
            // response-parameters error.
            vo.setByteOut(byteOut == null ? null : ByteCodec.decode(byteOut));
            return vo;
        } catch (Exception e) {
            return new NetResultVo(NetResultConstant.NET_RESPONSE_PARAMS_ERROR.getResultCode(), NetResultConstant.NET_RESPONSE_PARAMS_ERROR.getResultDesc());
        }
    }

    /**
     * kind is the key under which the applicant object sits, either "user" or "enterprise". Errors
     * while reading the applicant's getters give the request-parameters error.
     */
    private NetResultVo apply(String operation, String kind, Object applicant, String serverId, String appName, String csr, String certId,
                              int keyUsage, String authKey, String bizSeqNo, String encCertPackage) {
        try {
            return post(operation, kind, applicant(applicant), "serverId", serverId, "appName", appName, "csr", csr, "certId", certId,
                    "keyUsage", keyUsage, "authKey", authKey, "bizSeqNo", bizSeqNo, "encCertPackage", encCertPackage);
        } catch (Exception e) {
            return new NetResultVo(NetResultConstant.NET_REQUEST_PARAMS_ERROR.getResultCode(), NetResultConstant.NET_REQUEST_PARAMS_ERROR.getResultDesc());
        }
    }

    @Override
    public NetResultVo initialize(String appId, String userId, String cipherEquipmentId, String networkType, String deviceDigest) {
        return post("initialize", "appId", appId, "userId", userId, "cipherEquipmentId", cipherEquipmentId,
                "networkType", networkType, "deviceDigest", deviceDigest);
    }

    @Override
    public NetResultVo checkCert(String appId, String userId, String certId) {
        return post("checkCert", "appId", appId, "userId", userId, "certId", certId);
    }

    @Override
    public NetResultVo request(User user, String serverId, String appName, String csr, String certId, int keyUsage, String authKey) {
        // A first application sends bizSeqNo and encCertPackage as JSON null.
        return apply("applyCert", "user", user, serverId, appName, csr, certId, keyUsage, authKey, null, null);
    }

    @Override
    public NetResultVo request(User user, String serverId, String appName, String csr, String certId, int keyUsage, String authKey, String bizSeqNo, String encCertPackage) {
        // A reissue uses the same body with bizSeqNo and encCertPackage filled in.
        return apply("reissueCert", "user", user, serverId, appName, csr, certId, keyUsage, authKey, bizSeqNo, encCertPackage);
    }

    @Override
    public NetResultVo request(Enterprise enterprise, String serverId, String appName, String csr, String certId, int keyUsage, String authKey) {
        return apply("applyCert", "enterprise", enterprise, serverId, appName, csr, certId, keyUsage, authKey, null, null);
    }

    @Override
    public NetResultVo request(Enterprise enterprise, String serverId, String appName, String csr, String certId, int keyUsage, String authKey, String bizSeqNo, String encCertPackage) {
        return apply("reissueCert", "enterprise", enterprise, serverId, appName, csr, certId, keyUsage, authKey, bizSeqNo, encCertPackage);
    }

    @Override
    public NetResultVo request(String serverId, String appName, String certId, String p10, String authKey, int month) {
        // The extension request goes out as deferCert with the month count.
        return post("deferCert", "serverId", serverId, "appName", appName, "certId", certId, "p10", p10, "authKey", authKey, "month", month);
    }

    @Override
    public NetResultVo request(String serverId, String appName, String certId, String csr, String authKey, String certNo) {
        return post("updateCert", "serverId", serverId, "appName", appName, "certId", certId, "csr", csr, "authKey", authKey, "certNo", certNo);
    }

    @Override
    public NetResultVo request(String serverId, String appName, String certId, String signCert, String encCert, String reserve1, String reserve2,
                               int keyUsage, String reserve3, String reserve4, String reserve5, String reserve6, String encKey, int certState) {
        return post("saveCert", "serverId", serverId, "appName", appName, "certId", certId, "signCert", signCert, "encCert", encCert,
                "keyUsage", keyUsage, "encKey", encKey, "certState", certState);
    }

    @Override
    public NetResultVo request(String serverId, String appName, String certId, int certStatus) {
        return post("updateCertStatus", "serverId", serverId, "appName", appName, "certId", certId, "certStatus", certStatus);
    }

    @Override
    public NetResultVo encMsg(String appId, String userId, String data) {
        return post("encMsg", "appId", appId, "userId", userId, "data", data);
    }

    @Override
    public NetResultVo decMsg(String appId, String userId, String cipher) {
        return post("decMsg", "appId", appId, "userId", userId, "cipher", cipher);
    }
}
