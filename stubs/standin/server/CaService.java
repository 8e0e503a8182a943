// Stand-in for the CA / cloud server the certificate SDK calls on its host: OAuth client-credentials tokens
// (/open/oauth/token) and event certificates issued for a PKCS#10 request (/cert/term/v2/apply/p10).
// It keeps its own clients, tokens and SM2 CA key, checks each request and signs real X.509 certificates.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.encoders.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class CaService {
    private static final Provider BC = new BouncyCastleProvider();
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());
    private final X500Name caName = new X500Name("CN=Stand-in CA, C=CN");
    private final KeyPair caKey;

    public CaService() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BC);
            generator.initialize(new ECGenParameterSpec("sm2p256v1"));
            caKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers an OAuth client that may ask for tokens. */
    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    public void register(HttpServer server) {
        server.createContext("/open/oauth/token", this::token);
        server.createContext("/cert/term/v2/apply/p10", this::applyP10);
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String secret = clients.get(String.valueOf(form.get("client_id")));
        if (!"client_credentials".equals(form.get("grant_type")) || secret == null
                || !secret.equals(form.get("client_secret"))) {
            reply(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        reply(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":7199,\"scope\":\"all\"}");
    }

    private void applyP10(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            reply(exchange, 401, "{\"code\":401,\"message\":\"invalid_token\"}");
            return;
        }
        String p10 = form.get("certP10");
        if (p10 == null || form.get("serialNumber") == null) {
            reply(exchange, 200, "{\"code\":1,\"message\":\"参数缺失\"}");
            return;
        }
        X509Certificate cert;
        try {
            PKCS10CertificationRequest request = new PKCS10CertificationRequest(Base64.decode(p10));
            if (!request.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(BC)
                    .build(request.getSubjectPublicKeyInfo()))) {
                reply(exchange, 200, "{\"code\":1,\"message\":\"P10签名验证失败\"}");
                return;
            }
            cert = issue(request.getSubject(), request.getSubjectPublicKeyInfo());
        } catch (Exception e) {
            reply(exchange, 200, "{\"code\":1,\"message\":\"P10格式错误\"}");
            return;
        }
        String certId = UUID.randomUUID().toString().replace("-", "");
        reply(exchange, 200, "{\"code\":0,\"message\":\"success\",\"data\":{\"cert\":\""
                + Base64.toBase64String(cert.getEncoded()) + "\",\"certSn\":\"" + cert.getSerialNumber().toString(16)
                + "\",\"certId\":\"" + certId + "\"}}");
    }

    private X509Certificate issue(X500Name subject, SubjectPublicKeyInfo publicKey) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName,
                BigInteger.valueOf(serial.incrementAndGet()), new Date(now - 60000), new Date(now + YEAR), subject, publicKey);
        return new JcaX509CertificateConverter().setProvider(BC).getCertificate(
                builder.build(new JcaContentSignerBuilder("SM3withSM2").setProvider(BC).build(caKey.getPrivate())));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
