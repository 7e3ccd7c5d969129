/*
 * Exercises a sharded chain sc built by StandIn.shardedChain with two or three shards: reading the
 * shard config, routing invocations to the key's shard, observing heights and blocks per shard,
 * and reading events and blocks from every shard. Shard-level flows come from
 * flow.operator().shard(), and their results are lists of Wrapper types that pair each block,
 * number or event with its shard ID. kv sets up the two-shard chain with a kv contract, and ON_0
 * and ON_1 are keys landing on each shard.
 */
package com.huawei.huaweichain.shard;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.Iterator;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.StandIn;
import com.huawei.huaweichain.user.ContractFlow;
import com.huawei.huaweichain.user.EventFilter;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

class ShardFlowTest {
    /**
     * Two keys that the stand-in's hash policy puts on shards 0 and 1 of two.
     */
    private static final String ON_0 = "b";
    private static final String ON_1 = "a";

    /**
     * Creates chain sc with two shards and the kv contract on the given flow, then returns a
     * contract flow endorsed by both nodes with node1 as consenter; each test calls it once per
     * StandIn because it creates the chain.
     */
    private static ContractFlow kv(StandIn standIn, Flow flow) {
        standIn.shardedChain(flow, "sc", 2);
        standIn.contract(flow, "sc", "kv");
        return flow.user().contract("sc", "kv").setEndorser("node1", "node2").setConsenter("node1");
    }

