/*
 * Forwards chain membership and lookup requests (join, quit, query one chain, query all chains) to
 * a wrapped ChainAction, each in a future-returning form and a StreamObserver form. It holds no
 * state besides that action, and exceptions from it pass straight through. reset is the only
 * member outside ChainActionI, so it is reachable only through this concrete type.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.ChainAction;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

public class ChainActionDelegate implements ChainActionI {

    /**
     * Final and assigned once, so every call on this delegate reaches the same ChainAction
     * instance.
     */
    private final ChainAction chainAction;

    /**
     * Public, unlike the archive delegate's constructor, so code outside this package can wrap its
     * own ChainAction.
     */
    public ChainActionDelegate(ChainAction chainAction) {
        this.chainAction = chainAction;
    }

    @Override
    public ListenableFuture<Message.RawMessage> joinChain(Message.RawMessage rawMessage) throws InvalidParameterException {
        return chainAction.joinChain(rawMessage);
    }

    @Override
    public void joinChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        chainAction.joinChain(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> quitChain(Message.RawMessage rawMessage) throws InvalidParameterException {
        return chainAction.quitChain(rawMessage);
    }

    @Override
    public void quitChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        chainAction.quitChain(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryChain(Message.RawMessage rawMessage) throws InvalidParameterException {
        return chainAction.queryChain(rawMessage);
    }

    @Override
    public void queryChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        chainAction.queryChain(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryAllChains(Message.RawMessage rawMessage) throws InvalidParameterException {
        return chainAction.queryAllChains(rawMessage);
    }

    @Override
    public void queryAllChains(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        chainAction.queryAllChains(rawMessage, responseObserver);
    }

    /**
     * Not declared in ChainActionI, so a caller holding the interface from
     * ChainNode.getChainAction must cast to reach it. It forwards to ChainAction.reset.
     */
    public void reset() {
        chainAction.reset();
    }
}
