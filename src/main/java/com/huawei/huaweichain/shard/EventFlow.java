/*
 * Gives a merged, cross-shard view of chain events and block streams. Callers set chain and node
 * with setTarget, and optionally a start block, either one number for all shards or a per-shard
 * list, before asking for data. Each call first learns the shard count from shard 0's config, then
 * issues one request per shard through the user event flow and tags each item with its shard id
 * through the Wrapper types. The per-shard lists are then concatenated, or the per-shard iterators
 * are interleaved round-robin with MergeIterator. Listening fans events from all shard streams
 * into one observer.
 */
package com.huawei.huaweichain.shard;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Iterator;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.user.EventFilter;
import com.huawei.wienerchain.proto.common.Ledger;

import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class EventFlow extends Flow {
    /**
     * Target chain and node, unset until setTarget. Every per-shard request and the shard-count
     * lookup read them, so setTarget must come first.
     */
    private String chain;
    private String node;
    /**
     * A negative value means no common start block was set; the block iterators then leave each
     * shard at its own default start.
     */
    private long startNum = -1;

    /**
     * Per-shard start blocks. When this list is non-null and non-empty, it takes precedence over
     * startNum and also decides which shards are iterated.
     */
    private List<Wrapper.BlockNumber> startNumOfShards;

    public EventFlow(Stub stub) {
        super(stub);
    }

    public EventFlow setTarget(String chain, String node) {
        this.chain = chain;
        this.node = node;
        return this;
    }

    public EventFlow setStartNum(long num) {
        this.startNum = num;
        return this;
    }

    public EventFlow setStartNumOfShards(List<Wrapper.BlockNumber> numOfShards) {
        this.startNumOfShards = numOfShards;
        return this;
    }

    /**
     * Expands the one filter into a copy per shard before querying, so events come from every
     * shard the config lists.
     */
    public FutureResult<List<Wrapper.Event>> get(EventFilter filter) {
        return allShardsFilters(filter).flatMap(this::getOfShards);
    }

    public FutureResult<List<Wrapper.Event>> getOfShards(List<Wrapper.EventFilter> filters) {
        // Each shard is queried on a parallel stream and its result awaited with res(). Collecting
        // to a list keeps filter order, so the check below reports the failure of the earliest
        // filter in that order, and events are concatenated in that order, e.g. all of shard 0's
        // before shard 1's.
        CompletableFuture<Result<List<Wrapper.Event>>> future = CompletableFuture.supplyAsync(() -> {
            List<Result<List<Wrapper.Event>>> results = filters.stream()
                    .parallel()
                    .map((f) -> getOfShard(f).res())
                    .collect(Collectors.toList());
            for (Result<List<Wrapper.Event>> r : results) {
                if (!r.ok()) {
                    return Result.failure(r.exception());
                }
            }
            List<Wrapper.Event> events = results.stream()
                    .map(Result::value)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            return Result.success(events);
        });
        return FutureResult.convert(future);
    }

    /**
     * Queries one shard through the user event flow and stamps each returned ledger event with the
     * filter's shard id; a FlowException becomes a failed FutureResult.
     */
    private FutureResult<List<Wrapper.Event>> getOfShard(Wrapper.EventFilter filter) {
        try {
            return this.user()
                    .event()
                    .target(chain, node)
                    .setShardID(filter.shardID)
                    .get(filter.filter)
                    .map(es -> es.stream().map(e -> new Wrapper.Event(filter.shardID, e)).collect(Collectors.toList()));
        } catch (FlowException e) {
            return FutureResult.failure(e);
        }
    }

    /**
     * Builds the per-shard filters and the merged iterator synchronously; a failure in either step
     * ends in orElseThrow rather than being returned.
     */
    public Iterator<Result<Wrapper.Event>> iterator(EventFilter filter) throws FlowException {
        return allShardsFilters(filter).res()
                .flatMap(fs -> {
                    try {
                        return Result.success(iteratorOfShards(fs));
                    } catch (FlowException e) {
                        return Result.failure(e);
                    }
                })
                .orElseThrow();
    }

    /**
     * Waits until the shard count is known; a failed lookup is rethrown here, so no stream is
     * opened.
     */
    public void listen(EventFilter filter, StreamObserver<Result<Wrapper.Event>> observer) throws FlowException {
        Result<List<Wrapper.EventFilter>> res = allShardsFilters(filter).res();
        if (!res.ok()) {
            res.throwException();
        }
        listenOfShards(res.value(), observer);
    }

    public void listenOfShards(List<Wrapper.EventFilter> filters, StreamObserver<Result<Wrapper.Event>> observer)
            throws FlowException {
        int permits = filters.size();
        // every shard stream holds one permit; the observer completes once all permits are back
        Semaphore semaphore = new Semaphore(permits);
        if (!semaphore.tryAcquire(permits)) {
            throw new FlowException(String.format(Locale.ENGLISH, "failed to listen event of shards with permits %d", permits));
        }
        // Events from all shards go to the one observer, each tagged with its shard id, in
        // whatever order the shard streams deliver them.
        for (Wrapper.EventFilter f : filters) {
            this.user()
                    .event()
                    .target(chain, node)
                    .setShardID(f.shardID)
                    .listen(f.filter, new StreamObserver<Result<Ledger.Event>>() {
                        @Override
                        public void onNext(Result<Ledger.Event> eventResult) {
                            observer.onNext(eventResult.map(e -> new Wrapper.Event(f.shardID, e)));
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // An error gives back this shard's permit and is forwarded at once,
                            // without waiting for the other shards.
                            semaphore.release();
                            observer.onError(throwable);
                        }

                        @Override
                        public void onCompleted() {
                            // Release and check happen under one lock, so only the last stream to
                            // complete sees all permits back. With 3 shards the count goes 1, 2,
                            // 3, and only the third call completes the observer, even if two
                            // shards finish at the same moment.
                            synchronized (semaphore) {
                                semaphore.release();
                                if (semaphore.availablePermits() == permits) {
                                    observer.onCompleted();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Per-shard iterators are opened in filter order, which is also the order of the first round
     * of the merged output.
     */
    public Iterator<Result<Wrapper.Event>> iteratorOfShards(List<Wrapper.EventFilter> filters) throws FlowException {
        List<Iterator<Result<Wrapper.Event>>> iterators = new ArrayList<>(filters.size());
        for (Wrapper.EventFilter f : filters) {
            Iterator<Result<Ledger.Event>> iterator = this.user()
                    .event()
                    .target(chain, node)
                    .setShardID(f.shardID)
                    .iterator(f.filter);
            Iterator<Result<Wrapper.Event>> i = new Iterator.IteratorWrapper<>(iterator,
                    (r) -> r.map(e -> new Wrapper.Event(f.shardID, e)));
            iterators.add(i);
        }
        return new MergeIterator<>(iterators);
    }

    /**
     * Takes elements from the given iterators in turn, dropping each one once it is exhausted.
     */
    static class MergeIterator<T> implements Iterator<T> {
        /**
         * Holds the iterators that may still yield; the head is the one the next call to next()
         * reads.
         */
        private final Queue<Iterator<T>> queue;

        public MergeIterator(List<Iterator<T>> iterators) {
            this.queue = new LinkedList<>();
            for (Iterator<T> iterator : iterators) {
                queue.offer(iterator);
            }
        }

        @Override
        public boolean hasNext() {
            // Discards exhausted iterators from the head until one has an element, so hasNext and
            // next agree on the same head; this returns false only once the queue is empty.
            while (!queue.isEmpty()) {
                Iterator<T> iterator = queue.peek();
                if (iterator.hasNext()) {
                    return true;
                } else {
                    queue.poll();
                }
            }
            return false;
        }

        @Override
        public T next() {
            // The head is taken and re-queued at the tail, which gives round-robin order; hasNext()
            // drops it once it is exhausted. It is not asked for a further element here, since a
            // live stream waits for one. With A=[a1,a2] and B=[b1], the order is a1, b1, a2.
            Iterator<T> iterator = queue.poll();
            if (iterator == null) {
                throw new NoSuchElementException();
            }
            T result = iterator.next();
            queue.offer(iterator);
            return result;
        }

        @Override
        public void close() throws IOException {
            // Closing walks the current queue, so it covers the iterators not yet dropped as
            // exhausted.
            for (Iterator<T> i : queue) {
                i.close();
            }
        }
    }

    /**
     * Reads the shard count from shard 0's config on the target node and copies the caller's
     * filter once per shard id, e.g. 3 shards give filters for ids 0, 1 and 2 sharing the same
     * EventFilter.
     */
    private FutureResult<List<Wrapper.EventFilter>> allShardsFilters(EventFilter filter) {
        return new ShardFlow(this.stub)
                .config(this.chain)
                .reader(this.node)
                .sharding(0)
                .map(s -> IntStream.range(0, s.getShardNum())
                        .mapToObj(i -> new Wrapper.EventFilter(i, filter))
                        .collect(Collectors.toList()));
    }

    /**
     * Start blocks are chosen in this order: the per-shard list if set, else startNum for every
     * shard (startNum 5 with 2 shards gives (0,5), (1,5)), else the shard list from config. In the
     * last case block 0 only fills the pairs, since withStart false leaves each shard's start
     * unset.
     */
    public FutureResult<Iterator<Wrapper.Block>> blockIterator() {
        if (this.startNumOfShards != null && !this.startNumOfShards.isEmpty()) {
            return this.blockIteratorOfShards(this.startNumOfShards, true);
        }
        ConfigFlow.ConfigReaderFlow reader = new ShardFlow(this.stub).config(this.chain).reader(this.node);
        if (this.startNum >= 0) {
            return reader.allShardNumber(this.startNum).flatMap(nums -> this.blockIteratorOfShards(nums, true));
        }
        return reader.allShardNumber(0).flatMap(nums -> blockIteratorOfShards(nums, false));
    }

    private FutureResult<Iterator<Wrapper.Block>> blockIteratorOfShards(List<Wrapper.BlockNumber> startNumOfShards,
                                                                        boolean withStart) {
        // Requests one block iterator per shard through the user event flow, each wrapping its
        // blocks with the shard id. The futures are then combined through FutureResult.unwrap and
        // merged round-robin by MergeIterator.
        List<FutureResult<Iterator<Wrapper.Block>>> iters = new ArrayList<>(startNumOfShards.size());
        for (Wrapper.BlockNumber num : startNumOfShards) {
            com.huawei.huaweichain.user.EventFlow eventFlow = this.user()
                    .event()
                    .target(this.chain, this.node)
                    .setShardID(num.shardID);
            // The start is set only when withStart is true; otherwise the per-shard flow keeps its
            // own default start.
            if (withStart) {
                eventFlow.setStartNum(num.blockNum);
            }
            iters.add(eventFlow.blockIterator()
                    .map(iter -> new Iterator.IteratorWrapper<>(iter,
                            b -> new Wrapper.Block(num.shardID, b))));
        }
        return FutureResult.wrap(() -> FutureResult.unwrap(iters).map(MergeIterator::new));
    }

    /**
     * Chooses start blocks exactly as blockIterator does, but yields block results.
     */
    public FutureResult<Iterator<Wrapper.BlockResult>> blockResultIterator() {
        if (this.startNumOfShards != null && !this.startNumOfShards.isEmpty()) {
            return this.blockResultIteratorOfShards(this.startNumOfShards, true);
        }
        ConfigFlow.ConfigReaderFlow reader = new ShardFlow(this.stub).config(this.chain).reader(this.node);
        if (this.startNum >= 0) {
            return reader.allShardNumber(this.startNum).flatMap(nums -> this.blockResultIteratorOfShards(nums, true));
        }
        return reader.allShardNumber(0).flatMap(nums -> blockResultIteratorOfShards(nums, false));
    }

    private FutureResult<Iterator<Wrapper.BlockResult>> blockResultIteratorOfShards(
            List<Wrapper.BlockNumber> startNumOfShards, boolean withStart) {
        // Same per-shard fan-out and round-robin merge as the block iterator, with each block
        // result tagged by its shard id.
        List<FutureResult<Iterator<Wrapper.BlockResult>>> iters = new ArrayList<>(startNumOfShards.size());
        for (Wrapper.BlockNumber num : startNumOfShards) {
            com.huawei.huaweichain.user.EventFlow eventFlow = this.user()
                    .event()
                    .target(this.chain, this.node)
                    .setShardID(num.shardID);
            if (withStart) {
                eventFlow.setStartNum(num.blockNum);
            }
            iters.add(eventFlow.blockResultIterator()
                    .map(iter -> new Iterator.IteratorWrapper<>(iter, br -> new Wrapper.BlockResult(num.shardID, br))));
        }
        return FutureResult.wrap(() -> FutureResult.unwrap(iters).map(MergeIterator::new));
    }

    /**
     * Same start-block selection as blockIterator, yielding each block together with its result.
     */
    public FutureResult<Iterator<Wrapper.BlockAndResult>> blockWithResultIterator() {
        if (this.startNumOfShards != null && !this.startNumOfShards.isEmpty()) {
            return this.blockWithResultIteratorOfShards(this.startNumOfShards, true);
        }
        ConfigFlow.ConfigReaderFlow reader = new ShardFlow(this.stub).config(chain).reader(node);
        if (this.startNum >= 0) {
            return reader.allShardNumber(this.startNum).flatMap(nums -> this.blockWithResultIteratorOfShards(nums, true));
        }
        return reader.allShardNumber(0).flatMap(nums -> blockWithResultIteratorOfShards(nums, false));
    }

    private FutureResult<Iterator<Wrapper.BlockAndResult>> blockWithResultIteratorOfShards(
            List<Wrapper.BlockNumber> startNumOfShards, boolean withStart) {
        // Each shard's combined block-and-result stream is tagged with its shard id before
        // merging.
        List<FutureResult<Iterator<Wrapper.BlockAndResult>>> iters = new ArrayList<>(startNumOfShards.size());
        for (Wrapper.BlockNumber num : startNumOfShards) {
            com.huawei.huaweichain.user.EventFlow eventFlow = this.user()
                    .event()
                    .target(this.chain, this.node)
                    .setShardID(num.shardID);
            if (withStart) {
                eventFlow.setStartNum(num.blockNum);
            }
            iters.add(eventFlow.blockWithResultIterator()
                    .map(iter -> new Iterator.IteratorWrapper<>(iter,
                            br -> new Wrapper.BlockAndResult(num.shardID, br))));
        }
        return FutureResult.wrap(() -> FutureResult.unwrap(iters).map(MergeIterator::new));
    }

    /**
     * Same start-block selection, yielding only block numbers, each paired with the shard that
     * produced it.
     */
    public FutureResult<Iterator<Wrapper.BlockNumber>> blockNumberIterator() {
        if (this.startNumOfShards != null && !this.startNumOfShards.isEmpty()) {
            return this.blockNumberIteratorOfShards(this.startNumOfShards, true);
        }
        ConfigFlow.ConfigReaderFlow reader = new ShardFlow(this.stub).config(this.chain).reader(this.node);
        if (this.startNum >= 0) {
            return reader.allShardNumber(this.startNum).flatMap(nums -> this.blockNumberIteratorOfShards(nums, true));
        }
        return reader.allShardNumber(0).flatMap(nums -> blockNumberIteratorOfShards(nums, false));
    }

    private FutureResult<Iterator<Wrapper.BlockNumber>> blockNumberIteratorOfShards(
            List<Wrapper.BlockNumber> startNumOfShards, boolean withStart) {
        // Each raw block number from a shard becomes a Wrapper.BlockNumber carrying that shard's
        // id, and the shards are then merged round-robin.
        List<FutureResult<Iterator<Wrapper.BlockNumber>>> iters = new ArrayList<>(startNumOfShards.size());
        for (Wrapper.BlockNumber num : startNumOfShards) {
            com.huawei.huaweichain.user.EventFlow eventFlow = this.user()
                    .event()
                    .target(this.chain, this.node)
                    .setShardID(num.shardID);
            if (withStart) {
                eventFlow.setStartNum(num.blockNum);
            }
            iters.add(eventFlow.blockNumberIterator()
                    .map(iter -> new Iterator.IteratorWrapper<>(iter,
                            bn -> new Wrapper.BlockNumber(num.shardID, bn))));
        }
        return FutureResult.wrap(() -> FutureResult.unwrap(iters).map(MergeIterator::new));
    }
}
