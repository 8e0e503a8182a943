// Stand-in for the outside box service (<host>/mshield-box-inf) that the mobile-shield SDK talks to.
// It registers devices and users, issues X.509 certificates for the CSRs it receives with its own CA
// keys (SM2 or RSA, as the CSR), keeps each certificate's state (valid, frozen, revoked, expired by
// its own clock) and encrypts messages with a key per user. Errors carry the SDK's server codes.
package standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BoxService implements StandInServer.Handler {
    public static final String PATH = "/mshield-box-inf";
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int PIN_RETRY = 6;
    private static final int SM4_ECB = 0x00000401;

    /** Certificate states as checkCert reports them. */
    enum State { VALID, FROZEN, REVOKED }

    static final class CertRecord {
        byte[] signCert;
        byte[] encCert;
        State state = State.VALID;
        Date notAfter;
    }

    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Map<String, byte[]> users = new ConcurrentHashMap<>();
    private final Map<String, CertRecord> certs = new ConcurrentHashMap<>();
    private final KeyPair sm2Ca;
    private final KeyPair rsaCa;
    private final X500Name caName = new X500Name("CN=Box Service Stand-in CA,O=Stand-in,C=CN");
    private volatile long clockOffset;

    /**
     * Each instance generates fresh SM2 and RSA CA key pairs and holds devices, users and
     * certificates only in memory. Certificates issued by an earlier instance, including one that
     * register has replaced, therefore do not verify against the new CA, and their records are
     * gone. A CA service normally keeps its keys and records.
     */
    public BoxService() throws Exception {
        sm2Ca = keyPair(false);
        rsaCa = keyPair(true);
    }

    /** Serves a new box service on the stand-in server (replacing one it had) and returns it. */
    public static BoxService register(StandInServer server) {
        try {
            BoxService service = new BoxService();
            server.route(PATH + "/*", service);
            return service;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves this service's clock, so that certificates can run out. */
    public void advanceClock(long millis) {
        // The offset moves only this service's own time: certificate start dates, expiry checks
        // and renewal dates. A service on a network runs on its real clock, which a client cannot
        // shift.
        clockOffset += millis;
    }

    private Date now() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private static KeyPair keyPair(boolean rsa) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC", BC);
        if (rsa) {
            gen.initialize(2048, RANDOM);
        } else {
            gen.initialize(new ECGenParameterSpec("sm2p256v1"), RANDOM);
        }
        return gen.generateKeyPair();
    }

    @Override
    public StandInServer.Reply handle(StandInServer.Request request) {
        JsonObject answer;
        try {
            String op = request.path.substring(PATH.length()).replaceAll("^/+", "");
            answer = dispatch(op, JsonParser.parseString(request.text()).getAsJsonObject());
        } catch (Exception e) {
            answer = code("0001", "网络参数错误");
        }
        return StandInServer.Reply.json(answer.toString());
    }

    private static JsonObject code(String code, String desc) {
        JsonObject o = new JsonObject();
        o.addProperty("resultCode", code);
        o.addProperty("resultMsg", desc);
        o.addProperty("resultDesc", desc);
        return o;
    }

    private static JsonObject ok() {
        return code("0000", "成功");
    }

    private static String str(JsonObject req, String name) {
        return req.has(name) && !req.get(name).isJsonNull() ? req.get(name).getAsString() : null;
    }

    private JsonObject dispatch(String op, JsonObject req) throws Exception {
        switch (op) {
            case "initialize": return initialize(req);
            case "checkCert": return checkCert(str(req, "appId"), str(req, "userId"), str(req, "certId"));
            case "applyCert": return issue(req, false);
            case "reissueCert": return issue(req, true);
            case "deferCert": return defer(req);
            case "updateCert": return update(req);
            case "saveCert": return save(req);
            case "updateCertStatus": return status(req);
            case "encMsg": return message(req, true);
            case "decMsg": return message(req, false);
            default: return code("0002", "网络操作错误");
        }
    }

    private static String userKey(String appId, String userId) {
        return appId + "|" + userId;
    }

    private JsonObject initialize(JsonObject req) {
        String appId = str(req, "appId"), userId = str(req, "userId"), digest = str(req, "deviceDigest");
        if (appId == null || userId == null || digest == null) {
            return code("0001", "网络参数错误");
        }
        String id = str(req, "cipherEquipmentId");
        if (id == null || !digest.equals(devices.get(id))) {
            id = UUID.randomUUID().toString();
            devices.put(id, digest);
        }
        byte[] msgKey = new byte[16];
        RANDOM.nextBytes(msgKey);
        users.putIfAbsent(userKey(appId, userId), msgKey);
        JsonObject o = ok();
        o.addProperty("pinNum", String.valueOf(PIN_RETRY));
        o.addProperty("cipherEquipmentId", id);
        return o;
    }

    /** The code of a certificate's state, null when it is valid. */
    private JsonObject stateError(CertRecord rec) {
        if (rec == null) {
            return code("0050", "证书不存在");
        }
        if (rec.state == State.REVOKED) {
            return code("0052", "证书已吊销");
        }
        if (rec.state == State.FROZEN) {
            return code("0051", "证书已冻结");
        }
        return rec.notAfter.before(now()) ? code("0055", "证书已过期") : null;
    }

    private JsonObject checkCert(String appId, String userId, String certId) {
        if (!users.containsKey(userKey(appId, userId))) {
            return code("0160", "用户不存在");
        }
        JsonObject error = stateError(certs.get(userKey(appId, userId) + "|" + certId));
        return error != null ? error : ok();
    }

    /** The request's subject and public key, when its signature is right. */
    private static CertificationRequest verifiedCsr(String base64) throws Exception {
        CertificationRequest csr = CertificationRequest.getInstance(Base64.getDecoder().decode(base64));
        PublicKey key = publicKey(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo());
        Signature sig = Signature.getInstance(isRsa(key) ? "SHA256withRSA" : "SM3withSM2", BC);
        sig.initVerify(key);
        sig.update(csr.getCertificationRequestInfo().getEncoded("DER"));
        if (!sig.verify(csr.getSignature().getOctets())) {
            throw new IllegalArgumentException("bad CSR signature");
        }
        return csr;
    }

    private static PublicKey publicKey(SubjectPublicKeyInfo spki) throws Exception {
        boolean rsa = PKCSObjectIdentifiers.rsaEncryption.equals(spki.getAlgorithm().getAlgorithm());
        return KeyFactory.getInstance(rsa ? "RSA" : "EC", BC).generatePublic(new X509EncodedKeySpec(spki.getEncoded("DER")));
    }

    private static boolean isRsa(PublicKey key) {
        return "RSA".equals(key.getAlgorithm());
    }

    private byte[] certificate(X500Name subject, SubjectPublicKeyInfo spki, Date notAfter) throws Exception {
        boolean rsa = isRsa(publicKey(spki));
        KeyPair ca = rsa ? rsaCa : sm2Ca;
        AlgorithmIdentifier alg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(new BigInteger(64, RANDOM).add(BigInteger.ONE)));
        tbs.setIssuer(caName);
        tbs.setSubject(subject);
        tbs.setStartDate(new Time(new Date(now().getTime() - 60000)));
        tbs.setEndDate(new Time(notAfter));
        tbs.setSubjectPublicKeyInfo(spki);
        tbs.setSignature(alg);
        ASN1Encodable body = tbs.generateTBSCertificate();
        Signature sig = Signature.getInstance(rsa ? "SHA256withRSA" : "SM3withSM2", BC);
        sig.initSign(ca.getPrivate(), RANDOM);
        sig.update(body.toASN1Primitive().getEncoded("DER"));
        return new DERSequence(new ASN1Encodable[]{body, alg, new DERBitString(sig.sign())}).getEncoded("DER");
    }

    private Date months(Date from, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** Signing certificate for the CSR; an SM2 one comes with an encryption key pair wrapped for it. */
    private JsonObject issueFor(String key, CertificationRequest csr, Date notAfter) throws Exception {
        SubjectPublicKeyInfo spki = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        X500Name subject = csr.getCertificationRequestInfo().getSubject();
        CertRecord rec = new CertRecord();
        rec.notAfter = notAfter;
        rec.signCert = certificate(subject, spki, notAfter);
        JsonObject o = ok();
        o.addProperty("signerCert", Base64.getEncoder().encodeToString(rec.signCert));
        if (!isRsa(publicKey(spki))) {
            KeyPair enc = keyPair(false);
            rec.encCert = certificate(subject, SubjectPublicKeyInfo.getInstance(enc.getPublic().getEncoded()), notAfter);
            o.addProperty("encyptCert", Base64.getEncoder().encodeToString(rec.encCert));
            o.addProperty("encprivatekey", Base64.getEncoder().encodeToString(wrap(enc.getPrivate(), spki)));
            o.addProperty("extension1", "1");
        }
        certs.put(key, rec);
        return o;
    }

    /** DER SEQUENCE { SM4 id, SM4 key SM2-encrypted to the signing key, PKCS#8 key SM4-ECB encrypted }. */
    private static byte[] wrap(PrivateKey key, SubjectPublicKeyInfo signKey) throws Exception {
        byte[] sm4 = new byte[16];
        RANDOM.nextBytes(sm4);
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(PublicKeyFactory.createKey(signKey), RANDOM));
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4, "SM4"));
        return new DERSequence(new ASN1Encodable[]{new ASN1Integer(SM4_ECB), new DEROctetString(engine.processBlock(sm4, 0, sm4.length)),
                new DEROctetString(cipher.doFinal(key.getEncoded()))}).getEncoded("DER");
    }

    private String certKey(JsonObject req) {
        return userKey(str(req, "serverId"), str(req, "appName")) + "|" + str(req, "certId");
    }

    private JsonObject issue(JsonObject req, boolean reissue) throws Exception {
        if (!users.containsKey(userKey(str(req, "serverId"), str(req, "appName")))) {
            return code("0160", "用户不存在");
        }
        if (reissue && !certs.containsKey(certKey(req))) {
            return code("0050", "证书不存在");
        }
        return issueFor(certKey(req), verifiedCsr(str(req, "csr")), months(now(), 12));
    }

    private JsonObject defer(JsonObject req) throws Exception {
        CertRecord rec = certs.get(certKey(req));
        if (rec == null || rec.state != State.VALID) {
            return stateError(rec);
        }
        CertificationRequest csr = verifiedCsr(str(req, "p10"));
        if (!Arrays.equals(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded("DER"),
                Certificate.getInstance(rec.signCert).getSubjectPublicKeyInfo().getEncoded("DER"))) {
            return code("0180", "网络验签失败");
        }
        Date from = rec.notAfter.after(now()) ? rec.notAfter : now();
        return issueFor(certKey(req), csr, months(from, req.get("month").getAsInt()));
    }

    private JsonObject update(JsonObject req) throws Exception {
        JsonObject error = stateError(certs.get(certKey(req)));
        return error != null ? error : issueFor(certKey(req), verifiedCsr(str(req, "csr")), months(now(), 12));
    }

    private JsonObject save(JsonObject req) {
        if (!users.containsKey(userKey(str(req, "serverId"), str(req, "appName")))) {
            return code("0160", "用户不存在");
        }
        CertRecord rec = new CertRecord();
        rec.signCert = Base64.getDecoder().decode(str(req, "signCert"));
        rec.notAfter = Certificate.getInstance(rec.signCert).getEndDate().getDate();
        String encCert = str(req, "encCert");
        rec.encCert = encCert == null || encCert.isEmpty() ? null : Base64.getDecoder().decode(encCert);
        rec.state = req.get("certState").getAsInt() == 1 ? State.VALID : State.FROZEN;
        certs.put(certKey(req), rec);
        return ok();
    }

    private JsonObject status(JsonObject req) {
        CertRecord rec = certs.get(certKey(req));
        if (rec == null || rec.state == State.REVOKED) {
            return stateError(rec);
        }
        int status = req.get("certStatus").getAsInt();
        rec.state = status == 1 ? State.VALID : status == 2 ? State.FROZEN : State.REVOKED;
        return ok();
    }

    private JsonObject message(JsonObject req, boolean encrypt) throws Exception {
        byte[] key = users.get(userKey(str(req, "appId"), str(req, "userId")));
        if (key == null) {
            return code("0160", "用户不存在");
        }
        Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS7Padding", BC);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "SM4"));
        byte[] out;
        try {
            out = cipher.doFinal(Base64.getDecoder().decode(str(req, encrypt ? "data" : "cipher")));
        } catch (Exception e) {
            return code("0002", "网络操作错误");
        }
        JsonObject o = ok();
        o.addProperty(encrypt ? "stringOut" : "byteOut", Base64.getEncoder().encodeToString(out));
        return o;
    }
}
