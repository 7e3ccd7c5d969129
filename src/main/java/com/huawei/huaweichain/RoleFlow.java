/*
 * Base for role flows that hold one chain node looked up by name through the shared stub.
 */
package com.huawei.huaweichain;

import com.huawei.huaweichain.delegate.ChainNode;
import com.huawei.wienerchain.exception.InvalidParameterException;

public abstract class RoleFlow extends Flow {
    protected ChainNode node;

    protected RoleFlow(Stub stub) {
        super(stub);
    }

    /**
     * A lookup failure becomes a FlowException with an empty message, leaving node unchanged.
     */
    public Flow setNode(String node) throws FlowException {
        try {
            this.node = stub.getChainNode(node);
        } catch (InvalidParameterException e) {
            throw new FlowException("", e);
        }
        return this;
    }
}
