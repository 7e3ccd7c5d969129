/*
 * Each call takes a RawMessage request and returns the node's reply as a RawMessage, either
 * through a ListenableFuture or pushed to a StreamObserver. ObserverFlow binds the future forms of
 * the block, transaction and chain-state queries as method references to its private Call
 * interface. Call declares only InvalidParameterException, so only methods with that throws clause
 * fit it.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.StreamChainStateIterator;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.cert.CertificateException;

/**
 * Ledger queries of a node. Most come in a future form and a StreamObserver form; the block
 * queries have only the future form, and getStateOfChain streams through an iterator.
 */
public interface QueryActionI {
    /**
     * Unlike the others, this returns an iterator rather than a future, and it declares the broad
     * Exception.
     */
    StreamChainStateIterator getStateOfChain(Message.RawMessage msg) throws Exception;

    /**
     * ObserverFlow's block and genesis queries go through here, with genesis asking for block 0.
     */
    ListenableFuture<Message.RawMessage> queryBlockByNum(Message.RawMessage msg) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryBlockAndResultByNum(Message.RawMessage msg) throws InvalidParameterException;

    /**
     * ObserverFlow.height reads the height out of the LatestChainState this reply carries.
     */
    ListenableFuture<Message.RawMessage> queryLatestChainState(Message.RawMessage msg) throws InvalidParameterException;

    void queryLatestChainState(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryBlockByTxHash(Message.RawMessage msg) throws InvalidParameterException;

    void queryBlockByTxHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryTxByHash(Message.RawMessage msg) throws InvalidParameterException;

    void queryTxByHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryTxResultByTxHash(Message.RawMessage msg) throws InvalidParameterException;

    void queryTxResultByTxHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    ListenableFuture<Message.RawMessage> queryContractInfo(Message.RawMessage msg) throws InvalidParameterException;

    void queryContractInfo(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException;

    /**
     * Declares config, I/O and certificate exceptions as well, so it cannot be bound to
     * ObserverFlow's Call.
     */
    ListenableFuture<Message.RawMessage> queryVote(Message.RawMessage msg) throws ConfigException, IOException, InvalidParameterException, CertificateException;

    void queryVote(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws ConfigException, IOException, InvalidParameterException, CertificateException;
}
