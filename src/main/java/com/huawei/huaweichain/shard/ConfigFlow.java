/*
 * Reads a chain's shard configuration from a chosen node. ConfigFlow fixes the chain name and
 * reader(node) fixes the node. The reader fetches the chain config through the admin flow, decodes
 * its shard config bytes into Shard.Sharding, and derives per-shard lists from the shard count in
 * shard 0's config. The shard policy type is asked for separately over the node's gRPC shard
 * service.
 */
package com.huawei.huaweichain.shard;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.proto.shard.Shard;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.ShardServiceOuterClass;

import io.grpc.ManagedChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ConfigFlow extends Flow {
    private final String chain;

    public ConfigFlow(Stub stub, String chain) {
        super(stub);
        this.chain = chain;
    }

    public ConfigReaderFlow reader(String node) {
        return new ConfigReaderFlow(node);
    }

    public class ConfigReaderFlow {
        private final String node;

        public ConfigReaderFlow(String node) {
            this.node = node;
        }

        /**
         * Wraps the async lookup below, so a decode failure arrives as a failed result rather than
         * a thrown exception.
         */
        public FutureResult<Shard.Sharding> sharding(int shardID) {
            CompletableFuture<Result<Shard.Sharding>> future = shardingFuture(shardID);
            return FutureResult.convert(future);
        }

        private CompletableFuture<Result<Shard.Sharding>> shardingFuture(int shardID) {
            // Runs the admin query on the common pool, reading the config of the given shard from
            // this node; protobuf parse errors become Result.failure.
            return CompletableFuture.supplyAsync(() -> admin().chain(node).setShardID(shardID).chain(chain).res()
                    .flatMap(conf -> {
                        try {
                            return Result.success(Shard.Sharding.parseFrom(conf.getConfig().getShardCfg()));
                        } catch (InvalidProtocolBufferException e) {
                            return Result.failure(e);
                        }
                    }));
        }

        /**
         * Reads shard 0's config only for the shard count and pairs every shard index with the
         * same block number: shardNum 3 and blockNum 10 give (0,10), (1,10), (2,10). A shard count
         * of 0 gives an empty list.
         */
        FutureResult<List<Wrapper.BlockNumber>> allShardNumber(long blockNum) {
            return this.sharding(0).map(s -> {
                List<Wrapper.BlockNumber> numbers = new ArrayList<>();
                for (int i = 0; i < s.getShardNum(); i++) {
                    numbers.add(new Wrapper.BlockNumber(i, blockNum));
                }
                return numbers;
            });
        }

        /**
         * Same shard-count lookup, kept as a CompletableFuture so callers can chain it with
         * thenApply; shardNum 3 gives [0, 1, 2].
         */
        CompletableFuture<Result<List<Integer>>> allShardIDs() {
            return shardingFuture(0).thenApply(res -> res.map(s -> {
                List<Integer> numbers = new ArrayList<>();
                for (int i = 0; i < s.getShardNum(); i++) {
                    numbers.add(i);
                }
                return numbers;
            }));
        }

        /**
         * Seals a policy request for this chain, sends it to the reader's node and decodes the
         * reply as ShardPolicy, returning its result string. A FlowException from sealing or from
         * reaching the node becomes a failed FutureResult instead of being thrown.
         */
        public FutureResult<String> shardPolicyType() {
            try {
                ShardServiceOuterClass.ShardPolicyRequest req = ShardServiceOuterClass.ShardPolicyRequest.newBuilder()
                        .setChainId(chain).build();
                Message.RawMessage msg = stub.seal(req);
                return FlowFutureResult.buildFutureResult(shardGrpc().getShardPolicy(msg),
                        res -> {
                            try {
                                return Result.success(ShardServiceOuterClass.ShardPolicy.parseFrom(res).getResult());
                            } catch (InvalidProtocolBufferException e) {
                                return Result.failure(e);
                            }
                        });
            } catch (FlowException e) {
                return FutureResult.failure(e);
            }
        }

        /**
         * Builds a new future stub on the node's channel on each call; an
         * InvalidParameterException for the node is rethrown as FlowException.
         */
        private ShardServiceGrpc.ShardServiceFutureStub shardGrpc() throws FlowException {
            try {
                ManagedChannel channel = stub.getChainNode(node).channel();
                return ShardServiceGrpc.newFutureStub(channel);
            } catch (InvalidParameterException e) {
                throw new FlowException(e);
            }
        }
    }
}
