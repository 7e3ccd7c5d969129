package com.huawei.wienerchain.message.action;

import com.huawei.wienerchain.proto.common.Message.RawMessage;

import java.util.Iterator;

/**
 * Stand-in SDK (stubs/): a chain's state entries, streamed by the node, one raw message each.
 */
public class StreamChainStateIterator implements Iterator<RawMessage> {
    private final Iterator<RawMessage> replies;

    StreamChainStateIterator(Iterator<RawMessage> replies) {
        this.replies = replies;
    }

    @Override
    public boolean hasNext() {
        return replies.hasNext();
    }

    @Override
    public RawMessage next() {
        return replies.next();
    }
}
