/*
 * Sends event and block subscriptions to one chain node chosen by setTarget, through either the
 * stub's gRPC channel or the node's block event service. get, iterator and listen each validate
 * the target and seal an EventFilter into a request. They differ only in delivery: a future list,
 * a blocking stream the caller pulls and can cancel, or a push stream into an observer. The block
 * iterators go through blockEventRpc instead and wrap the node's event service, so closing the
 * iterator closes that service. Shard and start number are optional settings read when a request
 * is built.
 */
package com.huawei.huaweichain.user;

import com.google.common.base.Strings;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Iterator;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.EventException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.action.event.BlockEventService;
import com.huawei.wienerchain.message.action.event.Service;
import com.huawei.wienerchain.proto.common.BlockOuterClass;
import com.huawei.wienerchain.proto.common.Ledger;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.Events;

import io.grpc.Context;
import io.grpc.ManagedChannel;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class EventFlow extends Flow {
    private String chainID;
    private String nodeName;
    /**
     * -1 is the unset value; it is passed as is to Utils.chainOrShardName together with the chain
     * ID.
     */
    private int shardID = -1;
    /**
     * Any negative value makes the block iterators register without a start number.
     */
    private long startNum = -1;

    protected EventFlow(Stub stub) {
        super(stub);
    }

    /**
     * Sets the target chain and node you want to query.
     */
    @Deprecated
    public EventFlow target(String chainID, String nodeName) {
        this.chainID = chainID;
        this.nodeName = nodeName;
        return this;
    }

    /**
     * Both values must be non-empty before get, iterator or listen, which reject the call through
     * check().
     */
    public EventFlow setTarget(String chainID, String nodeName) {
        this.chainID = chainID;
        this.nodeName = nodeName;
        return this;
    }

    public EventFlow setShardID(int shardID) {
        this.shardID = shardID;
        return this;
    }

    public EventFlow setStartNum(long startNum) {
        this.startNum = startNum;
        return this;
    }

    public FlowFutureResult<List<Ledger.Event>> get(@Nonnull EventFilter filter) throws FlowException {
        Objects.requireNonNull(filter, "filter must be not null");
        // Runs before the request is built, so a missing target fails at once with a
        // FlowException.
        check();

        EventServiceGrpc.EventServiceFutureStub rpc;
        Message.RawMessage request;
        try {
            ManagedChannel channel = stub.getChainNode(nodeName).channel();
            rpc = EventServiceGrpc.newFutureStub(channel);
            String chain = Utils.chainOrShardName(chainID, shardID);
            // The chain name in the filter comes from chainID and shardID, and stub.seal wraps the
            // filter proto into the RawMessage sent to the service.
            request = stub.seal(filter.toProto(chain));
        } catch (InvalidParameterException e) {
            throw new FlowException(e);
        }
        return new FlowFutureResult<>(rpc.getEvent(request), rawMessage -> {
            try {
                // The reply nests two layers: the raw payload holds a Response, and a successful
                // Response's payload holds the EventList.
                Message.Response response = Message.Response.parseFrom(rawMessage.getPayload());
                if (response.getStatus() != Message.Status.SUCCESS) {
                    // A non-SUCCESS status becomes a failed Result carrying the node's status and
                    // info; parse errors also become failed Results, never exceptions.
                    return Result.failure(response.getStatus(), response.getStatusInfo());
                }
                Events.EventList eventList = Events.EventList.parseFrom(response.getPayload());
                return Result.success(eventList.getEventsList());
            } catch (InvalidProtocolBufferException e) {
                return Result.failure(e);
            }
        });
    }

    public Iterator<Result<Ledger.Event>> iterator(@Nonnull EventFilter filter) throws FlowException {
        Objects.requireNonNull(filter, "filter must be not null");
        check();

        EventServiceGrpc.EventServiceBlockingStub rpc;
        Message.RawMessage request;
        try {
            ManagedChannel channel = stub.getChainNode(nodeName).channel();
            rpc = EventServiceGrpc.newBlockingStub(channel);
            String chain = Utils.chainOrShardName(chainID, shardID);
            request = stub.seal(filter.toProto(chain));
        } catch (InvalidParameterException e) {
            throw new FlowException(e);
        }
        // The stream is opened in a context of its own, which close() cancels.
        Context.CancellableContext context = Context.current().withCancellation();
        // Attaching the cancellable context before iterEvent binds the new call to it, and
        // detaching in finally restores the caller's context even if the call throws. Without the
        // attach, the stream would belong to the caller's context and cancelling this one would
        // not end it.
        Context previous = context.attach();
        java.util.Iterator<Message.RawMessage> iterator;
        try {
            iterator = rpc.iterEvent(request);
        } finally {
            context.detach(previous);
        }
        return new Iterator<Result<Ledger.Event>>() {
            @Override
            public void close() throws IOException {
                // Cancelling the context cancels the streaming call opened above.
                context.cancel(null);
            }

            @Override
            public boolean hasNext() {
                // gRPC's blocking iterator waits here until the next message arrives or the stream
                // ends.
                return iterator.hasNext();
            }

            @Override
            public Result<Ledger.Event> next() {
                Message.RawMessage message = iterator.next();
                try {
                    Message.Response response = Message.Response.parseFrom(message.getPayload());
                    if (response.getStatus() != Message.Status.SUCCESS) {
                        return Result.failure(response.getStatus(), response.getStatusInfo());
                    }
                    Events.EventList eventList = Events.EventList.parseFrom(response.getPayload());
                    List<Ledger.Event> events = eventList.getEventsList();
                    // Each streamed message must carry exactly one event here; zero or several
                    // events yield a failed Result instead of being split or dropped.
                    if (events.size() != 1) {
                        return Result.failure("event list must be only one item");
                    }
                    return Result.success(events.get(0));
                } catch (InvalidProtocolBufferException e) {
                    return Result.failure(e);
                }
            }
        };
    }

    public void listen(@Nonnull EventFilter filter, @Nonnull StreamObserver<Result<Ledger.Event>> observer)
            throws FlowException {
        Objects.requireNonNull(filter, "filter must be not null");
        Objects.requireNonNull(observer, "observer must be not null");
        check();

        EventServiceGrpc.EventServiceStub rpc;
        Message.RawMessage request;
        try {
            ManagedChannel channel = stub.getChainNode(nodeName).channel();
            rpc = EventServiceGrpc.newStub(channel);
            String chain = Utils.chainOrShardName(chainID, shardID);
            request = stub.seal(filter.toProto(chain));
        } catch (InvalidParameterException e) {
            throw new FlowException(e);
        }
        // registerEvent returns at once, and gRPC calls the anonymous observer as messages arrive.
        rpc.registerEvent(request, new StreamObserver<Message.RawMessage>() {
            @Override
            public void onNext(Message.RawMessage message) {
                try {
                    Message.Response response = Message.Response.parseFrom(message.getPayload());
                    if (response.getStatus() != Message.Status.SUCCESS) {
                        observer.onNext(Result.failure(response.getStatus(), response.getStatusInfo()));
                        return;
                    }
                    Events.EventList eventList = Events.EventList.parseFrom(response.getPayload());
                    List<Ledger.Event> events = eventList.getEventsList();
                    // Unlike iterator, a message with several events is split into one success
                    // Result per event, and an empty list forwards nothing.
                    for (Ledger.Event event : events) {
                        observer.onNext(Result.success(event));
                    }
                } catch (InvalidProtocolBufferException e) {
                    // Parse errors reach the observer as failed Results rather than through
                    // onError; onError only carries what the stream itself reports.
                    observer.onNext(Result.failure(e));
                }
            }

            @Override
            public void onError(Throwable t) {
                observer.onError(t);
            }

            @Override
            public void onCompleted() {
                observer.onCompleted();
            }
        });
    }

    /**
     * Shared precondition for get, iterator and listen.
     */
    private void check() throws FlowException {
        if (Strings.isNullOrEmpty(chainID) || Strings.isNullOrEmpty(nodeName)) {
            throw new FlowException("invalid target parameters");
        }
    }

    /**
     * Resolves the event service asynchronously, then registers for full blocks; closing the
     * returned iterator closes that service.
     */
    public FutureResult<Iterator<BlockOuterClass.Block>> blockIterator() {
        // a negative start number means no start number was set
        if (this.startNum < 0) {
            // flatMap chains registration onto the service future, and an EventException from
            // registering becomes a failed FutureResult instead of escaping.
            return blockEventRpc().flatMap(s -> {
                try {
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockEvent()));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        } else {
            return blockEventRpc().flatMap(s -> {
                try {
                    // Any non-negative startNum, including 0, is forwarded to the service.
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockEvent(this.startNum)));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        }
    }

    /**
     * Adapts a plain iterator from the event service to the closeable Iterator type; close()
     * delegates to the service that produced the iterator.
     */
    static class WrapperIterator<T> implements Iterator<T> {
        private final Service service;
        private final java.util.Iterator<T> iterator;

        WrapperIterator(Service service, java.util.Iterator<T> iterator) {
            this.service = service;
            this.iterator = iterator;
        }

        @Override
        public void close() throws IOException {
            service.close();
        }

        @Override
        public boolean hasNext() {
            return this.iterator.hasNext();
        }

        @Override
        public T next() {
            return this.iterator.next();
        }
    }

    private FutureResult<BlockEventService> blockEventRpc() {
        // The node and event-service lookup is deferred into FutureResult.wrap, and an
        // InvalidParameterException becomes a failed result instead of a thrown exception.
        return FutureResult.wrap(() -> {
            try {
                String chain = Utils.chainOrShardName(chainID, shardID);
                BlockEventService service = stub.getChainNode(nodeName).getAsyncEventAction()
                        .getBlockEventService(chain);
                return Result.success(service);
            } catch (InvalidParameterException e) {
                return Result.failure(e);
            }
        });
    }

    /**
     * Same start-number rule as blockIterator, but registers for block results.
     */
    public FutureResult<Iterator<TransactionOuterClass.BlockResult>> blockResultIterator() {
        if (this.startNum < 0) {
            return blockEventRpc().flatMap(s -> {
                try {
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockResultEvent()));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        } else {
            return blockEventRpc().flatMap(s -> {
                try {
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockResultEvent(this.startNum)));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        }
    }

    /**
     * Same pattern again, registering for each block paired with its result.
     */
    public FutureResult<Iterator<BlockOuterClass.BlockAndResult>> blockWithResultIterator() {
        if (this.startNum < 0) {
            return blockEventRpc().flatMap(s -> {
                try {
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockAndResultEvent()));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        } else {
            return blockEventRpc().flatMap(s -> {
                try {
                    return FutureResult.success(new WrapperIterator<>(s, s.registerBlockAndResultEvent(this.startNum)));
                } catch (EventException e) {
                    return FutureResult.failure(e);
                }
            });
        }
    }

    /**
     * Ignores startNum: block numbers are always registered without a start point.
     */
    public FutureResult<Iterator<Long>> blockNumberIterator() {
        return blockEventRpc().flatMap(s -> {
            try {
                return FutureResult.success(new WrapperIterator<>(s, s.registerBlockNumEvent()));
            } catch (EventException e) {
                return FutureResult.failure(e);
            }
        });
    }
}
