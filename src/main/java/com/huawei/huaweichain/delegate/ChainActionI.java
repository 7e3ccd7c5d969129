/*
 * Declares the chain operations handed out by ChainNode.getChainAction: join, quit, query one and
 * query all, each as a ListenableFuture form and a StreamObserver form over a RawMessage.
 * ChainActionDelegate is the implementation in this package, and reset is not part of this
 * contract.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

public interface ChainActionI {
    ListenableFuture<Message.RawMessage> joinChain(Message.RawMessage rawMessage) throws InvalidParameterException;

    /**
     * The observer form returns nothing, and the reply goes to responseObserver instead of a
     * future.
     */
    void joinChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> quitChain(Message.RawMessage rawMessage) throws InvalidParameterException;

    void quitChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryChain(Message.RawMessage rawMessage) throws InvalidParameterException;

    void queryChain(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryAllChains(Message.RawMessage rawMessage) throws InvalidParameterException;

    void queryAllChains(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

}
