// Stand-in for the CA and OAuth server the certificate SDK calls on its host: client-credentials tokens
// (/open/oauth/token) and event certificates issued for a PKCS#10 request (/cert/term/v2/apply/p10).
// It keeps its own clients, tokens and SM2 CA key, checks each request and signs real X.509 certificates.
package standin.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CaService {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final X500Name caName = new X500Name("CN=CA Stand-in,O=Stand-in,C=CN");
    private final KeyPair caKey;

    public CaService() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
        generator.initialize(new ECGenParameterSpec("sm2p256v1"));
        caKey = generator.generateKeyPair();
    }

    /** Serves a new CA service on the stand-in server (replacing one it had) and returns it. */
    public static CaService register(StandInServer server) {
        try {
            CaService service = new CaService();
            server.route("/open/oauth/token", service::token);
            server.route("/cert/term/v2/apply/p10", service::applyP10);
            return service;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an OAuth client that may ask for tokens. */
    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** Whether this service issued the bearer token (the cloud stand-in accepts the same tokens). */
    public boolean issued(String token) {
        return tokens.contains(token);
    }

    private StandInServer.Reply token(StandInServer.Request request) {
        Map<String, String> form = request.form();
        String secret = clients.get(String.valueOf(form.get("client_id")));
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null
                || !secret.equals(form.get("client_secret"))) {
            return StandInServer.Reply.status(401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
        }
        String token = UUID.randomUUID().toString();
        // The reply promises a lifetime of 7199 seconds, but this stub never removes a token from
        // the set, so a token stays valid for as long as the service lives. An OAuth server that
        // honours its own expires_in would refuse the token once that time has passed.
        tokens.add(token);
        return StandInServer.Reply.json("{\"access_token\":\"" + token
                + "\",\"token_type\":\"bearer\",\"expires_in\":7199,\"scope\":\"all\"}");
    }

    private StandInServer.Reply applyP10(StandInServer.Request request) throws Exception {
        String auth = request.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return StandInServer.Reply.status(401, "{\"error\":\"invalid_token\"}");
        }
        Map<String, String> form = request.form();
        if (form.get("certP10") == null || form.get("serialNumber") == null || form.get("certType") == null) {
            return StandInServer.Reply.json("{\"code\":1,\"message\":\"参数缺失\"}");
        }
        PKCS10CertificationRequest csr;
        try {
            csr = new PKCS10CertificationRequest(Base64.decode(form.get("certP10")));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(csr.getSubjectPublicKeyInfo()))) {
                return StandInServer.Reply.json("{\"code\":1,\"message\":\"P10签名验证失败\"}");
            }
        } catch (Exception e) {
            return StandInServer.Reply.json("{\"code\":1,\"message\":\"P10格式错误\"}");
        }
        long now = System.currentTimeMillis();
        X509CertificateHolder cert = new X509v3CertificateBuilder(caName, BigInteger.valueOf(serial.incrementAndGet()),
                new Date(now - 60000), new Date(now + YEAR), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey.getPrivate()));
        return StandInServer.Reply.json("{\"code\":0,\"message\":\"success\",\"data\":{\"cert\":\""
                + Base64.toBase64String(cert.getEncoded()) + "\",\"certSn\":\"" + cert.getSerialNumber().toString(16)
                + "\",\"certId\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}");
    }
}
