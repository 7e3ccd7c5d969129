package com.huawei.wienerchain.message.build;

import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.message.Builder;

/**
 * Stand-in SDK (stubs/): the builder of chain configuration updates; the project calls none of its own members.
 */
public class ConfigRawMessage extends Builder {
    public ConfigRawMessage(Identity identity) {
        super(identity);
    }
}
