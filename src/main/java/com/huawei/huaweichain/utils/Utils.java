package com.huawei.huaweichain.utils;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.Result;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.CommonTxData;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.ShardStateUpdates;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxType;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities
 */
public final class Utils {
    /**
     * get chain or shard name
     *
     * @param chainID chain ID
     * @param shardID shard ID
     * @return shard chainID
     */
    public static String chainOrShardName(String chainID, int shardID) {
        // A negative shard means the chain is not sharded, so ("c", -1) gives "c" and ("c", 3)
        // gives "c.3".
        if (shardID < 0) {
            return chainID;
        }
        return getShardChainID(chainID, shardID);
    }


    public static final String SHARD_CHAIN_ID_SEP = ".";
    public static final int VALID_SUB_STRING_NUM = 2;

    /**
     * get shard chainID
     *
     * @param chainID chain ID
     * @param shardID shard ID
     * @return shard chainID
     */
    public static String getShardChainID(String chainID, int shardID) {
        // For example, chain "c" and shard 3 give "c.3".
        return String.format(Locale.ENGLISH, "%s%s%d", chainID, SHARD_CHAIN_ID_SEP, shardID);
    }

    /**
     * get parent chainID
     *
     * @param chainID chain ID
     * @return real chainId
     */
    public static String getParentChainID(String chainID) {
        // Returns the part before the first separator, so "c.3" gives "c". An ID without a
        // separator is returned whole.
        String[] subStrings = StringUtils.splitPreserveAllTokens(chainID, SHARD_CHAIN_ID_SEP);
        return subStrings[0];
    }

    /**
     * get shards
     *
     * @param tx the transaction
     * @return shard list
     */
    public static Result<List<Integer>> getShards(Transaction tx) {
        try {
            TxPayload payload = TxPayload.parseFrom(tx.getPayload());
            // Common transactions list their shards from the shard state updates. Other types take
            // a single shard from the header's chain ID. An unsplittable ID gives an empty list,
            // not a failure.
            if (payload.getHeader().getType() == TxType.COMMON_TRANSACTION) {
                CommonTxData data = CommonTxData.parseFrom(payload.getData());
                List<Integer> shards = data.getShardStateUpdatesList()
                        .stream()
                        .map(ShardStateUpdates::getShardId)
                        .collect(Collectors.toList());
                return Result.success(shards);
            } else {
                Result<ChainWithShard> result = splitShardChainID(payload.getHeader().getChainId());
                if (result.ok()) {
                    return Result.success(Collections.singletonList(result.value().shard));
                } else {
                    return Result.success(Collections.emptyList());
                }
            }
        } catch (InvalidProtocolBufferException e) {
            return Result.failure(e);
        }
    }

    /**
     * split chainID to chain and shard
     *
     * @param chainID chain ID
     * @return {@link ChainWithShard}
     */
    public static Result<ChainWithShard> splitShardChainID(String chainID) {
        String[] subStrings = StringUtils.splitPreserveAllTokens(chainID, SHARD_CHAIN_ID_SEP);
        // There must be exactly one separator. Tokens are preserved, so "c.3.1" and "c" are
        // rejected, and "c." yields an empty shard section.
        if (subStrings.length != VALID_SUB_STRING_NUM) {
            return Result.failure("shard chain id should consist of two sections separated by '.'");
        }
        String shardIDString = subStrings[1];
        if (shardIDString.isEmpty()) {
            return Result.failure("shard id should be set");
        }
        // A leading zero is rejected so each shard has one spelling: "c.03" fails while "c.0"
        // passes.
        if (shardIDString.charAt(0) == '0' && shardIDString.length() > 1) {
            return Result.failure("shard id should not start with 0");
        }
        try {
            // Non-digits, or values outside the int range, fail through NumberFormatException.
            int shardID = Integer.parseInt(shardIDString);
            return Result.success(new ChainWithShard(subStrings[0], shardID));
        } catch (NumberFormatException e) {
            return Result.failure(e);
        }
    }

    /**
     * employ SecureRandom to generate a random node
     *
     * @param nodes node list
     * @return random node
     * @throws FlowException {@link FlowException}
     */
    public static String randomNode(List<String> nodes) throws FlowException {
        SecureRandom random = new SecureRandom();
        if (nodes == null || nodes.isEmpty()) {
            throw new FlowException("node list is empty");
        }
        // The index is drawn from 0 to size - 1.
        return nodes.get(random.nextInt(nodes.size()));
    }

    /**
     * chain and shard
     */
    public static class ChainWithShard {
        String chain;
        int shard;

        /**
         * Construct ChainWithShard
         *
         * @param chain the chain id
         * @param shard the shard id
         */
        public ChainWithShard(String chain, int shard) {
            this.chain = chain;
            this.shard = shard;
        }

        public String getChain() {
            return chain;
        }

        public int getShard() {
            return shard;
        }
    }
}
