/*
 * Checks block iterators from a user EventFlow on a one-node demo chain: with setStartNum they
 * replay from that block, and without it they start at the latest block; all then wait for new
 * blocks. A put through the kv contract adds block 2 while the iterators are open, and each must
 * yield it next. Closing an iterator ends it, so hasNext turns false instead of waiting.
 */
package com.huawei.huaweichain.user;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.Iterator;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.BlockResult;

import org.junit.jupiter.api.Test;

class BlockIteratorTest {
    @Test
    void iteratorsYieldTheChainsBlocksThenNewOnes() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");
            ContractFlow kv = flow.user().contract("demo", "kv").setEndorser("node1").setConsenter("node1");

            // Before the put the chain has blocks 0 and 1, so fromGenesis yields 0 then 1, while
            // the number and latest iterators begin at 1.
            try (Iterator<Block> fromGenesis = ok(flow.user().event().setTarget("demo", "node1").setStartNum(0)
                    .blockIterator().res());
                 Iterator<Long> numbers = ok(flow.user().event().setTarget("demo", "node1").blockNumberIterator().res());
                 Iterator<Block> latest = ok(flow.user().event().setTarget("demo", "node1").blockIterator().res())) {
                assertEquals(0L, fromGenesis.next().getNumber());
                assertEquals(1L, fromGenesis.next().getNumber());
                assertEquals(Long.valueOf(1L), numbers.next());
                assertEquals(1L, latest.next().getNumber());
                // The put commits block 2, which every open iterator gives next.
                ok(kv.invoke("put", "k", "v").res());
                assertEquals(2L, fromGenesis.next().getNumber());
                assertEquals(Long.valueOf(2L), numbers.next());
                assertEquals(2L, latest.next().getNumber());
                latest.close();
                assertFalse(latest.hasNext());
            }

            // fromOne serves two iterators, both starting at block 1; the next result, block 2,
            // carries "v" as the payload of its first transaction result from the put.
            EventFlow fromOne = flow.user().event().setTarget("demo", "node1").setStartNum(1);
            try (Iterator<BlockResult> results = ok(fromOne.blockResultIterator().res());
                 Iterator<BlockAndResult> both = ok(fromOne.blockWithResultIterator().res());
                 Iterator<BlockResult> tip = ok(flow.user().event().setTarget("demo", "node1").blockResultIterator().res());
                 Iterator<BlockAndResult> tipBoth = ok(flow.user().event().setTarget("demo", "node1")
                         .blockWithResultIterator().res())) {
                assertEquals(1L, results.next().getBlockNumber());
                assertEquals("v", results.next().getTxResults(0).getPayload().toStringUtf8());
                BlockAndResult first = both.next();
                assertEquals(first.getBlock().getNumber(), first.getResult().getBlockNumber());
                // These iterators are opened after the put, so they start at block 2, the latest.
                assertEquals(2L, tip.next().getBlockNumber());
                assertEquals(2L, tipBoth.next().getBlock().getNumber());
            }
        }
    }
}
