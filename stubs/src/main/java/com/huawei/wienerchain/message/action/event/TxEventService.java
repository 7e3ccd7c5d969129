package com.huawei.wienerchain.message.action.event;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.TxEventException;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxResult;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ChainQuery;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;

import io.grpc.ManagedChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in SDK (stubs/): waits for transactions of one chain to be committed.
 */
public class TxEventService implements Service {
    private final ManagedChannel channel;
    private final SdkClient client;
    private final String chainId;
    private final int timeoutMs;
    private final List<Future<?>> pending = new CopyOnWriteArrayList<>();

    public TxEventService(ManagedChannel channel, SdkClient client, String chainId, int timeoutMs) {
        this.channel = channel;
        this.client = client;
        this.chainId = chainId;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Done with the transaction's result once the node has committed it, whether before or after
     * this call.
     */
    public Future<TxResult> registerTx(byte[] hash) throws TxEventException {
        Message.RawMessage request;
        try {
            request = client.getContractRawMessage().getRawMessage(ChainQuery.newBuilder()
                    .setChainId(chainId).setTxHash(ByteString.copyFrom(hash)).build().toByteString());
        } catch (CryptoException e) {
            throw new TxEventException("cannot sign the transaction event request", e);
        }
        ListenableFuture<Message.RawMessage> reply = EventServiceGrpc.newFutureStub(channel)
                .withDeadlineAfter(timeoutMs, TimeUnit.MILLISECONDS).waitTx(request);
        pending.add(reply);
        return Futures.transform(reply, msg -> {
            try {
                Message.Response response = Message.Response.parseFrom(msg.getPayload());
                if (response.getStatus() != Message.Status.SUCCESS) {
                    throw new IllegalStateException("transaction event failed: " + response.getStatusInfo());
                }
                return TxResult.parseFrom(response.getPayload());
            } catch (InvalidProtocolBufferException e) {
                throw new IllegalStateException(e);
            }
        }, MoreExecutors.directExecutor());
    }

    @Override
    public void close() {
        pending.forEach(f -> f.cancel(true));
    }

    /**
     * Where committed transactions are looked for.
     */
    public enum SourceType {
        TX
    }
}
