/*
 * Stand-in for the cloud user service (<cloudHost>/ezcashield/product/ezcacer/app/user/*, the SMS gateway
 * <cloudHost>/third/cloud/v1/yun/sms/send) and the customer's own ("custom") server (<customizeHost>/EZCAshield/app/*,
 * apiv1/*, client/cert/create, api/client/auth/authAgency) that the certificate screens call. It keeps users,
 * certificates, tokens, login sessions, authorisation requests and authorised-signing windows in memory, checks
 * certificate logins and signatures, and records each SMS code it is asked to send so a test can read it as a user
 * reads the SMS. Bearer tokens of the cloud service are the ones the OAuth stand-in issued.
 */
package standin.server;

import app.crypto.SM4Cipher;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

public class CloudService {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CLOUD = "/ezcashield/product/ezcacer/app/user/";
    private static final String CUSTOM = "/EZCAshield/app/";

    /** A user's authorised-signing window as the custom server holds it. */
    public static final class Agency {
        public boolean enabled;
        public long start;
        public long timeOut;
    }

    /** An authorisation request the web side shows as a QR code, and the end time the app set on it. */
    public static final class AuthRequest {
        public String loginName;
        public long end;
    }

    private final Predicate<String> oauthTokens;
    private final AtomicLong ids = new AtomicLong(1000);
    /** Users of the cloud service by id, and of the custom server by login name (custom type 900 by card number). */
    public final Map<String, Map<String, String>> cloudUsers = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> customUsers = new ConcurrentHashMap<>();
    public final Map<String, Map<String, String>> appUsers = new ConcurrentHashMap<>();
    public final Map<String, Agency> agencies = new ConcurrentHashMap<>();
    public final Map<String, AuthRequest> authRequests = new ConcurrentHashMap<>();
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Map<String, String> apps = new ConcurrentHashMap<>();
    /** Custom-server tokens: login token → login name; certificate logins also keep the certificate. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, X509Certificate> certLogins = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public CloudService(Predicate<String> oauthTokens) {
        this.oauthTokens = oauthTokens;
    }

    /** Serves a new cloud and custom server on the stand-in server (replacing one it had) and returns it. */
    public static CloudService register(StandInServer server, Predicate<String> oauthTokens) {
        CloudService s = new CloudService(oauthTokens);
        server.route(CLOUD + "userInfo", r -> s.bearer(r, s::userInfo));
        server.route(CLOUD + "save", r -> s.bearer(r, s::saveUser));
        server.route(CLOUD + "saveCert", r -> s.bearer(r, s::saveCert));
        server.route(CLOUD + "update", r -> s.bearer(r, s::updateMobile));
        server.route("/third/cloud/v1/yun/sms/send", r -> s.bearer(r, s::sendSms));
        server.route(CUSTOM + "loginName", s::loginName);
        server.route(CUSTOM + "user_V2/userInfo", s::customUserInfo);
        server.route(CUSTOM + "user_V2/saveCert", s::customSaveCert);
        server.route(CUSTOM + "random", s::random);
        server.route(CUSTOM + "loginCert", s::loginCert);
        server.route(CUSTOM + "user_V2/getTimestamp", r -> s.loggedIn(r, s::timestamp));
        server.route(CUSTOM + "user_V2/agencySealDo", r -> s.loggedIn(r, s::agencySealDo));
        server.route(CUSTOM + "server/auth_V2/info", r -> s.loggedIn(r, s::authInfo));
        server.route(CUSTOM + "server/auth_V2/use", r -> s.loggedIn(r, s::authUse));
        server.route("/apiv1/gettoken", s::appToken);
        server.route("/apiv1/getuserinfo", s::appUserInfo);
        server.route("/apiv1/saveuserinfo", s::appSaveUser);
        server.route("/client/cert/create", s::certCreate);
        server.route("/api/client/auth/authAgency", s::authAgency);
        return s;
    }

    /** The last code texted to a phone. */
    public String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public Map<String, String> cloudUser(String mobile) {
        for (Map<String, String> user : cloudUsers.values()) {
            if (mobile.equals(user.get("mobile"))) {
                return user;
            }
        }
        return null;
    }

