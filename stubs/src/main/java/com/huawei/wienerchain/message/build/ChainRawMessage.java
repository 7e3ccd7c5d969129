package com.huawei.wienerchain.message.build;

import com.google.protobuf.ByteString;
import com.huawei.wienerchain.crypto.Identity;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.BlockOuterClass;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.NetConf;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.ChainMgmt;

import java.util.function.Function;

/**
 * Stand-in SDK (stubs/): builds the chain management requests and genesis blocks.
 */
public class ChainRawMessage extends Builder {
    public ChainRawMessage(Identity identity) {
        super(identity);
    }

    /**
     * The entrypoint of a node that starts a chain alone: coordinator and initial master of the
     * default zone.
     */
    public static NetConf.Entrypoint getDefaultInitialEntrypoint() {
        return NetConf.Entrypoint.newBuilder().setZoneId("default").setCoordinator(true).setInitialMaster(true).build();
    }

    /**
     * Block 0 of a chain: one config transaction that carries the chain's configuration.
     */
    public BlockOuterClass.Block buildGenesisBlock(String chain, ChainConfigOuterClass.ChainConfig config) {
        TransactionOuterClass.TxPayload payload = TransactionOuterClass.TxPayload.newBuilder()
                .setHeader(TransactionOuterClass.TxHeader.newBuilder()
                        .setType(TransactionOuterClass.TxType.CONFIG_TRANSACTION)
                        .setChainId(chain)
                        .setCreator(ByteString.copyFrom(identity.certPem())))
                .setData(config.toByteString())
                .build();
        BlockOuterClass.Block block = BlockOuterClass.Block.newBuilder()
                .setNumber(0L)
                .setTimestamp(System.currentTimeMillis())
                .addTxs(TransactionOuterClass.Transaction.newBuilder().setPayload(payload.toByteString()))
                .build();
        return block.toBuilder().setHash(ByteString.copyFrom(hash(block.toByteString()))).build();
    }

    public Message.RawMessage buildJoinChainRawMessage(ByteString genesis, NetConf.Entrypoint entrypoint,
            Function<ChainMgmt.CreateInfo.Builder, ChainMgmt.CreateInfo.Builder> options) throws CryptoException {
        return join(ChainMgmt.CreateInfo.newBuilder().setGenesis(genesis).setEntrypoint(entrypoint), options);
    }

    public Message.RawMessage buildJoinChainRawMessage(ByteString genesis, ChainConfigOuterClass.ConfigInfo config,
            NetConf.Entrypoint entrypoint,
            Function<ChainMgmt.CreateInfo.Builder, ChainMgmt.CreateInfo.Builder> options) throws CryptoException {
        return join(ChainMgmt.CreateInfo.newBuilder().setGenesis(genesis).setConfig(config).setEntrypoint(entrypoint),
                options);
    }

    private Message.RawMessage join(ChainMgmt.CreateInfo.Builder info,
            Function<ChainMgmt.CreateInfo.Builder, ChainMgmt.CreateInfo.Builder> options) throws CryptoException {
        return getRawMessage(options.apply(info).build().toByteString());
    }

    public Message.RawMessage buildQuitChainRawMessage(String chain) throws CryptoException {
        return buildQueryChainRawMessage(chain);
    }

    public Message.RawMessage buildQueryChainRawMessage(String chain) throws CryptoException {
        return getRawMessage(ChainMgmt.QueryInfoRequest.newBuilder().setChainId(chain).build().toByteString());
    }

    public Message.RawMessage buildQueryChainRawMessage() throws CryptoException {
        return getRawMessage(ChainMgmt.QueryInfoRequest.getDefaultInstance().toByteString());
    }
}
