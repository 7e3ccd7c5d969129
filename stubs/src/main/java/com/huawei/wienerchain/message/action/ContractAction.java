package com.huawei.wienerchain.message.action;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.nodeservice.ContractGrpc;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

/**
 * Stand-in SDK (stubs/): a node's contract calls: endorsement, query, import, state and the
 * transaction sent for ordering.
 */
public class ContractAction {
    private final ManagedChannel channel;

    public ContractAction(ManagedChannel channel) {
        this.channel = channel;
    }

    public ListenableFuture<RawMessage> invoke(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).invoke(msg);
    }

    public void invoke(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).invoke(msg, observer);
    }

    public ListenableFuture<RawMessage> query(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).query(msg);
    }

    public void query(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).query(msg, observer);
    }

    public StreamQueryIterator queryStream(RawMessage msg) {
        return new StreamQueryIterator(ContractGrpc.newBlockingStub(channel).queryStream(msg));
    }

    public ListenableFuture<RawMessage> contractImport(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).import_(msg);
    }

    public void contractImport(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).import_(msg, observer);
    }

    public ListenableFuture<RawMessage> contractUnImport(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).unImport(msg);
    }

    public ListenableFuture<RawMessage> queryState(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).queryState(msg);
    }

    public void queryState(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).queryState(msg, observer);
    }

    public ListenableFuture<RawMessage> getTeePubKey(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).getTeePubKey(msg);
    }

    public void getTeePubKey(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).getTeePubKey(msg, observer);
    }

    public ListenableFuture<RawMessage> transaction(RawMessage msg) {
        return ContractGrpc.newFutureStub(channel).transaction(msg);
    }

    public void transaction(RawMessage msg, StreamObserver<RawMessage> observer) {
        ContractGrpc.newStub(channel).transaction(msg, observer);
    }
}
