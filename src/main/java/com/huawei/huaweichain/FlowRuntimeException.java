package com.huawei.huaweichain;

/**
 * The unchecked failure of a flow, for misuse that no caller is expected to handle.
 */
public class FlowRuntimeException extends RuntimeException {
    public FlowRuntimeException(String message) {
        super(message);
    }
}
