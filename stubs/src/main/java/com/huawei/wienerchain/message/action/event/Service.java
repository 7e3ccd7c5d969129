package com.huawei.wienerchain.message.action.event;

/**
 * Stand-in SDK (stubs/): an event subscription; close() ends everything it opened.
 */
public interface Service {
    void close();
}
