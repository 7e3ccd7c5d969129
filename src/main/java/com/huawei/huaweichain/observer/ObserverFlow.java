/*
 * Every public query goes through the private query method. It builds a request with the stub's
 * QueryRawMessage builder for the target chain, or for the shard chain name that
 * Utils.chainOrShardName derives, then sends it through the target node's QueryActionI. The reply
 * payload is then parsed with a protobuf parser. setTarget must be called first; without a chain
 * and node, query returns a failed FutureResult and contacts no node. Build errors, bad hex and
 * parse errors all come back as failed results, not thrown exceptions. The target and shard ID
 * persist on the instance across queries.
 */
package com.huawei.huaweichain.observer;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowFutureResult;
import com.huawei.huaweichain.FutureResult;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.Stub;
import com.huawei.huaweichain.delegate.QueryActionI;
import com.huawei.huaweichain.utils.Utils;
import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.message.build.QueryRawMessage;
import com.huawei.wienerchain.proto.common.BlockOuterClass;
import com.huawei.wienerchain.proto.common.Message;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass;

import org.bouncycastle.util.encoders.DecoderException;
import org.bouncycastle.util.encoders.Hex;

/**
 * Reads a chain's ledger on one node: blocks by number or by transaction, transactions and the
 * height. With a shard ID set, the shard chain is read instead.
 */
public class ObserverFlow extends Flow {
    private String chainID;
    private String nodeName;
    /**
     * Stays -1 until setShardID is called, and is always passed to Utils.chainOrShardName together
     * with the chain ID.
     */
    private int shardID = -1;

    public ObserverFlow(Stub stub) {
        super(stub);
    }

    /**
     * Sets the target chain and node you want to query.
     */
    public ObserverFlow setTarget(String chainID, String nodeName) {
        this.chainID = chainID;
        this.nodeName = nodeName;
        return this;
    }

    public ObserverFlow setShardID(int shardID) {
        this.shardID = shardID;
        return this;
    }

    /**
     * The genesis block is simply block number 0.
     */
    public FutureResult<BlockOuterClass.Block> genesis() {
        return block(0L);
    }

    public FutureResult<BlockOuterClass.Block> block(long num) {
        return query((builder, chain) -> builder.buildBlockRawMessage(chain, num), QueryActionI::queryBlockByNum,
                BlockOuterClass.Block::parseFrom);
    }

    public FutureResult<BlockOuterClass.BlockAndResult> blockAndResult(long num) {
        return query((builder, chain) -> builder.buildBlockRawMessage(chain, num),
                QueryActionI::queryBlockAndResultByNum, BlockOuterClass.BlockAndResult::parseFrom);
    }

    /**
     * The transaction whose hash is the hex txID.
     */
    public FutureResult<TransactionOuterClass.TxRecord> tx(String txID) {
        return byHash(txID, QueryActionI::queryTxByHash, TransactionOuterClass.TxRecord::parseFrom);
    }

    public FutureResult<BlockOuterClass.Block> blockByTxHash(String txID) {
        return byHash(txID, QueryActionI::queryBlockByTxHash, BlockOuterClass.Block::parseFrom);
    }

    /**
     * Only the height field of the LatestChainState reply is kept.
     */
    public FutureResult<Long> height() {
        return query(QueryRawMessage::buildLatestChainStateRawMessage, QueryActionI::queryLatestChainState,
                bytes -> ChainServiceOuterClass.LatestChainState.parseFrom(bytes).getHeight());
    }

    /**
     * A null txID is turned into an empty string before decoding. A string that is not hex, such
     * as "xyz", makes Hex.decode throw DecoderException, which becomes a failed result before any
     * request is built.
     */
    private <T> FutureResult<T> byHash(String txID, Call call, Parser<T> parser) {
        // Declared final so the request lambda below can capture it, since it is assigned inside
        // the try.
        final byte[] hash;
        try {
            hash = Hex.decode(Strings.nullToEmpty(txID));
        } catch (DecoderException e) {
            return FutureResult.failure("tx id should be a hex string", e);
        }
        return query((builder, chain) -> builder.buildTxRawMessage(chain, hash), call, parser);
    }

    private <T> FutureResult<T> query(Request request, Call call, Parser<T> parser) {
        if (Strings.isNullOrEmpty(chainID) || Strings.isNullOrEmpty(nodeName)) {
            return FutureResult.failure("invalid target parameters");
        }
        try {
            // Building the request can throw CryptoException, which is caught below along with
            // InvalidParameterException from the send.
            Message.RawMessage req = request.build(stub.getQueryRawMessage(), Utils.chainOrShardName(chainID, shardID));
            // buildFutureResult unpacks the node's response, so a non-success status yields a
            // failure carrying that status and only the payload reaches this parser.
            return FlowFutureResult.buildFutureResult(call.send(stub.getChainNode(nodeName).getQueryAction(), req),
                    bytes -> {
                        try {
                            return Result.success(parser.parse(bytes));
                        } catch (InvalidProtocolBufferException e) {
                            // A malformed payload becomes a failed Result instead of an exception
                            // escaping from the future.
                            return Result.failure(e);
                        }
                    });
        } catch (CryptoException | InvalidParameterException e) {
            return FutureResult.failure(e);
        }
    }

    /**
     * These interfaces exist because java.util.function types cannot throw the checked exceptions
     * that the builder, the send and the parsers declare.
     */
    @FunctionalInterface
    private interface Request {
        Message.RawMessage build(QueryRawMessage builder, String chain) throws CryptoException;
    }

    @FunctionalInterface
    private interface Call {
        ListenableFuture<Message.RawMessage> send(QueryActionI action, Message.RawMessage req)
                throws InvalidParameterException;
    }

    @FunctionalInterface
    private interface Parser<T> {
        T parse(ByteString bytes) throws InvalidProtocolBufferException;
    }
}
