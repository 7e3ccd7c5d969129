/*
 * Checks how a Flow connects. A GM identity and an ECDSA identity are each accepted by a node, and
 * keys that do not match their cert or algorithm are refused. A TLS channel works only with the
 * node's root cert. A node cannot be added to a flow twice. After close, a flow's requests fail.
 * Each test that needs nodes opens a StandIn in try-with-resources, so its flows and servers are
 * shut down at the end.
 */
package com.huawei.huaweichain;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.wienerchain.SdkClient;

import org.junit.jupiter.api.Test;

import standin.Certs;
import standin.NodeServer;

import java.util.Collections;
import java.util.function.Function;

class ConnectTest {
    /**
     * XORs a copy of each byte with a fixed mask, leaving the input untouched; applying it twice
     * restores the original, so a flow given decrypt(FLIP) recovers the PEM that FLIP.apply hid.
     */
    private static final Function<byte[], byte[]> FLIP = bytes -> {
        byte[] out = bytes.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= 0x5a;
        }
        return out;
    };

    @Test
    void signedRequestsAreAcceptedForBothAlgorithms() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Certs gm = Certs.issue("org2", true);
            Flow flow = Flow.makeFlow()
                    .identity().keyPair(Crypto.GM, FLIP.apply(gm.key), FLIP.apply(gm.cert)).decrypt(FLIP).then()
                    .router().addNode(standIn.node("node1")).then();
            ok(flow.admin().chain("node1").setGenesis(example.Example.GENESIS).create("gm").res());
            // Right after create, the new chain reports height 1 on the node that created it.
            assertEquals(1L, ok(flow.user().observer().setTarget("gm", "node1").height().res()));
            // A flow with a different org's identity sees the same single chain on node1.
            assertEquals(1, ok(standIn.flow("org1").admin().chain("node1").chains().res()).size());
        }
    }

    @Test
    void aKeyThatDoesNotMatchItsCertIsRefused() {
        Certs one = Certs.issue("org1", false);
        Certs other = Certs.issue("org1", false);
        // The key and cert come from two separate issues, so they do not belong together; then()
        // throws FlowException.
        assertThrows(FlowException.class, () -> Flow.makeFlow().identity()
                .keyPair(Crypto.ECDSA, one.key, other.cert).then());
        // A matching ECDSA pair is still refused when declared as Crypto.GM.
        assertThrows(FlowException.class, () -> Flow.makeFlow().identity()
                .keyPair(Crypto.GM, one.key, one.cert).then());
    }

    @Test
    void tlsChannelsNeedTheNodesRoot() throws Exception {
        try (StandIn standIn = new StandIn()) {
            Certs serverTls = Certs.issue("tls", false);
            // This node serves TLS with serverTls, so a client must trust serverTls.cert as a
            // root.
            standIn.nodes.put("secure", NodeServer.start(standIn.world, "secure", 0, serverTls));
            Certs client = Certs.issue("org1", false);
            // The root and the client key pair are passed flipped, and decrypt(FLIP) undoes that
            // for both.
            Flow trusted = standIn.flow("org1").tls().roots(Collections.singletonList(FLIP.apply(serverTls.cert)))
                    .keyPair(FLIP.apply(client.key), FLIP.apply(client.cert)).decrypt(FLIP).then();
            assertEquals(0, ok(trusted.admin().chain("secure").chains().res()).size());
            Flow wrongRoot = standIn.flow("org1").tls()
                    .roots(Collections.singletonList(Certs.issue("other", false).cert)).then();
            // With an untrusted root the request fails as a result, not as a thrown exception.
            assertFalse(wrongRoot.admin().chain("secure").chains().res().ok());
        }
    }

    @Test
    void nodesAreAddedOnceEachAndShutByClose() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.flow("org1");
            // node1 is already in this flow, so adding it again makes then() throw.
            assertThrows(FlowException.class, () -> flow.router().addNode(standIn.node("node1")).then());

            SdkClient other = new SdkClient();
            other.addChainNode("node2", "127.0.0.1", null, standIn.nodes.get("node2").getPort());
            Certs id = Certs.issue("org1", false);
            // addTestNode accepts a node object taken from a separately built SdkClient.
            Flow testFlow = Flow.makeFlow().identity().keyPair(Crypto.ECDSA, id.key, id.cert).then()
                    .router().addTestNode(other.getWienerChainNode("node2")).then();
            assertEquals(0, ok(testFlow.admin().chain("node2").chains().res()).size());

            flow.close();
            // After close, requests come back as failed results.
            assertFalse(flow.admin().chain("node1").chains().res().ok());
        }
    }
}
