package com.huawei.wienerchain.message.action;

import com.huawei.wienerchain.proto.common.Message.RawMessage;

import java.util.Iterator;

/**
 * Stand-in SDK (stubs/): the replies of a streamed contract query, one raw message each.
 */
public class StreamQueryIterator implements Iterator<RawMessage> {
    private final Iterator<RawMessage> replies;

    StreamQueryIterator(Iterator<RawMessage> replies) {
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
