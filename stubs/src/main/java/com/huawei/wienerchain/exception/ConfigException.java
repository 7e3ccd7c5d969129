package com.huawei.wienerchain.exception;

/**
 * Stand-in SDK (stubs/): a configuration, such as a genesis file or an identity, is unusable.
 */
public class ConfigException extends SdkException {
    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
