/*
 * Forwards ledger queries (chain state, blocks by number or transaction hash, transactions and
 * their results, contract info and votes) to a wrapped QueryAction with the RawMessage unchanged.
 * Most queries have a future form and a StreamObserver form. queryBlockByNum and
 * queryBlockAndResultByNum have only the future form, and getStateOfChain returns a
 * StreamChainStateIterator. No state is kept besides the action, and every exception it throws
 * reaches the caller as is.
 */
package com.huawei.huaweichain.delegate;

import com.google.common.util.concurrent.ListenableFuture;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.QueryAction;
import com.huawei.wienerchain.message.action.StreamChainStateIterator;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.cert.CertificateException;

public class QueryActionDelegate implements QueryActionI {
    /**
     * Same QueryAction type that ChainNodeDelegate.channel reads its gRPC channel from, though
     * that call fetches its own instance from the node rather than using this field.
     */
    private QueryAction action;

    public QueryActionDelegate(QueryAction action) {
        this.action = action;
    }

    @Override
    public StreamChainStateIterator getStateOfChain(Message.RawMessage msg) throws Exception {
        return action.getStateOfChain(msg);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryBlockByNum(Message.RawMessage msg) throws InvalidParameterException {
        // Future-only, like queryBlockAndResultByNum below, and neither has an observer overload.
        return action.queryBlockByNum(msg);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryBlockAndResultByNum(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryBlockAndResultByNum(msg);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryLatestChainState(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryLatestChainState(msg);
    }

    @Override
    public void queryLatestChainState(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        // In the observer form, the latest chain state arrives on responseObserver and nothing is
        // returned.
        action.queryLatestChainState(msg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryBlockByTxHash(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryBlockByTxHash(msg);
    }

    @Override
    public void queryBlockByTxHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.queryBlockByTxHash(msg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryTxByHash(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryTxByHash(msg);
    }

    @Override
    public void queryTxByHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.queryTxByHash(msg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryTxResultByTxHash(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryTxResultByTxHash(msg);
    }

    @Override
    public void queryTxResultByTxHash(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.queryTxResultByTxHash(msg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryContractInfo(Message.RawMessage msg) throws InvalidParameterException {
        return action.queryContractInfo(msg);
    }

    @Override
    public void queryContractInfo(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws InvalidParameterException {
        action.queryContractInfo(msg, responseObserver);
    }

    @Override
    public ListenableFuture<Message.RawMessage> queryVote(Message.RawMessage msg) throws ConfigException, IOException, InvalidParameterException, CertificateException {
        return action.queryVote(msg);
    }

    @Override
    public void queryVote(Message.RawMessage msg, StreamObserver<Message.RawMessage> responseObserver) throws ConfigException, IOException, InvalidParameterException, CertificateException {
        action.queryVote(msg, responseObserver);
    }

}
