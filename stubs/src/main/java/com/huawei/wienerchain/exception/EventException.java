package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): an event subscription cannot be opened.
 */
public class EventException extends SdkException {
    public EventException(String message) {
        super(message);
    }

    public EventException(String message, Throwable cause) {
        super(message, cause);
    }
}
