/*
 * Tags data from several shards with the integer shard ID it came from, using six small holder
 * classes that each store one shard ID and one payload. The constructors have no access modifier,
 * so only code in this package creates these holders, while the getters are public for callers
 * elsewhere. The fields are also package-visible and not final.
 */
package com.huawei.huaweichain.shard;

import com.huawei.wienerchain.proto.common.BlockOuterClass;
import com.huawei.wienerchain.proto.common.Ledger;
import com.huawei.wienerchain.proto.common.TransactionOuterClass;

/**
 * 主要是加了shardID属性，标志shardID
 */
public class Wrapper {
    /**
     * Lets a user event filter be aimed at one shard. The filter reference is stored and returned
     * as is, with no copy and no null check.
     */
    public static class EventFilter {
        int shardID;
        com.huawei.huaweichain.user.EventFilter filter;

        /**
         * The shard ID is stored as given, so negative or out-of-range IDs are not rejected here.
         */
        EventFilter(int shardID, com.huawei.huaweichain.user.EventFilter filter) {
            this.shardID = shardID;
            this.filter = filter;
        }

        public int getShardID() {
            return shardID;
        }

        public com.huawei.huaweichain.user.EventFilter getFilter() {
            return filter;
        }
    }

    public static class Event {
        int shardID;
        Ledger.Event event;

        Event(int shardID, Ledger.Event event) {
            this.shardID = shardID;
            this.event = event;
        }

        public int getShardID() {
            return shardID;
        }

        public Ledger.Event getEvent() {
            return event;
        }
    }

    /**
     * The block message is kept as given, so a null block is accepted and getBlock then returns
     * null.
     */
    public static class Block {
        int shardID;
        BlockOuterClass.Block block;

        Block(int shardID, BlockOuterClass.Block block) {
            this.shardID = shardID;
            this.block = block;
        }

        public int getShardID() {
            return shardID;
        }

        public BlockOuterClass.Block getBlock() {
            return block;
        }
    }

    public static class BlockAndResult {
        int shardID;
        BlockOuterClass.BlockAndResult block;

        BlockAndResult(int shardID, BlockOuterClass.BlockAndResult block) {
            this.shardID = shardID;
            this.block = block;
        }

        public int getShardID() {
            return shardID;
        }

        public BlockOuterClass.BlockAndResult getBlock() {
            return block;
        }
    }

    public static class BlockResult {
        int shardID;
        TransactionOuterClass.BlockResult blockResult;

        BlockResult(int shardID, TransactionOuterClass.BlockResult blockResult) {
            this.shardID = shardID;
            this.blockResult = blockResult;
        }

        public int getShardID() {
            return shardID;
        }

        public TransactionOuterClass.BlockResult getBlockResult() {
            return blockResult;
        }
    }

    /**
     * The block number is a primitive long, so unlike the other holders this one never has a null
     * payload.
     */
    public static class BlockNumber {
        int shardID;
        long blockNum;

        BlockNumber(int shardID, long blockNum) {
            this.shardID = shardID;
            this.blockNum = blockNum;
        }

        public int getShardID() {
            return shardID;
        }

        public long getBlockNum() {
            return blockNum;
        }
    }
}
