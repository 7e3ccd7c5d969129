package com.huawei.huaweichain;

import java.util.function.Function;

/**
 * Org to denote the org config of an organization
 */
public class Org {
    /**
     * Org name
     */
    private final String name;
    /**
     * Organization's root certificate byte stream
     */
    private final byte[] rootCert;
    /**
     * Organization's admin certificate byte stream
     */
    private final byte[] adminCert;
    /**
     * TLS CA root certificate byte stream
     */
    private final byte[] tlsRootCert;
    /**
     * Decrypt function applied to the certificates
     */
    private Function<byte[], byte[]> decrypt;

    /**
     * The certificates are stored as passed; decrypt starts as identity.
     */
    public Org(String name, byte[] rootCert, byte[] adminCert, byte[] tlsRootCert) {
        this.name = name;
        this.rootCert = rootCert;
        this.adminCert = adminCert;
        this.tlsRootCert = tlsRootCert;
        this.decrypt = Function.identity();
    }

    /**
     * Affects every later accessor call, since decryption happens on each read.
     */
    public Org setDecrypt(Function<byte[], byte[]> decrypt) {
        this.decrypt = decrypt;
        return this;
    }

    public String name() {
        return name;
    }


    public byte[] rootCert() {

        // Decrypts on every call; the result is not cached.
        return this.decrypt.apply(rootCert);
    }

    public byte[] adminCert() {

        return this.decrypt.apply(adminCert);
    }


    public byte[] tlsRootCert() {

        return this.decrypt.apply(tlsRootCert);
    }
}
