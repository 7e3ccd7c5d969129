/*
 * Declares the archive operations a ChainNode hands out, each as a same-named pair taking the same
 * RawMessage: a ListenableFuture form and a StreamObserver form. ArchiveActionDelegate implements
 * it by forwarding to the SDK's ArchiveAction, so callers depend on this interface instead of that
 * class. Every method may throw InvalidParameterException.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

/**
 * Obtained from ChainNode.getArchiveAction, where ChainNodeDelegate builds a fresh implementation
 * on each call.
 */
public interface ArchiveActionI {
    ListenableFuture<Message.RawMessage> snapshot(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    /**
     * This is the same request as the future form above, but the result is delivered to
     * responseObserver instead of being returned.
     */
    void snapshot(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> store(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    void store(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> recover(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    void recover(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryCurTasks(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    void queryCurTasks(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryOnChainCheckPoints(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    void queryOnChainCheckPoints(Message.RawMessage rawMsg,
                                 StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

    /**
     * The on-chain and off-chain checkpoint queries share one signature, so picking the wrong one
     * still compiles.
     */
    ListenableFuture<Message.RawMessage> queryOffChainCheckPoints(Message.RawMessage rawMsg)
            throws InvalidParameterException;

    void queryOffChainCheckPoints(Message.RawMessage rawMsg,
                                  StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException;

}
