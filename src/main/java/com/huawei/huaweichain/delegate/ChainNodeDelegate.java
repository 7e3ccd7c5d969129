/*
 * Adapts a WienerChainNode to ChainNode. Each getter wraps the node's matching SDK action in a new
 * delegate, channel borrows the query action's gRPC channel, and shutdown forwards the force flag.
 */
package com.huawei.huaweichain.delegate;

import com.huawei.huaweichain.FlowException;
import com.huawei.wienerchain.WienerChainNode;
import com.huawei.wienerchain.exception.SdkException;

import io.grpc.ManagedChannel;

public class ChainNodeDelegate implements ChainNode {

    private final WienerChainNode node;

    public ChainNodeDelegate(WienerChainNode node) {
        this.node = node;
    }

    @Override
    public ManagedChannel channel() throws FlowException {
        try {
            // The channel comes from the query action, not the node itself. An SdkException here
            // is rethrown wrapped in FlowException, so callers handle one exception type.
            return node.getQueryAction().channel();
        } catch (SdkException e) {
            throw new FlowException(e);
        }
    }

    @Override
    public ChainActionI getChainAction() {
        // Builds a new delegate per call, so two calls return distinct wrappers around whatever
        // the node returns.
        return new ChainActionDelegate(node.getChainAction());
    }


    @Override
    public ContractActionI getContractAction() {
        return new ContractActionDelegate(node.getContractAction());
    }


    @Override
    public EventActionI getAsyncEventAction() {
        return new EventActionDelegate(node.getAyncEventAction());
    }


    @Override
    public QueryActionI getQueryAction() {
        return new QueryActionDelegate(node.getQueryAction());
    }


    @Override
    public ArchiveActionI getArchiveAction() {
        return new ArchiveActionDelegate(node.getArchiveAction());
    }


    @Override
    public void shutdown(boolean isForce) {
        node.shutdown(isForce);
    }
}
