/*
 * Walks a contract through its lifecycle on a two-node demo chain: define and install, vote, run,
 * freeze and unfreeze, uninstall from one node, then remove; a second test checks that installing
 * on a list of nodes fails if any node fails. LifecycleFlow keeps the definition and consenter
 * across these steps, reader(node) reads contract state and votes from a chosen node, and a
 * ContractFlow with node1 as endorser and consenter invokes or queries to show which states accept
 * transactions.
 */
package com.huawei.huaweichain.operator;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.StandIn;
import com.huawei.huaweichain.user.ContractFlow;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass.Vote;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

class LifecycleFlowTest {
    @Test
    void installedAndVotedContractsRunUntilFrozenOrRemoved() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            LifecycleFlow lifecycle = flow.operator().lifecycle("demo")
                    .define("kv", "1.0", StandIn.contractPackage("kv")).setConsenter("node1");
            ok(lifecycle.install(Arrays.asList("node1", "node2")).res());
            ContractFlow contract = flow.user().contract("demo", "kv").setEndorser("node1").setConsenter("node1");
            // Installed but not yet voted, the contract rejects invoke.
            assertFalse(contract.invoke("put", "k", "v").res().ok());

            // disableInit and enableHistory show up in the vote record as init false and history
            // true, next to description "kv v1", policy org1, version 1.0 and voter org1.
            assertEquals(TxStatus.VALID, ok(lifecycle.disableInit().enableHistory().vote("kv v1", "org1").res()).status());
            // The state is read from node2 as well, showing the vote took effect on both nodes.
            assertEquals("running", ok(lifecycle.reader("node2").contractState("kv").res()));
            List<Vote> votes = ok(lifecycle.reader("node1").voteState("kv", LifecycleFlow.Lifecycle.VOTE).res());
            assertEquals(1, votes.size());
            assertEquals(Arrays.asList("kv v1", "org1", "1.0", true, false, "org1"), Arrays.asList(
                    votes.get(0).getDescription(), votes.get(0).getPolicy(), votes.get(0).getContract().getVersion(),
                    votes.get(0).getHistory(), votes.get(0).getInit(), votes.get(0).getVoter()));
            assertEquals(TxStatus.VALID, ok(contract.invoke("put", "k", "v").res()).status());

            // Freezing blocks invoke and records one FREEZE vote; unfreezing lets the next put of
            // w commit as VALID.
            ok(lifecycle.freeze().res());
            assertEquals("frozen", ok(lifecycle.reader("node1").contractState("kv").res()));
            assertFalse(contract.invoke("put", "k", "w").res().ok());
            assertEquals(1, ok(lifecycle.reader("node1").voteState("kv", LifecycleFlow.Lifecycle.FREEZE).res()).size());
            ok(lifecycle.unfreeze().res());
            assertEquals(TxStatus.VALID, ok(contract.invoke("put", "k", "w").res()).status());

            // Uninstalling from node2 only makes queries endorsed by node2 fail, while node1 still
            // returns the latest value w.
            ok(lifecycle.uninstall("node2").res());
            assertFalse(flow.user().contract("demo", "kv").setEndorser("node2").query("get", "k").res().ok());
            assertEquals("w", new String(ok(contract.query("get", "k").res())));

            // After remove the state is destroyed and invoke fails; a later freeze still commits a
            // transaction, but its status is CONTRACT_UNAVAILABLE.
            ok(lifecycle.remove().res());
            assertEquals("destroyed", ok(lifecycle.reader("node1").contractState("kv").res()));
            assertFalse(contract.invoke("put", "k", "x").res().ok());
            assertEquals(TxStatus.CONTRACT_UNAVAILABLE, ok(lifecycle.freeze().res()).status());
        }
    }

    @Test
    void installOnAListFailsWhenAnyNodeFails() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            // The FABRIC-type package installs on both nodes; a missing node anywhere in the list,
            // in the middle or first, fails the whole install, and a package path that does not
            // exist fails even on a single node.
            LifecycleFlow fabric = flow.operator().lifecycle("demo")
                    .define("fab", "1.0", StandIn.contractPackage("fab")).setType(ContractType.FABRIC);
            assertTrue(fabric.install(Arrays.asList("node1", "node2")).res().ok());
            assertFalse(fabric.install(Arrays.asList("node1", "missing", "node2")).res().ok());
            assertFalse(fabric.install(Arrays.asList("missing", "node1")).res().ok());
            assertFalse(flow.operator().lifecycle("demo").define("none", "1.0", "no/such.pkg").install("node1").res().ok());
        }
    }
}
