package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): an argument, such as a node name or an address, is invalid.
 */
public class InvalidParameterException extends SdkException {
    public InvalidParameterException(String message) {
        super(message);
    }

    public InvalidParameterException(String message, Throwable cause) {
        super(message, cause);
    }
}
