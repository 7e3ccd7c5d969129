package com.huawei.huaweichain;

import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;

import java.util.function.Function;

/**
 * Identity Flow
 */
public class IdentityFlow extends AbstractBaseFlow {
    /**
     * Identity by default, so key and cert are used as given.
     */
    private Function<byte[], byte[]> decrypt = Function.identity();
    private Crypto alg;
    private byte[] key;
    private byte[] cert;

    IdentityFlow(Stub stub) {
        super(stub);
    }

    /**
     * Add decryption function
     *
     * @param decrypt decrypt function for cert and key
     * @return this flow
     */
    public IdentityFlow decrypt(Function<byte[], byte[]> decrypt) {
        this.decrypt = decrypt;
        return this;
    }

    /**
     * Set keypair to the SDK
     *
     * @param alg  alg to define by user
     * @param key  private key bytes
     * @param cert certificate bytes
     * @return this flow
     */
    public IdentityFlow keyPair(Crypto alg, byte[] key, byte[] cert) {
        this.alg = alg;
        this.key = key;
        this.cert = cert;
        return this;
    }

    @Override
    void build() throws FlowException {
        try {
            // keyPair must be called before then(); otherwise alg is null and this line throws
            // NullPointerException. The same decrypt function is applied to both key and cert.
            stub.setIdentity(this.alg.toString(), decrypt.apply(key), decrypt.apply(cert));
        } catch (ConfigException | CryptoException e) {
            throw new FlowException(e.getMessage(), e);
        }
    }
}
