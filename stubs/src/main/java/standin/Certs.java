package standin;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * Node stand-in (stubs/): makes the key pairs and self-signed certificates that stand-in nodes
 * sign with, and that tests and the example use as identities and TLS roots. The subject is
 * O=org, CN=org; the certificate also names localhost and 127.0.0.1 for TLS.
 */
public final class Certs {
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public final byte[] key;
    public final byte[] cert;

    private Certs(byte[] key, byte[] cert) {
        this.key = key;
        this.cert = cert;
    }

    /**
     * A PKCS#8 PEM key and a PEM certificate, on P-256 or, for gm, on the SM2 curve.
     */
    public static Certs issue(String org, boolean gm) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
            generator.initialize(new ECGenParameterSpec(gm ? "sm2p256v1" : "secp256r1"), new SecureRandom());
            KeyPair pair = generator.generateKeyPair();
            X500Name name = new X500Name("O=" + org + ",CN=" + org);
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                    BigInteger.valueOf(now), new Date(now - 60_000L), new Date(now + 365L * 24 * 3600 * 1000), name,
                    pair.getPublic());
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
            Object cert = builder.build(new JcaContentSignerBuilder(gm ? "SM3withSM2" : "SHA256withECDSA")
                    .setProvider(BouncyCastleProvider.PROVIDER_NAME).build(pair.getPrivate()));
            return new Certs(pem(new JcaPKCS8Generator(pair.getPrivate(), null).generate()), pem(cert));
        } catch (Exception e) {
            throw new IllegalStateException("cannot issue a certificate", e);
        }
    }

    private static byte[] pem(Object object) throws java.io.IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }
}
