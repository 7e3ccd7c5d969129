/*
 * Forwards event subscription calls, keyed by chain id, to a wrapped EventAction: a pull iterator,
 * a push listener through a StreamObserver, and factories for block and transaction event
 * services. The checked exceptions the SDK declares pass through unchanged.
 */
package com.huawei.huaweichain.delegate;

import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.action.EventAction;
import com.huawei.wienerchain.message.action.event.BlockEventService;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.proto.common.Message;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Iterator;

public class EventActionDelegate implements EventActionI {

    private EventAction action;

    public EventActionDelegate(EventAction action) {
        this.action = action;
    }

    @Override
    public Iterator<Message.RawMessage> listen(String chainId) throws CertificateException, IOException, ConfigException, CryptoException {
        // The iterator comes straight from the SDK, and the caller pulls event messages from it.
        return action.listen(chainId);
    }

    @Override
    public void addEventListener(String chainId, StreamObserver<Message.RawMessage> observer) throws CertificateException, IOException, ConfigException, CryptoException {
        action.addEventListener(chainId, observer);
    }

    @Override
    public BlockEventService getBlockEventService(String chainId) {
        return action.getBlockEventService(chainId);
    }

    @Override
    public TxEventService getTxEventService(String chainId) {
        return action.getTxEventService(chainId);
    }

    /**
     * Each getTxEventService overload forwards exactly the arguments it receives and adds none, so
     * the shorter forms leave sourceType and timeout to EventAction.
     */
    @Override
    public TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType) {
        return action.getTxEventService(chainId, sourceType);
    }

    @Override
    public TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType, int timeout) {
        return action.getTxEventService(chainId, sourceType, timeout);
    }
}
