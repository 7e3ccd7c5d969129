/*
 * Forwards each archive request (snapshot, store, recover, and the task and checkpoint queries) to
 * a wrapped ArchiveAction, passing the RawMessage and any observer through unchanged. Every
 * operation comes in two forms: one returns a ListenableFuture for the reply, and the other hands
 * replies to a gRPC StreamObserver and returns nothing. No state is kept beyond the wrapped
 * action, and InvalidParameterException from it reaches the caller uncaught.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.ArchiveAction;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

public class ArchiveActionDelegate implements ArchiveActionI {
    /**
     * The one action every method forwards to. It is set once in the constructor and never
     * reassigned here.
     */
    private ArchiveAction action;

    /**
     * Package-private, so only code in this package, such as ChainNodeDelegate.getArchiveAction,
     * builds instances. A null action is not checked here and shows up as a NullPointerException
     * on the first forwarded call.
     */
    ArchiveActionDelegate(ArchiveAction action) {
        this.action = action;
    }

    @Override
    public ListenableFuture<Message.RawMessage> snapshot(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        // Returns the wrapped action's future as is, and the caller waits on it or attaches
        // listeners to it.
        return action.snapshot(rawMsg);
    }

    @Override
    public void snapshot(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        // In the void form, results reach responseObserver rather than a return value.
        action.snapshot(rawMsg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> store(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        return action.store(rawMsg);
    }

    @Override
    public void store(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        action.store(rawMsg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> recover(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        return action.recover(rawMsg);
    }

    @Override
    public void recover(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        action.recover(rawMsg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryCurTasks(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        return action.queryCurTasks(rawMsg);
    }

    @Override
    public void queryCurTasks(Message.RawMessage rawMsg, StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        action.queryCurTasks(rawMsg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryOnChainCheckPoints(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        return action.queryOnChainCheckPoints(rawMsg);
    }

    @Override
    public void queryOnChainCheckPoints(Message.RawMessage rawMsg,
                                        StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        // On-chain and off-chain checkpoint queries have identical signatures and differ only in
        // which ArchiveAction method is called.
        action.queryOnChainCheckPoints(rawMsg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryOffChainCheckPoints(Message.RawMessage rawMsg)
            throws InvalidParameterException {
        return action.queryOffChainCheckPoints(rawMsg);
    }

    @Override
    public void queryOffChainCheckPoints(Message.RawMessage rawMsg,
                                         StreamObserver<Message.RawMessage> responseObserver)
            throws InvalidParameterException {
        action.queryOffChainCheckPoints(rawMsg, responseObserver);
    }

}
