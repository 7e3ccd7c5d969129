package com.huawei.wienerchain.message.action;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceV2Grpc;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Stand-in SDK (stubs/): a node's ledger queries, and the node's channel.
 */
public class QueryAction {
    private final ManagedChannel channel;

    public QueryAction(ManagedChannel channel) {
        this.channel = channel;
    }

    /**
     * Fails once the node has been shut down.
     */
    public ManagedChannel channel() throws InvalidParameterException {
        if (channel.isShutdown()) {
            throw new InvalidParameterException("the node has been shut down");
        }
        return channel;
    }

    private ChainServiceV2Grpc.ChainServiceV2FutureStub future() {
        return ChainServiceV2Grpc.newFutureStub(channel);
    }

    private ChainServiceV2Grpc.ChainServiceV2Stub async() {
        return ChainServiceV2Grpc.newStub(channel);
    }

    /**
     * The chain's state entries, one message each.
     */
    public StreamChainStateIterator getStateOfChain(RawMessage msg) {
        return new StreamChainStateIterator(ChainServiceV2Grpc.newBlockingStub(channel).getStateOfChain(msg));
    }

    public ListenableFuture<RawMessage> queryBlockByNum(RawMessage msg) {
        return future().queryBlockByNum(msg);
    }

    public ListenableFuture<RawMessage> queryBlockAndResultByNum(RawMessage msg) {
        return future().queryBlockAndResultByNum(msg);
    }

    public ListenableFuture<RawMessage> queryLatestChainState(RawMessage msg) {
        return future().getLatestChainState(msg);
    }

    public void queryLatestChainState(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().getLatestChainState(msg, observer);
    }

    public ListenableFuture<RawMessage> queryBlockByTxHash(RawMessage msg) {
        return future().queryBlockByTxHash(msg);
    }

    public void queryBlockByTxHash(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryBlockByTxHash(msg, observer);
    }

    public ListenableFuture<RawMessage> queryTxByHash(RawMessage msg) {
        return future().queryTxByHash(msg);
    }

    public void queryTxByHash(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryTxByHash(msg, observer);
    }

    public ListenableFuture<RawMessage> queryTxResultByTxHash(RawMessage msg) {
        return future().queryTxResultByTxHash(msg);
    }

    public void queryTxResultByTxHash(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryTxResultByTxHash(msg, observer);
    }

    public ListenableFuture<RawMessage> queryContractInfo(RawMessage msg) {
        return future().queryContractInfo(msg);
    }

    public void queryContractInfo(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryContractInfo(msg, observer);
    }

    public ListenableFuture<RawMessage> queryVote(RawMessage msg) {
        return future().queryVote(msg);
    }

    public void queryVote(RawMessage msg, StreamObserver<RawMessage> observer) {
        async().queryVote(msg, observer);
    }
}
