/*
 * Admin operations on the chains hosted by one node: creating a chain from a genesis config,
 * joining an existing chain, quitting, and querying one or all chain configurations. Setters
 * supply the genesis text, a decrypt function for it, the network entrypoint, P2P seeds and an
 * optional shard ID before an operation runs. Each operation builds a raw request with the stub's
 * chain message builder, sends it through the node's chain action, and maps the reply future into
 * a FutureResult. SDK errors raised while a request is being prepared are returned as failed
 * results instead of being thrown.
 */
package com.huawei.huaweichain.admin;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.IdentityFlow;
import com.huawei.huaweichain.P2PSeed;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.proto.shard.Shard;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.config.Configuration;
import com.huawei.wienerchain.config.GenesisConfig;
import com.huawei.wienerchain.exception.ConfigException;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.exception.SdkException;
import com.huawei.wienerchain.message.build.ChainRawMessage;
import com.huawei.wienerchain.proto.common.BlockOuterClass;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.nodeservice.ChainMgmt;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * ChainFlow
 *
 */
public class ChainFlow extends Flow {
    /**
     * Node that receives every create, join, quit and query request built here.
     */
    private final String nodeID;
    /**
     * Genesis config text, read by create() through GenesisConfig together with decrypt.
     */
    private String genesis;
    /**
     * Starts as the SDK's default initial entrypoint; it can be replaced through setEntrypoint or
     * RippleSync.
     */
    private NetConf.Entrypoint entrypoint;
    /**
     * Null until setP2pSeeds is called; when non-empty, join requests carry a ShardInfo built from
     * these seeds.
     */
    private List<P2PSeed> p2pSeeds;
    private Function<byte[], byte[]> decrypt;
    /**
     * -1 means no shard was chosen. Values of 0 or more pick the shard for join, quit and chain
     * queries, and make create() fail.
     */
    private int shardID = -1;

    ChainFlow(Stub stub, String nodeID) {
        super(stub);
        this.nodeID = nodeID;
        this.decrypt = Function.identity();
        this.entrypoint = ChainRawMessage.getDefaultInitialEntrypoint();
    }

    /**
     *  Specify P2P seeds.
     *  When creating or joining a chain, this method must be called if using P2P mesh networking
     *  and if the sharding is enabled.
     *
     * @param p2pSeeds  P2P seeds
     */
    public void setP2pSeeds(List<P2PSeed> p2pSeeds) {
        // Unlike the other setters it returns nothing, so it cannot be chained.
        this.p2pSeeds = p2pSeeds;
    }

    public ChainFlow setDecrypt(Function<byte[], byte[]> decrypt) {
        this.decrypt = decrypt;
        return this;
    }

    public ChainFlow setGenesis(String genesis) {
        this.genesis = genesis;
        return this;
    }

    @Override
    public IdentityFlow identity() {
        return super.identity();
    }

    @Override
    public ChainFlow setTimeout(long timeout, TimeUnit timeUnit) {
        return (ChainFlow) super.setTimeout(timeout, timeUnit);
    }

    @Override
    public ChainFlow setTimeout(long timeout) {
        return (ChainFlow) super.setTimeout(timeout);
    }

    public ChainFlow setEntrypoint(NetConf.Entrypoint entrypoint) {
        this.entrypoint = entrypoint;
        return this;
    }

    public RippleSync ripple(String zone) {
        // Starts a RippleSync for the zone bound to this flow; its entrypoint() writes the built
        // entrypoint back here.
        return new RippleSync(zone, this);
    }