    /** A user of the custom server; returns a token issued to it, as the server hands one to its host app. */
    public String addCustomUser(String loginName, String cardNo, String mobile, String name) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", "C" + ids.incrementAndGet());
        user.put("loginName", loginName);
        user.put("idnumber", cardNo);
        user.put("mobile", mobile);
        user.put("username", name);
        customUsers.put(loginName, user);
        return issue(loginName);
    }

    /** An application allowed to ask for custom type 900 tokens. */
    public void addApp(String appCode, String appId) {
        apps.put(appCode, appId);
    }

    /** Opens an authorisation request for a custom user, as the web side does before showing its QR code. */
    public String newAuthRequest(String loginName) {
        AuthRequest request = new AuthRequest();
        request.loginName = loginName;
        String authToken = hex(16);
        authRequests.put(authToken, request);
        return authToken;
    }

    // ---- cloud service

    private interface Action {
        StandInServer.Reply run(StandInServer.Request request, String who) throws Exception;
    }

    private StandInServer.Reply bearer(StandInServer.Request r, Action action) throws Exception {
        String auth = r.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !oauthTokens.test(auth.substring(7))) {
            return StandInServer.Reply.status(401, "{\"error\":\"invalid_token\"}");
        }
        return action.run(r, auth.substring(7));
    }

    private StandInServer.Reply userInfo(StandInServer.Request r, String token) {
        Map<String, String> user = cloudUser(String.valueOf(r.form().get("loginName")));
        if (user == null) {
            return msg("1", "用户信息获取失败");
        }
        return json("code", "0", "msg", "查询成功", "user", user);
    }

    private StandInServer.Reply saveUser(StandInServer.Request r, String token) {
        JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject();
        String mobile = body.get("mobile").getAsString();
        if (cloudUser(mobile) != null) {
            return msg("1", "用户已存在");
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("id", "U" + ids.incrementAndGet());
        user.put("mobile", mobile);
        user.put("idnumber", body.get("idnumber").getAsString());
        user.put("username", body.get("username").getAsString());
        user.put("projectCode", body.get("projectCode").getAsString());
        cloudUsers.put(user.get("id"), user);
        return msg("0", "操作成功");
    }

    private StandInServer.Reply saveCert(StandInServer.Request r, String token) {
        return storeCert(cloudUser(String.valueOf(r.form().get("loginName"))), r.form());
    }

    private StandInServer.Reply updateMobile(StandInServer.Request r, String token) {
        Map<String, String> form = r.form();
        Map<String, String> user = cloudUsers.get(String.valueOf(form.get("id")));
        String mobile = form.get("mobile");
        if (user == null || mobile == null || mobile.length() != 11) {
            return msg("1", "用户不存在");
        }
        if (cloudUser(mobile) != null) {
            return msg("1", "手机号已被使用");
        }
        user.put("mobile", mobile);
        return msg("0", "操作成功");
    }

    private StandInServer.Reply sendSms(StandInServer.Request r, String token) {
        Map<String, String> form = r.form();
        String phone = form.get("phone");
        if (phone == null || form.get("templateParams") == null) {
            return json("code", 1, "message", "参数缺失");
        }
        // No text message reaches the phone. Only the code field of templateParams is kept, one
        // per phone number, and a later request for the same phone overwrites the earlier code.
        smsCodes.put(phone, JsonParser.parseString(form.get("templateParams")).getAsJsonObject().get("code").getAsString());
        return json("code", 0, "message", "success");
    }

    /** Keeps the uploaded certificate and its serial on a user. */
    private StandInServer.Reply storeCert(Map<String, String> user, Map<String, String> form) {
        if (user == null) {
            return msg("1", "用户不存在");
        }
        if (certificate(form.get("cert")) == null || form.get("sn") == null) {
            return msg("1", "证书格式错误");
        }
        user.put("sn", form.get("sn"));
        user.put("cert", form.get("cert"));
        return msg("0", "证书上传成功");
    }

    // ---- custom server, type 1 and the authorised-signing calls

    private StandInServer.Reply loginName(StandInServer.Request r) {
        String loginName = r.form().get("loginName");
        if (loginName == null || !customUsers.containsKey(loginName)) {
            return msg("1", "用户不存在");
        }
        return json("code", "0", "msg", "登录成功", "token", issue(loginName), "loginName", loginName);
    }

    private StandInServer.Reply customUserInfo(StandInServer.Request r) {
        Map<String, String> user = customUsers.get(String.valueOf(tokens.get(String.valueOf(r.form().get("token")))));
        return user == null ? msg("1", "token无效") : json("code", "0", "msg", "查询成功", "user", user);
    }

    private StandInServer.Reply customSaveCert(StandInServer.Request r) {
        Map<String, String> form = r.form();
        return storeCert(customUsers.get(String.valueOf(tokens.get(String.valueOf(form.get("token"))))), form);
    }

    private StandInServer.Reply random(StandInServer.Request r) {
        String cookie = r.header("cookie");
        String session = cookie != null && cookie.startsWith("SESSION=") ? cookie.substring(8) : hex(16);
        String random = hex(16);
        sessions.put(session, random);
        StandInServer.Reply reply = json("code", "0", "msg", "成功", "random", random);
        reply.headers.put("Set-Cookie", "SESSION=" + session + "; Path=/; HttpOnly");
        return reply;
    }

    private StandInServer.Reply loginCert(StandInServer.Request r) throws Exception {
        Map<String, String> form = r.form();
        String cookie = r.header("cookie");
        String random = cookie == null || !cookie.startsWith("SESSION=") ? null : sessions.remove(cookie.substring(8));
        String loginName = form.get("loginName");
        X509Certificate cert = certificate(form.get("base64Cert"));
        if (random == null || loginName == null || !customUsers.containsKey(loginName)) {
            return msg("1", "登录失败");
        }
        if (cert == null || !verify(cert, random, form.get("signedData"))) {
            return msg("1", "证书验证失败");
        }
        String token = issue(loginName);
        certLogins.put(token, cert);
        return json("code", "0", "msg", "登录成功", "token", token);
    }

    private StandInServer.Reply loggedIn(StandInServer.Request r, Action action) throws Exception {
        String token = r.header("token");
        if (token == null || !certLogins.containsKey(token)) {
            return authReply("1", "未登录");
        }
        return action.run(r, token);
    }

    private StandInServer.Reply timestamp(StandInServer.Request r, String token) {
        return authReply("0", "成功");
    }

    private StandInServer.Reply agencySealDo(StandInServer.Request r, String token) throws Exception {
        Map<String, String> form = r.form();
        String signed = form.get("agencyEnabled") + form.get("timestamp") + form.get("timeOut");
        if (!verify(certLogins.get(token), signed, form.get("signData"))) {
            return authReply("1", "签名验证失败");
        }
        Agency agency = new Agency();
        agency.enabled = Boolean.parseBoolean(form.get("agencyEnabled"));
        agency.start = Long.parseLong(form.get("timestamp"));
        agency.timeOut = Long.parseLong(form.get("timeOut"));
        agencies.put(tokens.get(token), agency);
        return authReply("0", agency.enabled ? "开启授权成功" : "关闭授权成功");
    }

    private StandInServer.Reply authInfo(StandInServer.Request r, String token) {
        AuthRequest request = authRequests.get(String.valueOf(r.form().get("authToken")));
        if (request == null || !tokens.get(token).equals(request.loginName)) {
            return authReply("1", "授权信息不存在");
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        return reply("{\"code\":\"0\",\"msg\":\"成功\",\"authTime\":\"" + now + "\",\"timestamp\":" + System.currentTimeMillis() + "}");
    }

    private StandInServer.Reply authUse(StandInServer.Request r, String token) {
        Map<String, String> form = r.form();
        AuthRequest request = authRequests.get(String.valueOf(form.get("authToken")));
        if (request == null || request.end != 0 || !tokens.get(token).equals(request.loginName)) {
            return authReply("1", "授权信息不存在或已使用");
        }
        request.end = Long.parseLong(form.get("timestamp"));
        return authReply("0", "授权成功");
    }

    private StandInServer.Reply authAgency(StandInServer.Request r) {
        Map<String, String> form = r.form();
        AuthRequest request = authRequests.get(String.valueOf(form.get("authToken")));
        if (r.header("Authorization") == null || form.get("signValue") == null) {
            return json("status", 401, "message", "未授权");
        }
        if (request == null || request.end != 0) {
            return json("status", 404, "message", "授权信息不存在或已使用");
        }
        request.end = Long.parseLong(form.get("timestamp"));
        return json("status", 200, "message", "授权成功");
    }

    // ---- custom server, types 2 and 900

    private StandInServer.Reply certCreate(StandInServer.Request r) {
        JsonObject body = JsonParser.parseString(r.text()).getAsJsonObject();
        String loginName = tokens.get(String.valueOf(r.header("Authorization")));
        if (loginName == null) {
            return json("status", 401, "message", "token无效");
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("sn", body.get("certId").getAsString());
        form.put("cert", body.get("certificate").getAsString());
        boolean stored = "0".equals(code(storeCert(customUsers.get(loginName), form)));
        return json("status", stored ? 200 : 400, "message", stored ? "ok" : "证书格式错误");
    }

    private StandInServer.Reply appToken(StandInServer.Request r) throws Exception {
        JsonObject body = open(r);
        String appCode = body.get("appCode").getAsString();
        if (!body.get("appId").getAsString().equals(apps.get(appCode))) {
            return msg("1", "应用不存在");
        }
        String token = hex(32);
        tokens.put(token, "app:" + appCode);
        return sealed(Map.of("token", token));
    }

    private StandInServer.Reply appUserInfo(StandInServer.Request r) throws Exception {
        JsonObject body = open(r);
        if (!tokens.containsKey(body.get("token").getAsString())) {
            return msg("1", "token无效");
        }
        Map<String, String> user = appUsers.get(body.get("userCardid").getAsString());
        return user == null ? msg("1", "用户不存在") : sealed(user);
    }

    private StandInServer.Reply appSaveUser(StandInServer.Request r) throws Exception {
        JsonObject body = open(r);
        if (!tokens.containsKey(body.get("token").getAsString())) {
            return msg("1", "token无效");
        }
        Map<String, String> user = new LinkedHashMap<>();
        for (String key : new String[]{"userName", "userCardid", "userMobile", "userCertsn", "userAccount", "userProjectCode"}) {
            user.put(key, body.has(key) ? body.get(key).getAsString() : "");
        }
        appUsers.put(user.get("userCardid"), user);
        return msg("0", "保存成功");
    }

    /** The SM4-sealed, Base64 JSON body of a type 900 request. */
    private static JsonObject open(StandInServer.Request r) throws Exception {
        byte[] plain = SM4Cipher.getInstance().decrypt(Base64.getDecoder().decode(r.text().trim()), SM4Cipher.iv);
        return JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static StandInServer.Reply sealed(Map<String, String> data) throws Exception {
        byte[] sealed = SM4Cipher.getInstance().encrypt(GSON.toJson(data).getBytes(StandardCharsets.UTF_8), SM4Cipher.iv);
        return json("code", "0", "msg", "成功", "data", Base64.getEncoder().encodeToString(sealed));
    }

    // ---- helpers

    private String issue(String loginName) {
        String token = hex(32);
        tokens.put(token, loginName);
        return token;
    }

    private static X509Certificate certificate(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Checks a Base64 signature of the UTF-8 text with the certificate's key: SM3withSM2 or SHA1withRSA. */
    private static boolean verify(X509Certificate cert, String text, String signature) throws Exception {
        if (signature == null) {
            return false;
        }
        Signature verifier = Signature.getInstance(
                "RSA".equals(cert.getPublicKey().getAlgorithm()) ? "SHA1withRSA" : "SM3withSM2", BC);
        verifier.initVerify(cert.getPublicKey());
        verifier.update(text.getBytes(StandardCharsets.UTF_8));
        try {
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private static String hex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static String code(StandInServer.Reply reply) {
        return JsonParser.parseString(new String(reply.body, StandardCharsets.UTF_8)).getAsJsonObject().get("code").getAsString();
    }

    private static StandInServer.Reply msg(String code, String msg) {
        return json("code", code, "msg", msg);
    }

    /** A reply for AuthInfo.fromJson, which reads the server time from the last field. */
    private static StandInServer.Reply authReply(String code, String msg) {
        return reply("{\"code\":\"" + code + "\",\"msg\":\"" + msg + "\",\"timestamp\":" + System.currentTimeMillis() + "}");
    }

    private static StandInServer.Reply json(Object... pairs) {
        Map<String, Object> body = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return reply(GSON.toJson(body));
    }

    private static StandInServer.Reply reply(String json) {
        return StandInServer.Reply.json(json);
    }
}
