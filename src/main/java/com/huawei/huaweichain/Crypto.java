package com.huawei.huaweichain;

/**
 *
 * The Crypto is used to denote the crypto of the chain
 * ECDSA - ecdsa_with_sha256
 * GM - sm2_with_sm3
 */
public enum Crypto {
    /**
     * ECDSA - ecdsa_with_sha256
     */
    ECDSA("ecdsa_with_sha256"),

    /**
     * GM - sm2_with_sm3
     */
    GM("sm2_with_sm3");

    private final String alg;

    Crypto(String alg) {
        this.alg = alg;
    }

    /**
     * Returns the algorithm name, not the constant name; IdentityFlow passes this string to the
     * stub.
     */
    @Override
    public String toString() {
        return alg;
    }
}
