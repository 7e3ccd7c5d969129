package com.huawei.wienerchain.message.action;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.nodeservice.ArchiveGrpc;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Stand-in SDK (stubs/): a node's archive calls: check points of a chain's blocks, kept on or off
 * the chain.
 */
public class ArchiveAction {
    private final ManagedChannel channel;

    public ArchiveAction(ManagedChannel channel) {
        this.channel = channel;
    }

    private ArchiveGrpc.ArchiveFutureStub future() {
        return ArchiveGrpc.newFutureStub(channel);
    }

    private ArchiveGrpc.ArchiveStub async() {
        return ArchiveGrpc.newStub(channel);
    }

    public ListenableFuture<RawMessage> snapshot(RawMessage msg) {
        return future().snapshot(msg);
    }

    public void snapshot(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().snapshot(msg, observer);
    }

    public ListenableFuture<RawMessage> store(RawMessage msg) {
        return future().store(msg);
    }

    public void store(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().store(msg, observer);
    }

    public ListenableFuture<RawMessage> recover(RawMessage msg) {
        return future().recover(msg);
    }

    public void recover(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().recover(msg, observer);
    }

    public ListenableFuture<RawMessage> queryCurTasks(RawMessage msg) {
        return future().queryCurTasks(msg);
    }

    public void queryCurTasks(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryCurTasks(msg, observer);
    }

    public ListenableFuture<RawMessage> queryOnChainCheckPoints(RawMessage msg) {
        return future().queryOnChainCheckPoints(msg);
    }

    public void queryOnChainCheckPoints(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryOnChainCheckPoints(msg, observer);
    }

    public ListenableFuture<RawMessage> queryOffChainCheckPoints(RawMessage msg) {
        return future().queryOffChainCheckPoints(msg);
    }

    public void queryOffChainCheckPoints(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryOffChainCheckPoints(msg, observer);
    }
}
