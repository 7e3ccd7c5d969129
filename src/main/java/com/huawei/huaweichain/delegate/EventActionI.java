package com.huawei.huaweichain.delegate;

import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.action.event.BlockEventService;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Iterator;

/**
 * Two ways to receive events. A caller can pull them from the Iterator that listen returns, or
 * have them pushed to a StreamObserver through addEventListener. The service getters instead
 * return typed block and transaction event services for one chain. The three getTxEventService
 * overloads differ only in whether the source type and the timeout are given by the caller.
 */
public interface EventActionI {
    /**
     * listen to chain to get events
     *
     * @param chainId chain id to listen to.
     * @return iterator over the received event messages
     * @throws CertificateException
     * @throws IOException
     * @throws ConfigException
     * @throws CryptoException
     */
    Iterator<Message.RawMessage> listen(String chainId) throws CertificateException, IOException, ConfigException, CryptoException;

    /**
     * register grpc stream listener, once received event it will call onNext api
     *
     * @param channelId channel id to listen to.
     * @param observer  StreamObserver
     * @throws CertificateException
     * @throws IOException
     * @throws ConfigException
     * @throws CryptoException
     */
    void addEventListener(String channelId, StreamObserver<Message.RawMessage> observer) throws CertificateException, IOException, ConfigException, CryptoException;

    /**
     * get blockevent service to listen block event
     * @param chainId chain id to listen to.
     * @return BlockEventService
     */
    BlockEventService getBlockEventService(String chainId);

    /**
     * get txevent service to listen to txevent
     * @param chainId chain id to listen to.
     * @return TxEventService
     */
    TxEventService getTxEventService(String chainId);

    /**
     * get txevent service to listen to txevent
     * @param chainId chain id to listen to.
     * @param sourceType the source of history transaction
     * @return TxEventService
     */
    TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType);

    /**
     * get txevent service with specified timeout to listen to txevent
     * @param chainId chain id to listen to.
     * @param sourceType the source of history transaction
     * @param timeout timeout
     * @return TxEventService
     */
    TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType, int timeout);
}
