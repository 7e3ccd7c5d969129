package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): a transaction event cannot be awaited.
 */
public class TxEventException extends SdkException {
    public TxEventException(String message) {
        super(message);
    }

    public TxEventException(String message, Throwable cause) {
        super(message, cause);
    }
}
