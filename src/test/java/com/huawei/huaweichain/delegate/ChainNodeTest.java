/*
 * Drives a ChainNode's action objects directly with sealed RawMessage requests, checking most
 * calls in their future or iterator form and in their StreamObserver form. A two-node StandIn gets
 * chain demo and a kv contract holding k=v, then a Stub with an org1 ECDSA identity and both nodes
 * builds and seals the requests for chain, contract, lifecycle, query, event, archive and
 * event-service calls. Each reply carries a Response in its payload: payload unwraps it and
 * asserts SUCCESS, while observe turns an observer call into its single reply. The test ends with
 * a forged payload that must be refused and a shutdown, after which the node has no channel.
 */
package com.huawei.huaweichain.delegate;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import com.huawei.huaweichain.Crypto;
import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.StandIn;
import com.huawei.huaweichain.Stub;
import com.huawei.wienerchain.message.build.ContractRawMessage;
import com.huawei.wienerchain.proto.common.BlockOuterClass.BlockAndResult;
import com.huawei.wienerchain.proto.common.Message.RawMessage;
import com.huawei.wienerchain.proto.common.Message.Response;
import com.huawei.wienerchain.proto.common.Message.Status;
import com.huawei.wienerchain.proto.nodeservice.ChainMgmt;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ArchiveInfo;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.ChainQuery;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.LatestChainState;
import com.huawei.wienerchain.proto.nodeservice.ChainServiceOuterClass.StateEntry;
import com.huawei.wienerchain.proto.nodeservice.EventServiceGrpc;
import com.huawei.wienerchain.proto.nodeservice.Events;
import com.huawei.wienerchain.proto.nodeservice.VoteOuterClass;

import io.grpc.stub.StreamObserver;

import org.junit.jupiter.api.Test;

import standin.Certs;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

