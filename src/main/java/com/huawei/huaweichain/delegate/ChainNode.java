package com.huawei.huaweichain.delegate;

import com.huawei.huaweichain.FlowException;

import io.grpc.ManagedChannel;

/**
 * One connection to a chain node. The action getters return this package's interfaces rather than
 * the SDK action types, and channel() is the only method here that declares FlowException.
 */
public interface ChainNode {
    /**
     * get node channel
     * @return ManagedChannel
     */
    ManagedChannel channel() throws FlowException;

    /**
     * get chain action when doing chain related operation
     * @return ChainActionI chain action
     */
    ChainActionI getChainAction();

    /**
     * get contract action when doing contract related operation
     * @return ContractActionI contract action
     */
    ContractActionI getContractAction();

    /**
     * get async event action when doing event related operation
     * @return EventActionI event action
     */
    EventActionI getAsyncEventAction();

    /**
     * get query action when doing query related operation
     * @return QueryActionI query action
     */
    QueryActionI getQueryAction();

    /**
     * get archive action when doing archive related operation
     * @return ArchiveActionI archive action
     */
    ArchiveActionI getArchiveAction();

    /**
     * shutdown node
     * @param isForce whether to force the shutdown
     */
    void shutdown(boolean isForce);
}
