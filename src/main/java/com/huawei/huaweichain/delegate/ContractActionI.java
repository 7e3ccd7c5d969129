/*
 * Declares the contract operations handed out by ChainNode.getContractAction, all taking a
 * RawMessage and able to throw InvalidParameterException. Most come as a pair sharing a name: a
 * ListenableFuture form and a StreamObserver form. ContractActionDelegate implements it by
 * forwarding to the SDK's ContractAction.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.StreamQueryIterator;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

public interface ContractActionI {

    ListenableFuture<Message.RawMessage> invoke(Message.RawMessage rawMessage) throws InvalidParameterException;

    /**
     * Unlike the other methods, this one yields a StreamQueryIterator for pulling results rather
     * than a future or an observer.
     */
    StreamQueryIterator queryStream(Message.RawMessage rawMessage) throws InvalidParameterException;

    /**
     * Takes the same RawMessage as the future form, but the reply is delivered to
     * responseObserver.
     */
    void invoke(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> query(Message.RawMessage rawMessage) throws InvalidParameterException;

    void query(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> contractImport(Message.RawMessage rawMessage) throws InvalidParameterException;

    /**
     * The only operation here with no StreamObserver overload, so unimport replies are available
     * only through the future.
     */
    ListenableFuture<Message.RawMessage> contractUnImport(Message.RawMessage rawMessage) throws InvalidParameterException;

    void contractImport(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryState(Message.RawMessage rawMessage) throws InvalidParameterException;

    void queryState(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> getTeePubKey(Message.RawMessage rawMessage) throws InvalidParameterException;

    void getTeePubKey(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> transaction(Message.RawMessage rawMessage) throws InvalidParameterException;

    void transaction(Message.RawMessage rawMessage, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

}
