package com.huawei.wienerchain.crypto;

import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

/**
 * Stand-in SDK (stubs/): a signing identity (private key and certificate, both PEM) and the
 * ECDSA/SM2 primitives that the SDK replacement and the node stand-in share.
 */
public final class Identity {
    public static final String ECDSA = "ecdsa_with_sha256";
    public static final String SM2 = "sm2_with_sm3";

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final PrivateKey key;
    private final byte[] certPem;
    private final String keyPem;

    private Identity(PrivateKey key, byte[] certPem, String keyPem) {
        this.key = key;
        this.certPem = certPem;
        this.keyPem = keyPem;
    }

    /**
     * An identity for the algorithm named as the SDK names it; the key must belong to the cert.
     */
    public static Identity of(String alg, byte[] keyPem, byte[] certPem) throws ConfigException, CryptoException {
        if (!ECDSA.equals(alg) && !SM2.equals(alg)) {
            throw new ConfigException("unsupported crypto algorithm: " + alg);
        }
        if (keyPem == null || certPem == null) {
            throw new ConfigException("private key and certificate must be given");
        }
        PrivateKey key = privateKey(new String(keyPem, StandardCharsets.UTF_8));
        X509Certificate cert = certificate(certPem);
        if (isSm2(cert.getPublicKey()) != SM2.equals(alg)) {
            throw new CryptoException("the key does not use the algorithm " + alg);
        }
        Identity identity = new Identity(key, certPem, new String(keyPem, StandardCharsets.UTF_8));
        byte[] probe = "identity check".getBytes(StandardCharsets.UTF_8);
        if (!verify(certPem, probe, identity.sign(probe))) {
            throw new CryptoException("the private key does not match the certificate");
        }
        return identity;
    }

    public byte[] certPem() {
        return certPem.clone();
    }

    public String keyPem() {
        return keyPem;
    }

    public byte[] sign(byte[] data) throws CryptoException {
        try {
            Signature signature = Signature.getInstance(algorithm(key), BouncyCastleProvider.PROVIDER_NAME);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new CryptoException("failed to sign", e);
        }
    }

    /**
     * False for a bad signature and for an unreadable certificate.
     */
    public static boolean verify(byte[] certPem, byte[] data, byte[] sig) {
        try {
            PublicKey publicKey = certificate(certPem).getPublicKey();
            Signature signature = Signature.getInstance(algorithm(publicKey), BouncyCastleProvider.PROVIDER_NAME);
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(sig);
        } catch (GeneralSecurityException | CryptoException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The organisation (O) of the certificate's subject.
     */
    public static String org(byte[] certPem) throws CryptoException {
        try {
            X500Name subject = new JcaX509CertificateHolder(certificate(certPem)).getSubject();
            RDN[] rdns = subject.getRDNs(BCStyle.O);
            if (rdns.length == 0) {
                throw new CryptoException("the certificate names no organisation");
            }
            return IETFUtils.valueToString(rdns[0].getFirst().getValue());
        } catch (GeneralSecurityException e) {
            throw new CryptoException("unreadable certificate", e);
        }
    }

    public static X509Certificate certificate(byte[] certPem) throws CryptoException {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509", BouncyCastleProvider.PROVIDER_NAME);
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certPem));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("unreadable certificate", e);
        }
    }

    public static PrivateKey privateKey(String pem) throws CryptoException {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider(BouncyCastleProvider.PROVIDER_NAME);
            if (object instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) object).getPrivate();
            }
            if (object instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) object);
            }
            throw new CryptoException("no private key in PEM");
        } catch (IOException | RuntimeException e) {
            throw new CryptoException("unreadable private key", e);
        }
    }

    /**
     * Encrypts to a public key: SM2 encryption for SM2 keys, ECIES for other EC keys.
     */
    public static byte[] encrypt(PublicKey publicKey, byte[] plain) throws CryptoException {
        return cipher(Cipher.ENCRYPT_MODE, publicKey, isSm2(publicKey), plain);
    }

    public static byte[] decrypt(PrivateKey privateKey, byte[] cipherText) throws CryptoException {
        return cipher(Cipher.DECRYPT_MODE, privateKey, isSm2(privateKey), cipherText);
    }

    private static byte[] cipher(int mode, Key key, boolean sm2, byte[] input) throws CryptoException {
        try {
            Cipher cipher = Cipher.getInstance(sm2 ? "SM2" : "ECIES", BouncyCastleProvider.PROVIDER_NAME);
            cipher.init(mode, key);
            return cipher.doFinal(input);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new CryptoException("failed to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), e);
        }
    }

    private static String algorithm(Key key) {
        return isSm2(key) ? "SM3withSM2" : "SHA256withECDSA";
    }

    /**
     * Whether an EC key lies on the SM2 curve, read from its encoded curve identifier.
     */
    private static boolean isSm2(Key key) {
        byte[] encoded = key.getEncoded();
        Object curve = key instanceof PublicKey
                ? SubjectPublicKeyInfo.getInstance(encoded).getAlgorithm().getParameters()
                : PrivateKeyInfo.getInstance(encoded).getPrivateKeyAlgorithm().getParameters();
        return GMObjectIdentifiers.sm2p256v1.equals(curve);
    }
}
