package com.huawei.wienerchain.message.action.event;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.wienerchain.SdkClient;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.EventException;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.BlockResult;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.Events;

import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in SDK (stubs/): blocking iterators over a chain's blocks, from a start number (or the
 * latest block) on, that wait for new blocks; close() ends them.
 */
public class BlockEventService implements Service {
    private final ManagedChannel channel;
    private final SdkClient client;
    private final String chainId;
    private final List<Context.CancellableContext> streams = new CopyOnWriteArrayList<>();

    public BlockEventService(ManagedChannel channel, SdkClient client, String chainId) {
        this.channel = channel;
        this.client = client;
        this.chainId = chainId;
    }

    public Iterator<Block> registerBlockEvent() throws EventException {
        return register(-1L, BlockAndResult::getBlock);
    }

    public Iterator<Block> registerBlockEvent(long start) throws EventException {
        return register(start, BlockAndResult::getBlock);
    }

    public Iterator<BlockResult> registerBlockResultEvent() throws EventException {
        return register(-1L, BlockAndResult::getResult);
    }

    public Iterator<BlockResult> registerBlockResultEvent(long start) throws EventException {
        return register(start, BlockAndResult::getResult);
    }

    public Iterator<BlockAndResult> registerBlockAndResultEvent() throws EventException {
        return register(-1L, Function.identity());
    }

    public Iterator<BlockAndResult> registerBlockAndResultEvent(long start) throws EventException {
        return register(start, Function.identity());
    }

    public Iterator<Long> registerBlockNumEvent() throws EventException {
        return register(-1L, b -> b.getBlock().getNumber());
    }

    private <T> Iterator<T> register(long start, Function<BlockAndResult, T> convert) throws EventException {
        Message.RawMessage request;
        try {
            request = client.getContractRawMessage().getRawMessage(
                    Events.BlockRequest.newBuilder().setChainId(chainId).setStart(start).build().toByteString());
        } catch (CryptoException e) {
            throw new EventException("cannot sign the block event request", e);
        }
        Context.CancellableContext context = Context.current().withCancellation();
        streams.add(context);
        Context previous = context.attach();
        Iterator<Message.RawMessage> replies;
        try {
            replies = EventServiceGrpc.newBlockingStub(channel).registerBlock(request);
        } finally {
            context.detach(previous);
        }
        return new Iterator<T>() {
            @Override
            public boolean hasNext() {
                try {
                    return replies.hasNext();
                } catch (StatusRuntimeException e) {
                    if (e.getStatus().getCode() == Status.Code.CANCELLED) {
                        return false;
                    }
                    throw e;
                }
            }

            @Override
            public T next() {
                try {
                    Message.Response response = Message.Response.parseFrom(replies.next().getPayload());
                    if (response.getStatus() != Message.Status.SUCCESS) {
                        throw new IllegalStateException("block event failed: " + response.getStatusInfo());
                    }
                    return convert.apply(BlockAndResult.parseFrom(response.getPayload()));
                } catch (InvalidProtocolBufferException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    @Override
    public void close() {
        streams.forEach(c -> c.cancel(null));
    }
}
