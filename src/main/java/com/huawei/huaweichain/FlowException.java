/*
 * A checked exception for flow failures, built from a message, a cause, or both.
 */
package com.huawei.huaweichain;

/**
 * The checked failure of a flow.
 */
public class FlowException extends Exception {
    public FlowException(String message) {
        super(message);
    }

    public FlowException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowException(Throwable cause) {
        super(cause);
    }
}
