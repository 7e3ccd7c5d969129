package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): a key, certificate, signature or cipher is unusable, or no identity is set.
 */
public class CryptoException extends SdkException {
    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
