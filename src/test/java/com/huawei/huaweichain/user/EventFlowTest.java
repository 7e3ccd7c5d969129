/*
 * Writes three events through a one-node chain's kv contract, then reads them back through
 * EventFlow filtered by contract, event name, topic and block range. It then cross-checks a block
 * through the observer, found once by number and once by transaction hash. The same events are
 * also walked with a closable iterator, and a listener hears an event committed after it is
 * registered. The list comparisons rely on events coming back in commit order.
 */
package com.huawei.huaweichain.user;

import static com.huawei.huaweichain.StandIn.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.huaweichain.Flow;
import com.huawei.huaweichain.FlowException;
import com.huawei.huaweichain.Iterator;
import com.huawei.huaweichain.Result;
import com.huawei.huaweichain.StandIn;
import com.huawei.wienerchain.proto.common.BlockOuterClass.Block;
import com.huawei.wienerchain.proto.common.Ledger.Event;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;

import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

class EventFlowTest {
    @Test
    void eventsOfCommittedInvocationsComeBackFiltered() throws Exception {
        try (StandIn standIn = new StandIn("node1")) {
            Flow flow = standIn.chain(standIn.flow("org1"), "demo");
            standIn.contract(flow, "demo", "kv");
            ContractFlow kv = flow.user().contract("demo", "kv").setEndorser("node1").setConsenter("node1");
            // Each put stores key + "!" and key a is written twice, so the full list is a!, b!, a!
            // and topic a matches two events.
            for (String key : Arrays.asList("a", "b", "a")) {
                ok(kv.invoke("put", key, key + "!").res());
            }
            EventFlow events = flow.user().event().setTarget("demo", "node1");
            List<Event> all = ok(events.get(new EventFilter().setContractName("kv")).res());
            assertEquals(Arrays.asList("a!", "b!", "a!"), data(all));
            // A contract name that was never used gives an empty list rather than a failure.
            assertEquals(Collections.emptyList(), data(ok(events.get(new EventFilter().setContractName("other")).res())));
            // Every event here is named put, so filtering on the event name returns all three.
            assertEquals(3, ok(events.get(new EventFilter().setEventName("put")).res()).size());
            assertEquals(Arrays.asList("a!", "a!"), data(ok(events.get(new EventFilter()
                    .setTopics(Collections.singletonList(EventFilter.customTopic("a")))).res())));
            // An evmTopic built from the hex of the bytes of b selects the same single event that
            // customTopic b would select.
            assertEquals(Collections.singletonList("b!"), data(ok(events.get(new EventFilter().setTopics(
                    Collections.singletonList(EventFilter.evmTopic("0x" + Hex.toHexString("b".getBytes()))))).res())));
            // The range runs from the first event's block to the second's. Both ends are included,
            // so a! and b! come back but the second a! does not.
            List<Event> range = ok(events.get(new EventFilter()
                    .setBlockRange(all.get(0).getBlockNumber(), all.get(1).getBlockNumber())).res());
            assertEquals(Arrays.asList("a!", "b!"), data(range));
            // The block fetched by number and the one fetched by the hex form of the event's
            // transaction hash must have the same hash.
            Block block = ok(flow.user().observer().setTarget("demo", "node1").block(range.get(1).getBlockNumber()).res());
            assertEquals(block.getHash(), ok(flow.user().observer().setTarget("demo", "node1")
                    .blockByTxHash(Hex.toHexString(range.get(1).getTxHash().toByteArray())).res()).getHash());

            List<String> iterated = new ArrayList<>();
            // try-with-resources closes the iterator after forEach has drained it.
            try (Iterator<Result<Event>> iterator = events.iterator(new EventFilter().setContractName("kv"))) {
                iterator.forEach(r -> iterated.add(ok(r).getData().toStringUtf8()));
            }
            assertEquals(Arrays.asList("a!", "b!", "a!"), iterated);
            Iterator<Result<Event>> closed = events.iterator(new EventFilter().setContractName("kv"));
            // One event is taken before closing, and it is the first in commit order.
            assertEquals("a!", ok(closed.next()).getData().toStringUtf8());
            closed.close();
            // Closing cancels the stream, so the rest of it is not handed out.
            assertEquals(Status.Code.CANCELLED, assertThrows(StatusRuntimeException.class,
                    () -> closed.forEachRemaining(r -> { })).getStatus().getCode());

            LinkedBlockingQueue<Event> heard = new LinkedBlockingQueue<>();
            // Events reach the queue through StandIn.into. The poll below waits up to ten seconds
            // for the commit that follows the registration.
            events.listen(new EventFilter().setTopics(Collections.singletonList(EventFilter.customTopic("c"))),
                    StandIn.into(heard));
            ok(kv.invoke("put", "c", "later").res());
            assertEquals("later", heard.poll(10, TimeUnit.SECONDS).getData().toStringUtf8());
            // Only one event is queued; the earlier a and b events do not match topic c.
            assertTrue(heard.isEmpty());

            // A flow with no target, or one whose node name is empty, throws FlowException instead
            // of returning a failed result.
            assertThrows(FlowException.class, () -> flow.user().event().get(new EventFilter()));
            assertThrows(FlowException.class, () -> flow.user().event().setTarget("demo", "").iterator(new EventFilter()));
        }
    }

    /**
     * Turns events into their data as UTF-8 strings so lists can be compared.
     */
    private static List<String> data(List<Event> events) {
        return events.stream().map(e -> e.getData().toString(StandardCharsets.UTF_8)).collect(Collectors.toList());
    }
}
