/*
 * Collects TLS material, namely a private key, a certificate and CA roots, through chained
 * setters. When built, it runs each piece through the decrypt function and installs the results on
 * the stub.
 */
package com.huawei.huaweichain;

import com.huawei.wienerchain.exception.CryptoException;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The flow of setting tls
 *
 */
public class TlsFlow extends AbstractBaseFlow {
    /**
     * CA roots accumulated across roots() calls; their order is kept when they are copied for
     * setTls.
     */
    private final List<byte[]> roots;
    private byte[] key;
    private byte[] cert;
    private String caAddress;
    /**
     * Identity by default, so material is used as given unless decrypt() installs a transformer.
     */
    private Function<byte[], byte[]> decrypt = Function.identity();

    TlsFlow(Stub stub) {
        super(stub);
        this.roots = new ArrayList<>();
    }

    @Override
    void build() throws FlowException {
        try {
            // Roots are copied one by one because setTls takes a byte[][]; with no roots the array
            // is empty.
            final byte[][] caCerts = new byte[roots.size()][];
            for (int i = 0; i < roots.size(); ++i) {
                caCerts[i] = decrypt.apply(roots.get(i));
            }
            stub.setTls(decrypt.apply(key), decrypt.apply(cert), caCerts);
        } catch (CryptoException e) {
            // Keeps the crypto message and its cause.
            throw new FlowException(e.getMessage(), e);
        }
    }

    public TlsFlow roots(List<byte[]> roots) {
        // Appends rather than replaces: two calls with one root each leave two roots.
        this.roots.addAll(roots);
        return this;
    }

    public TlsFlow decrypt(Function<byte[], byte[]> decrypt) {
        this.decrypt = decrypt;
        return this;
    }

    public TlsFlow keyPair(byte[] key, byte[] cert) {
        this.key = key;
        this.cert = cert;
        return this;
    }
}
