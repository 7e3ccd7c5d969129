/*
 * Reads blocks, heights and transactions of a chain through an ObserverFlow aimed by setTarget at
 * a chain and node, with an optional shard ID. The first test creates demo and demo.1 and checks
 * the genesis, block lookup by number, height and shard selection; the second puts a key and finds
 * its transaction and block by hash.
 */
package com.huawei.huaweichain.observer;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.message.Builder;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxRecord;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class ObserverFlowTest {
    @Test
    void readsBlocksAndHeightOfAChainOrShard() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            // With demo.1 present, setShardID(1) on demo returns a genesis whose hash differs from
            // demo's, while shard 2 has no chain and its height fails.
            ok(flow.admin().chain("node1").setGenesis(example.Example.GENESIS).create("demo.1").res());
            ObserverFlow observer = flow.user().observer().setTarget("demo", "node1");
            Block genesis = ok(observer.genesis().res());
            assertEquals(0L, genesis.getNumber());
            assertEquals(genesis, ok(observer.block(0).res()));
            assertEquals(genesis, ok(observer.blockAndResult(0).res()).getBlock());
            // Only the genesis exists, so the height is 1 and asking for block 1 fails.
            assertEquals(1L, ok(observer.height().res()));
            assertFalse(observer.block(1).res().ok());

            Block shard = ok(flow.user().observer().setTarget("demo", "node1").setShardID(1).genesis().res());
            assertFalse(shard.getHash().equals(genesis.getHash()));
            assertFalse(flow.user().observer().setTarget("demo", "node1").setShardID(2).height().res().ok());
            // An observer with no target set fails.
            assertFalse(flow.user().observer().height().res().ok());
        }
    }

    @Test
    void findsCommittedTransactionsByHash() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");
            String txHash = ok(flow.user().contract("demo", "kv").setEndorser("node1").setConsenter("node1")
                    .invoke("put", "k", "v").res()).txHash();
            ObserverFlow observer = flow.user().observer().setTarget("demo", "node1");
            TxRecord tx = ok(observer.tx(txHash).res());
            // The transaction hash is the hex of Builder.hash over the full transaction's payload.
            assertEquals(txHash, Hex.toHexString(Builder.hash(tx.getFull().getPayload())));
            Block block = ok(observer.blockByTxHash(txHash).res());
            assertEquals(tx.getFull(), block.getTxs(0));
            assertEquals(ok(observer.height().res()) - 1, block.getNumber());
            // Replacing every occurrence of the first character with a different hex digit ('a'
            // becomes 'b', anything else 'a') gives a well-formed hash that matches no
            // transaction; a non-hex string fails too.
            assertFalse(observer.tx(txHash.replace(txHash.charAt(0), txHash.charAt(0) == 'a' ? 'b' : 'a')).res().ok());
            assertFalse(observer.blockByTxHash("not hex").res().ok());
        }
    }
}
