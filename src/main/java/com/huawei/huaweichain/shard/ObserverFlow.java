/*
 * Answers ledger queries across all shards of a chain from one node. setTarget fixes chain and
 * node. Each query either learns the shard ids or count from shard 0's config or takes them from
 * the caller. It then runs one user observer request per shard on a parallel stream, tags each
 * answer with its shard id, and fails as a whole on the first per-shard failure. The node's shard
 * router info is fetched directly over its gRPC shard service.
 */
package com.huawei.huaweichain.shard;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceOuterClass;

import io.grpc.ManagedChannel;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class ObserverFlow extends Flow {
    private String chain;
    private String node;

    /**
     * The constructor is package-private, so instances come from ShardFlow.observer(); setTarget
     * must be called before any query.
     */
    ObserverFlow(Stub stub) {
        super(stub);
    }

    public ObserverFlow setTarget(String chain, String node) {
        this.chain = chain;
        this.node = node;
        return this;
    }

    /**
     * Asks every shard for the same block number: with 2 shards and num 7, block 7 of shard 0 and
     * block 7 of shard 1 are returned in that order.
     */
    public FutureResult<List<Wrapper.Block>> block(long num) {
        return new ShardFlow(this.stub)
                .config(this.chain)
                .reader(this.node)
                .allShardNumber(num)
                .flatMap(this::blockOfShards);
    }

    /**
     * Same fan-out as block, fetching each shard's block together with its result.
     */
    public FutureResult<List<Wrapper.BlockAndResult>> blockAndResult(long num) {
        return new ShardFlow(this.stub)
                .config(this.chain)
                .reader(this.node)
                .allShardNumber(num)
                .flatMap(this::blockAndResultOfShards);
    }

    public FutureResult<List<Wrapper.BlockAndResult>> blockAndResultOfShards(List<Wrapper.BlockNumber> numbers) {
        CompletableFuture<Result<List<Wrapper.BlockAndResult>>> future = CompletableFuture.supplyAsync(() -> {
            // Each shard request is awaited with res() inside the async task. The list keeps input
            // order, so the first failure in that order is returned, and successes come back in
            // the order of the numbers given.
            List<Result<Wrapper.BlockAndResult>> blocks = numbers.stream()
                    .parallel()
                    .map((n) -> this.user()
                            .observer()
                            .setTarget(this.chain, this.node)
                            .setShardID(n.shardID)
                            .blockAndResult(n.blockNum)
                            .res().map((b) -> new Wrapper.BlockAndResult(n.shardID, b)))
                    .collect(Collectors.toList());
            for (Result<Wrapper.BlockAndResult> r : blocks) {
                if (!r.ok()) {
                    return Result.failure(r.exception());
                }
            }
            return Result.success(blocks.stream().map(Result::value).collect(Collectors.toList()));
        });
        return FutureResult.convert(future);
    }


    public FutureResult<List<Wrapper.Block>> blockByTxHash(String txID) {
        // The first step looks the transaction up on the node, with no shard id set, to learn
        // which shards it belongs to. The second step fetches, from each of those shards, the
        // block holding it.
        CompletableFuture<Result<List<Wrapper.Block>>> future = CompletableFuture.supplyAsync(
                () -> this.user()
                        .observer()
                        .setTarget(this.chain, this.node)
                        .tx(txID)
                        .res()
                        .flatMap(tx -> {
                            // Only a full transaction carries the data Utils.getShards reads, so a
                            // compact one fails the query.
                            if (!tx.hasFull()) {
                                return Result.failure(String.format("tx [%s] is compact", txID));
                            }
                            Result<List<Integer>> res = Utils.getShards(tx.getFull());
                            if (!res.ok()) {
                                return Result.failure(res.exception());
                            }
                            List<Integer> shards = res.value();
                            // A transaction naming no shard is looked up in shard 0 alone.
                            if (shards.isEmpty()) {
                                return Result.success(Collections.singletonList(0));
                            }
                            return res;
                        })).thenApply(res -> res.flatMap(shards -> {
            // Runs after the lookup: shards [1, 3] give two blocks tagged 1 and 3, in that order,
            // and any failed shard fails the whole result.
            List<Result<Wrapper.Block>> blocks = shards.stream()
                    .parallel()
                    .map((n) -> user().observer()
                            .setTarget(chain, node)
                            .setShardID(n)
                            .blockByTxHash(txID)
                            .res().map((b) -> new Wrapper.Block(n, b)))
                    .collect(Collectors.toList());
            for (Result<Wrapper.Block> r : blocks) {
                if (!r.ok()) {
                    return Result.failure(r.exception());
                }
            }
            return Result.success(blocks.stream().map(Result::value).collect(Collectors.toList()));
        }));
        return FutureResult.convert(future);
    }

    public FutureResult<List<Wrapper.Block>> blockOfShards(List<Wrapper.BlockNumber> numbers) {
        CompletableFuture<Result<List<Wrapper.Block>>> future = CompletableFuture.supplyAsync(() -> {
            // Each (shard, block number) pair is fetched in parallel and tagged with its shard id.
            // Results keep the order of the numbers, and the first failure in that order is
            // returned instead.
            List<Result<Wrapper.Block>> blocks = numbers.stream()
                    .parallel()
                    .map((n) -> this.user().observer()
                            .setTarget(this.chain, this.node)
                            .setShardID(n.shardID)
                            .block(n.blockNum)
                            .res()
                            .map((b) -> new Wrapper.Block(n.shardID, b)))
                    .collect(Collectors.toList());
            for (Result<Wrapper.Block> r : blocks) {
                if (!r.ok()) {
                    return Result.failure(r.exception());
                }
            }
            return Result.success(blocks.stream().map(Result::value).collect(Collectors.toList()));
        });
        return FutureResult.convert(future);
    }

    public FutureResult<List<Wrapper.BlockNumber>> height() {
        // Gets the shard ids from shard 0's config, then waits inside thenApply for
        // heightOfShards, so a failure of either step ends up in the one Result.
        CompletableFuture<Result<List<Wrapper.BlockNumber>>> future = new ShardFlow(this.stub)
                .config(this.chain)
                .reader(this.node)
                .allShardIDs()
                .thenApply(res -> res.flatMap(r -> this.heightOfShards(r).res()));
        return FutureResult.convert(future);
    }

    public FutureResult<List<Wrapper.BlockNumber>> heightOfShards(List<Integer> shardIDs) {
        CompletableFuture<Result<List<Wrapper.BlockNumber>>> future = CompletableFuture.supplyAsync(() -> {
            // Each shard's height comes back as a BlockNumber pairing the shard id with that
            // height, e.g. ids [0, 1] with heights 12 and 9 give (0,12), (1,9).
            List<Result<Wrapper.BlockNumber>> numbers = shardIDs.stream()
                    .parallel()
                    .map((id) -> user()
                            .observer()
                            .setTarget(chain, node)
                            .setShardID(id)
                            .height()
                            .res()
                            .map((h) -> new Wrapper.BlockNumber(id, h)))
                    .collect(Collectors.toList());
            for (Result<Wrapper.BlockNumber> r : numbers) {
                if (!r.ok()) {
                    return Result.failure(r.exception());
                }
            }
            return Result.success(numbers.stream().map(Result::value).collect(Collectors.toList()));
        });
        return FutureResult.convert(future);
    }

    /**
     * Builds a new future stub on the node's channel on each call; an InvalidParameterException
     * for the node is passed on as FlowException.
     */
    private ShardServiceGrpc.ShardServiceFutureStub shardServiceGrpc() throws FlowException {
        try {
            ManagedChannel channel = this.stub.getChainNode(this.node).channel();
            return ShardServiceGrpc.newFutureStub(channel);
        } catch (InvalidParameterException e) {
            throw new FlowException(e);
        }
    }

    /**
     * Sends a sealed router-info request naming this node to that same node and returns the
     * decoded ShardRouterInfo result string. A FlowException from sealing or from reaching the
     * node comes back as a failed FutureResult, and an undecodable reply as a failed Result.
     */
    public FutureResult<String> shardNodeRouter() {
        try {
            ShardServiceOuterClass.ShardRouterInfoRequest req = ShardServiceOuterClass.ShardRouterInfoRequest
                    .newBuilder()
                    .setNodeId(this.node)
                    .build();
            Message.RawMessage msg = stub.seal(req);
            return FlowFutureResult.buildFutureResult(shardServiceGrpc().getShardRouterInfo(msg),
                    res -> {
                        try {
                            return Result.success(ShardServiceOuterClass.ShardRouterInfo.parseFrom(res).getResult());
                        } catch (InvalidProtocolBufferException e) {
                            return Result.failure(e);
                        }
                    });
        } catch (FlowException e) {
            return FutureResult.failure(e);
        }
    }
}