    @Test
    void shardConfigurationComesFromTheGenesisConfig() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.shardedChain(standIn.flow("org1"), "sc", 3);
            // The shard count is the 3 passed to shardedChain; both config reader paths, on either
            // node and for shard 0 or 2, report it.
            assertEquals(3, ok(flow.operator().config("sc").reader("node2").sharding(0).res()).getShardNum());
            assertEquals(3, ok(flow.operator().shard().config("sc").reader("node1").sharding(2).res()).getShardNum());
            assertEquals("hash", ok(flow.operator().shard().config("sc").reader("node2").shardPolicyType().res()));
        }
    }

    @Test
    void shardedInvocationsCommitOnTheKeysShard() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            ContractFlow kv = kv(standIn, standIn.flow("org1"));
            // The receipt lists the shard IDs that committed, 0 for ON_0 and 1 for ON_1, and the
            // put returns the stored value.
            ContractFlow.Receipt first = ok(kv.invoke("put", ON_0, "zero").res());
            assertEquals(TxStatus.VALID, first.status());
            assertEquals(Collections.singletonList(0), first.shardIDs());
            assertEquals("zero", new String(first.returnValue()));
            assertEquals(Collections.singletonList(1), ok(kv.invoke("put", ON_1, "one").res()).shardIDs());
            assertEquals("zero", new String(ok(kv.query("get", ON_0).res())));
            assertEquals("one", new String(ok(kv.query("get", ON_1).res())));
        }
    }

    @Test
    void observationGivesOneEntryPerShard() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.flow("org1");
            ContractFlow kv = kv(standIn, flow);
            String txHash = ok(kv.invoke("put", ON_1, "one").res()).txHash();
            ObserverFlow observer = flow.operator().shard().observer().setTarget("sc", "node2");

            // Heights come back one per shard, ordered by shard ID 0 then 1, both 2 here;
            // heightOfShards for shard 1 alone must match the second entry.
            List<Wrapper.BlockNumber> heights = ok(observer.height().res());
            assertEquals(Arrays.asList(0, 1), heights.stream().map(Wrapper.BlockNumber::getShardID).collect(Collectors.toList()));
            assertEquals(Arrays.asList(2L, 2L), heights.stream().map(Wrapper.BlockNumber::getBlockNum)
                    .collect(Collectors.toList()));
            assertEquals(heights.get(1).getBlockNum(), ok(observer.heightOfShards(Collections.singletonList(1)).res())
                    .get(0).getBlockNum());
            // Block 0 of each shard is a genesis whose first transaction header names chain sc.0
            // or sc.1, read by chainOf.
            List<Wrapper.Block> genesis = ok(observer.block(0).res());
            assertEquals(Arrays.asList("sc.0", "sc.1"), genesis.stream().map(b -> chainOf(b.getBlock()))
                    .collect(Collectors.toList()));
            assertEquals(1, ok(observer.blockAndResult(0).res()).get(1).getShardID());
            // last is shard 1's height minus one, the block holding the put, which blockByTxHash
            // finds as well; its first transaction result is VALID.
            long last = heights.get(1).getBlockNum() - 1;
            Wrapper.Block block = ok(observer.blockOfShards(Collections.singletonList(new Wrapper.BlockNumber(1, last))).res())
                    .get(0);
            assertEquals(block.getBlock(), ok(observer.blockByTxHash(txHash).res()).get(0).getBlock());
            assertEquals(TxStatus.VALID, ok(observer.blockAndResultOfShards(Collections.singletonList(
                    new Wrapper.BlockNumber(1, last))).res()).get(0).getBlock().getResult().getTxResults(0).getStatus());
            // The router reports the shard chains joined by a comma.
            assertEquals("sc.0,sc.1", ok(observer.shardNodeRouter().res()));
        }
    }

    @Test
    void eventsAndBlocksComeFromEveryShard() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.flow("org1");
            ContractFlow kv = kv(standIn, flow);
            ok(kv.invoke("put", ON_0, "zero").res());
            ok(kv.invoke("put", ON_1, "one").res());
            EventFlow events = flow.operator().shard().event().setTarget("sc", "node1");
            EventFilter filter = new EventFilter().setContractName("kv");
            // get returns events from both shards in shard order, getOfShards limited to shard 1
            // returns only that shard, and iterator gives the same order as get and is closed by
            // its try block.
            assertEquals(Arrays.asList(0, 1), shards(ok(events.get(filter).res())));
            assertEquals(Collections.singletonList(1), shards(ok(events.getOfShards(Collections.singletonList(
                    new Wrapper.EventFilter(1, filter))).res())));
            List<Integer> iterated = new ArrayList<>();
            try (Iterator<Result<Wrapper.Event>> iterator = events.iterator(filter)) {
                iterator.forEach(r -> iterated.add(ok(r).getShardID()));
            }
            assertEquals(Arrays.asList(0, 1), iterated);

            // The listener on ON_1's custom topic first delivers the existing "one" event, then
            // the new "again" put on shard 1; poll returns null after 10 seconds with nothing
            // heard, which fails the following line.
            LinkedBlockingQueue<Wrapper.Event> heard = new LinkedBlockingQueue<>();
            events.listen(new EventFilter().setTopics(Collections.singletonList(EventFilter.customTopic(ON_1))),
                    StandIn.into(heard));
            assertEquals("one", heard.poll(10, TimeUnit.SECONDS).getEvent().getData().toStringUtf8());
            ok(kv.invoke("put", ON_1, "again").res());
            Wrapper.Event later = heard.poll(10, TimeUnit.SECONDS);
            assertEquals(Arrays.asList(1, "again"), Arrays.asList(later.getShardID(), later.getEvent().getData().toStringUtf8()));

            try (Iterator<Wrapper.Block> blocks = ok(events.setStartNum(0).blockIterator().res());
                 Iterator<Wrapper.BlockNumber> numbers = ok(flow.operator().shard().event().setTarget("sc", "node1")
                         .setStartNumOfShards(Collections.singletonList(new Wrapper.BlockNumber(1, 0)))
                         .blockNumberIterator().res())) {
                // Starting at block 0 on every shard, the merged block iterator gives shard 0's
                // genesis and then shard 1's.
                assertEquals(Arrays.asList("sc.0", "sc.1"), Arrays.asList(chainOf(blocks.next().getBlock()),
                        chainOf(blocks.next().getBlock())));
                // latest is shard 1's top block number read before the put of "more"; the number
                // iterator for shard 1 must then give shard 1 and that number.
                long latest = ok(flow.user().observer().setTarget("sc", "node1").setShardID(1).height().res()) - 1;
                ok(kv.invoke("put", ON_1, "more").res());
                Wrapper.BlockNumber number = numbers.next();
                assertEquals(Arrays.asList(1, latest), Arrays.asList(number.getShardID(), number.getBlockNum()));
            }
            try (Iterator<Wrapper.BlockResult> results = ok(events.blockResultIterator().res());
                 Iterator<Wrapper.BlockAndResult> both = ok(events.blockWithResultIterator().res())) {
                // The result iterator gives shard 0 then shard 1 in turn, and the combined
                // iterator starts at block 0.
                assertEquals(Arrays.asList(0, 1), Arrays.asList(results.next().getShardID(), results.next().getShardID()));
                assertEquals(0L, both.next().getBlock().getBlock().getNumber());
            }
        }
    }

    /**
     * Reads the chain ID from the header of the block's first transaction payload; a parse failure
     * is rethrown unchecked so the method can be used inside stream map lambdas.
     */
    private static String chainOf(com.huawei.wienerchain.proto.common.BlockOuterClass.Block block) {
        try {
            return com.huawei.wienerchain.proto.common.TransactionOuterClass.TxPayload.parseFrom(
                    block.getTxs(0).getPayload()).getHeader().getChainId();
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps events to their shard IDs, keeping the event order.
     */
    private static List<Integer> shards(List<Wrapper.Event> events) {
        return events.stream().map(Wrapper.Event::getShardID).collect(Collectors.toList());
    }
}
