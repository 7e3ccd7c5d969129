package com.huawei.huaweichain.observer;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;

import org.junit.jupiter.api.Test;

class ObserverFlowTest {
    @Test
    void readsBlocksAndHeightOfAChainOrShard() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            ok(flow.admin().chain("node1").setGenesis(example.Example.GENESIS).create("demo.1").res());
            ObserverFlow observer = flow.user().observer().setTarget("demo", "node1");
            Block genesis = ok(observer.genesis().res());
            assertEquals(0L, genesis.getNumber());
            assertEquals(genesis, ok(observer.block(0).res()));
            assertEquals(genesis, ok(observer.blockAndResult(0).res()).getBlock());
            assertEquals(1L, ok(observer.height().res()));
            assertFalse(observer.block(1).res().ok());

            Block shard = ok(flow.user().observer().setTarget("demo", "node1").setShardID(1).genesis().res());
            assertFalse(shard.getHash().equals(genesis.getHash()));
            assertFalse(flow.user().observer().setTarget("demo", "node1").setShardID(2).height().res().ok());
            assertFalse(flow.user().observer().height().res().ok());
        }
    }
}
