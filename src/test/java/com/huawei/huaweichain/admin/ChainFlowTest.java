/*
 * Exercises chain administration on a StandIn of named nodes: creating a chain from a genesis
 * file, joining it from a second node, listing and querying chains, and quitting. Each test opens
 * its StandIn in try-with-resources, so the nodes are closed even when an assertion fails. A test
 * gets an org1 Flow and builds a fresh chain flow for each call through admin().chain(node).
 * Successful results are unwrapped with StandIn.ok, and failures are checked through res().ok()
 * and err(). Entrypoint, seed and ripple settings are read back from the StandIn world's
 * membership record for the node and chain, which shows they reached the node.
 */
package com.huawei.huaweichain.admin;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.P2PSeed;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.StandIn;
import com.huawei.huaweichain.proto.shard.Shard;
import com.huawei.wienerchain.message.build.ChainRawMessage;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.ChainConfig;
import com.huawei.wienerchain.proto.common.ChainConfigOuterClass.ConfigInfo;
import com.huawei.wienerchain.proto.common.NetConf.Entrypoint;

import example.Example;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

class ChainFlowTest {
    @Test
    void aCreatedChainIsJoinedServedAndQuit() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.flow("org1");
            // The chain is created on node1 only, and its config is fetched right away so the copy
            // node2 gets by joining can be compared with it.
            ok(flow.admin().chain("node1").setGenesis(Example.GENESIS).create("demo").res());
            ChainConfig config = ok(flow.admin().chain("node1").chain("demo").res()).getConfig();
            assertEquals("raft", config.getConsensus());
            assertEquals(Arrays.asList("org1", "org2"), config.getOrgsList());

            // join names the chain and node1 as the node to join from; node2's first listed chain
            // must then carry the same config, and its height is 1, the genesis block alone.
            ok(flow.admin().chain("node2").join("demo", "node1").res());
            List<ConfigInfo> chains = ok(flow.admin().chain("node2").chains().res());
            assertEquals(config, chains.get(0).getConfig());
            assertEquals(1L, ok(flow.user().observer().setTarget("demo", "node2").height().res()));

            // Quitting on node2 empties its list and makes a direct query of demo there fail,
            // while node1 still lists one chain, so quit only affects the node asked.
            ok(flow.admin().chain("node2").quit("demo").res());
            assertTrue(ok(flow.admin().chain("node2").chains().res()).isEmpty());
            assertFalse(flow.admin().chain("node2").chain("demo").res().ok());
            assertEquals(1, ok(flow.admin().chain("node1").chains().res()).size());
        }
    }

    @Test
    void entrypointsAndSeedsReachTheNode() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.flow("org1");
            ok(flow.admin().chain("node1").setGenesis(Example.GENESIS).create("plain").res());
            // With no ripple settings given, create sends ChainRawMessage's default initial
            // entrypoint.
            assertEquals(ChainRawMessage.getDefaultInitialEntrypoint(), standIn.world.membership("node1", "plain").entrypoint);

            // entrypoint() hands back the ChainFlow, so the zone z1, peer role and seeds s1 and s2
            // set through the ripple builder travel with the later create; the peer role leaves
            // coordinator and initial master both false.
            ChainFlow peer = flow.admin().chain("node1").setGenesis(Example.GENESIS)
                    .ripple("z1").peer().addSeed("s1", "s2").entrypoint();
            peer.setP2pSeeds(Arrays.asList(new P2PSeed("10.0.0.1", 7001), new P2PSeed("10.0.0.2", 7002)));
            ok(peer.create("peer").res());
            Entrypoint entry = standIn.world.membership("node1", "peer").entrypoint;
            assertEquals(Arrays.asList("z1", false, false, Arrays.asList("s1", "s2")),
                    Arrays.asList(entry.getZoneId(), entry.getCoordinator(), entry.getInitialMaster(), entry.getSeedsList()));
            Shard.ShardInfo seeds = Shard.ShardInfo.parseFrom(standIn.world.membership("node1", "peer").shardInfo);
            assertEquals("10.0.0.2", seeds.getShardNodes(1).getHost());
            assertEquals(7002, seeds.getShardNodes(1).getPort());

            // The coordinator role sets coordinator to true but leaves initial master false; the
            // single seed s3 is kept as given.
            ok(flow.admin().chain("node1").setGenesis(Example.GENESIS).ripple("z2").coordinator().addSeed("s3")
                    .entrypoint().create("coordinator").res());
            entry = standIn.world.membership("node1", "coordinator").entrypoint;
            assertEquals(Arrays.asList(true, false, Arrays.asList("s3")),
                    Arrays.asList(entry.getCoordinator(), entry.getInitialMaster(), entry.getSeedsList()));

            // The RippleSync is kept in a variable so master() and addLinker can be called on it
            // before entrypoint() returns to the chain flow; master sets both coordinator and
            // initial master, and linkers land in the linkers list, not the seeds.
            RippleSync ripple = flow.admin().chain("node1").setGenesis(Example.GENESIS).ripple("z3");
            ripple.master().addLinker("l1");
            ok(ripple.entrypoint().create("master").res());
            entry = standIn.world.membership("node1", "master").entrypoint;
            assertEquals(Arrays.asList(true, true, Arrays.asList("l1")),
                    Arrays.asList(entry.getCoordinator(), entry.getInitialMaster(), entry.getLinkersList()));
        }
    }

    @Test
    void createNeedsAGenesisFileAndNoShardID() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.flow("org1");
            // Three creates that must fail: a genesis path that does not exist, no genesis at all,
            // and a shard ID set, whose error text starts with the quoted message; the empty chain
            // list afterwards shows none of them left a chain behind.
            assertFalse(flow.admin().chain("node1").setGenesis("no/such/genesis").create("c").res().ok());
            assertFalse(flow.admin().chain("node1").create("c").res().ok());
            Result<Void> sharded = flow.admin().chain("node1").setGenesis(Example.GENESIS).setShardID(0).create("c").res();
            assertTrue(sharded.err().startsWith("no need to set shardID to create chain"));
            assertTrue(ok(flow.admin().chain("node1").chains().res()).isEmpty());

            // The genesis bytes are written reversed to a temp file, so creating from it as is
            // fails, and only setDecrypt with reversed, its own inverse, restores the original
            // bytes and yields a raft chain.
            Path sealed = Files.createTempFile("genesis", ".sealed");
            sealed.toFile().deleteOnExit();
            Files.write(sealed, reversed(Files.readAllBytes(Paths.get(Example.GENESIS))));
            assertFalse(flow.admin().chain("node1").setGenesis(sealed.toString()).create("c").res().ok());
            ok(flow.admin().chain("node1").setGenesis(sealed.toString()).setDecrypt(ChainFlowTest::reversed).create("c")
                    .res());
            assertEquals("raft", ok(flow.admin().chain("node1").chain("c").res()).getConfig().getConsensus());
        }
    }

    /**
     * Builds a new array holding the bytes in reverse order, for example {1, 2, 3} gives {3, 2,
     * 1}; applying it twice returns the input, which lets it both seal the genesis file and
     * decrypt it. An empty array gives an empty array.
     */
    private static byte[] reversed(byte[] bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = bytes[bytes.length - 1 - i];
        }
        return out;
    }
}
