/*
 * Generates a new key pair and a PKCS#10 certificate signing request for a subject name. It uses
 * RSA through the JCA request builder or SM2 with the request assembled by hand.
 * createP10RequestForAlgorithm maps the algorithm name to a signature algorithm and key size and
 * hands off to createP10Request, which returns the Base64 request and the Java-serialized private
 * key in a map. The SM2 path takes keys from generateEcKeyPair over the static domain parameters
 * and signs the encoded request info with signSm2. The static block registers Bouncy Castle before
 * any lookup of the "BC" provider.
 */
package org.zaldatec.seal.sdk.cert.sign.utils;

import android.util.Log;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.custom.gm.SM2P256V1Curve;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

public class P10Request {
    static {
        // Runs once when the class loads. generateRsaKeyPair and JcaContentSignerBuilder request
        // the provider by the name "BC" and fail if it is not registered.
        Security.addProvider(new BouncyCastleProvider());
    }

    /**
     * Static fields are initialized in textual order, so the curve must stay above the order,
     * cofactor and point derived from it.
     */
    public final static SM2P256V1Curve curve = new SM2P256V1Curve();
    public final static BigInteger curveOrder = curve.getOrder();
    public final static BigInteger curveCofactor = curve.getCofactor();
    public final static BigInteger generatorX = new BigInteger("32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7", 16);
    public final static BigInteger generatorY = new BigInteger("BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0", 16);
    /**
     * createPoint builds the base point from the two coordinates above. Together with the curve's
     * order and cofactor it forms domainParameters, which every SM2 key generated here uses.
     */
    public final static ECPoint generatorPoint = curve.createPoint(generatorX, generatorY);
    public final static ECDomainParameters domainParameters = new ECDomainParameters(curve, generatorPoint, curveOrder, curveCofactor);

    public static AsymmetricCipherKeyPair generateEcKeyPair(final ECDomainParameters ecParams) {
        // A new SecureRandom is created per call. The generator draws the private scalar from it
        // and derives the public point from the base point.
        final SecureRandom random = new SecureRandom();
        final ECKeyGenerationParameters keyGenerationParams = new ECKeyGenerationParameters(ecParams, random);
        final ECKeyPairGenerator generator = new ECKeyPairGenerator();
        generator.init(keyGenerationParams);
        return generator.generateKeyPair();
    }

    public KeyPair generateRsaKeyPair(int keySize) throws Exception {
        // Needs the Bouncy Castle provider registered by the static block. It throws if that
        // provider is missing or the key size is rejected.
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA", "BC");
        keyPairGen.initialize(keySize, new SecureRandom());
        return keyPairGen.generateKeyPair();
    }

    /**
     * Only "RSA" (case-insensitive) selects RSA, with 2048 bits and SHA256WithRSA. Any other value,
     * including an unknown one, selects SM3WithSM2 with 256 bits. A null algorithm throws here.
     */
    public Map<String, String> createP10RequestForAlgorithm(String algorithm, String dn) throws Exception {
        String alg;
        int keySize;

        if (algorithm.toUpperCase().equals("RSA")) {
            keySize = 2048;
            alg = "SHA256WithRSA";
        } else {
            alg = "SM3WithSM2";
            keySize = 256;
        }

        // The caller's algorithm string is passed on unchanged, and createP10Request picks its
        // branch again by comparing it with "RSA" ignoring case.
        return createP10Request(algorithm, alg, keySize, dn);
    }