    /**
     * Create Chain
     *
     * @param chain Chain ID
     * @return argument of future result
     */
    public FutureResult<Void> create(String chain) {
        // create() takes shard settings only from the genesis config. If sharding is enabled
        // there, the chain is named after the shard ID of the config's sharding section.
        if (shardID >= 0) {
            // A shard ID set through setShardID makes the call fail at once, without contacting
            // the node.
            return FutureResult.failure(
                    "no need to set shardID to create chain, " +
                            "because this will use the properties in the configuration"
            );
        }
        try {
            // Parses the genesis text after passing it through decrypt, which is the identity
            // unless setDecrypt was called.
            final GenesisConfig fileConf = GenesisConfig.createGenesisConfig(genesis, decrypt);
            // The chain name may be rewritten here, so the config lookup and the genesis block
            // below use the shard name when sharding is on.
            chain = convertToShardNameIfShardEnable(fileConf.getConfig().getGenesisBlock().getSharding(), chain);
            final ChainConfigOuterClass.ChainConfig config = fileConf.getChainConfig(chain);
            // The genesis block is built locally from the config, whereas join() fetches it from
            // an existing node.
            final BlockOuterClass.Block genesis = stub.getChainRawMessage().buildGenesisBlock(chain, config);
            // The request carries the block and the entrypoint, plus shard info when seeds were
            // set.
            final Message.RawMessage req = stub.getChainRawMessage().buildJoinChainRawMessage(
                    genesis.toByteString(), entrypoint, withShardInfo()
            );
            final ListenableFuture<Message.RawMessage> future =
                    stub.getChainNode(nodeID).getChainAction().joinChain(req);

            // The mapper ignores the reply body and reports success as Void.
            return FlowFutureResult.buildFutureResult(future, res -> Result.success(Void.class));
        } catch (ConfigException | InvalidParameterException | CryptoException | IOException e) {
            // Parse, parameter, crypto and I/O errors become a failed FutureResult rather than
            // escaping.
            return FutureResult.failure(e);
        }
    }

    /**
     * Returns a customiser for the CreateInfo builder of the join request; the identity leaves the
     * builder untouched.
     */
    private Function<ChainMgmt.CreateInfo.Builder, ChainMgmt.CreateInfo.Builder> withShardInfo() {
        // shard info is only attached when P2P seeds are given
        if (p2pSeeds == null || p2pSeeds.isEmpty()) {
            return Function.identity();
        }
        // The bytes are built once here, so the returned lambda only sets the prepared value.
        final ByteString shardInfo = shardInfoBytes();
        return builder -> builder.setShardInfo(shardInfo);
    }

    private ByteString shardInfoBytes() {
        // Each seed becomes a ShardNode with its host and port; two seeds give a ShardInfo listing
        // two nodes in seed order.
        final List<Shard.ShardNode> seeds = p2pSeeds
                .stream()
                .map(s -> Shard.ShardNode.newBuilder().setHost(s.getHost()).setPort(s.getPort()).build())
                .collect(Collectors.toList());

        return Shard.ShardInfo.newBuilder().addAllShardNodes(seeds).build().toByteString();
    }

    private String convertToShardNameIfShardEnable(Configuration.Sharding sharding, String chain) {
        // With sharding enabled, the name becomes the one Utils derives from the chain and the
        // config's shard ID; otherwise the chain is returned as given.
        if (sharding.isEnable()) {
            return Utils.getShardChainID(chain, sharding.getShardID());
        }
        return chain;
    }

    /**
     * Join Chain
     *
     * @param chain        Chain ID
     * @param existingNode Existing Node ID
     * @return argument of future result
     */
    public FutureResult<Void> join(String chain, String existingNode) {
        try {
            // shardID, which is -1 unless set, goes to Utils to pick the chain name used for both
            // lookups and for the request.
            final String realChain = Utils.chainOrShardName(chain, shardID);
            // The genesis block is read from existingNode through a user observer flow; a failed
            // lookup throws here and stops the join.
            final BlockOuterClass.Block genesis = genesisBlock(realChain, existingNode).orElseThrow();
            // The chain config is also read from existingNode, so both lookups must succeed before
            // any request is built.
            final ChainConfigOuterClass.ConfigInfo config = chainConf(realChain, existingNode).res().orElseThrow();
            // The constructor sets a default, so this is null only after setEntrypoint(null).
            if (entrypoint == null) {
                return FutureResult.failure("need to set entryPoint config");
            }
            // Joining a shard, meaning a shardID of 0 or more, needs seeds, because withShardInfo
            // attaches shard info only when seeds exist.
            if (shardID >= 0 && (p2pSeeds == null || p2pSeeds.isEmpty())) {
                return FutureResult.failure("p2p seed nodes should be specified to join a shard chain");
            }
            // Unlike create(), this request also carries the existing chain's config.
            final Message.RawMessage req =
                    stub.getChainRawMessage().buildJoinChainRawMessage(
                            genesis.toByteString(), config, entrypoint, withShardInfo()
                    );
            final ListenableFuture<Message.RawMessage> future =
                    stub.getChainNode(nodeID).getChainAction().joinChain(req);

            return FlowFutureResult.buildFutureResult(future, res -> Result.success(Void.class));
        } catch (FlowException | CryptoException | InvalidParameterException e) {
            return FutureResult.failure(e);
        }
    }

