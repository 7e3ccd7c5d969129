package com.huawei.wienerchain.message.action;

import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.action.event.BlockEventService;
import com.huawei.wienerchain.message.action.event.TxEventService;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.Events;

import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;

/**
 * Stand-in SDK (stubs/): a node's block and transaction events. Each message of a block stream
 * carries one BlockAndResult, from the chain's latest block on.
 */
public class EventAction {
    private static final int DEFAULT_TIMEOUT_MS = 60_000;

    private final ManagedChannel channel;
    private final SdkClient client;

    public EventAction(ManagedChannel channel, SdkClient client) {
        this.channel = channel;
        this.client = client;
    }

    public Iterator<RawMessage> listen(String chainId) throws CryptoException {
        return EventServiceGrpc.newBlockingStub(channel).registerBlock(blocksFromLatest(chainId));
    }

    public void addEventListener(String chainId, StreamObserver<RawMessage> observer) throws CryptoException {
        EventServiceGrpc.newStub(channel).registerBlock(blocksFromLatest(chainId), observer);
    }

    private RawMessage blocksFromLatest(String chainId) throws CryptoException {
        return client.getContractRawMessage().getRawMessage(
                Events.BlockRequest.newBuilder().setChainId(chainId).setStart(-1L).build().toByteString());
    }

    public BlockEventService getBlockEventService(String chainId) {
        return new BlockEventService(channel, client, chainId);
    }

    public TxEventService getTxEventService(String chainId) {
        return getTxEventService(chainId, TxEventService.SourceType.TX);
    }

    public TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType) {
        return getTxEventService(chainId, sourceType, DEFAULT_TIMEOUT_MS);
    }

    public TxEventService getTxEventService(String chainId, TxEventService.SourceType sourceType, int timeout) {
        return new TxEventService(channel, client, chainId, timeout);
    }
}