    /**
     * Returns a map holding "p10", the Base64 DER request, and "privateKey", the key serialized
     * through SerializableUtil. Any exception during generation, signing or encoding makes it
     * return null instead. The "privateKey" value can still be null, because serializeObject
     * swallows its own errors. keySize and signAlg are used only in the RSA branch; the SM2 branch
     * always uses the fixed curve and sm2sign_with_sm3.
     */
    public Map<String, String> createP10Request(String algorithm, String signAlg, int keySize, String dnStr) {
        final Map<String, String> result = new HashMap<>();

        String p10Str, privateKeyStr;

        try {
            if ("RSA".equalsIgnoreCase(algorithm)) {
                //补充RSA实现
                KeyPair keyPair = generateRsaKeyPair(keySize);
                PrivateKey privateKey = keyPair.getPrivate();
                PublicKey publicKey = keyPair.getPublic();

                PKCS10CertificationRequest p10Request;
                // Builds a signer from the private key and signAlg, for example SHA256WithRSA when
                // called through createP10RequestForAlgorithm.
                ContentSigner signer = new JcaContentSignerBuilder(signAlg).setProvider("BC").build(privateKey);
                X500Name x500Name = new X500Name(dnStr);
                PKCS10CertificationRequestBuilder
                        requestBuilder = new JcaPKCS10CertificationRequestBuilder(x500Name, publicKey);
                // The builder encodes the request info from the subject and public key and signs
                // it with the signer in one step.
                p10Request = requestBuilder.build(signer);
                p10Str = Base64.toBase64String(p10Request.getEncoded());
                privateKeyStr = SerializableUtil.serializeObject(privateKey);
            } else {
                AsymmetricCipherKeyPair keyPair = generateEcKeyPair(domainParameters);
                ECPrivateKeyParameters privateKey = (ECPrivateKeyParameters) keyPair.getPrivate();
                ECPublicKeyParameters publicKey = (ECPublicKeyParameters) keyPair.getPublic();

                // The domain parameters are copied into a JCE ECParameterSpec so the lightweight
                // keys can be wrapped as BC JCA key objects.
                ECDomainParameters ecDomainParameters = privateKey.getParameters();
                ECParameterSpec ecParameterSpec = new ECParameterSpec(
                        ecDomainParameters.getCurve(), ecDomainParameters.getG(), ecDomainParameters.getN(), ecDomainParameters.getH());

                // This object is used only to build javaPrivateKey below, and javaPrivateKey is
                // what gets serialized.
                BCECPublicKey javaPublicKey = new BCECPublicKey("EC", publicKey, ecParameterSpec, BouncyCastleProvider.CONFIGURATION);
                // The public key algorithm is id_ecPublicKey, with the sm2p256v1 curve OID as its
                // parameter.
                AlgorithmIdentifier algorithmIdentifier = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey,  GMObjectIdentifiers.sm2p256v1);

                // getEncoded(false) gives the uncompressed point: a leading 0x04 byte followed by
                // X and Y. That is 1 + 32 + 32 = 65 bytes for this 256-bit curve.
                SubjectPublicKeyInfo exportKey = new SubjectPublicKeyInfo(algorithmIdentifier, publicKey.getQ().getEncoded(false));
                X500Name x500Name = new X500Name(dnStr);

                // The empty DERSet is the request's attribute set.
                CertificationRequestInfo requestInfo = new CertificationRequestInfo(x500Name, exportKey, new DERSet());

                // The signature must cover exactly this DER encoding of the request info, because
                // a verifier re-encodes the same structure to check it.
                byte[] requestInfoDEROctets = requestInfo.getEncoded("DER");
                // No user ID is passed, so signSm2 uses plain ParametersWithRandom and SM2Signer
                // falls back to its default identifier.
                byte[] signature = signSm2(privateKey, null, requestInfoDEROctets);

                // The request is labelled sm2sign_with_sm3, which matches the SM3 digest SM2Signer
                // uses by default.
                CertificationRequest certificationRequest = new CertificationRequest(requestInfo,
                        new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3), new DERBitString(signature));
                PKCS10CertificationRequest p10Request = new PKCS10CertificationRequest(certificationRequest);
                p10Str = Base64.toBase64String(p10Request.getEncoded());
                BCECPrivateKey javaPrivateKey = new BCECPrivateKey("EC", privateKey, javaPublicKey, ecParameterSpec, BouncyCastleProvider.CONFIGURATION);
                privateKeyStr = SerializableUtil.serializeObject(javaPrivateKey);
            }
        } catch (Exception e) {
            return null;
        }

        Log.i("ez_ca", "p10 ---> " + p10Str);

        result.put("privateKey", privateKeyStr);
        result.put("p10", p10Str);

        return result;
    }

    /**
     * 利用SM2对消息进行签名
     *
     * @param privateKeyParameters 签名时使用的PrivateKeyParameters
     * @param userId               签名用户标识
     * @param message              待签名消息
     */
    public byte[] signSm2(ECPrivateKeyParameters privateKeyParameters, byte[] userId, byte[] message) throws CryptoException {
        // withRandom supplies fresh randomness for the per-signature nonce, and ParametersWithID
        // adds the user ID only when one is given. init(true, ...) selects signing rather than
        // verifying, and the whole message goes in with one update. A null message throws at
        // message.length.
        SM2Signer signer = new SM2Signer();
        ParametersWithRandom withRandom = new ParametersWithRandom(privateKeyParameters, new SecureRandom());
        CipherParameters parameters;
        if (null != userId) {
            parameters = new ParametersWithID(withRandom, userId);
        } else {
            parameters = withRandom;
        }

        signer.init(true, parameters);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }
}
