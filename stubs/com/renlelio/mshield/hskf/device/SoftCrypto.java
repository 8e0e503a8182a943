// Stand-in for the native soft SKF key device: its cryptography, done with BouncyCastle
// (SM2/SM3/SM4, RSA, SHA, DES, AES, PKCS#10).
package com.renlelio.mshield.hskf.device;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

final class SoftCrypto {
    static final int SGD_SM3 = 0x00000001, SGD_SHA1 = 0x00000002, SGD_SHA256 = 0x00000004;
    static final int SGD_RSA = 0x00010000;
    static final int SM4_ECB = 0x00000401, SM4_CBC = 0x00000402, DES_CBC = 0x00002002, DES3_ECB = 0x00003001, AES_ECB = 0x00004001;
    static final SecureRandom RANDOM = new SecureRandom();
    private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
    static final ECDomainParameters SM2_DOMAIN = new ECNamedDomainParameters(GMObjectIdentifiers.sm2p256v1, SM2);

    private SoftCrypto() {
    }

    /** Key pair as {PKCS#8 private key, SubjectPublicKeyInfo}. */
    static byte[][] generateKeyPair(boolean rsa, int bits) throws Exception {
        AsymmetricCipherKeyPair pair;
        if (rsa) {
            RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
            gen.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, bits, 80));
            pair = gen.generateKeyPair();
        } else {
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(SM2_DOMAIN, RANDOM));
            pair = gen.generateKeyPair();
        }
        return new byte[][]{PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate()).getEncoded(),
                SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()).getEncoded()};
    }

    /** SubjectPublicKeyInfo of a PKCS#8 private key. */
    static byte[] publicKeyOf(byte[] pkcs8) throws Exception {
        AsymmetricKeyParameter key = PrivateKeyFactory.createKey(pkcs8);
        AsymmetricKeyParameter pub;
        if (key instanceof ECPrivateKeyParameters) {
            ECPrivateKeyParameters ec = (ECPrivateKeyParameters) key;
            pub = new ECPublicKeyParameters(ec.getParameters().getG().multiply(ec.getD()).normalize(), ec.getParameters());
        } else {
            org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters rsa = (org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters) key;
            pub = new RSAKeyParameters(false, rsa.getModulus(), rsa.getPublicExponent());
        }
        return SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub).getEncoded();
    }

    static boolean isRsaPrivate(byte[] pkcs8) throws Exception {
        return PrivateKeyFactory.createKey(pkcs8) instanceof RSAKeyParameters;
    }

    static Digest digest(int algId) {
        switch (algId) {
            case SGD_SM3: return new SM3Digest();
            case SGD_SHA1: return new SHA1Digest();
            case SGD_SHA256: return new SHA256Digest();
            default: return null;
        }
    }

    /** GM/T 0009 Z value: SM3(ENTL || ID || a || b || xG || yG || xA || yA). */
    static byte[] sm2Z(byte[] spki, byte[] id) throws Exception {
        ECPublicKeyParameters pub = (ECPublicKeyParameters) PublicKeyFactory.createKey(spki);
        ECDomainParameters d = pub.getParameters();
        SM3Digest sm3 = new SM3Digest();
        int bits = id.length * 8;
        sm3.update((byte) (bits >> 8));
        sm3.update((byte) bits);
        sm3.update(id, 0, id.length);
        ECPoint q = pub.getQ().normalize();
        for (BigInteger v : new BigInteger[]{d.getCurve().getA().toBigInteger(), d.getCurve().getB().toBigInteger(),
                d.getG().getAffineXCoord().toBigInteger(), d.getG().getAffineYCoord().toBigInteger(),
                q.getAffineXCoord().toBigInteger(), q.getAffineYCoord().toBigInteger()}) {
            byte[] b = BigIntegers.asUnsignedByteArray(32, v);
            sm3.update(b, 0, b.length);
        }
        byte[] z = new byte[32];
        sm3.doFinal(z, 0);
        return z;
    }

    /** SM2 signature of a prepared hash e, as r || s (32 bytes each). */
    static byte[] sm2SignHash(byte[] pkcs8, byte[] e) throws Exception {
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) PrivateKeyFactory.createKey(pkcs8);
        BigInteger n = SM2_DOMAIN.getN(), d = key.getD(), eInt = new BigInteger(1, e);
        while (true) {
            BigInteger k = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
            BigInteger x1 = SM2_DOMAIN.getG().multiply(k).normalize().getAffineXCoord().toBigInteger();
            BigInteger r = eInt.add(x1).mod(n);
            if (r.signum() == 0 || r.add(k).equals(n)) {
                continue;
            }
            BigInteger s = d.add(BigInteger.ONE).modInverse(n).multiply(k.subtract(r.multiply(d))).mod(n);
            if (s.signum() != 0) {
                byte[] out = new byte[64];
                System.arraycopy(BigIntegers.asUnsignedByteArray(32, r), 0, out, 0, 32);
                System.arraycopy(BigIntegers.asUnsignedByteArray(32, s), 0, out, 32, 32);
                return out;
            }
        }
    }

    /** Verifies an SM2 signature (DER SEQUENCE{r,s} or r || s) of a prepared hash. */
    static boolean sm2VerifyHash(byte[] spki, byte[] e, byte[] sig) throws Exception {
        BigInteger r, s;
        if (sig.length == 64) {
            r = new BigInteger(1, Arrays.copyOfRange(sig, 0, 32));
            s = new BigInteger(1, Arrays.copyOfRange(sig, 32, 64));
        } else {
            ASN1Sequence seq = ASN1Sequence.getInstance(sig);
            r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
            s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
        }
        ECPublicKeyParameters pub = (ECPublicKeyParameters) PublicKeyFactory.createKey(spki);
        BigInteger n = pub.getParameters().getN();
        if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(n) >= 0 || s.compareTo(n) >= 0) {
            return false;
        }
        BigInteger t = r.add(s).mod(n);
        if (t.signum() == 0) {
            return false;
        }
        ECPoint p = pub.getParameters().getG().multiply(s).add(pub.getQ().multiply(t)).normalize();
        return new BigInteger(1, e).add(p.getAffineXCoord().toBigInteger()).mod(n).equals(r);
    }

    private static ASN1ObjectIdentifier hashOid(int len) {
        return len == 20 ? OIWObjectIdentifiers.idSHA1 : NISTObjectIdentifiers.id_sha256;
    }

    /** PKCS#1 v1.5 signature of a prepared SHA-1 or SHA-256 hash. */
    static byte[] rsaSignHash(byte[] pkcs8, byte[] hash) throws Exception {
        byte[] info = new DigestInfo(new AlgorithmIdentifier(hashOid(hash.length), DERNull.INSTANCE), hash).getEncoded("DER");
        return rsa(true, PrivateKeyFactory.createKey(pkcs8), info);
    }

    static boolean rsaVerifyHash(byte[] spki, byte[] hash, byte[] sig) throws Exception {
        DigestInfo info = DigestInfo.getInstance(rsa(false, PublicKeyFactory.createKey(spki), sig));
        return Arrays.equals(info.getDigest(), hash);
    }

    private static byte[] rsa(boolean encrypt, AsymmetricKeyParameter key, byte[] data) throws Exception {
        PKCS1Encoding engine = new PKCS1Encoding(new RSABlindedEngine());
        engine.init(encrypt, encrypt ? new ParametersWithRandom(key, RANDOM) : key);
        return engine.processBlock(data, 0, data.length);
    }

    /** SM2 (C1C3C2) or RSA PKCS#1 encryption to a SubjectPublicKeyInfo. */
    static byte[] publicEncrypt(byte[] spki, byte[] plain) throws Exception {
        AsymmetricKeyParameter key = PublicKeyFactory.createKey(spki);
        if (key instanceof RSAKeyParameters) {
            return rsa(true, key, plain);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(true, new ParametersWithRandom(key, RANDOM));
        return engine.processBlock(plain, 0, plain.length);
    }

    static byte[] privateDecrypt(byte[] pkcs8, byte[] cipher) throws Exception {
        AsymmetricKeyParameter key = PrivateKeyFactory.createKey(pkcs8);
        if (key instanceof RSAKeyParameters) {
            return rsa(false, key, cipher);
        }
        SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
        engine.init(false, key);
        return engine.processBlock(cipher, 0, cipher.length);
    }

    static int keyLength(int symAlgId) {
        switch (symAlgId) {
            case SM4_ECB: case SM4_CBC: case AES_ECB: return 16;
            case DES_CBC: return 8;
            case DES3_ECB: return 24;
            default: return 0;
        }
    }

    /** One-shot block cipher with PKCS#7 padding; CBC modes use iv. */
    static byte[] symmetric(int symAlgId, byte[] key, byte[] iv, boolean encrypt, byte[] data) throws Exception {
        BlockCipher engine;
        switch (symAlgId) {
            case SM4_ECB: case SM4_CBC: engine = new SM4Engine(); break;
            case DES_CBC: engine = new DESEngine(); break;
            case DES3_ECB: engine = new DESedeEngine(); break;
            case AES_ECB: engine = AESEngine.newInstance(); break;
            default: throw new IllegalArgumentException("algorithm " + symAlgId);
        }
        boolean cbc = symAlgId == SM4_CBC || symAlgId == DES_CBC;
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(cbc ? CBCBlockCipher.newInstance(engine) : engine);
        cipher.init(encrypt, cbc ? new ParametersWithIV(new KeyParameter(key), iv, 0, engine.getBlockSize()) : new KeyParameter(key));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int len = cipher.processBytes(data, 0, data.length, out, 0);
        len += cipher.doFinal(out, len);
        return Arrays.copyOf(out, len);
    }

    /** PKCS#10 request for a public key, signed with SM3withSM2 or SHA256withRSA by the private key. */
    static byte[] certificationRequest(byte[] pkcs8, byte[] spki, String subject) throws Exception {
        CertificationRequestInfo info = new CertificationRequestInfo(new X500Name(subject),
                SubjectPublicKeyInfo.getInstance(spki), new DERSet(new ASN1EncodableVector()));
        byte[] tbs = info.getEncoded("DER");
        boolean rsa = isRsaPrivate(pkcs8);
        AlgorithmIdentifier alg = rsa ? new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
                : new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
        return new CertificationRequest(info, alg, new DERBitString(signMessage(pkcs8, spki, tbs))).getEncoded("DER");
    }

    /** Signs a whole message: SM3withSM2 (default user id) or SHA256withRSA. */
    static byte[] signMessage(byte[] pkcs8, byte[] spki, byte[] message) throws Exception {
        if (isRsaPrivate(pkcs8)) {
            return rsaSignHash(pkcs8, hash(new SHA256Digest(), null, message));
        }
        byte[] rs = sm2SignHash(pkcs8, hash(new SM3Digest(), sm2Z(spki, "1234567812345678".getBytes()), message));
        ASN1Encodable[] v = {new ASN1Integer(new BigInteger(1, Arrays.copyOf(rs, 32))),
                new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 32, 64)))};
        return new DERSequence(v).getEncoded("DER");
    }

    static byte[] hash(Digest digest, byte[] prefix, byte[] data) {
        if (prefix != null) {
            digest.update(prefix, 0, prefix.length);
        }
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
