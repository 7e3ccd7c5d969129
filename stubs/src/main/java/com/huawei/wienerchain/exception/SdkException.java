package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): the checked exception that every SDK failure extends.
 */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }

    public SdkException(String message, Throwable cause) {
        super(message, cause);
    }
}