    private Result<BlockOuterClass.Block> genesisBlock(String chainID, String existingNode) {
        // Points a user-role observer at chainID on existingNode and reads that node's genesis
        // block.
        return user().observer().setTarget(chainID, existingNode).genesis().res();
    }

    /**
     * Quit Chain
     *
     * @param chain Chain ID
     * @return argument of future result
     */
    public FutureResult<Void> quit(String chain) {
        // The name is resolved from shardID, as in join().
        final String realChain = Utils.chainOrShardName(chain, shardID);
        try {
            final Message.RawMessage req = stub.getChainRawMessage().buildQuitChainRawMessage(realChain);
            return FlowFutureResult.buildFutureResult(
                    stub.getChainNode(nodeID).getChainAction().quitChain(req),
                    res -> Result.success(Void.class));
        } catch (SdkException e) {
            // Any SdkException raised while preparing the request is returned as a failed result.
            return FutureResult.failure(e);
        }
    }

    /**
     * Query single chain config
     *
     * @param chain Chain ID
     * @return the chain configuration
     */
    public FutureResult<ChainConfigOuterClass.ConfigInfo> chain(String chain) {
        // Queries this flow's own node, using the shard-adjusted name.
        return chainConf(Utils.chainOrShardName(chain, shardID), nodeID);
    }

    /**
     * The nodeID parameter shadows the field, so join() can query another node through the same
     * code.
     */
    private FutureResult<ChainConfigOuterClass.ConfigInfo> chainConf(String chain, String nodeID) {

        try {
            final Message.RawMessage req = stub.getChainRawMessage().buildQueryChainRawMessage(chain);
            return FlowFutureResult.buildFutureResult(
                    stub.getChainNode(nodeID).getChainAction().queryChain(req),
                    res -> {
                        try {
                            // The reply is parsed as a QueryInfoResponse and the chain info's
                            // config becomes the result. A parse error becomes a failed Result
                            // rather than an exception.
                            final ChainMgmt.QueryInfoResponse info = ChainMgmt.QueryInfoResponse.parseFrom(res);
                            return Optional.of(info.getChainInfo())
                                    .map(ChainMgmt.ChainInfo::getConfig)
                                    .map(Result::success)
                                    .orElseGet(() -> Result.failure(String.format(
                                            Locale.ENGLISH,
                                            "empty chain information from %s for chain %s",
                                            nodeID, chain)));
                        } catch (InvalidProtocolBufferException e) {
                            return Result.failure(e);
                        }
                    });
        } catch (CryptoException | InvalidParameterException e) {
            return FutureResult.failure(e);
        }
    }

    /**
     * Query all chain config
     *
     * @return list of chain configurations
     */
    public FutureResult<List<ChainConfigOuterClass.ConfigInfo>> chains() {
        try {
            // The builder without arguments asks for every chain the node holds.
            final Message.RawMessage req = stub.getChainRawMessage().buildQueryChainRawMessage();
            return FlowFutureResult.buildFutureResult(
                    stub.getChainNode(nodeID).getChainAction().queryAllChains(req),
                    res -> {
                        try {
                            // Each ChainInfo is reduced to its config in reply order; a node with
                            // no chains gives an empty list.
                            return Result.success(ChainMgmt.QueryAllInfoResponse.parseFrom(res).getChainInfosList()
                                    .stream()
                                    .map(ChainMgmt.ChainInfo::getConfig)
                                    .collect(Collectors.toList()));
                        } catch (InvalidProtocolBufferException e) {
                            return Result.failure(e);
                        }
                    }
            );
        } catch (SdkException e) {
            // Preparation failures get a fixed message plus the cause.
            return FutureResult.failure("Failed to query all chain configuration.", e);
        }
    }

    /**
     * Set the shard id for sharding
     *
     * @param shardID the shard id
     * @return the chain flow
     */
    public ChainFlow setShardID(int shardID) {
        // Affects join, quit and chain; create() fails while this is 0 or more.
        this.shardID = shardID;
        return this;
    }
}
