/*
 * Runs one kv contract on a two-node chain through several ContractFlow routes and checks that
 * each write reads back. The routes are explicit endorsers with a consenter and listener, endorse
 * targets with a separate proposer, setOeMode(true), two Sender Targets, and the one-argument
 * contract(name). Each route writes its own key, so a final loop can read the keys through the
 * first flow, which shows the writes share one ledger. The last asserts cover calls that do not
 * come back ok() and a flow that has no endorser.
 */
package com.huawei.huaweichain.user;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.proto.common.NetConf.EndorseTarget;
import com.huawei.wienerchain.proto.common.NetConf.ProposeTarget;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.sender.Target;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class ContractFlowTest {
    @Test
    void invokesCommitAndQueriesReadBackOnEveryRoute() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");

            ContractFlow direct = flow.user().contract("demo", "kv")
                    .setEndorser("node1", "node2").setConsenter("node1").setListener("node2");
            ContractFlow.Receipt receipt = ok(direct.invoke("put", "k1", "v1").res());
            assertEquals(TxStatus.VALID, receipt.status());
            assertEquals(64, receipt.txHash().length());
            // put hands back the value it stored, so the receipt's return value is v1 itself.
            assertEquals("v1", text(receipt.returnValue()));
            assertEquals("v1", text(ok(direct.query("get", "k1").res())));

            // setEndorser names node1 twice, while the endorse targets list both nodes and node2
            // is the proposer; the write still succeeds.
            ContractFlow proxied = flow.user().contract("demo", "kv").setEndorser("node1", "node1")
                    .setEndorseTargets(Arrays.asList(target("node1"), target("node2")))
                    .setProposeTarget(ProposeTarget.newBuilder().setProposer("node2").build()).setConsenter("node1");
            assertEquals("v2", text(ok(proxied.invoke("put", "k2", "v2").res()).returnValue()));

            ContractFlow oe = flow.user().contract("demo", "kv").setEndorser("node2").setConsenter("node2").setOeMode(true);
            assertEquals("v3", text(ok(oe.invoke("put", "k3", "v3").res()).returnValue()));

            // This Target and the one held as agent have the same chain and endorsers but differ
            // in the last two arguments. Here the last argument is null, where the agent Target
            // names node1.
            ContractFlow sender = flow.user().contract("demo", "kv")
                    .setTarget(new Target("demo", new String[] {"node1", "node2"}, "node1", null));
            assertEquals("v4", text(ok(sender.invoke("put", "k4", "v4").res()).returnValue()));
            ContractFlow agent = flow.user().contract("demo", "kv")
                    .setTarget(new Target("demo", new String[] {"node1", "node2"}, "node2", "node1"));
            assertEquals(TxStatus.VALID, ok(agent.invoke("put", "k5", "v5").res()).status());
            assertEquals("v5", text(ok(agent.query("get", "k5").res())));
            ContractFlow deprecated = flow.user().contract("kv")
                    .setTarget(new Target("demo", new String[] {"node2"}, "node2", null));
            assertEquals("v6", text(ok(deprecated.invoke("put", "k6", "v6").res()).returnValue()));

            // Every read goes through direct, so writes made on the other routes must be visible
            // to it. The expected value comes from the key's digit, so k3 gives v3. k5 is left out
            // because it was read through agent above.
            for (String k : Arrays.asList("k2", "k3", "k4", "k6")) {
                assertEquals("v" + k.charAt(1), text(ok(direct.query("get", k).res())));
            }
            // Only put and get succeed here: drop through either route and a get of a key never
            // written both give a result whose ok() is false.
            assertFalse(direct.invoke("drop", "k1").res().ok());
            assertFalse(sender.invoke("drop", "k1").res().ok());
            assertFalse(direct.query("get", "nothing").res().ok());
            // With a consenter but no endorsers and no Target, invoke does not throw; its result
            // carries the text no available endorser.
            assertEquals("no available endorser", flow.user().contract("demo", "kv").setConsenter("node1")
                    .invoke("put", "k7", "v7").res().err());
        }
    }

    /**
     * An endorse target that sets only its endorser node name.
     */
    private static EndorseTarget target(String node) {
        return EndorseTarget.newBuilder().setEndorser(node).build();
    }

    /**
     * Contract values are compared as strings, so bytes are decoded as UTF-8.
     */
    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
