package com.huawei.wienerchain.message.action;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.nodeservice.ChainManagementGrpc;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Stand-in SDK (stubs/): a node's chain management calls.
 */
public class ChainAction {
    private final ManagedChannel channel;

    public ChainAction(ManagedChannel channel) {
        this.channel = channel;
    }

    public ListenableFuture<RawMessage> joinChain(RawMessage msg) {
        return ChainManagementGrpc.newFutureStub(channel).joinChain(msg);
    }

    public void joinChain(RawMessage msg, StreamObserver<RawMessage> observer) {
        ChainManagementGrpc.newStub(channel).joinChain(msg, observer);
    }

    public ListenableFuture<RawMessage> quitChain(RawMessage msg) {
        return ChainManagementGrpc.newFutureStub(channel).quitChain(msg);
    }

    public void quitChain(RawMessage msg, StreamObserver<RawMessage> observer) {
        ChainManagementGrpc.newStub(channel).quitChain(msg, observer);
    }

    public ListenableFuture<RawMessage> queryChain(RawMessage msg) {
        return ChainManagementGrpc.newFutureStub(channel).queryChain(msg);
    }

    public void queryChain(RawMessage msg, StreamObserver<RawMessage> observer) {
        ChainManagementGrpc.newStub(channel).queryChain(msg, observer);
    }

    public ListenableFuture<RawMessage> queryAllChains(RawMessage msg) {
        return ChainManagementGrpc.newFutureStub(channel).queryAllChains(msg);
    }

    public void queryAllChains(RawMessage msg, StreamObserver<RawMessage> observer) {
        ChainManagementGrpc.newStub(channel).queryAllChains(msg, observer);
    }

    /**
     * Reconnects at once if the connection to the node is waiting to retry.
     */
    public void reset() {
        channel.resetConnectBackoff();
    }
}
