/*
 * Forwards contract requests (invoke, query, state query, import and unimport, TEE public key
 * lookup and transaction) to a wrapped ContractAction without changing the RawMessage. Most
 * operations have a future form and a StreamObserver form, but contractUnImport has only the
 * future form and queryStream returns a StreamQueryIterator instead. The delegate keeps no state
 * besides the action, and InvalidParameterException from it reaches the caller unchanged.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.ContractAction;
import com.huawei.wienerchain.message.action.StreamQueryIterator;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

public class ContractActionDelegate implements ContractActionI {
    /**
     * Assigned only in the constructor, and every method forwards to this instance. A null one
     * fails with a NullPointerException on first use rather than at construction.
     */
    private ContractAction action;

    public ContractActionDelegate(ContractAction action) {
        this.action = action;
    }

    @Override
    public ListenableFuture<Message.RawMessage> invoke(Message.RawMessage rawMessage) throws InvalidParameterException {
        return action.invoke(rawMessage);
    }

    @Override
    public StreamQueryIterator queryStream(Message.RawMessage rawMessage) throws InvalidParameterException {
        // Returns the SDK's iterator itself, so the caller pulls results from it instead of
        // waiting on a future.
        return action.queryStream(rawMessage);
    }

    @Override
    public void invoke(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.invoke(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> query(Message.RawMessage rawMessage) throws InvalidParameterException {
        return action.query(rawMessage);
    }

    @Override
    public void query(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.query(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> contractImport(Message.RawMessage rawMessage) throws InvalidParameterException {
        return action.contractImport(rawMessage);
    }

    @Override
    public ListenableFuture<Message.RawMessage> contractUnImport(Message.RawMessage rawMessage) throws InvalidParameterException {
        // No StreamObserver overload exists for unimport, unlike contractImport, which has both
        // forms.
        return action.contractUnImport(rawMessage);
    }

    @Override
    public void contractImport(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        // In the observer form of contractImport, replies go to responseObserver and nothing is
        // returned.
        action.contractImport(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryState(Message.RawMessage rawMessage) throws InvalidParameterException {
        return action.queryState(rawMessage);
    }

    @Override
    public void queryState(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.queryState(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> getTeePubKey(Message.RawMessage rawMessage) throws InvalidParameterException {
        // The RawMessage is passed on without being inspected, as in every other method here.
        return action.getTeePubKey(rawMessage);
    }

    @Override
    public void getTeePubKey(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.getTeePubKey(rawMessage, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> transaction(Message.RawMessage rawMessage) throws InvalidParameterException {
        return action.transaction(rawMessage);
    }

    @Override
    public void transaction(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.transaction(rawMessage, responseObserver);
    }
}