class ChainNodeTest {
    @Test
    void eachActionAnswersRawRequestsInBothForms() throws Exception {
        try (StandIn standIn = new StandIn("node1", "node2")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");
            ok(flow.user().contract("demo", "kv").setEndorser("node1").setConsenter("node1").invoke("put", "k", "v").res());
            // The stub needs an identity before it can seal or build signed messages; both nodes
            // are added so getChainNodes can resolve two names and return a size of 2.
            Stub stub = new Stub(flow);
            Certs id = Certs.issue("org1", false);
            stub.setIdentity(Crypto.ECDSA.toString(), id.key, id.cert);
            stub.addChainNode(standIn.node("node1"));
            stub.addChainNode(standIn.node("node2"));
            assertEquals(2, stub.getChainNodes(new String[] {"node1", "node2"}).size());
            ChainNode node = stub.getChainNode("node1");
            // This ChainQuery for demo, sealed by the stub, serves the latest-state and
            // state-of-chain calls and later becomes the base of the forged message.
            RawMessage demo = stub.seal(ChainQuery.newBuilder().setChainId("demo").build());

            // queryAllChains answers through a future waited on for up to 10 seconds; a count of 1
            // is the single demo chain.
            RawMessage all = node.getChainAction().queryAllChains(stub.getChainRawMessage().buildQueryChainRawMessage())
                    .get(10, TimeUnit.SECONDS);
            assertEquals(1, ChainMgmt.QueryAllInfoResponse.parseFrom(payload(all)).getChainInfosCount());
            assertEquals("demo", ChainMgmt.QueryInfoResponse.parseFrom(payload(observe(o -> node.getChainAction()
                    .queryChain(stub.getChainRawMessage().buildQueryChainRawMessage("demo"), o)))).getChainInfo()
                    .getConfig().getConfig().getChainId());

            RawMessage get = stub.getContractRawMessage().buildInvokeRawMsg("demo",
                    ContractRawMessage.buildContractInvocation("kv", "get", "k"), Collections.singletonList("/**"));
            assertEquals("v", new String(ContractRawMessage.getResult(node.getContractAction().query(get).get())));
            assertEquals("v", new String(ContractRawMessage.getResult(observe(o -> node.getContractAction().invoke(get, o)))));
            assertEquals("v", new String(ContractRawMessage.getResult(node.getContractAction().queryStream(get).next())));
            // For queryState the contract state name sits in the inner Response's status info, so
            // it is parsed directly instead of going through payload.
            RawMessage state = stub.getLifecycleRawMessage().buildQueryStateRawMessage("demo", "kv");
            assertEquals("running", Response.parseFrom(observe(o -> node.getContractAction().queryState(state, o))
                    .getPayload()).getStatusInfo());

            QueryActionI query = node.getQueryAction();
            // The height from the future form is compared with the observer form; both must report
            // the same chain state.
            long height = LatestChainState.parseFrom(payload(query.queryLatestChainState(demo).get())).getHeight();
            assertEquals(height, LatestChainState.parseFrom(payload(observe(o -> query.queryLatestChainState(demo, o))))
                    .getHeight());
            // The first state entry's key is the contract name and the key joined by a slash,
            // "kv/k", with value "v".
            StateEntry entry = StateEntry.parseFrom(payload(query.getStateOfChain(demo).next()));
            assertEquals(Arrays.asList("kv/k", "v"), Arrays.asList(entry.getKey(), entry.getValue().toStringUtf8()));
            RawMessage info = stub.seal(ChainQuery.newBuilder().setChainId("demo").setContractName("kv").build());
            assertEquals("1.0", VoteOuterClass.ContractInfo.parseFrom(payload(observe(o -> query.queryContractInfo(info, o))))
                    .getContract().getVersion());

            // listen starts at the latest block, so its first block number is height minus one;
            // addEventListener must give that same block.
            Iterator<RawMessage> blocks = node.getAsyncEventAction().listen("demo");
            assertEquals(height - 1, BlockAndResult.parseFrom(payload(blocks.next())).getBlock().getNumber());
            assertEquals(height - 1, BlockAndResult.parseFrom(payload(observe(o -> node.getAsyncEventAction()
                    .addEventListener("demo", o)))).getBlock().getNumber());

            ArchiveActionI archive = node.getArchiveAction();
            // Archive requests carry block number 1: snapshot and store each report checkpoint 1,
            // none is yet on chain, and the current tasks list both in the order they were asked.
            RawMessage first = stub.seal(ChainQuery.newBuilder().setChainId("demo").setNumber(1).build());
            assertEquals(Collections.singletonList(1L), ArchiveInfo.parseFrom(payload(archive.snapshot(first).get()))
                    .getCheckPointsList());
            assertEquals(Collections.singletonList(1L), ArchiveInfo.parseFrom(payload(observe(o -> archive.store(first, o))))
                    .getCheckPointsList());
            assertTrue(ArchiveInfo.parseFrom(payload(archive.queryOnChainCheckPoints(first).get())).getCheckPointsList()
                    .isEmpty());
            assertEquals(Arrays.asList("snapshot 1", "store 1"), ArchiveInfo.parseFrom(payload(observe(o ->
                    archive.queryCurTasks(first, o)))).getTasksList());

            // The event service is reached over the node's gRPC channel with a blocking stub; the
            // first event's data is the value "v" written by the put.
            Events.EventList events = Events.EventList.parseFrom(payload(EventServiceGrpc.newBlockingStub(node.channel())
                    .getEvent(stub.seal(Events.EventFilter.newBuilder().setChainId("demo").build()))));
            assertEquals("v", events.getEvents(0).getData().toStringUtf8());

            // Swapping the payload while keeping the original signature makes the node answer
            // INVALID_SIGNATURE; the Response is parsed by hand because payload would assert
            // SUCCESS.
            RawMessage forged = demo.toBuilder().setPayload(ByteString.copyFromUtf8("forged")).build();
            assertEquals(Status.INVALID_SIGNATURE, Response.parseFrom(query.queryLatestChainState(forged).get()
                    .getPayload()).getStatus());
            // After shutdown, asking for the channel throws FlowException.
            node.shutdown(true);
            assertThrows(FlowException.class, node::channel);
        }
    }

    /**
     * The reply of a call in StreamObserver form.
     */
    private static RawMessage observe(Call call) throws Exception {
        // The future completes on the first onNext and ignores later values, since complete only
        // takes effect once; onError fails it, and onCompleted does nothing, so a call that ends
        // without a value makes get time out after 10 seconds.
        CompletableFuture<RawMessage> reply = new CompletableFuture<>();
        call.send(new StreamObserver<RawMessage>() {
            @Override
            public void onNext(RawMessage value) {
                reply.complete(value);
            }

            @Override
            public void onError(Throwable t) {
                reply.completeExceptionally(t);
            }

            @Override
            public void onCompleted() {
            }
        });
        return reply.get(10, TimeUnit.SECONDS);
    }

    @FunctionalInterface
    private interface Call {
        void send(StreamObserver<RawMessage> observer) throws Exception;
    }

    /**
     * Parses the outer Response, fails with its status info as the message unless the status is
     * SUCCESS, and returns the inner payload for parsing as the expected proto type.
     */
    private static ByteString payload(RawMessage reply) throws Exception {
        Response response = Response.parseFrom(reply.getPayload());
        assertEquals(Status.SUCCESS, response.getStatus(), response.getStatusInfo());
        return response.getPayload();
    }
}
