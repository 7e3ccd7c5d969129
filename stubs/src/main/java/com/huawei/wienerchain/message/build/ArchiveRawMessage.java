package com.huawei.wienerchain.message.build;

import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.message.Builder;

/**
 * Stand-in SDK (stubs/): the builder of archive requests; the project calls none of its own members.
 */
public class ArchiveRawMessage extends Builder {
    public ArchiveRawMessage(Identity identity) {
        super(identity);
    }
}
