package com.huawei.wienerchain.exception;

import com.huawei.wienerchain.proto.common.Message;

/**
 * Stand-in SDK (stubs/): an endorsement or a transaction cannot be used. HASH marks approvals that
 * do not carry the same transaction; STATUS an approval whose node refused the request.
 */
public class TransactionException extends SdkException {
    private final Message.Status status;
    private final TransactionExceptionType type;

    public TransactionException(String message, Message.Status status, TransactionExceptionType type) {
        super(message);
        this.status = status;
        this.type = type;
    }

    public Message.Status status() {
        return status;
    }

    public TransactionExceptionType getType() {
        return type;
    }

    public enum TransactionExceptionType {
        HASH,
        STATUS
    }
}
