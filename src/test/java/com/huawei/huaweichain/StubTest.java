/*
 * Runs a Stub made from a flow against one node that holds chain "demo" with contract "kv". It
 * checks the identity getters, the block-number suppliers and appliers, a synchronous and an
 * asynchronous sender, and transaction hashes and IDs. Order matters: getDbManager throws until
 * setIdentity has been called. latest is read before any transaction, so each supplier must later
 * report latest + 1.
 */
package com.huawei.huaweichain;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.wienerchain.exception.CryptoException;
import com.huawei.wienerchain.exception.InvalidParameterException;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.Transaction;
import com.huawei.wienerchain.proto.common.TransactionOuterClass.TxStatus;
import com.huawei.wienerchain.sender.AsyncSender;
import com.huawei.wienerchain.sender.BlockNumSupplier;
import com.huawei.wienerchain.sender.Sender;
import com.huawei.wienerchain.sender.Target;
import com.huawei.wienerchain.sender.TxRequest;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import standin.Certs;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

class StubTest {
    @Test
    void servicesAnswerFromTheirInputAndTheIdentity() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");
            Stub stub = new Stub(flow);
            // No identity has been set on this stub yet, so the database manager cannot be made.
            assertThrows(CryptoException.class, stub::getDbManager);
            Certs id = Certs.issue("org1-east", false);
            // The algorithm is passed by name, here the ECDSA constant's toString.
            stub.setIdentity(Crypto.ECDSA.toString(), id.key, id.cert);
            stub.addChainNode(standIn.node("node1"));
            assertEquals("org1-east", stub.getOrg());
            // getOrgFromCert takes the PEM text and reads the org from it, even for a cert issued
            // with true.
            assertEquals("org2", stub.getOrgFromCert(new String(Certs.issue("org2", true).cert, StandardCharsets.UTF_8)));
            assertEquals(new String(id.key, StandardCharsets.UTF_8), stub.getPriKeyPem());
            assertNotNull(stub.getDbManager());
            assertNotNull(stub.getDriverManager());

            BlockNumSupplier single = stub.getSingleBlockNumSupplier("node1", "demo");
            BlockNumSupplier stream = stub.getStreamBlockNumSupplier("node1", "demo");
            Supplier<Long> applier = stub.getSingleApplier("node1", "demo");
            // Returns the executor that feeds the stream applier; it is shut down at the end of
            // this part.
            ExecutorService streaming = stub.initStreamApplier("node1", "demo", 10_000L);
            long latest = single.getBlockNum();
            assertEquals(latest, stream.getBlockNum());
            assertEquals(Long.valueOf(latest), applier.get());

            Target target = new Target("demo", new String[] {"node1"}, "node1", null);
            Sender sender = stub.getSender(target, 10_000);
            List<RawMessage> endorsements = new ArrayList<>();
            // The consumer receives the endorsements; with node1 as the only endorser there is
            // exactly one.
            assertEquals(TxStatus.VALID, sender.sendFuture(new TxRequest("kv", "put", new String[] {"k", "v"}),
                    endorsements::addAll).get(10, TimeUnit.SECONDS).getStatus());
            assertEquals(1, endorsements.size());
            sender.close();
            assertEquals(latest + 1, single.getBlockNum());
            // The overload with a timeout reports the same committed height.
            assertEquals(latest + 1, stub.getSingleBlockNumSupplier("node1", "demo", 5_000).getBlockNum());
            // The stream supplier and applier update asynchronously, so they are polled up to 50
            // times at 100 ms, about 5 seconds, before asserting.
            for (int i = 0; i < 50 && (stream.getBlockNum() != latest + 1 || stub.getStreamApplier().get() != latest + 1); i++) {
                Thread.sleep(100);
            }
            assertEquals(latest + 1, stream.getBlockNum());
            assertEquals(Long.valueOf(latest + 1), stub.getStreamApplier().get());
            streaming.shutdownNow();

            AsyncSender async = stub.getAsyncSender(target, new AsyncSender.AsyncSenderParams(1, 10_000));
            // The response payload equals the value just written.
            assertEquals("w", async.sendFuture(new TxRequest("kv", "put", new String[] {"k", "w"}), true, e -> { })
                    .get(10, TimeUnit.SECONDS).getPayload().toStringUtf8());
            async.close();
            // The target names node9, which was never added, so getAsyncSender throws
            // InvalidParameterException at once.
            assertThrows(InvalidParameterException.class,
                    () -> stub.getAsyncSender(new Target("demo", new String[] {"node9"}, "node1", null)));

            // Block latest + 1 holds the put sent by the synchronous sender.
            Transaction tx = ok(flow.user().observer().setTarget("demo", "node1").block(latest + 1).res()).getTxs(0);
            // The transaction ID is the hex form of the transaction hash.
            assertEquals(Hex.toHexString(stub.getTxHash(tx)), stub.getTxId(tx));
            // Looking the transaction up by that ID returns a record whose full transaction equals
            // the one stored in the block.
            assertEquals(ok(flow.user().observer().setTarget("demo", "node1").tx(stub.getTxId(tx)).res()).getFull(), tx);
        }
    }
}
