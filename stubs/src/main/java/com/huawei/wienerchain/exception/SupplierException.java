package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): a block number cannot be supplied.
 */
public class SupplierException extends SdkException {
    public SupplierException(String message) {
        super(message);
    }

    public SupplierException(String message, Throwable cause) {
        super(message, cause);
    }
}
